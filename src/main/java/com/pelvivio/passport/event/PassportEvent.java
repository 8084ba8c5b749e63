/*
 * Represents the outcome of a sign-in, sign-up, forgot-password or logout action as an event with
 * a Type and an optional VolleyError. The constructors are private, so instances only come from
 * the static factory methods. Each concrete subclass sets type after super() returns, and sign-in
 * and sign-up events also carry a session through SessionEvent. A null error marks success.
 */
package com.pelvivio.passport.event;

import com.pelvivio.passport.data.PassportSession;
import com.android.volley.VolleyError;

/**
 * Events published for sign in, sign up, forgot password and logout, each with an optional error.
 */
public abstract class PassportEvent {

    /**
     * ForgotPassword is only a starting value; every shown subclass constructor overwrites it, so
     * getType reports the concrete kind.
     */
    protected Type type = Type.ForgotPassword;
    private VolleyError error;

    private PassportEvent(VolleyError error) {
        this.error = error;
    }

    public Type getType() {
        return type;
    }

    public boolean hasError() {
        return error != null;
    }

    public VolleyError getError() {
        return error;
    }

    public enum Type {
        SignIn, SignUp, ForgotPassword, Logout
    }

    /**
     * Failure callbacks pass a null session together with the error, so getSession can return
     * null.
     */
    static public final PassportEvent SignInEvent(PassportSession session, VolleyError error) {
        return new SignInEvent(session, error);
    }

    static public final PassportEvent SignUpEvent(PassportSession session, VolleyError error) {
        return new SignUpEvent(session, error);
    }

    static public final PassportEvent ForgotPasswordEvent(VolleyError error) {
        return new ForgotPasswordEvent(error);
    }

    static public final PassportEvent LogoutEvent(VolleyError error) {
        return new LogoutEvent(error);
    }

    public static class LogoutEvent extends PassportEvent {

        private LogoutEvent(VolleyError error) {
            super(error);
            this.type = Type.Logout;
        }
    }

    public static class ForgotPasswordEvent extends PassportEvent {

        private ForgotPasswordEvent(VolleyError error) {
            super(error);
            this.type = Type.ForgotPassword;
        }
    }

    public static class SignUpEvent extends SessionEvent {

        private SignUpEvent(PassportSession session, VolleyError error) {
            super(session, error);
            this.type = Type.SignUp;
        }
    }

    public static class SignInEvent extends SessionEvent {

        private SignInEvent(PassportSession session, VolleyError error) {
            super(session, error);
            this.type = Type.SignIn;
        }
    }

    /**
     * Shared base for the two events that carry a session; ForgotPasswordEvent and LogoutEvent
     * have no session field.
     */
    public static abstract class SessionEvent extends PassportEvent {

        private PassportSession session;

        private SessionEvent(PassportSession session, VolleyError error) {
            super(error);
            this.session = session;
        }

        public PassportSession getSession() {
            return session;
        }
    }
}

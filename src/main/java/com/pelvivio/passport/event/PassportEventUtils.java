/*
 * Static checks that classify a PassportEvent by its Type, plus a cast to a concrete event class.
 */
package com.pelvivio.passport.event;

public class PassportEventUtils<T> {

	/**
	 * Class.cast throws ClassCastException when event is not an instance of clazz, and it returns
	 * null for a null event.
	 */
	public <T> T cast(PassportEvent event, Class<T> clazz) {
		return clazz.cast(event);
	}

	public static boolean isSignIn(PassportEvent event) {
		return PassportEvent.Type.SignIn == event.getType();
	}

	public static boolean isSignUp(PassportEvent event) {
		return PassportEvent.Type.SignUp == event.getType();
	}

	public static boolean isForgotPassword(PassportEvent event) {
		return PassportEvent.Type.ForgotPassword == event.getType();
	}

	public static boolean isLogout(PassportEvent event) {
		return PassportEvent.Type.Logout == event.getType();
	}
}

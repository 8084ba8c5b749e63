/*
 * Base class for the passport screens. onAttach takes the result listener from the activity or,
 * failing that, from the parent fragment, and throws if neither provides it. A shared Done-key
 * handler hides the keyboard and calls the subclass's startSubmit. Errors go to the listener
 * through sendErrorMessage, and cancel() marks the fragment canceled and cancels the group when
 * one is set.
 */
package com.pelvivio.passport.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.BugFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.groups.PassportGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PassportFragment extends BugFragment
{
    private final String TAG = PassportFragment.class.getSimpleName();

    public static final String FIRST_ONE = "FIRST_ONE";
    protected ActivePassport.PassportListener ppListener;
    protected ProgressDialogManager dialogManager;
    protected PassportGroup group;
    /**
     * Set by cancel() and cleared by subclasses before a new submission; their response callbacks
     * check it to ignore results that arrive after the user cancelled.
     */
    protected boolean canceled = false;

    protected TextView.OnEditorActionListener inputEnterListener = new TextView.OnEditorActionListener () {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            Log.d(TAG, "actionId = " + actionId + ", event = " + event);
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Dismiss the keyboard before submitting
                InputMethodManager imm = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the input method reports it is active, and the
                // submission runs either way.
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),0);
                }

                startSubmit();
                handled = true;
            }
            return handled;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity is checked first, so an activity that implements the listener wins over a
        // parent fragment that also does.
        if (activity instanceof ActivePassport.PassportListener) {
            ppListener = (ActivePassport.PassportListener) activity;
        }
        else if (getParentFragment() != null && getParentFragment() instanceof ActivePassport.PassportListener){
            ppListener = (ActivePassport.PassportListener) getParentFragment();
        }

        if (ppListener == null) {
            // The exception message names the parent fragment only when one exists.
            throw new ClassCastException(activity.toString() + (getParentFragment() == null ? "" : " or " + getParentFragment().toString()) + " must implement PassportListener");
        }
    }

    protected abstract void startSubmit();

    public boolean isFirstOne(){
        // A missing flag, as when arguments were set without FIRST_ONE, reads as false.
        return getArguments().getBoolean(FIRST_ONE, false);
    }

    public void sendErrorMessage(Exception e){
        ppListener.onErrorResponse(e);
    }

    public boolean isEmail(String strEmail) {
        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.find();
    }

    public void cancel() {
        Log.i(TAG, "User canceled!");
        canceled = true;
        // Without a group, cancelling only sets the flag.
        if (group != null) {
            group.cancel();
        }
    }

    public ProgressDialogManager getDialogManager() {
        return dialogManager;
    }
}

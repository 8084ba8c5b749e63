/*
 * Account sign-up screen. It collects a name, an email, the password twice and a date of birth
 * picked from a dialog, checks them all at once, then sends a SignUpRequestGroup; Facebook sign-up
 * and links to sign-in, terms and privacy pages are also offered. Each picker writes the chosen
 * date as display text and also as dateOfBirth, mYear, mMonth and mDay, which startSubmit reads
 * for its blank and age checks. Responses from either path reach tokenListener. It either hands
 * the session to ppListener, goes back with a Login error, or shows a message. onCreateView must
 * run before startSubmit or the pickers, because it creates the fields and dialogManager.
 */
package com.pelvivio.passport.fragments;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.R;
import com.pelvivio.passport.data.PassportSession;
import com.pelvivio.passport.groups.FacebookLoginGroup;
import com.pelvivio.passport.groups.SignUpRequestGroup;
import com.pelvivio.passport.network.TokenRequest;
import com.pelvivio.passport.server.PassportError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SignUpFragment extends PassportFragment {

    /**
     * Stores firstOne in the arguments Bundle under FIRST_ONE, which survives recreation of the
     * fragment.
     */
    public static SignUpFragment newInstance(boolean firstOne) {
        SignUpFragment f = new SignUpFragment();

        Bundle args = new Bundle();
        args.putBoolean("FIRST_ONE", firstOne);

        f.setArguments(args);
        return f;
    }

    /**
     * Each link is opened by an ACTION_VIEW intent from its TextView in onCreateView, so another
     * app shows the page.
     */
    public static final String TERMSOFUSELINK = "http://www.vendor.example/information/terms-of-use.htm";
    public static final String PRIVACYPOLICYLINK = "http://www.vendor.example/information/privacy-policy.htm";

    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPwdEdit;
    private EditText dateOfBirthEdit;

    private TextView signUpButton;
    private TextView signInLinkButton;
    private TextView facebookLinkButton;

    private TextView termsOfUseLinkButton;
    private TextView privacyPolicyLinkButton;

    private FacebookLoginGroup mGroup;

    /**
     * The picked date in d/M/yyyy form with no zero padding: day 5 of month 3 gives "5/3/"
     * followed by the year. It is null until a date is picked, and it is the value sent with the
     * sign-up request.
     */
    private String dateOfBirth;

    /**
     * Parts of the picked date. mMonth is 1-based, so January is 1, unlike Calendar.MONTH. All
     * three stay 0 until a date is picked.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Compared against the age in whole years computed in startSubmit.
     */
    private static final int SIGN_UP_AGE_LIMIT = 13;

    private TokenRequest.TokenListener tokenListener = new TokenRequest.TokenListener() {
        @Override
        public void onSuccessResponse(PassportSession response) {
            // On success the dialog is closed only while canceled is false; on error it is closed
            // in every case.
            if (!canceled) {
                dialogManager.closeDialog();
                ppListener.onGotSession(response);
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            dialogManager.closeDialog();
            if (!canceled) {
                // Code cancel shows nothing. Code Login returns to the previous screen with the
                // error, and any other PassportError shows its description. NoConnectionError
                // shows the offline text, and anything else shows the create-account text.
                if (error instanceof PassportError) {
                    PassportError e = (PassportError) error;
                    if (!"cancel".equals(e.getErrorCode())) {
                        if ("Login".equals(e.getErrorCode())) {
                            goBackWithError(e);
                        } else {
                            sendErrorMessage(new Exception(e.getErrorDescription(getContext())));
                        }
                    }
                } else if (error instanceof NoConnectionError) {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_offline)));
                } else {
                    sendErrorMessage(new Exception(getString(R.string.passport_error_create_account)));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.signup_layout, container, false);

        signInLinkButton = (TextView) view.findViewById(R.id.signin_txtview_signup);
        signInLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first screen this opens a sign-in fragment created with false; otherwise
                // it calls onFragmentChanged with null.
                if (isFirstOne()) {
                    ppListener.onFragmentChanged(SignInFragment.newInstance(false));
                } else {
                    ppListener.onFragmentChanged(null);
                }
            }
        });

        firstNameEdit = (EditText) view.findViewById(R.id.firstname_edtxt);
        lastNameEdit = (EditText) view.findViewById(R.id.lastname_editxt);
        emailEdit = (EditText) view.findViewById(R.id.email_editxt_signup);
        passwordEdit = (EditText) view.findViewById(R.id.pwd_editxt_signup);
        confirmPwdEdit = (EditText) view.findViewById(R.id.confirm_pwd_editxt);

        dateOfBirthEdit = (EditText) view.findViewById(R.id.dob_editxt);
        // TYPE_NULL stops keyboard input, so the field gets its value only from the picker. The
        // picker also sets dateOfBirth, mYear, mMonth and mDay.
        dateOfBirthEdit.setInputType(InputType.TYPE_NULL);
        dateOfBirthEdit.setOnEditorActionListener(inputEnterListener);

        signUpButton = (TextView) view.findViewById(R.id.signup_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSubmit();
            }
        });

        // Must run after dateOfBirthEdit is found, because it attaches the picker listeners to
        // that field.
        datePickerDialogSet();

        termsOfUseLinkButton = (TextView) view.findViewById(R.id.termsofuse_txtvw);
        privacyPolicyLinkButton = (TextView) view
                .findViewById(R.id.privacy_txtvw);

        termsOfUseLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(TERMSOFUSELINK));
                intent.setAction(Intent.ACTION_VIEW);
                SignUpFragment.this.startActivity(intent);
            }
        });

        privacyPolicyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(PRIVACYPOLICYLINK));
                intent.setAction(Intent.ACTION_VIEW);
                SignUpFragment.this.startActivity(intent);
            }
        });

        facebookLinkButton = (TextView) view.findViewById(R.id.facebook_signup_txtvw);
        facebookLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Made on the first tap and reused, so onActivityResult reaches the instance that
                // started the Facebook flow.
                if (mGroup == null) {
                    mGroup = new FacebookLoginGroup(SignUpFragment.this, tokenListener);
                }
                mGroup.start();
            }
        });

        // Cancelling the dialog calls this fragment's cancel method; the title is the join text.
        dialogManager = new ProgressDialogManager(getActivity(), new ProgressDialogManager.CancelListener() {
            @Override
            public void cancel() {
                SignUpFragment.this.cancel();
            }
        }, getResources().getString(R.string.text_join_upper));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mGroup is null in a recreated fragment, or before the Facebook button was tapped.
        if (mGroup != null) {
            mGroup.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the error and the email typed here to ppListener, then calls onFragmentChanged with
     * null. SignInFragment.onResume checks consumePassportError for such an error and puts
     * getEmail into its email field.
     */
    private void goBackWithError(final PassportError error) {
        ppListener.reportError(error, emailEdit.getText().toString());
        ppListener.onFragmentChanged(null);
    }

    @Override
    protected void startSubmit() {
        boolean startSignUp = true;
        StringBuffer sb = new StringBuffer();
        // The message opens with the correction header, and each failed check adds its own line on
        // a new line. Every failing field turns yellow, so the user sees all problems at once
        // instead of only the first.
        sb.append(getResources().getString(R.string.dialog_correct_des));
        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String emailInfo = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String confirmPwd = confirmPwdEdit.getText().toString();

        // getText().toString() returns an empty string for an empty field, so the equals("") tests
        // are what catch blank input.
        if (firstName == null || firstName.equals("")) {
            sb.append("\nFirst name " + getResources().getString(R.string.dialog_blank_txt));
            firstNameEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        }

        if (lastName == null || lastName.equals("")) {
            sb.append("\nLast name " + getResources().getString(R.string.dialog_blank_txt));
            lastNameEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        }

        if (emailInfo == null || emailInfo.equals("")) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_blank_txt));
            emailEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        } else if (!isEmail(emailInfo)) {
            sb.append("\nEmail " + getResources().getString(R.string.dialog_novalid_txt));
            emailEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        }

        if (password == null || password.equals("")) {
            sb.append("\nPassword " + getResources().getString(R.string.dialog_blank_txt));
            passwordEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        }

        if (confirmPwd == null || confirmPwd.equals("")) {
            sb.append("\nPassword Confirm " + getResources().getString(R.string.dialog_blank_txt));
            confirmPwdEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        } else if (!password.equals(confirmPwd)) {
            sb.append("\n" + getResources().getString(R.string.dialog_pwdnotmatch_txt));
            passwordEdit.setBackgroundColor(Color.YELLOW);
            confirmPwdEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        }

        // Age in whole years: the difference of calendar years, less one while this year's
        // birthday (mMonth, mDay) is still to come. mYear is still 0 when no date was picked, but
        // the blank check below catches that case first.
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - mYear;
        // Month and day are packed as month*100+day so that one comparison orders them, which
        // works because a day never exceeds 31. With today at month 6 day 10 and a birthday at
        // month 8 day 20, 610 < 820, so a difference of 13 years drops to 12.
        if ((today.get(Calendar.MONTH) + 1) * 100 + today.get(Calendar.DAY_OF_MONTH) < mMonth * 100 + mDay) {
            age--;
        }

        if (dateOfBirth == null || dateOfBirth.equals("")) {
            sb.append("\nDate of birth " + getResources().getString(R.string.dialog_blank_txt));
            dateOfBirthEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        } else if (age < SIGN_UP_AGE_LIMIT) {
            sb.append("\n" + getResources().getString(R.string.signup_overage_txt));
            dateOfBirthEdit.setBackgroundColor(Color.YELLOW);
            startSignUp = false;
        }

        if (startSignUp) {
            // canceled is cleared before the request, so an earlier cancel does not hide this
            // response.
            canceled = false;
            dialogManager.showDialog();
            // The group is kept in the inherited field, which holds a reference to the running
            // request.
            group = new SignUpRequestGroup(getActivity(), tokenListener,
                    firstName, lastName, emailInfo, password, dateOfBirth);
        } else {
            sendErrorMessage(new Exception(sb.toString()));
        }
    }

    /**
     * calender is captured once, at the moment of setup, and is the default date that both pickers
     * open on.
     */
    public void datePickerDialogSet() {
        final Calendar calender = Calendar.getInstance();
        Date date = new Date();
        calender.setTime(date);

        dateOfBirthEdit.setOnClickListener(new View.OnClickListener() {
            private boolean opened = false;

            @Override
            public void onClick(View v) {
                if (!opened) {
                    Calendar currentCalendar = calender;
                    Date currentSelectDate = null;
                    // A previously picked date is parsed back from dateOfBirth so the picker
                    // reopens on it. The dd/MM/yyyy pattern also reads the unpadded d/M/yyyy text
                    // the listeners write. If parsing fails, the error is only logged and the
                    // picker opens on calender.
                    if (dateOfBirth != null && dateOfBirth.length() > 0) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                        try {
                            currentSelectDate = simpleDateFormat.parse(dateOfBirth);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (currentSelectDate != null) {
                            currentCalendar = Calendar.getInstance();
                            currentCalendar.setTime(currentSelectDate);
                        }
                    }
                    DatePickerDialog dateDialog = new DatePickerDialog(
                            SignUpFragment.this.getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // DatePicker months are 0-based, so the month is raised by one
                                    // before it is shown and stored. The display text is
                                    // year-month-day, while dateOfBirth is day/month/year.
                                    monthOfYear++;
                                    dateOfBirthEdit.setText(year + "-" + monthOfYear + "-"
                                            + dayOfMonth);
                                    dateOfBirth = dayOfMonth + "/" + monthOfYear + "/"
                                            + year;
                                    mYear = year;
                                    mMonth = monthOfYear;
                                    mDay = dayOfMonth;
                                }
                            }, currentCalendar
                            .get(Calendar.YEAR), currentCalendar
                            .get(Calendar.MONTH), currentCalendar
                            .get(Calendar.DAY_OF_MONTH));

                    dateDialog.show();
                }
            }
        });

        // Gaining focus is a second way to open a picker. This one always starts on calender, the
        // setup time, never on an earlier pick, and its listener writes the same four values as
        // the click path.
        dateOfBirthEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    DatePickerDialog dateDialog = new DatePickerDialog(
                            SignUpFragment.this.getActivity(),
                            new DatePickerDialog.OnDateSetListener() {

                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    monthOfYear++;
                                    dateOfBirthEdit.setText(year + "-" + monthOfYear + "-"
                                            + dayOfMonth);
                                    dateOfBirth = dayOfMonth + "/" + monthOfYear + "/"
                                            + year;
                                    mYear = year;
                                    mMonth = monthOfYear;
                                    mDay = dayOfMonth;
                                }
                            }, calender.get(Calendar.YEAR), calender
                            .get(Calendar.MONTH), calender
                            .get(Calendar.DAY_OF_MONTH));

                    dateDialog.show();
                }
            }
        });
    }
}

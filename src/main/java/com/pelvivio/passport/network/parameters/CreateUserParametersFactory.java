/*
 * Collects sign-up fields through fluent setters and turns them into form parameters in a fixed
 * order: client_id, dob, email, firstname, lastname, password, passwordrepeat. A field that is
 * null is left out, and no field has a default value. build() clears each field after adding it,
 * so a second build() on the same factory sends only client_id unless the setters are called
 * again. The date of birth can be given either as a ready string or as a Date.
 */
package com.pelvivio.passport.network.parameters;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateUserParametersFactory extends ParametersFactory{
    private String dateOfBirth;
    private String email;
    private String firstname;
    private String lastname;
    private String password;
    private String passwordrepeat;

    public static CreateUserParametersFactory createTokenFactory() {
        return new CreateUserParametersFactory();
    }

    public PassportParameters build() {

        ArrayList<NameValuePair> paramsLst = new ArrayList<NameValuePair>();
        if (getAppId() != null)
            paramsLst.add(new BasicNameValuePair("client_id", getAppId()));

        // The date of birth is sent under the key "dob".
        if (dateOfBirth != null) {
            paramsLst.add(new BasicNameValuePair("dob", dateOfBirth));
            dateOfBirth = null;
        }

        if (email != null) {
            paramsLst.add(new BasicNameValuePair("email", email));
            email = null;
        }

        if (firstname != null) {
            paramsLst.add(new BasicNameValuePair("firstname", firstname));
            firstname = null;
        }

        if (lastname != null) {
            paramsLst.add(new BasicNameValuePair("lastname", lastname));
            lastname = null;
        }

        if (password != null) {
            paramsLst.add(new BasicNameValuePair("password", password));
            password = null;
        }

        if (passwordrepeat != null) {
            paramsLst.add(new BasicNameValuePair("passwordrepeat", passwordrepeat));
            passwordrepeat = null;
        }

        return new PassportParameters(paramsLst);
    }


    /**
     * The string is passed through as given, with no format check.
     */
    public CreateUserParametersFactory setDateOfBirth(String date) {
        this.dateOfBirth = date;
        return this;
    }

    /**
     * Formats the Date as day/month/year in the US locale, so 5 March 1990 becomes "05/03/1990".
     */
    public CreateUserParametersFactory setDateOfBirth(Date date) {
        this.dateOfBirth = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
        return this;
    }

    public CreateUserParametersFactory setEmail(String email) {
        this.email = email;
        return this;
    }

    public CreateUserParametersFactory setFirstname(String firstname) {
        this.firstname = firstname;
        return this;
    }

    public CreateUserParametersFactory setLastname(String lastname) {
        this.lastname = lastname;
        return this;
    }

    public CreateUserParametersFactory setPassword(String password) {
        this.password = password;
        return this;
    }

    public CreateUserParametersFactory setPasswordrepeat(String passwordrepeat) {
        this.passwordrepeat = passwordrepeat;
        return this;
    }
}

package com.pelvivio.passport.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The signed-in user as the mobile API describes it (Jackson bean; other keys are ignored).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MobileUser {
    private String firstName;
    private String lastName;
    private String email;
    private String enterprisePersonUuid;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getEnterprisePersonUuid() {
        return enterprisePersonUuid;
    }
}

/*
 * Plain bean for one passport card: seven string fields, each with a getter and setter and null
 * until set. It is Serializable, so a card can be put whole into a Bundle or Intent extra and
 * rebuilt by Java serialization.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.io.Serializable;

/**
 * One registration of the signed-in user, shown as a passport card with its QR code.
 */
public class PassportInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized cards readable after compatible changes to
     * the class; changing the number makes those cards fail to deserialize.
     */
    private static final long serialVersionUID = 6925734185329031411L;

    private String qrCodeUrl;
    private String eventName;
    private String eventDate;
    private String eventLocation;
    private String priceType;
    private String registrationName;
    private String registrationCategory;

    public String getQrCodeUrl() {
        return qrCodeUrl;
    }

    public void setQrCodeUrl(String qrCodeUrl) {
        this.qrCodeUrl = qrCodeUrl;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventDate() {
        return eventDate;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public void setEventLocation(String eventLocation) {
        this.eventLocation = eventLocation;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public String getRegistrationName() {
        return registrationName;
    }

    public void setRegistrationName(String registrationName) {
        this.registrationName = registrationName;
    }

    public String getRegistrationCategory() {
        return registrationCategory;
    }

    public void setRegistrationCategory(String registrationCategory) {
        this.registrationCategory = registrationCategory;
    }
}

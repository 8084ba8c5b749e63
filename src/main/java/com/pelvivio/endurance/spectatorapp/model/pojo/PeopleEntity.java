package com.pelvivio.endurance.spectatorapp.model.pojo;

/**
 * A person known to the server with a location of type T. For friend locations the id is the
 * Facebook user id.
 */
public class PeopleEntity<T> {
    private String id;
    private String name;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String gender;
    private T location;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getGender() {
        return gender;
    }

    public T getLocation() {
        return location;
    }

    public void setLocation(T location) {
        this.location = location;
    }
}

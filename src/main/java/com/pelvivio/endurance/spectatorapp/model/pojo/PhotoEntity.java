/*
 * Read-only gallery photo with two image URLs, a view count and an owner; Serializable, so it can
 * travel in a Bundle or Intent extra.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.io.Serializable;

/**
 * A photo of the event gallery. The id is the paging cursor; description is HTML.
 */
public class PhotoEntity implements Serializable {
    /**
     * Changing this number makes photos serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -2470216981740394627L;

    private String id;
    private String smallUrl;
    private String largeUrl;
    private int views;
    private String description;
    private String owner;

    public String getId() {
        return id;
    }

    public String getSmallUrl() {
        return smallUrl;
    }

    public String getLargeUrl() {
        return largeUrl;
    }

    public int getViews() {
        return views;
    }

    public String getDescription() {
        return description;
    }

    public String getOwner() {
        return owner;
    }
}

package com.brivodor.cast.Models;

import com.brivodor.cast.Helpers.DateBeautifier;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A person known to the app. UserCache keeps one instance per id.
 */
public class User implements Serializable {
    private final String id;
    private String fullName;
    private String profilePhotoId;
    private Date accountCreatedAt;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getProfilePhotoId() {
        return profilePhotoId;
    }

    public void setProfilePhotoId(String profilePhotoId) {
        this.profilePhotoId = profilePhotoId;
    }

    /**
     * Null until the user has signed up.
     */
    public Date getAccountCreatedAt() {
        return accountCreatedAt;
    }

    /**
     * Takes the server's UTC time, such as "2015-03-01T18:30:00.000Z". A value that does not parse
     * is ignored.
     */
    public void setAccountCreatedAt(String accountCreatedAt) {
        SimpleDateFormat sdf = new SimpleDateFormat(DateBeautifier.STANDARD_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            this.accountCreatedAt = sdf.parse(accountCreatedAt);
        } catch (ParseException ignored) { }
    }
}

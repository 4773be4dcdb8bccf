package com.brivodor.cast.Models;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A device contact merged from its phone and email rows.
 */
public class FullContact {
    private String id;
    private String callerName;
    private ArrayList<String> phoneNumber;
    private ArrayList<String> email;
    private long lastContacted;
    private Bitmap bitmap;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplay() {
        return callerName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public ArrayList<String> getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(ArrayList<String> phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public ArrayList<String> getEmail() {
        return email;
    }

    public void setEmail(ArrayList<String> email) {
        this.email = email;
    }

    public long getLastContacted() {
        return lastContacted;
    }

    public void setLastContacted(long lastContacted) {
        this.lastContacted = lastContacted;
    }

    /**
     * Nothing loads contact photos, so this stays null.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

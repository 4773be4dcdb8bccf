/*
 * Serializable record of one contact: a display name, its email addresses and phone numbers as
 * lists, and a fixed content id. The lists are stored and returned exactly as given, so changes
 * made by the caller show through.
 */
package com.brivodor.cast.Models;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable {
    private String name;
    private ArrayList<String> email;
    private ArrayList<String> phone;
    private final String contentId;

    public Contact(String name, ArrayList<String> email, ArrayList<String> phone, String contentId) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.contentId = contentId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getEmail() {
        return email;
    }

    public ArrayList<String> getPhone() {
        return phone;
    }

    public String getContentId() {
        return contentId;
    }
}

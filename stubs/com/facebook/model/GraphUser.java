/*
 * Stand-in for the Facebook SDK 3 here (no drawing, no network): a signed-in user's profile.
 * getBirthday() is MM/dd/yyyy text; getProperty gives other fields such as "email" and "gender".
 */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    String getBirthday();

    Object getProperty(String propertyName);
}

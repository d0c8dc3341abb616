/*
 * Immutable holder for one contact record: the constructor takes all seven values and stores them
 * in final fields, and each getter returns its field unchanged. No value is checked, trimmed or
 * defaulted, so a null passed in comes back as null from the matching getter.
 */
package com.zennolor.MobileSoftphoneV3.data;

/**
 * One row of the "appcontacts" table.
 */
public class AppContact {
    /**
     * Row key of the contact, fixed for the object's lifetime; the remaining text fields may be
     * null or empty exactly as the caller supplied them.
     */
    private final long id;
    private final String firstName;
    private final String lastName;
    private final String comment;
    private final String companyName;
    private final String companyDivision;
    private final String companyTitle;

    public AppContact(long id, String firstName, String lastName, String comment, String companyName,
                      String companyDivision, String companyTitle) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.comment = comment;
        this.companyName = companyName;
        this.companyDivision = companyDivision;
        this.companyTitle = companyTitle;
    }

    public long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getComment() {
        return comment;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyDivision() {
        return companyDivision;
    }

    public String getCompanyTitle() {
        return companyTitle;
    }
}

package com.zennolor.MobileSoftphoneV3.data;

/**
 * One row of the "appcontactdata" table: a phone number (type 1, data2 its label) or an e-mail
 * address (type 2) of the app contact contactId.
 */
public class AppContactData {
    private final long id;
    private final long contactId;
    private final int type;
    private final String data1;
    private final String data2;

    public AppContactData(long id, long contactId, int type, String data1, String data2) {
        this.id = id;
        this.contactId = contactId;
        this.type = type;
        this.data1 = data1;
        this.data2 = data2;
    }

    public long getId() {
        return id;
    }

    public int getContactType() {
        return type;
    }

    public String getData1() {
        return data1;
    }

    public String getData2() {
        return data2;
    }
}

package com.zennolor.MobileSoftphoneV3.data;

/**
 * One favorites slot: id is the slot number 1..9; an empty name means the slot is unused.
 */
public class FavoriteData {
    private final long id;
    private String name;
    private String dialNumber;

    public FavoriteData(long id, String name, String dialNumber) {
        this.id = id;
        this.name = name;
        this.dialNumber = dialNumber;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialNumber() {
        return dialNumber;
    }

    public void setDialNumber(String dialNumber) {
        this.dialNumber = dialNumber;
    }
}

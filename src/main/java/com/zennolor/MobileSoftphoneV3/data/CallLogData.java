package com.zennolor.MobileSoftphoneV3.data;

import android.content.Context;

import java.util.Date;
import java.util.Locale;

/**
 * One row of the "calllog" table. type: 1 incoming, 2 outgoing. status: 1 outgoing connected,
 * 2 incoming answered, 3 missed. mediaType: 2 video, otherwise audio.
 */
public class CallLogData {
    private final long id;
    private final int type;
    private final int status;
    private final String number;
    private final String displayName;
    private final Date dateFrom;
    private final Date dateTo;
    private final int mediaType;

    public CallLogData(long id, int type, int status, String number, String displayName,
                       Date dateFrom, Date dateTo, int mediaType) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.number = number;
        this.displayName = displayName;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.mediaType = mediaType;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public String getNumber() {
        return number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public int getMediaType() {
        return mediaType;
    }

    /**
     * The start of the call in the device's date and time formats.
     */
    public String getCallDate(Context context) {
        return android.text.format.DateFormat.getDateFormat(context).format(dateFrom) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(dateFrom);
    }

    /**
     * The length of the call, "m:ss", or "h:mm:ss" from one hour on.
     */
    public String getCallTime() {
        long seconds = Math.max(0, (dateTo.getTime() - dateFrom.getTime()) / 1000);
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}

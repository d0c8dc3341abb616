/*
 * Tracks one call slot through its life. start() clears the slot and fills it for a new call,
 * marking it ringing when incoming or dialling when outgoing. setTalking() moves it to connected
 * and stamps the talk start only once, and reset() returns it to free. Whether the slot is free
 * depends only on the sign of sessionId, so setSessionId with a negative value also frees it while
 * every other field is kept. Hold, mute and remote hold are plain flags that only start() and
 * reset() clear.
 */
package com.zennolor.MobileSoftphoneV3.util;

import java.util.Date;

/**
 * One call slot of MyApplication. A free line has session id -1. A call is incoming and ringing
 * (recv), outgoing and not yet answered (outgoing), or connected (talk).
 */
public class Line {
    /**
     * -1 marks a free slot; isFree treats any negative id the same way.
     */
    private long sessionId = -1;
    /**
     * Empty strings rather than null, so callers can read caller names on a free line without a
     * null check; reset restores them.
     */
    private String caller = "";
    private String callerDisplayName = "";
    private boolean incoming;
    private boolean videoState;
    private boolean recvCallState;
    private boolean outgoingCallState;
    private boolean talkState;
    private boolean holdState;
    private boolean muteState;
    private boolean remoteHoldState;
    /**
     * Set by start(); null on a free line.
     */
    private Date startTime;
    /**
     * Set by the first setTalking() after start(); the difference from startTime is how long the
     * call rang or dialled before it connected.
     */
    private Date talkStartTime;

    /** Takes a free line for a new call; caller is the remote number as dialled or as it arrived. */
    public void start(long sessionId, boolean incoming, String caller, String callerDisplayName, boolean video) {
        // Clearing first keeps hold, mute, remote hold and the talk start of a previous call from
        // leaking into the new one.
        reset();
        this.sessionId = sessionId;
        this.incoming = incoming;
        this.caller = caller;
        this.callerDisplayName = callerDisplayName;
        this.videoState = video;
        // Right after start() exactly one of the ringing and dialling flags is true and talkState
        // is false.
        this.recvCallState = incoming;
        this.outgoingCallState = !incoming;
        this.startTime = new Date();
    }

    /** The call is connected from now on. */
    public void setTalking(boolean video) {
        recvCallState = false;
        outgoingCallState = false;
        talkState = true;
        videoState = video;
        // Only the first connect stamps the time, so a repeated setTalking, such as one that
        // changes only the video flag, keeps the original talk start and the measured talk length.
        if (talkStartTime == null) {
            talkStartTime = new Date();
        }
    }

    public void reset() {
        // Every field goes back to its initial value, which is the same state a new Line has.
        sessionId = -1;
        caller = "";
        callerDisplayName = "";
        incoming = false;
        videoState = false;
        recvCallState = false;
        outgoingCallState = false;
        talkState = false;
        holdState = false;
        muteState = false;
        remoteHoldState = false;
        startTime = null;
        talkStartTime = null;
    }

    public boolean isFree() {
        // Any negative id counts as free: -1 after reset, or whatever negative value setSessionId
        // stored.
        return sessionId < 0;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getCallerDisplayName() {
        return callerDisplayName;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean getVideoState() {
        return videoState;
    }

    public boolean getRecvCallState() {
        return recvCallState;
    }

    public boolean getOutgoingCallState() {
        return outgoingCallState;
    }

    public boolean getTalkState() {
        return talkState;
    }

    public boolean getHoldState() {
        return holdState;
    }

    public void setHoldState(boolean holdState) {
        this.holdState = holdState;
    }

    public boolean getMuteState() {
        return muteState;
    }

    public void setMuteState(boolean muteState) {
        this.muteState = muteState;
    }

    public boolean getRemoteHoldState() {
        return remoteHoldState;
    }

    public void setRemoteHoldState(boolean remoteHoldState) {
        this.remoteHoldState = remoteHoldState;
    }

    public Date getStartTime() {
        return startTime;
    }

    /** Null while the call was never connected. */
    public Date getTalkStartTime() {
        return talkStartTime;
    }
}

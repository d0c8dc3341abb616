// Stand-in for the PortSIP VoIP SDK (com.portsip.PortSipSdk), which no registry serves. Media (codecs,
// video, echo cancelling, audio routes) belongs to a device: those setters keep their values and return 0.
package com.portsip;

import java.util.ArrayList;
import java.util.List;

public class PortSipSdk {
    private final List<Integer> audioCodecs = new ArrayList<>();
    private final List<Integer> videoCodecs = new ArrayList<>();
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private boolean videoNack;
    private int videoWidth;
    private int videoHeight;
    private int videoBitrate;
    private int videoFrameRate;
    private int videoDeviceId;
    private boolean vad;
    private boolean aec;
    private boolean ans;
    private boolean agc;
    private boolean cng;
    private int keepAliveTime;
    private int sessionTimer;
    private boolean reliableProvisional;

    public int clearAudioCodec() {
        audioCodecs.clear();
        return 0;
    }

    public int addAudioCodec(int codec) {
        audioCodecs.add(codec);
        return 0;
    }

    public int clearVideoCodec() {
        videoCodecs.clear();
        return 0;
    }

    public int addVideoCodec(int codec) {
        videoCodecs.add(codec);
        return 0;
    }

    public int setVideoCodecParameter(int codec, String parameter) {
        return 0;
    }

    public int setAudioCodecPayloadType(int codec, int payloadType) {
        return 0;
    }

    public int setVideoCodecPayloadType(int codec, int payloadType) {
        return 0;
    }

    public int setVideoNackStatus(boolean enable) {
        videoNack = enable;
        return 0;
    }

    public int setVideoResolution(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        return 0;
    }

    public int setVideoBitrate(long sessionId, int bitrateKbps) {
        videoBitrate = bitrateKbps;
        return 0;
    }

    public int setVideoFrameRate(long sessionId, int frameRate) {
        videoFrameRate = frameRate;
        return 0;
    }

    public int enableVAD(boolean enable) {
        vad = enable;
        return 0;
    }

    public int enableAEC(boolean enable) {
        aec = enable;
        return 0;
    }

    public int enableANS(boolean enable) {
        ans = enable;
        return 0;
    }

    public int enableAGC(boolean enable) {
        agc = enable;
        return 0;
    }

    public int enableCNG(boolean enable) {
        cng = enable;
        return 0;
    }

    public int setVideoDeviceId(int deviceId) {
        videoDeviceId = deviceId;
        return 0;
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        audioDevice = device;
        return 0;
    }

    public int setKeepAliveTime(int seconds) {
        keepAliveTime = seconds;
        return 0;
    }

    public int enableSessionTimer(int seconds) {
        sessionTimer = seconds;
        return 0;
    }

    public int disableSessionTimer() {
        sessionTimer = 0;
        return 0;
    }

    public int enableReliableProvisional(boolean enable) {
        reliableProvisional = enable;
        return 0;
    }

    public int clearAddedSipMessageHeaders() {
        return 0;
    }

    public int clearModifiedSipMessageHeaders() {
        return 0;
    }

    public int addSipMessageHeader(long sessionId, String method, int messageType, String header, String value) {
        return 0;
    }

    public int modifySipMessageHeader(long sessionId, String method, int messageType, String header, String value) {
        return 0;
    }

    public int sendOptions(String to, String body) {
        return 0;
    }

    public int removeUser() {
        return 0;
    }

    public int registerServer(int expires, int retryTimes) {
        return 0;
    }

    public int refreshRegistration(int expires) {
        return 0;
    }
}

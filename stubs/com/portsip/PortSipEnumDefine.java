// Stand-in for the PortSIP VoIP SDK's enum holder (com.portsip), which no registry serves: the audio
// routes the app switches between.
package com.portsip;

public class PortSipEnumDefine {
    public enum AudioDevice {
        EARPIECE,
        WIRED_HEADSET,
        BLUETOOTH,
        SPEAKER_PHONE
    }
}

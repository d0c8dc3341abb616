/*
 * Reads the app's default shared preferences and turns them into SIP account data and PortSipSdk
 * media and signalling settings. getUserInfo builds a UserInfo for one numbered account: it
 * decrypts the password, repairs empty or out-of-range ports, and fills the remote and local
 * server fields from each other. setAVArguments clears and re-adds the SDK's audio and video
 * codecs, sets video size, rate and audio processing, then clears the needChangeAvSettings flag;
 * setSIPArguments sets keep-alive, session timer and reliable provisional responses.
 * setTestAccount runs checkUpdate first, which copies older unnumbered sip_ keys into sip1_ keys
 * so that getUserInfo finds them. Values are read fresh on each call, so changed preferences take
 * effect the next time these methods run.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.muddzdev.styleabletoast.StyleableToast;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

/**
 * Holds only static helpers and no fields; the default shared preferences are the only state the
 * methods share.
 */
public class SettingConfig {
    /**
     * Returns false only when neither sip1_user_name nor the older sip_user_name holds a value.
     * When only the older name exists, it copies the five older sip_ values into sip1_ keys and
     * returns true; the password is encrypted under alias ALIAS_sip1_password, the alias
     * getUserInfo builds for index 0. The older keys are left in place.
     */
    private static boolean checkUpdate(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sip1_user_name = sharedPreferences.getString("sip1_user_name", "");
        if (sip1_user_name.isEmpty()) {
            String sip_user_name = sharedPreferences.getString("sip_user_name", "");
            if (sip_user_name.isEmpty()) {
                // not saved settings
                return false;
            }
            else {
                // settings is older version
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("sip1_user_name", sharedPreferences.getString("sip_user_name", ""));
                editor.putString("sip1_password", new CryptUtil().encrypt(context, "ALIAS_sip1_password", sharedPreferences.getString("sip_password", "")));
                editor.putString("sip1_domain", sharedPreferences.getString("sip_domain", ""));
                editor.putString("sip1_domain_port", sharedPreferences.getString("sip_domain_port", ""));
                // A missing older flag is migrated as false, while getUserInfo treats a missing
                // sip1_connect_panapbx as true.
                editor.putBoolean("sip1_connect_panapbx", sharedPreferences.getBoolean("sip_connect_panapbx", false));
                // commit writes synchronously, so the migrated keys are stored before checkUpdate
                // returns and before any later read.
                editor.commit();
            }
        }
        else {
            // settings is current version
            // nothing to do
        }

        return true;
    }

    /**
     * Writes one account's ten keys under the given prefix: sip_id "sip2" gives sip2_user_name,
     * sip2_password and so on, the keys getUserInfo reads for index 1. The password is stored
     * exactly as passed in, and nothing is saved until the caller applies or commits the editor.
     */
    private static void saveAccountSettings(
            SharedPreferences.Editor editor,
            String sip_id,
            String user_name,
            String password,
            String domain,
            String domain_port,
            boolean connect_panapbx,
            boolean enable_subaddress,
            String user_name_local,
            String domain_local,
            String domain_port_local,
            String select_transport_method)
    {
        editor.putString(sip_id + "_user_name", user_name);
        editor.putString(sip_id + "_password", password);
        editor.putString(sip_id + "_domain", domain);
        editor.putString(sip_id + "_domain_port", domain_port);
        editor.putBoolean(sip_id + "_connect_panapbx", connect_panapbx);
        editor.putBoolean(sip_id + "_enable_subaddress", enable_subaddress);
        editor.putString(sip_id + "_user_name_local", user_name_local);
        editor.putString(sip_id + "_domain_local", domain_local);
        editor.putString(sip_id + "_domain_port_local", domain_port_local);
        editor.putString(sip_id + "_select_transport_method", select_transport_method);
    }

    /**
     * Writes selected_sip only when checkUpdate found no stored account in either key form; once
     * any account name is saved, the method returns without changes.
     */
    public static void setTestAccount(android.content.Context context, boolean is_create_mode){
        if (checkUpdate(context)) {
            // settings saved already
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String sip1_user_name = sharedPreferences.getString("sip1_user_name", "");
        if (sip1_user_name.isEmpty()) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("selected_sip", "1");

            // apply saves in the background, unlike the synchronous commit used in checkUpdate and
            // setAVArguments.
            editor.apply();
        }
    }

    /**
     * sipIndex is zero-based and turned into a one-based key prefix; missing keys fall back to the
     * defaults below rather than failing.
     */
    public static UserInfo getUserInfo(Context context, int sipIndex) {
        UserInfo userInfo = new UserInfo();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Example: sipIndex 0 gives "sip1", so keys such as sip1_user_name and sip1_domain are
        // read.
        String sip_id = "sip" + (sipIndex+1);

        // sip account settings
        String userName = pref.getString(sip_id + "_user_name", "");
        // Decrypted with an alias built from the same prefix, for example ALIAS_sip1_password, so
        // it must have been stored encrypted under that alias.
        String userPwd  = new CryptUtil().decrypt(context, "ALIAS_" + sip_id + "_password", pref.getString(sip_id + "_password", ""));
        String sipServer = pref.getString(sip_id + "_domain", "");

        // A missing or empty port becomes 5060; a number outside 1 to 65535, such as 0 or 70000,
        // is also replaced by 5060. A non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        String tmpSipPort = pref.getString(sip_id + "_domain_port", "5060");
        if(tmpSipPort.isEmpty()){
            tmpSipPort = "5060";
        }
        int sipPort = Integer.parseInt(tmpSipPort);
        if(sipPort < 1 || sipPort > 65535){
            sipPort = 5060;
        }

        boolean usePanaPbx = pref.getBoolean(sip_id + "_connect_panapbx", true);

        boolean enableSubAddress = pref.getBoolean(sip_id + "_enable_subaddress", true);
        // The local name defaults to the remote userName when the key is missing; the later
        // isEmpty check also covers a stored empty string.
        String userNameLocal = pref.getString(sip_id + "_user_name_local",userName);
        String sipServerLocal = pref.getString(sip_id + "_domain_local", sipServer);
        // Same port rule as the remote port: empty or out of range gives 5060.
        String tmpSipPortLocal = pref.getString(sip_id + "_domain_port_local", "5060");
        if(tmpSipPortLocal.isEmpty()){
            tmpSipPortLocal = "5060";
        }
        int sipPortLocal = Integer.parseInt(tmpSipPortLocal);
        if(sipPortLocal < 1 || sipPortLocal > 65535){
            sipPortLocal= 5060;
        }
        String serviceDomain = pref.getString(sip_id + "_service_domain", "");
        // Stored as a string preference; a non-numeric value throws NumberFormatException here.
        int tranType = Integer.parseInt(pref.getString(sip_id + "_select_transport_method", "0"));

        if(userNameLocal.isEmpty()){
            userNameLocal = userName;
        }

        // The server and its port are copied together so a pair stays consistent. Example:
        // domain_local empty, domain D with port 5070 gives local D:5070; domain empty and
        // domain_local D with port 5070 gives remote D:5070. If both are empty, both stay empty
        // and both ports take the remote port.
        if(sipServerLocal.isEmpty()){
            sipServerLocal = sipServer;
            sipPortLocal = sipPort;
        }

        if(sipServer.isEmpty()){
            sipServer = sipServerLocal;
            sipPort = sipPortLocal;
        }

        //set sip account info
        userInfo.setUserName(userName);
        userInfo.setUserPwd(userPwd);
        // The display name is always the same as the user name; no separate display-name key is
        // read.
        userInfo.setUserDisplayName(userName);
        userInfo.setSipServer(sipServer);
        userInfo.setSipPort(sipPort);

        // setting for PanaPBX
        userInfo.setUsePanaPbx(usePanaPbx);

        // setting for subaddress
        userInfo.setUseLocalAccount(enableSubAddress);
        userInfo.setUserNameLocal(userNameLocal);
        userInfo.setSipServerLocal(sipServerLocal);
        userInfo.setSipPortLocal(sipPortLocal);

        // setting for private domain
        userInfo.setServiceDomain(serviceDomain);

        // setting for Tran type
        userInfo.setTranType(tranType);

        return userInfo;

    }

    /**
     * The context's application object must be MyApplication, or the cast throws
     * ClassCastException. Every SDK call below uses the preferences as they are now, so calling
     * this again re-applies the whole media setup.
     */
    public static void setAVArguments(android.content.Context context, PortSipSdk mPortSipSDK) {
        MyApplication applicationContext = (MyApplication)context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // audio codec
        {
            // Clearing first makes each call replace the codec list instead of adding to it, so a
            // codec switched off in preferences is dropped.
            mPortSipSDK.clearAudioCodec(); // clear current audio codec
            // The first four codecs (as named in the logs) default to on and all later ones to
            // off; codecs are added in the order of these checks.
            if (pref.getBoolean("pref_key_codec_G722", true)) {
                mPortSipSDK.addAudioCodec(9);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(G722)");
            }
            if (pref.getBoolean("pref_key_codec_PCMA", true)) {
                mPortSipSDK.addAudioCodec(8);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(G711a)");
            }
            if (pref.getBoolean("pref_key_codec_PCMU", true)) {
                mPortSipSDK.addAudioCodec(0);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(G711u)");
            }
            if (pref.getBoolean("pref_key_codec_G729", true)) {
                mPortSipSDK.addAudioCodec(18);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(G729)");
            }
            if (pref.getBoolean("pref_key_codec_AMR", false)) {
                mPortSipSDK.addAudioCodec(98);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(AMR)");
            }
            if (pref.getBoolean("pref_key_codec_AMRWB", false)) {
                mPortSipSDK.addAudioCodec(99);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(AMRWB)");
            }
            if (pref.getBoolean("pref_key_codec_GSM", false)) {
                mPortSipSDK.addAudioCodec(3);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(GSM)");
            }
            if (pref.getBoolean("pref_key_codec_SPEEX", false)) {
                mPortSipSDK.addAudioCodec(100);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(SPEEX)");
            }
            if (pref.getBoolean("pref_key_codec_SPEEXWB", false)) {
                mPortSipSDK.addAudioCodec(102);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(SPEEXWB)");
            }
            if (pref.getBoolean("pref_key_codec_ILBC", false)) {
                mPortSipSDK.addAudioCodec(97);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(ILBC)");
            }
            if (pref.getBoolean("pref_key_codec_ISACWB", false)) {
                mPortSipSDK.addAudioCodec(103);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(ISACWB)");
            }
            if (pref.getBoolean("pref_key_codec_ISACSWB", false)) {
                mPortSipSDK.addAudioCodec(104);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(ISACSWB)");
            }
            if (pref.getBoolean("pref_key_codec_OPUS", false)) {
                mPortSipSDK.addAudioCodec(105);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(OPUS)");
            }
            // DTMF is added through the same audio codec call and is off unless the preference is
            // set.
            if (pref.getBoolean("pref_key_codec_DTMF", false)) {
                mPortSipSDK.addAudioCodec(101);
                applicationContext.debugLog(20, "[INIT] sdk.addAudioCodec(DTMF)");
            }
        }

        // video codec
        {
            mPortSipSDK.clearVideoCodec(); // clear current video codec

            // With video calls off, no video codec is added, and the cleared list stays empty.
            if (pref.getBoolean("pref_enable_video_call", true)) {
                if (pref.getBoolean("pref_key_codec_H264", true)) {
                    // add codec
                    mPortSipSDK.addVideoCodec(125);

                    // set codec parameter
                    boolean enableCodecParam = pref.getBoolean("pref_enable_codec_parameter", false);
                    // With custom parameters on, each failing SDK call is logged at level 50 and
                    // also shown as an error toast; the default branch below only logs.
                    if (enableCodecParam) {
                        // Both a missing and an empty stored value fall back to the same default
                        // parameter string.
                        String parameter = pref.getString("pref_h264_parameter", "profile-level-id=42401e; packetization-mode=0");
                        if (parameter.isEmpty()) {
                            parameter = "profile-level-id=42401e; packetization-mode=0";
                        }
                        int ret = mPortSipSDK.setVideoCodecParameter(125, parameter);
                        if (ret != 0)
                        {
                            applicationContext.debugLog(50, "[INIT_AV][H264] setVideoCodecParameter("+parameter+") failed.("+ ret + ")");
                            StyleableToast.makeText(applicationContext, "setVideoCodecParameter("+parameter+") failed.("+ ret + ")", Toast.LENGTH_LONG, R.style.toastError).show();
                        }

                        // The payload type is stored as a string; a non-numeric value throws
                        // NumberFormatException.
                        int payloadType = Integer.parseInt(pref.getString("pref_h264_payload_type", "102"));
                        // When H264 is to take 102, the audio codec added as 102 (logged as
                        // SPEEXWB) is moved to 108 first, so the two never share a payload number.
                        // Failures are reported but do not stop the next step.
                        if (payloadType == 102) {
                            ret = mPortSipSDK.setAudioCodecPayloadType(102, 108);
                            if (ret != 0)
                            {
                                applicationContext.debugLog(50, "[INIT_AV][H264] setAudioCodecPayloadType(SPEEXWB, 108) failed.("+ ret + ")");
                                StyleableToast.makeText(applicationContext, "setAudioCodecPayloadType(SPEEXWB, 108) failed.("+ ret + ")", Toast.LENGTH_LONG, R.style.toastError).show();
                            }
                            ret = mPortSipSDK.setVideoCodecPayloadType(125, 102);
                            if (ret != 0)
                            {
                                applicationContext.debugLog(50, "[INIT_AV][H264] setVideoCodecPayloadType(H264, 102) failed.("+ ret + ")");
                                StyleableToast.makeText(applicationContext, "setVideoCodecPayloadType(H264, 102) failed.("+ ret + ")", Toast.LENGTH_LONG, R.style.toastError).show();
                            }
                        }
                        else {
                            // For any other payload type the audio codec keeps its number and only
                            // H264 is renumbered, for example to 96.
                            int ret2 = mPortSipSDK.setVideoCodecPayloadType(125, payloadType);
                            if (ret2 != 0)
                            {
                                applicationContext.debugLog(50, "[INIT_AV][H264] setVideoCodecPayloadType(H264, "+payloadType+") failed.("+ ret2 + ")");
                                StyleableToast.makeText(applicationContext, "setVideoCodecPayloadType(H264, "+payloadType+") failed.("+ ret2 + ")", Toast.LENGTH_LONG, R.style.toastError).show();
                            }
                        }
                    }
                    else{
                        // Without custom parameters, the same default parameter, the 102-to-108
                        // audio move and H264 on 102 are applied every time.
                        int ret = mPortSipSDK.setVideoCodecParameter(125, "profile-level-id=42401e; packetization-mode=0");
                        if (ret != 0)
                        {
                            applicationContext.debugLog(50, "[INIT_AV][H264] setVideoCodecParameter() failed.("+ ret + ")");
                        }
                        ret = mPortSipSDK.setAudioCodecPayloadType(102, 108);
                        if (ret != 0)
                        {
                            applicationContext.debugLog(50, "[INIT_AV][H264] setAudioCodecPayloadType(SPEEXWB, 108) failed.("+ ret + ")");
                        }
                        ret = mPortSipSDK.setVideoCodecPayloadType(125, 102);
                        if (ret != 0)
                        {
                            applicationContext.debugLog(50, "[INIT_AV][H264] setVideoCodecPayloadType(H264, 102) failed.("+ ret + ")");
                        }
                    }
                    // Logged after the parameters are set, even when one of those calls failed.
                    applicationContext.debugLog(20, "[INIT] sdk.addVideoCodec(H264)");
                }
                if (pref.getBoolean("pref_key_codec_VP8", false)) {
                    mPortSipSDK.addVideoCodec(120);
                    applicationContext.debugLog(20, "[INIT] sdk.addVideoCodec(VP8)");
                }
                if (pref.getBoolean("pref_key_codec_VP9", false)) {
                    mPortSipSDK.addVideoCodec(122);
                    applicationContext.debugLog(20, "[INIT] sdk.addVideoCodec(VP9)");
                }
            }
            else{
                applicationContext.debugLog(20, "[INIT] No video codec because setting of Video Calls is OFF.");
            }
        }

        // Video NACK is switched off on every call; no preference controls it.
        mPortSipSDK.setVideoNackStatus(false);
        applicationContext.debugLog(20, "[INIT] sdk.setVideoNackStatus(false)");

        {
            // Any unknown size string keeps the initial 352x288, the same as CIF. Example: "VGA"
            // gives 640x480.
            String strVideoSize = pref.getString("pref_select_video_size", "CIF");
            int width = 352;
            int height = 288;
            if (strVideoSize.equals("QCIF")) {
                width = 176;
                height = 144;
            } else if (strVideoSize.equals("CIF")) {
                width = 352;
                height = 288;
            } else if (strVideoSize.equals("QVGA")) {
                width = 320;
                height = 240;
            } else if (strVideoSize.equals("VGA")) {
                width = 640;
                height = 480;
            } else if (strVideoSize.equals("720P")){
                width = 1280;
                height = 720;
            }
            mPortSipSDK.setVideoResolution(width, height);
            applicationContext.debugLog(20, "[INIT] sdk.setVideoResolution("+width+", "+height+")");
        }

        {
            String strVideoBitRate =pref.getString("pref_select_video_bitrate", "512");
            // The stored bitrate string is parsed and passed as is; a non-numeric value throws
            // NumberFormatException.
            mPortSipSDK.setVideoBitrate(-1L, Integer.parseInt(strVideoBitRate));
            applicationContext.debugLog(20, "[INIT] sdk.setVideoBitrate("+strVideoBitRate+")");
        }

        {
            String strVideoFrameRate =pref.getString("pref_select_video_framerate", "30");
            // Parsed like the bitrate, with 30 used when the key is missing.
            mPortSipSDK.setVideoFrameRate(-1L, Integer.parseInt(strVideoFrameRate));
            applicationContext.debugLog(20, "[INIT] sdk.setVideoFrameRate("+strVideoFrameRate+")");
        }

        {
            // Voice detection, echo cancelling, noise suppression, gain control and comfort noise
            // each default to on when the key is missing.
            boolean enableVoiceDetection = pref.getBoolean("pref_enable_voice_detection", true);
            mPortSipSDK.enableVAD(enableVoiceDetection);
            applicationContext.debugLog(20, "[INIT] sdk.enableVAD("+enableVoiceDetection+")");

            boolean enableAec = pref.getBoolean("pref_select_echo_canceller", true);
            mPortSipSDK.enableAEC(enableAec);
            applicationContext.debugLog(20, "[INIT] sdk.enableAEC("+enableAec+")");

            boolean enableNoiseSuppression = pref.getBoolean("pref_select_noise_suppression", true);
            mPortSipSDK.enableANS(enableNoiseSuppression);
            applicationContext.debugLog(20, "[INIT] sdk.enableANS("+enableNoiseSuppression+")");

            boolean enableAutomaticGainControl = pref.getBoolean("pref_enable_gain_control", true);
            mPortSipSDK.enableAGC(enableAutomaticGainControl);
            applicationContext.debugLog(20, "[INIT] sdk.enableAGC("+enableAutomaticGainControl+")");

            boolean enableComfortNoise = pref.getBoolean("pref_enable_noise_generator", true);
            mPortSipSDK.enableCNG(enableComfortNoise);
            applicationContext.debugLog(20, "[INIT] sdk.enableCNG("+enableComfortNoise+")");
        }

        // Audio is routed to the earpiece and video device 1 is selected on every call, whatever
        // was chosen before.
        applicationContext.changeAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE, 0, true);
        mPortSipSDK.setVideoDeviceId(1);

        // already applied AV settings
        SharedPreferences.Editor editor = pref.edit();
        // Marks the settings as applied; committed synchronously so a reader of the flag right
        // after this call sees false.
        editor.putBoolean("needChangeAvSettings", false);
        editor.commit();
    }
    /**
     * Applies only the SIP-level settings and, unlike setAVArguments, writes nothing back to the
     * preferences.
     */
    public static void setSIPArguments(android.content.Context context, PortSipSdk mPortSipSDK) {
        MyApplication applicationContext = (MyApplication)context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // When keep-alive is enabled, its time comes from a string preference (default 30); when
        // disabled, 0 is passed instead.
        if (pref.getBoolean("pref_enable_sip_keep_alive", true)) {
            int time = Integer.parseInt(pref.getString("pref_enable_sip_keep_alive_time", "30"));
            mPortSipSDK.setKeepAliveTime(time);
            applicationContext.debugLog(20, "[INIT] sdk.setKeepAliveTime("+time+")");
        }
        else{
            mPortSipSDK.setKeepAliveTime(0);
            applicationContext.debugLog(20, "[INIT] sdk.setKeepAliveTime(0)");
        }

        if (pref.getBoolean("pref_enable_session_timer", true)) {
            // The session timer defaults to 90 when the key is missing; a non-numeric stored value
            // throws NumberFormatException.
            int time = Integer.parseInt(pref.getString("pref_session_timer_time", "90"));
            mPortSipSDK.enableSessionTimer(time);
            applicationContext.debugLog(20, "[INIT] sdk.enableSessionTimer("+time+")");
        }
        else {
            mPortSipSDK.disableSessionTimer();
            applicationContext.debugLog(20, "[INIT] sdk.disableSessionTimer()");
        }

        // Controlled by the pref_enable_prack key and on by default.
        boolean enablePrack = pref.getBoolean("pref_enable_prack", true);
        mPortSipSDK.enableReliableProvisional(enablePrack);
        applicationContext.debugLog(20, "[INIT] sdk.enableReliableProvisional("+enablePrack+")");
    }
}

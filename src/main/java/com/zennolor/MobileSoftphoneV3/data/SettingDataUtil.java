package com.zennolor.MobileSoftphoneV3.data;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to read and write all setting datas for the purpose of
 * export and import setting datas
 */
public class SettingDataUtil {
    /**
     * Import and export share the CSV key names and the preference keys. Changing a preference key
     * on one side only breaks the round trip for that setting.
     */
    private final Context context;

    //Key of setting menu
    private final String USERNAME = "UserName";
    private final String PASSWORD = "Password";
    private final String SIPADDRESS_R = "SipAddressR";
    private final String SIPPORT_R = "SipPortR";
    private final String SIPADDRESS_L = "SipAddressL";
    private final String SIPPORT_L = "SipPortL";
    private final String SERVICEDOMAIN = "ServiceDomain";
    private final String LOCALPORT = "LocalPort";
    private final String SIPVALIDTIME = "SipValidTime";
    private final String TRANSPORTPROTOCOL = "TransportProtocol";
    private final String CERT = "Cert";
    private final String DTMF = "Dtmf";
    private final String PREFERIPV4 = "PreferIPv4";
    private final String PUSHNOTIFY = "PushNotify";
    private final String ENABLEMOBILENETWORK = "EnableMobileNetwork";
    private final String G711A = "G711a";
    private final String G711U = "G711u";
    private final String G729 = "G729";
    private final String G722 = "G722";
    private final String ECHOCANCEL = "EchoCancel";
    private final String ANS = "ANS";
    private final String AGC = "AGC";
    private final String CNG = "CNG";
    private final String VAD = "VAD";
    private final String ENABLEVIDEOCALLS = "EnableVideoCalls";
    private final String ENABLEVIDEOONMN = "EnableVideoOnMN";
    private final String BITRATE = "Bitrate";
    private final String FRAMERATE = "Framerate";
    private final String VIDEOSIZE = "VideoSize";
    private final String ENABLEHARDWAREENCODE = "EnableHardwareEncode";
    private final String ENABLEHARDWAREDECODE = "EnableHardwareDecode";
    private final String ENABLESESSIONTIMER = "EnableSessionTimer";
    private final String SESSIONTIMER = "SessionTimer";
    private final String ENABLESIPKEEPALIVE = "EnableSIPKeepAlive";
    private final String SIPKEEPALIVE = "SIPKeepAlive";
    private final String ENABLERTPKEEPALIVE = "EnableRTPKeepAlive";
    private final String PAYLOADTYPE = "PayloadType";
    private final String TRANSMITTIME = "TransmitTime";
    private final String AUDIOQOS = "AudioQoS";
    private final String VIDEOQOS = "VideoQoS";
    private final String ENABLELOG = "EnableLog";
    private final String MAXLOGSIZE = "MaxLogSize";
    private final String COUNTRYCODE = "CountryCode";
    private final String INTERNATIONALCODE = "InternationalCode";
    private final String TRUNKMINDIGITS = "TrunkMinDigits";
    private final String NOTMODIFYSN = "NotModifySN";
    private final String DELETE0 = "Delete0";
    private final String TRUNKACCESSNO = "TrunkAccessNo";
    private final String MODIFICATIONPLAN_1 = "ModificationPlan1";
    private final String MODIFICATIONPLAN_2 = "ModificationPlan2";
    private final String MODIFICATIONPLAN_3 = "ModificationPlan3";
    private final String MODIFICATIONPLAN_4 = "ModificationPlan4";
    private final String MODIFICATIONPLAN_5 = "ModificationPlan5";
    private final String MODIFICATIONPLAN_6 = "ModificationPlan6";
    private final String MODIFICATIONPLAN_7 = "ModificationPlan7";
    private final String MODIFICATIONPLAN_8 = "ModificationPlan8";
    private final String MODIFICATIONPLAN_9 = "ModificationPlan9";
    private final String MODIFICATIONPLAN_10 = "ModificationPlan10";
    private final String ADDNUMBER = "AddNumber";
    private final String FAVORITE_1 = "Favorite1";
    private final String FAVORITE_2 = "Favorite2";
    private final String FAVORITE_3 = "Favorite3";
    private final String FAVORITE_4 = "Favorite4";
    private final String FAVORITE_5 = "Favorite5";
    private final String FAVORITE_6 = "Favorite6";
    private final String FAVORITE_7 = "Favorite7";
    private final String FAVORITE_8 = "Favorite8";
    private final String FAVORITE_9 = "Favorite9";
    private final String AUTHURL = "AuthUrl";
    private final String DEVICEURL = "DeviceUrl";
    private final String GDPRURL = "GdprUrl";
    //Value of setting menu
    private final String UDP = "UDP";
    private final String TLS = "TLS";
    private final String CERT_NS = "NS";
    private final String CERT_NSX = "NSX";
    private final String DTMF_RFC2833 = "RFC2833";
    private final String DTMF_INFO = "INFO";
    private final String ON = "ON";
    private final String OFF = "OFF";
    private final String BITRATE_128 = "128";
    private final String BITRATE_256 = "256";
    private final String BITRATE_368 = "368";
    private final String BITRATE_512 = "512";
    private final String BITRATE_768 = "768";
    private final String BITRATE_1024 = "1024";
    private final String FRAMERATE_10 = "10";
    private final String FRAMERATE_15 = "15";
    private final String FRAMERATE_30 = "30";
    private final String VIDEOSIZE_QCIF = "QCIF";
    private final String VIDEOSIZE_CIF = "CIF";
    private final String VIDEOSIZE_QVGA = "QVGA";
    private final String VIDEOSIZE_VGA = "VGA";
    private final String VIDEOSIZE_720P = "720P";
    private final String Regex_Num = "^[0-9]*$";
    private final String Regex_Num_2 = "^([0-9]|\\*|#)*$";
    private final String Regex_Num_3 = "^([0-9]|\\*|#|\\+|\\-)*$";
    private final String Regex_Num_4 = "^([0-9]|\\*|#|\\+|\\-|\\(|\\))*$";

    //DB adapter to get favorites setting
    private FavoritesDBAdapter favoritesDBAdapter;

    //Shared preference
    final SharedPreferences pref;

    //Application instance
    private MyApplication myApp;

    /**
     * The context must be the MyApplication instance, because it is cast for debug logging. A
     * context that is not a MyApplication fails with ClassCastException.
     */
    public SettingDataUtil(Context context) {
        this.context = context;
        myApp = (MyApplication) context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);

        favoritesDBAdapter = new FavoritesDBAdapter(context);
    }

    /**
     * This function is used to check import file type
     * @param line the first line of import file
     * @return True if the import file is correct type
     *          False if the import file is incorrect type
     */
    private boolean checkImportDataType(String line) {
        //If line string is empty
        if (line.isEmpty()) {
            // An empty first line is not a settings file. Only fields 1 and 2 are compared; the
            // leading "-" and the trailing version field may hold anything, and extra fields are
            // allowed.
            return false;
        }

        //Split each section of data string
        String[] splitStringArray = splitContactsCsvLineData(line, false);

        //Type of CSV is "-", "MobileSoftphone", "Settings", "1"
        //If the title length is less than 4, or the type is not from MobileSoftphone,
        //or the latter data are not "Settings", this file is not a settings file
        return splitStringArray.length >= 4
                && splitStringArray[1].equals("MobileSoftphone")
                && splitStringArray[2].equals("Settings");
    }

    /**
     * This function is used to update all setting for local storage
     * @param infoStrList the string list of importing data
     * @return 0 if all setting data is correct, 1 if the file type is incorrect,
     *          otherwise the line number of the incorrect data
     */
    public int importFromArray(ArrayList<String> infoStrList) {
        //Caching the data for array list of convert info list
        ArrayList<ConvertInfo> convertInfoList = new ArrayList<>();
        //Caching the data for array list of favorite data list
        ArrayList<FavoriteData> favoriteDataList = new ArrayList<>();

        //Preference editor
        SharedPreferences.Editor editor = pref.edit();

        //Check whether this file is a settings file
        if (!checkImportDataType(infoStrList.get(0))) {
            //Type of CSV is "-", "MobileSoftphone", "Settings", "1"
            //return 1 to indicate this file is not a settings file
            return 1;
        }
        // Index 0 is the header, so data starts at index 1 and the smallest line error is 2, which
        // keeps 1 free for the wrong-file-type result. infoStrList must hold at least the header,
        // since get(0) above fails on an empty list. Keys that match no case are skipped without
        // an error. A key repeated in the file ends with the value of its last line.
        for (int line = 1; line < infoStrList.size(); line++) {
            String strLine = infoStrList.get(line);
            //Split each section of data string
            String[] splitStringArray = splitContactsCsvLineData(strLine, false);

            boolean checkErrorFlag = false;
            // Each case requires an exact field count. A line with an extra or missing field is an
            // error even if its values are valid.
            switch (splitStringArray[0]) {
                case USERNAME:
                    //Setting SIP 1 Username
                    //If user name length is not more than 16, it will be saved in shared preference,
                    //otherwise the checkErrorFlag value will be changed to true
                    if (splitStringArray.length == 2 && splitStringArray[1].length() <= 16) {
                        // length() counts UTF-16 code units, so the limit is 16 chars, not 16
                        // bytes.
                        editor.putString("sip1_user_name", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case PASSWORD:
                    //Setting SIP 1 Password
                    //If password length is not more than 16, it will be saved in shared preference,
                    //otherwise the checkErrorFlag value will be changed to true
                    if (splitStringArray.length == 2 && splitStringArray[1].length() <= 16) {
                        // The password is stored encrypted under the "ALIAS_sip1_password" alias.
                        // createCsvData decrypts with the same alias, so the two strings have to
                        // stay equal. The 16-character limit applies to the plain text.
                        editor.putString("sip1_password",
                                new CryptUtil().encrypt(context, "ALIAS_sip1_password", splitStringArray[1]));
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case SIPADDRESS_R:
                    //Setting SIP 1 Proxy server
                    //If proxy server is not more than 100, it will be saved in shared preference,
                    //otherwise the checkErrorFlag value will be changed to true
                    if (splitStringArray.length == 2 && splitStringArray[1].length() <= 100) {
                        editor.putString("sip1_domain", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case SIPPORT_R:
                    //Setting SIP 1 Proxy server port
                    //If proxy server port number is not a number or out of range(0~65535),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 0, 65535, false)) {
                        // The text is stored as given, not as the parsed number. A value that
                        // Integer.parseInt accepts, such as "+5060" or "05060", is saved with its
                        // sign or leading zeros. The same holds for every range-checked setting
                        // below.
                        editor.putString("sip1_domain_port", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case SIPADDRESS_L:
                    //Setting SIP 1 Local server
                    //If local server is not more than 100, it will be saved in shared preference,
                    //otherwise the checkErrorFlag value will be changed to true
                    if (splitStringArray.length == 2 && splitStringArray[1].length() <= 100) {
                        editor.putString("sip1_domain_local", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case SIPPORT_L:
                    //Setting SIP 1 Local server port
                    //If local server port number is not a number or out of range(0~65535),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 0, 65535, false)) {
                        editor.putString("sip1_domain_port_local", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case SERVICEDOMAIN:
                    //Setting SIP 1 Service domain
                    //If service domain is not more than 100, it will be saved in shared preference,
                    //otherwise the checkErrorFlag value will be changed to true
                    if (splitStringArray.length == 2 && splitStringArray[1].length() <= 100) {
                        editor.putString("sip1_service_domain", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case LOCALPORT:
                    //Setting SIP 1 UDP/TCP/TLS outgoing port
                    //If outgoing port number is not a number or out of range(0~65535),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 0, 65535, false)) {
                        editor.putString("sip_app_local_port", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case SIPVALIDTIME:
                    //Setting SIP 1 SIP valid time
                    //If valid time is not a number or out of range(60~3600),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 60, 3600, false)) {
                        // Both bounds are inclusive: 60 and 3600 pass, 59 fails. An empty value
                        // fails because allowEmptyFlag is false.
                        editor.putString("pref_register_retry_time", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case TRANSPORTPROTOCOL:
                    //Setting SIP 1 Transport protocol, selected value is UDP/TLS
                    //Any other value is treated as an error
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case UDP:
                                editor.putString("sip1_select_transport_method", "0");
                                break;

                            case TLS:
                                editor.putString("sip1_select_transport_method", "1");
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case CERT:
                    //Select Cert method
                    //The value of this slot is NS/NSX
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case CERT_NS:
                                editor.putString("sip1_select_cert_type", "ns.pem");
                                break;

                            case CERT_NSX:
                                editor.putString("sip1_select_cert_type", "nsx.pem");
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case DTMF:
                    //Select DTMF method, selected value is RFC2833/Info
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case DTMF_RFC2833:
                                editor.putString("pref_select_dtmf_method", "0");
                                break;

                            case DTMF_INFO:
                                editor.putString("pref_select_dtmf_method", "1");
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                // This key is accepted with any value and any number of fields, and nothing is
                // written.
                case PREFERIPV4:
                    //Prefer IPv4 is not imported
                    break;

                case PUSHNOTIFY:
                    //Setting push notification
                    //The value of this slot is ON/OFF
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case ON:
                                editor.putBoolean("pref_enable_incoming_push", true);
                                break;

                            case OFF:
                                editor.putBoolean("pref_enable_incoming_push", false);
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case ENABLEMOBILENETWORK:
                    //Enable using mobile network
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_use_mobile_network", editor);
                    break;

                case G711A:
                    //Enable codec G711a
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_key_codec_PCMA", editor);
                    break;

                case G711U:
                    //Enable codec G711u
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_key_codec_PCMU", editor);
                    break;

                case G729:
                    //Enable codec G729
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_key_codec_G729", editor);
                    break;

                case G722:
                    //Enable codec G722
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_key_codec_G722", editor);
                    break;

                case ECHOCANCEL:
                    //Enable echo canceller
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_select_echo_canceller", editor);
                    break;

                case ANS:
                    //Enable noise suppression
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_select_noise_suppression", editor);
                    break;

                case AGC:
                    //Enable gain control
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_gain_control", editor);
                    break;

                case CNG:
                    //Enable noise generator
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_noise_generator", editor);
                    break;

                case VAD:
                    //Enable voiced detection
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_voice_detection", editor);
                    break;

                case ENABLEVIDEOCALLS:
                    //Enable video calls
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_video_call", editor);
                    break;

                case ENABLEVIDEOONMN:
                    //Enable video over LTE
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_video_via_lte", editor);
                    break;

                case BITRATE:
                    //Video bit rate
                    //The value of this slot is 128/256/368/512/768/1024
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case BITRATE_128:
                            case BITRATE_256:
                            case BITRATE_368:
                            case BITRATE_512:
                            case BITRATE_768:
                            case BITRATE_1024:
                                editor.putString("pref_select_video_bitrate", splitStringArray[1]);
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case FRAMERATE:
                    //Video frame rate
                    //The value of this slot is 10/15/30
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case FRAMERATE_10:
                            case FRAMERATE_15:
                            case FRAMERATE_30:
                                editor.putString("pref_select_video_framerate", splitStringArray[1]);
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case VIDEOSIZE:
                    //Video size
                    //The value of this slot is QCIF/CIF/QVGA/VGA/720P
                    //720P is saved as VGA
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case VIDEOSIZE_QCIF:
                            case VIDEOSIZE_CIF:
                            case VIDEOSIZE_QVGA:
                            case VIDEOSIZE_VGA:
                                editor.putString("pref_select_video_size", splitStringArray[1]);
                                break;

                            case VIDEOSIZE_720P:
                                // Export reads the stored value back, so a file imported with 720P
                                // exports as VGA.
                                editor.putString("pref_select_video_size", VIDEOSIZE_VGA);
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case ENABLEHARDWAREENCODE:
                    //Use hardware encode
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_video_hardware_encoder", editor);
                    break;

                case ENABLEHARDWAREDECODE:
                    //Use hardware decode
                    //The value of this slot is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_video_hardware_decoder", editor);
                    break;

                case ENABLESESSIONTIMER:
                    //Enable session timer, value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_session_timer", editor);
                    break;

                case SESSIONTIMER:
                    //Session timer
                    //If session timer is not a number or out of range(90~3600),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 90, 3600, false)) {
                        editor.putString("pref_session_timer_time", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case ENABLESIPKEEPALIVE:
                    //Enable SIP keep alive, value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_sip_keep_alive", editor);
                    break;

                case SIPKEEPALIVE:
                    //SIP keep alive time
                    //If SIP keep alive time is not a number or out of range(30~3600),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 30, 3600, false)) {
                        editor.putString("pref_enable_sip_keep_alive_time", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case ENABLERTPKEEPALIVE:
                    //Enable RTP keep alive, value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_rtp_keep_alive", editor);
                    break;

                case PAYLOADTYPE:
                    //RTP keep alive payload type
                    //If RTP keep alive payload type is not a number or out of range(0~127),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 0, 127, false)) {
                        editor.putString("pref_rtp_keep_alive_payload_type", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case TRANSMITTIME:
                    //RTP keep alive transmit time
                    //If RTP keep alive transmit time is not a number or out of range(15000~300000),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 15000, 300000, false)) {
                        editor.putString("pref_rtp_keep_alive_transmit_time", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case AUDIOQOS:
                    //Audio Quality of Service, value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_audio_qos", editor);
                    break;

                case VIDEOQOS:
                    //Video Quality of Service, value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_video_qos", editor);
                    break;

                case ENABLELOG:
                    //Whether enable all log, value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "pref_enable_all_log", editor);
                    break;

                case MAXLOGSIZE:
                    //Maximum log size
                    //If maximum log size is not a number or out of range(1~30),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 1, 30, false)) {
                        editor.putString("pref_maximum_log_size_mb", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case COUNTRYCODE:
                    //Country number
                    //If country code is not a number or not legal,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && splitStringArray[1].length() <= 16
                            && checkStringType(splitStringArray[1], Regex_Num, true)) {
                        // The country code may be empty; otherwise it holds up to 16 digits and
                        // nothing else.
                        editor.putString("dial_countory_number", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case INTERNATIONALCODE:
                    //Country dial prefix
                    //If country dial prefix number is not a number or not legal,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && splitStringArray[1].length() <= 8
                            && checkStringType(splitStringArray[1], Regex_Num, true)) {
                        editor.putString("dial_international_number", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case TRUNKMINDIGITS:
                    //Minimum digits for no access number
                    //If Minimum digits for no access number is not a number or out of range(4~10),
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && checkValueRange(splitStringArray[1], 4, 10, false)) {
                        editor.putString("dial_min_number", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case NOTMODIFYSN:
                    //Not modify short number
                    //Value is ON/OFF
                    checkErrorFlag = !importBooleanSetting(splitStringArray, "dial_not_modify_special_number", editor);
                    break;

                case DELETE0:
                    //Delete number 0
                    //Value is ON/OFF
                    if (splitStringArray.length == 2) {
                        switch (splitStringArray[1]) {
                            case ON:
                                editor.putBoolean("dial_remove_zero", true);
                                break;

                            case OFF:
                                editor.putBoolean("dial_remove_zero", false);
                                break;

                            default:
                                checkErrorFlag = true;
                                break;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case TRUNKACCESSNO:
                    //Trunk no access number
                    //If Trunk no access number is not a number or not legal,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && splitStringArray[1].length() <= 4
                            && checkStringType(splitStringArray[1], Regex_Num_2, true)) {
                        // The trunk access number holds up to 4 characters of digits, * and #, and
                        // may be empty.
                        editor.putString("dial_trunk_number", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case MODIFICATIONPLAN_1:
                case MODIFICATIONPLAN_2:
                case MODIFICATIONPLAN_3:
                case MODIFICATIONPLAN_4:
                case MODIFICATIONPLAN_5:
                case MODIFICATIONPLAN_6:
                case MODIFICATIONPLAN_7:
                case MODIFICATIONPLAN_8:
                case MODIFICATIONPLAN_9:
                case MODIFICATIONPLAN_10:
                    //Number conversion parameters
                    //If prefix length is more than 16 or not legal,
                    //the checkErrorFlag value will be changed to true
                    //If replace string length is more than 8 or not legal,
                    //the checkErrorFlag value will be changed to true
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 3) {
                        // A replacement needs a prefix. An empty prefix is allowed only with an
                        // empty replacement, and both empty mark an unused plan. Prefixes may hold
                        // digits, *, #, + and -; replacements may hold only digits, * and #.
                        if ((!splitStringArray[1].isEmpty() || splitStringArray[2].isEmpty())
                                && splitStringArray[1].length() <= 16
                                && checkStringType(splitStringArray[1], Regex_Num_3, true)
                                && splitStringArray[2].length() <= 8
                                && checkStringType(splitStringArray[2], Regex_Num_2, true)) {
                            //Initialize convert info list
                            if (convertInfoList.size() == 0) {
                                // All ten slots are created on the first plan line so that plan
                                // lines may come in any order. Plans missing from the file stay
                                // blank.
                                for (int i = 0; i < 10; i++) {
                                    convertInfoList.add(new ConvertInfo("", ""));
                                }
                            }
                            ConvertInfo info = new ConvertInfo();
                            info.setPrefix(splitStringArray[1]);
                            info.setReplaceStr(splitStringArray[2]);

                            // "ModificationPlan" is 16 characters long, so the suffix is the plan
                            // number, which the case labels limit to 1..10. Example:
                            // "ModificationPlan10" gives index 9.
                            convertInfoList.set(
                                    Integer.parseInt(splitStringArray[0].substring(16)) - 1,
                                    info);
                        } else {
                            checkErrorFlag = true;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case ADDNUMBER:
                    //New Prefix
                    //If Prefix length is more than 8 or not legal,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2
                            && splitStringArray[1].length() <= 8
                            && checkStringType(splitStringArray[1], Regex_Num_2, true)) {
                        editor.putString("dial_prefix_no_converted", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case FAVORITE_1:
                case FAVORITE_2:
                case FAVORITE_3:
                case FAVORITE_4:
                case FAVORITE_5:
                case FAVORITE_6:
                case FAVORITE_7:
                case FAVORITE_8:
                case FAVORITE_9:
                    //Favorite setting
                    //If name length is more than 65,
                    //the checkErrorFlag value will be changed to true
                    //If dial setting length is more than 32 or not legal,
                    //the checkErrorFlag value will be changed to true
                    //otherwise it will be saved in database
                    if (splitStringArray.length == 3) {
                        // The name and the dial setting must be either both empty or both set.
                        // Dial settings may hold digits, *, #, +, -, ( and ).
                        if ((
                                //if name is empty, dial setting must be empty too
                                (!splitStringArray[1].isEmpty() || splitStringArray[2].isEmpty())
                                        //if name is set, dial setting must be set too
                                        && (splitStringArray[1].isEmpty() || !splitStringArray[2].isEmpty())
                        )
                                //the limit of name is 65
                                && splitStringArray[1].length() <= 65
                                //the limit of dial setting is 32
                                && splitStringArray[2].length() <= 32
                                && checkStringType(splitStringArray[2], Regex_Num_4, true)) {
                            //Initialize favorite data list
                            if (favoriteDataList.size() == 0) {
                                // The current favorites are read once, on the first favorite line.
                                // Favorites not named in the file keep their stored values when
                                // the whole list is written back.
                                favoritesDBAdapter.open();
                                favoriteDataList = favoritesDBAdapter.getAllData();
                            }

                            //CSV favorite order: 1,2,3...
                            long id = Long.parseLong(splitStringArray[0].substring(8));

                            // "Favorite" is 8 characters long, so the suffix 1..9 is the favorite
                            // number. It is used both as the row id and, minus one, as the list
                            // index. ArrayList.set does not grow the list, so the list from
                            // getAllData must already have an entry at that index.
                            FavoriteData data = new FavoriteData(id, splitStringArray[1], splitStringArray[2]);
                            favoriteDataList.set((int) (id - 1), data);

                        } else {
                            checkErrorFlag = true;
                        }
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case AUTHURL:
                    //auth server url
                    //If the line does not have exactly one value,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2) {
                        // Server URLs get no length or format check; any single value, including
                        // an empty one, is stored.
                        editor.putString("pref_auth_server", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case DEVICEURL:
                    //device server url
                    //If the line does not have exactly one value,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2) {
                        editor.putString("pref_device_server", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;

                case GDPRURL:
                    //GDPR server url
                    //If the line does not have exactly one value,
                    //the checkErrorFlag value will be changed to true,
                    //otherwise it will be saved in shared preference
                    if (splitStringArray.length == 2) {
                        editor.putString("pref_eula_server", splitStringArray[1]);
                    } else {
                        checkErrorFlag = true;
                    }
                    break;
            }

            // Returning before apply() drops every pending edit, so a file with one bad line
            // changes no preference and no favorite. The result is one-based: an error at index 5
            // of infoStrList returns 6.
            if (checkErrorFlag) {
                myApp.debugLog(50, "[importFromArray]Data is incorrect at line " + (line + 1));
                return line + 1;
            }
        }

        //If "Number conversion parameters" are setting, convert to json object and update
        if (convertInfoList.size() > 0) {
            // The stored table keeps plans only up to the first blank prefix, so a blank plan
            // hides every later one. Example: with plans 1 and 3 set and plan 2 blank, only plan 1
            // is stored. If plan 1 is blank, the stored table is an empty JSON array. A file with
            // no plan line leaves the stored table as it is.
            String json = createJsonFromConvertTable(convertInfoList);
            if (json != null) {
                editor.putString("convertTable", json);
            }
        }

        //If "Favorite" are setting, update database
        if (favoriteDataList.size() > 0) {
            // Every entry is written, including those loaded from the database and not named in
            // the file.
            updateFavorites(favoriteDataList);
        }

        //All parameters need to be synchronized with the server
        editor.putBoolean("needOptions", true);
        editor.putBoolean("needAuth", true);
        editor.putBoolean("needRegisterDevice", true);
        editor.putBoolean("needRegisterToPBX", true);

        // This commits all edits from the loop, the convert table and the sync flags at once. It
        // runs only when every line has passed.
        editor.apply();

        return 0;
    }

    /**
     * This function is used to update data for shared preference
     * @param splitStringArray infomation of each row after row-split
     * @param key key of shared preference
     * @param editor record all key and value of shared preference
     * @return if is on/off value or not
     */
    private boolean importBooleanSetting(String[] splitStringArray, String key, SharedPreferences.Editor editor) {
        // Only the exact, case-sensitive strings ON and OFF are accepted. Anything else returns
        // false and writes nothing, which the caller turns into an error for that line.
        if (splitStringArray.length == 2) {
            switch (splitStringArray[1]) {
                case ON:
                    editor.putBoolean(key, true);
                    return true;
                case OFF:
                    editor.putBoolean(key, false);
                    return true;
            }
        }
        return false;
    }

    /**
     * This function is used to split csv data to string array
     * @param strLine one/more line of csv data
     * @param containsDoubleQuote if true, doubled quotation marks are kept as they are
     * @return array string of each section of data string
     */
    private String[] splitContactsCsvLineData(String strLine, boolean containsDoubleQuote) {
        List<String> splitStringList = new ArrayList<>();

        boolean loopFlag = false;
        int pos = 0;

        while (!loopFlag) {
            // An empty remainder, as in an empty line or a line ending in a comma after a value,
            // is one empty last field; substring(0, 1) below needs at least one character.
            String subStr = strLine.substring(pos);
            if (subStr.isEmpty()) {
                splitStringList.add("");
                break;
            }
            String firstStr = subStr.substring(0, 1);
            // Each pass adds a placeholder for the field that starts at pos. The branches below
            // overwrite it, or remove it for an unclosed quoted value.
            splitStringList.add("");
            if (firstStr.equals(",")) {
                pos += 1;

                // A comma as the last character means there is an empty trailing field, so a
                // second empty entry is added. Example: "," gives two empty fields.
                if (subStr.length() == 1) {
                    splitStringList.add("");
                    loopFlag = true;
                }
            } else if (firstStr.equals("\"")) {
                //status of value
                //  Each 4 bits hold the kind of one character: 0x1 quotation mark, 0x2 comma, 0x0 other
                //  The lower 4 bits are the current character, the upper 4 bits the previous one
                //  0x11 Two quotation marks in a row (escaped quotation mark)
                //  0x12 Quotation mark followed by a comma (end of the value)

                byte checkValue = 0x00;
                for (int i = 1; i < subStr.length(); i++) {
                    String readStr = subStr.substring(i, i + 1);

                    //shift from 4bit to left
                    checkValue = (byte) ((checkValue << 4) & 0xfff);

                    checkValue = (byte) (checkValue | (readStr.equals("\"") ? 0x01 :
                            readStr.equals(",") ? 0x02 : 0x00));

                    // The importer always passes false here. With true, the pair stays 0x11, so a
                    // comma right after a doubled quote ends the value and the doubled quote is
                    // kept as two characters.
                    if (!containsDoubleQuote) {
                        // Clearing the lower nibble after a doubled quote makes its second quote
                        // count as an ordinary character. A comma right after the pair therefore
                        // does not end the value. Example: in "a"",b" the pair gives 0x11 and is
                        // reset to 0x10, the comma then gives 0x02, and the field becomes a",b.
                        if (((checkValue & 0xff) == 0x11)) {
                            //Change the status value to 0x10
                            checkValue = (byte) (checkValue & 0xff0);
                        }
                    }

                    //End of the value
                    if (((checkValue & 0xff) == 0x12)) {
                        // Here i is the comma and i - 1 the closing quote, so substring(1, i - 1)
                        // drops both quotes. Example: for "ab",c the comma is at index 4, the
                        // value is ab, and pos moves on by 5 to the c.
                        readStr = subStr.substring(1, i - 1);

                        String strResult = readStr;
                        if (!containsDoubleQuote) {
                            strResult = strResult.replace("\"\"", "\"");
                        }
                        splitStringList.set(splitStringList.size() - 1, strResult);

                        pos = pos + 1 + i;
                        break;
                    }

                    //upper limit over
                    if (i + 1 >= subStr.length()) {
                        //If the last character is a quotation mark
                        if (((checkValue & 0x0f) == 0x01)) {
                            // This point is reached only on the last character, which is a closing
                            // quote. A value of exactly "" (length 2) keeps the empty placeholder
                            // added above.
                            if (subStr.length() > 2) {
                                readStr = subStr.substring(1, subStr.length() - 1);

                                String strResult = readStr;
                                if (!containsDoubleQuote) {
                                    strResult = strResult.replace("\"\"", "\"");
                                }
                                splitStringList.set(splitStringList.size() - 1, strResult);
                            }
                        } else {
                            //Drop the value if it is not closed by a quotation mark
                            splitStringList.remove(splitStringList.size() - 1);
                        }
                        // Either way this is the last field. An unclosed value has already been
                        // removed, so the array is one field shorter. That includes a value whose
                        // final quote is only the second of a doubled pair, such as "a"".
                        loopFlag = true;
                        break;
                    }
                }
            } else {
                // An unquoted field runs to the next comma or to the end of the line. Quotes
                // inside it are kept as they are.
                for (int i = 0; i < subStr.length(); i++) {
                    if (subStr.substring(i, i + 1).equals(",")) {
                        splitStringList.set(splitStringList.size() - 1, subStr.substring(0, i));
                        pos = pos + 1 + i;
                        break;
                    } else if (i + 1 >= subStr.length()) {
                        splitStringList.set(splitStringList.size() - 1, subStr.substring(0, i + 1));
                        loopFlag = true;
                        break;
                    }
                }
            }
            // A remainder of one character has been fully handled by the branches above. This
            // check also ends a lone opening quote, for which the quoted loop never runs, leaving
            // the field empty.
            if (subStr.length() <= 1) {
                loopFlag = true;
            }
        }
        // The array length is the field count that importFromArray checks: 2 for plain settings, 3
        // for plans and favorites. Example: "Favorite1","Tom ""T""","123" splits into Favorite1,
        // Tom "T" and 123.
        return splitStringList.toArray(new String[]{});
    }

    /**
     * This function is used to check value range
     * @param value value
     * @param minValue minimum value
     * @param maxValue maximum value
     * @param allowEmptyFlag whether allow empty string or not
     * @return True if value range is correct
     *          False if value range is incorrect
     */
    private boolean checkValueRange (String value, int minValue, int maxValue, boolean allowEmptyFlag) {
        // With allowEmptyFlag false, an empty string fails through NumberFormatException.
        // Integer.parseInt accepts a leading + or -, so "-0" passes a 0..65535 check. Text outside
        // the int range also throws and returns false.
        if (allowEmptyFlag && value.isEmpty()) {
            return true;
        }
        try {
            int val = Integer.parseInt(value);
            return val >= minValue && val <= maxValue;
        } catch (java.lang.NumberFormatException e) {
            return false;
        }
    }

    /**
     * This function is used to check whether string match
     * @param value value
     * @param regex regex
     * @param allowEmptyFlag whether allow empty string or not
     * @return True if string match
     *          False if string not match
     */
    private boolean checkStringType (String value, String regex, boolean allowEmptyFlag) {
        // Every regex used here is anchored and uses *, so find() has to match the whole value,
        // and an empty string would match even without allowEmptyFlag.
        if (allowEmptyFlag && value.isEmpty()) {
            return true;
        }
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(value);
        return m.find();
    }

    /**
     * This function is used to update database
     * @param favoriteDataList the list of all favorite data
     */
    private void updateFavorites(ArrayList<FavoriteData> favoriteDataList) {
        favoritesDBAdapter.open();

        for (FavoriteData data : favoriteDataList) {
            favoritesDBAdapter.updateData(data);
        }
    }

    /**
     * This function is used to convert object array to json string
     * @param convertInfoList array list of convert info
     * @return json string
     */
    private String createJsonFromConvertTable(ArrayList<ConvertInfo> convertInfoList) {
        // A null result makes the caller keep the stored table unchanged.
        if (convertInfoList == null || convertInfoList.size() == 0) {
            return null;
        }

        JSONArray inArray = new JSONArray();

        for (int index = 0; index < convertInfoList.size(); index++) {
            ConvertInfo convertInfo = convertInfoList.get(index);
            if (convertInfo.getPrefix().isEmpty()) {
                //stop at the first blank entry
                myApp.debugLog(10, "[createJsonFromConvertTable] ModificationPlan" + (index + 1) + " is blank.");
                break;
            }

            JSONObject jIn = new JSONObject();
            try {
                jIn.put("prefix", convertInfo.getPrefix());
                jIn.put("replaceStr", convertInfo.getReplaceStr());
                inArray.put(jIn);
            } catch (JSONException e) {
                myApp.debugLog(50, "[createJsonFromConvertTable] Error Create Json: " + e.getMessage());
                e.printStackTrace();
                return null;
            }
        }
        return inArray.toString();
    }

    /**
     * This function is used to create csv data
     * @return csv data
     */
    public String createCsvData() {
        String temp;
        // The header must be the first line, since checkImportDataType reads only that line. Each
        // later line is one quoted key and its values, ending in CRLF. The importer does not
        // depend on their order.
        StringBuilder strContactData = new StringBuilder();
        //First line
        strContactData.append("\"-\",\"MobileSoftphone\",\"Settings\",\"1\"\r\n");

        //Second and onwards are the data of settings

        //UserName
        temp = pref.getString("sip1_user_name", "");
        strContactData.append(createDataLine(USERNAME, temp));

        //Password
        temp = pref.getString("sip1_password", "");
        // The exported value is the decrypted text, which importFromArray encrypts again with the
        // same alias.
        String decryptedPassword = new CryptUtil().decrypt(context, "ALIAS_sip1_password", temp);
        strContactData.append(createDataLine(PASSWORD, decryptedPassword));

        //Proxy server
        temp = pref.getString("sip1_domain", "");
        strContactData.append(createDataLine(SIPADDRESS_R, temp));

        //Proxy server port
        temp = pref.getString("sip1_domain_port", "5060");
        // getString returns the default only for a missing key, so a stored empty string is
        // replaced here by hand. The importer rejects an empty port, and this keeps the file
        // importable. The same pattern is used for the numeric settings below.
        if (temp.isEmpty()) {
            temp = "5060";
        }
        strContactData.append(createDataLine(SIPPORT_R, temp));

        //Local server
        temp = pref.getString("sip1_domain_local", "");
        strContactData.append(createDataLine(SIPADDRESS_L, temp));

        //Local server port
        temp = pref.getString("sip1_domain_port_local", "5060");
        if (temp.isEmpty()) {
            temp = "5060";
        }
        strContactData.append(createDataLine(SIPPORT_L, temp));

        //Service domain
        temp = pref.getString("sip1_service_domain", "");
        strContactData.append(createDataLine(SERVICEDOMAIN, temp));

        //UDP/TCP/TLS outgoing port
        temp = pref.getString("sip_app_local_port", "52060");
        if (temp.isEmpty()) {
            temp = "52060";
        }
        strContactData.append(createDataLine(LOCALPORT, temp));

        //SIP valid time
        temp = pref.getString("pref_register_retry_time", "3600");
        if (temp.isEmpty()) {
            temp = "3600";
        }
        strContactData.append(createDataLine(SIPVALIDTIME, temp));

        //transport protocol
        temp = pref.getString("sip1_select_transport_method", "0");
        // Any stored value other than "1" exports as UDP, so the file always carries one of the
        // two values the importer accepts. Cert and DTMF below follow the same rule.
        if (temp.equals("1")) {
            strContactData.append(createDataLine(TRANSPORTPROTOCOL, TLS));
        } else {
            //Otherwise default to UDP
            strContactData.append(createDataLine(TRANSPORTPROTOCOL, UDP));
        }

        //Cert
        temp = pref.getString("sip1_select_cert_type", "ns.pem");
        if (temp.equals("nsx.pem")) {
            strContactData.append(createDataLine(CERT, CERT_NSX));
        } else {
            strContactData.append(createDataLine(CERT, CERT_NS));
        }

        //DTMF
        temp = pref.getString("pref_select_dtmf_method", "0");
        if (temp.equals("1")) {
            strContactData.append(createDataLine(DTMF,
                    DTMF_INFO));
        } else {
            strContactData.append(createDataLine(DTMF,
                    DTMF_RFC2833));
        }

        //Push notification
        boolean bTemp = pref.getBoolean("pref_enable_incoming_push", false);
        if (bTemp) {
            strContactData.append(createDataLine(PUSHNOTIFY, ON));
        } else {
            strContactData.append(createDataLine(PUSHNOTIFY, OFF));
        }

        //Enable Mobile Network
        strContactData.append(getCsvLineBoolean("pref_enable_use_mobile_network",
                true, ENABLEMOBILENETWORK));

        //G711a
        strContactData.append(getCsvLineBoolean("pref_key_codec_PCMA",
                true, G711A));

        //G711u
        strContactData.append(getCsvLineBoolean("pref_key_codec_PCMU",
                true, G711U));

        //G729
        strContactData.append(getCsvLineBoolean("pref_key_codec_G729",
                true, G729));

        //G722
        strContactData.append(getCsvLineBoolean("pref_key_codec_G722",
                true, G722));

        //Enable echo canceller
        strContactData.append(getCsvLineBoolean("pref_select_echo_canceller",
                true, ECHOCANCEL));

        //Enable noise suppression
        strContactData.append(getCsvLineBoolean("pref_select_noise_suppression",
                true, ANS));

        //Enable gain control
        strContactData.append(getCsvLineBoolean("pref_enable_gain_control",
                true, AGC));

        //Enable noise generator
        strContactData.append(getCsvLineBoolean("pref_enable_noise_generator",
                true, CNG));

        //Enable voice detection
        strContactData.append(getCsvLineBoolean("pref_enable_voice_detection",
                true, VAD));

        //Enable video call
        strContactData.append(getCsvLineBoolean("pref_enable_video_call",
                true, ENABLEVIDEOCALLS));

        //Enable video over LTE
        strContactData.append(getCsvLineBoolean("pref_enable_video_via_lte",
                true, ENABLEVIDEOONMN));

        //Video bit rate
        temp = pref.getString("pref_select_video_bitrate", "512");
        // This is exported as stored. The importer accepts only the listed bit rates, so the
        // stored value has to be one of them for the file to import again.
        strContactData.append(createDataLine(BITRATE, temp));

        //Video frame rate
        temp = pref.getString("pref_select_video_framerate", FRAMERATE_30);
        strContactData.append(createDataLine(FRAMERATE, temp));

        //Video size
        temp = pref.getString("pref_select_video_size", VIDEOSIZE_CIF);
        strContactData.append(createDataLine(VIDEOSIZE, temp));

        //Use hardware encode
        strContactData.append(getCsvLineBoolean("pref_enable_video_hardware_encoder",
                false, ENABLEHARDWAREENCODE));

        //Use hardware decode
        strContactData.append(getCsvLineBoolean("pref_enable_video_hardware_decoder",
                true, ENABLEHARDWAREDECODE));

        //Enable session timer
        strContactData.append(getCsvLineBoolean("pref_enable_session_timer",
                true, ENABLESESSIONTIMER));

        //Session timer
        temp = pref.getString("pref_session_timer_time", "90");
        if (temp.isEmpty()) {
            temp = "90";
        }
        strContactData.append(createDataLine(SESSIONTIMER, temp));

        //Enable SIP keep alive
        strContactData.append(getCsvLineBoolean("pref_enable_sip_keep_alive",
                true, ENABLESIPKEEPALIVE));

        //SIP keep alive time
        temp = pref.getString("pref_enable_sip_keep_alive_time", "30");
        if (temp.isEmpty()) {
            temp = "30";
        }
        strContactData.append(createDataLine(SIPKEEPALIVE, temp));

        //Enable RTP keep alive
        strContactData.append(getCsvLineBoolean("pref_enable_rtp_keep_alive",
                false, ENABLERTPKEEPALIVE));

        //Enable RTP keep alive payload type
        temp = pref.getString("pref_rtp_keep_alive_payload_type", "126");
        if (temp.isEmpty()) {
            temp = "126";
        }
        strContactData.append(createDataLine(PAYLOADTYPE, temp));

        //Enable RTP keep alive transmit time
        temp = pref.getString("pref_rtp_keep_alive_transmit_time", "30000");
        if (temp.isEmpty()) {
            temp = "30000";
        }
        strContactData.append(createDataLine(TRANSMITTIME, temp));

        //Audio QOS
        strContactData.append(getCsvLineBoolean("pref_enable_audio_qos",
                true, AUDIOQOS));

        //Video QOS
        strContactData.append(getCsvLineBoolean("pref_enable_video_qos",
                true, VIDEOQOS));

        //Enable all log
        strContactData.append(getCsvLineBoolean("pref_enable_all_log",
                false, ENABLELOG));

        //Maximum log size
        temp = pref.getString("pref_maximum_log_size_mb", "6");
        strContactData.append(createDataLine(MAXLOGSIZE, temp));

        //Country number
        temp = pref.getString("dial_countory_number", "");
        strContactData.append(createDataLine(COUNTRYCODE, temp));

        //Country dial prefix
        temp = pref.getString("dial_international_number", "");
        strContactData.append(createDataLine(INTERNATIONALCODE, temp));

        //Minimum digits for no access number
        temp = pref.getString("dial_min_number", "7");
        strContactData.append(createDataLine(TRUNKMINDIGITS, temp));

        //Not modify short number
        strContactData.append(getCsvLineBoolean("dial_not_modify_special_number",
                true, NOTMODIFYSN));

        //Delete number 0
        bTemp = pref.getBoolean("dial_remove_zero", true);
        if (bTemp) {
            strContactData.append(createDataLine(DELETE0, ON));
        } else {
            strContactData.append(createDataLine(DELETE0, OFF));
        }

        //Trunk no access number
        temp = pref.getString("dial_trunk_number", "");
        strContactData.append(createDataLine(TRUNKACCESSNO, temp));

        //new Prefix
        temp = pref.getString("dial_prefix_no_converted", "");
        strContactData.append(createDataLine(ADDNUMBER, temp));

        //Number converte parameters
        temp = pref.getString("convertTable", "");
        // Ten plan lines are always written, with blank plans as empty pairs, which the importer
        // accepts.
        strContactData.append(GetConvertList(temp));

        //Favorite list
        strContactData.append(GetFavoriteDataList());

        return strContactData.toString();
    }

    /**
     * This function is used to get number boolean value from preference
     * @param prefKey key of preference
     * @param defaultValue default value
     * @param csvKey key in export csv file
     * @return string of parameter key and value in shared preference
     */
    private String getCsvLineBoolean(String prefKey, boolean defaultValue, String csvKey) {
        boolean bTemp = pref.getBoolean(prefKey, defaultValue);
        return bTemp ? createDataLine(csvKey, ON) : createDataLine(csvKey, OFF);
    }

    /**
     * This function is used to create location data line
     * @param key key of the data line
     * @param strList one or two values of the data line
     * @return data line
     */
    private String createDataLine(String key, String... strList) {
        String dataLine;

        // Every field is quoted and inner quotes are doubled, which the splitter undoes on import.
        // Example: key UserName with value a"b gives "UserName","a""b" followed by CRLF. Any other
        // number of values yields an empty string, so no line is written.
        if (strList.length == 1) {
            dataLine = "\"" + addDoubleQuoteJoin(key) + "\""
                    + "," + "\"" + addDoubleQuoteJoin(strList[0]) + "\"" + "\r\n";
        } else if (strList.length == 2) {
            dataLine = "\"" + addDoubleQuoteJoin(key) + "\""
                    + "," + "\"" + addDoubleQuoteJoin(strList[0]) + "\"" + ","
                    + "\"" + addDoubleQuoteJoin(strList[1]) + "\"" + "\r\n";
        } else {
            dataLine = "";
        }
        return dataLine;
    }

    /**
     * This function is used to convert join char to double quote char
     * @param addStr additional string
     * @return converted string
     */
    private String addDoubleQuoteJoin(String addStr) {
        return addStr.replace("\"", "\"\"");
    }

    /**
     * This function is used to get favorite data list
     * @return favorite data list
     */
    private String GetFavoriteDataList() {
        favoritesDBAdapter.open();
        ArrayList<FavoriteData> items = favoritesDBAdapter.getAllData();

        // There are only nine keys, so the loop below expects at most nine favorites from the
        // database. Row i is written as Favorite(i + 1) in list order.
        final String[] keys = {
                FAVORITE_1,
                FAVORITE_2,
                FAVORITE_3,
                FAVORITE_4,
                FAVORITE_5,
                FAVORITE_6,
                FAVORITE_7,
                FAVORITE_8,
                FAVORITE_9
        };

        StringBuilder dataString = new StringBuilder();

        for (int i = 0; i < items.size(); i++) {
            dataString.append(createDataLine(keys[i],
                    items.get(i).getName(),
                    items.get(i).getDialNumber()));
        }
        return dataString.toString();
    }

    /**
     * This function is used to get number conversion list
     * @param jsonString number conversion string in json format
     * @return number conversion list
     */
    private String GetConvertList(String jsonString) {
        final String[] keys = {
                MODIFICATIONPLAN_1,
                MODIFICATIONPLAN_2,
                MODIFICATIONPLAN_3,
                MODIFICATIONPLAN_4,
                MODIFICATIONPLAN_5,
                MODIFICATIONPLAN_6,
                MODIFICATIONPLAN_7,
                MODIFICATIONPLAN_8,
                MODIFICATIONPLAN_9,
                MODIFICATIONPLAN_10
        };

        //Convert json to ConvertInfo[]
        Gson gson = new Gson();
        // The keys written by createJsonFromConvertTable are what Gson reads back here. For an
        // empty string, as when no table is stored, fromJson returns null and all ten plans export
        // blank.
        ConvertInfo[] convertList = gson.fromJson(jsonString, ConvertInfo[].class);

        StringBuilder dataString = new StringBuilder();
        String prefix;
        String replaceStr;
        // Exactly ten lines are written. Table entries past the tenth are not exported, and
        // missing ones are written as empty pairs.
        for (int i = 0; i < 10; i++) {
            prefix = "";
            replaceStr = "";
            if (convertList != null) {
                if (i < convertList.length) {
                    prefix = convertList[i].getPrefix();
                    replaceStr = convertList[i].getReplaceStr();
                }
            }

            dataString.append(createDataLine(keys[i],
                    prefix, replaceStr));
        }

        return dataString.toString();
    }
}

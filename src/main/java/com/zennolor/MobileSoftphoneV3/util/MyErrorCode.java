/*
 * Maps a numeric error code to "[code] name": -60005 gives "[-60005] ECoreUserNameAuthNameEmpty",
 * while 0 and every unlisted code get "?" after the bracket.
 */
package com.zennolor.MobileSoftphoneV3.util;

public class MyErrorCode {
    static public String getErrorMessage(int errcode) {
        String message = "[" + errcode + "] ";
        switch (errcode) {
            case -60005:
                message += "ECoreUserNameAuthNameEmpty";
                break;
            case -60022:
                message += "ECoreSIPServerEmpty";
                break;
            case 0:
            default:
                message += "?";
                break;
        }
        return message;
    }
}

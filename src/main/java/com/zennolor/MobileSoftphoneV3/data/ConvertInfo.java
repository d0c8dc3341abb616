/*
 * Holds a prefix and its replacement string as a mutable pair with getters and setters. Both stay
 * null when the object is built with the no-argument constructor.
 */
package com.zennolor.MobileSoftphoneV3.data;

public class ConvertInfo {

    private String  prefix;
    private String  replaceStr;

    public ConvertInfo(){

    }

    public ConvertInfo(String prefix, String replaceStr) {

        this.prefix = prefix;
        this.replaceStr = replaceStr;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    public String getPrefix() {
        return this.prefix;
    }
    public void setReplaceStr(String replaceStr) {
        this.replaceStr = replaceStr;
    }
    public String getReplaceStr() {
        return this.replaceStr;
    }


    /**
     * Wraps both values in single quotes, so a null value shows as 'null'.
     */
    public String toString(){
        return "convertinfo{prefix='" + prefix + '\'' + ", replaceStr='" + replaceStr + '\'' +'}';
    }

}

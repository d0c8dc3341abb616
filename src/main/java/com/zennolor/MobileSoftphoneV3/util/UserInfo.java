/*
 * Mutable holder for one SIP account's settings, filled through its setters. Strings default to
 * empty and both ports default to 5060, so an unset field reads as a usable value rather than
 * null. The remote and local sides are kept in parallel fields: the local ones have setters only
 * and are read through the getters that take an isLocal flag. Those getters choose a field by the
 * flag alone and never look at useLocalAccount. The no-argument getUserName always returns the
 * remote name.
 */
package com.zennolor.MobileSoftphoneV3.util;

/**
 * One SIP account as SettingConfig.getUserInfo reads it. Each account has a remote side and, when
 * getUseLocalAccount() is on, a local (LAN) side with its own user name, server and port.
 */
public class UserInfo {
    private String userName = "";
    private String userPwd = "";
    private String userDisplayName = "";
    private String sipServer = "";
    /**
     * Both the remote and the local port start at 5060 until a setter replaces them.
     */
    private int sipPort = 5060;
    private boolean usePanaPbx;
    private boolean useLocalAccount;
    private String userNameLocal = "";
    private String sipServerLocal = "";
    private int sipPortLocal = 5060;
    private String serviceDomain = "";
    /**
     * Defaults to 0, which the getter's comment gives as UDP.
     */
    private int tranType;

    public String getUserName() {
        return userName;
    }

    /**
     * The flag alone chooses the field: passing true returns userNameLocal, which is empty by
     * default, even when useLocalAccount is off.
     */
    public String getUserName(boolean isLocal) {
        return isLocal ? userNameLocal : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    /**
     * Same selection as getUserName(boolean): true gives sipServerLocal whether or not the local
     * account is enabled.
     */
    public String getSipServer(boolean isLocal) {
        return isLocal ? sipServerLocal : sipServer;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    /**
     * true gives sipPortLocal, which stays 5060 unless setSipPortLocal has been called.
     */
    public int getSipPort(boolean isLocal) {
        return isLocal ? sipPortLocal : sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public boolean getUsePanaPbx() {
        return usePanaPbx;
    }

    public void setUsePanaPbx(boolean usePanaPbx) {
        this.usePanaPbx = usePanaPbx;
    }

    public boolean getUseLocalAccount() {
        return useLocalAccount;
    }

    public void setUseLocalAccount(boolean useLocalAccount) {
        this.useLocalAccount = useLocalAccount;
    }

    public void setUserNameLocal(String userNameLocal) {
        this.userNameLocal = userNameLocal;
    }

    public void setSipServerLocal(String sipServerLocal) {
        this.sipServerLocal = sipServerLocal;
    }

    public void setSipPortLocal(int sipPortLocal) {
        this.sipPortLocal = sipPortLocal;
    }

    public String getServiceDomain() {
        return serviceDomain;
    }

    public void setServiceDomain(String serviceDomain) {
        this.serviceDomain = serviceDomain;
    }

    /** 0 UDP, 1 TLS. */
    public int getTranType() {
        return tranType;
    }

    public void setTranType(int tranType) {
        this.tranType = tranType;
    }
}

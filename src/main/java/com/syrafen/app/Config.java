/*
 * Process-wide static strings that MainActivity.initConfig fills at startup and
 * WebAppInterface.getDeviceInfo reads back; each field stays null until initConfig has run.
 */
package com.syrafen.app;

public class Config {
    static String AppServingDomain;
    static String BrandName;
    static String BookmakerId;
    static String BookmakerDomain;
    static String BookmakerFrontendDomain;
    static String BookmakerMobileDomain;
    static String MobileUrl;
    static String CurrentFrontendVersion;
    static String ConfigUrl;
    static String SyrafenAppVersion;
    static String BrandedAppVersion;
    static String WorkingMode;
    static String OnesignalAppId;
}

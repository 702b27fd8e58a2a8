// Stand-in for com.appsflyer.AppsFlyerProperties (AppsFlyer is not served here).
package com.appsflyer;

public class AppsFlyerProperties {
    /**
     * Only MD5 exists here, while the real enum also has other hash types.
     */
    public enum EmailsCryptType {
        MD5
    }
}

/*
 * Joins the three constants into a dotted version string; for example 1, 0 and 0 give "1.0.0".
 */
package com.misario.pki.certdogscep;

public class Version {
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    public static final int REVISION_NUM = 0;

    public static String getVersionString() {
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + REVISION_NUM;
    }
}

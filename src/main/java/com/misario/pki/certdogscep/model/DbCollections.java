/*
 * Holds MongoDB collection names, referenced by the document classes' @Document annotations so
 * each name is defined once.
 */
package com.misario.pki.certdogscep.model;

public class DbCollections {
    public static final String LOGS = "logs";
    public static final String CERTDOG_SETTINGS = "settings";
    public static final String SCEP_CONFIGS = "scepconfigs";
    public static final String SCEP_CERTS = "scepcerts";
    public static final String SCEP_SECRETS = "scepusedsecrets";

}

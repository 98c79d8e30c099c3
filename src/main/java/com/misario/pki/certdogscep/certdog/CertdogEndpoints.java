/*
 * Paths of the remote certificate API, relative to its base URL. Each {id} is a URI template
 * placeholder, so GET_CERT expanded with id 42 becomes certs/42.
 */
package com.misario.pki.certdogscep.certdog;

public class CertdogEndpoints {

    public static final String GET_CRL = "admin/ca/crl/{id}";
    public static final String ISSUE_CERT = "certs/requestp10";
    public static final String GET_CERT = "certs/{id}";
    public static final String RENEW_CERT = "certs/{id}/renew";
    public static final String CHECK_TRUSTED_CERT = "scep/{id}/trustedCerts/isTrusted";
    public static final String VALIDATE_SECRET = "scep/{id}/secrets/validate";
    public static final String MARK_SECRET = "scep/{id}/secrets/mark";
    public static final String GET_APPROVAL = "approval/{id}";
}

/*
 * Spring MediaType constants for SCEP bodies: a CA certificate, CA plus RA certificates, the next
 * CA certificate and PKI messages.
 */
package com.misario.pki.certdogscep.message;

import org.springframework.http.MediaType;

public class ScepMediaType
{
    public static final MediaType CA_CERT = new MediaType("application", "x-x509-ca-cert");

    public static final MediaType CA_RA_CERT = new MediaType("application", "x-x509-ca-ra-cert");

    public static final MediaType NEXT_CA_CERT = new MediaType("application", "x-x509-next-ca-cert");

    public static final MediaType PKI_MESSAGE = new MediaType("application", "x-pki-message");
}

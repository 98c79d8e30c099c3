/*
 * PkiMessage payload carrying the issuer and serial number that identify a certificate.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;

public record CertCrlRequest(IssuerAndSerialNumber issuerAndSerialNumber) implements PkiMessage
{
}

/*
 * Certificate fetched by id, as PEM text, with a revocation flag that may be null.
 */
package com.misario.pki.certdogscep.certdog;

public record CertResponse(Boolean revoked, String pemCert) {
}

/*
 * Reply body that holds a certificate revocation list as PEM text.
 */
package com.misario.pki.certdogscep.certdog;

public record CrlResponse(String crlPem) {
}

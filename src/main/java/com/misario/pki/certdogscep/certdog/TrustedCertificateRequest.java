/*
 * Request body that carries a single certificate string.
 */
package com.misario.pki.certdogscep.certdog;

public record TrustedCertificateRequest(String certificate) {
}

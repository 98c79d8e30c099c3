/*
 * JSON error body from the remote API, parsed by CertdogApiException.from.
 */
package com.misario.pki.certdogscep.certdog;

public record ErrorResponse(String timestamp, int status, String error, String message, String path) {
}

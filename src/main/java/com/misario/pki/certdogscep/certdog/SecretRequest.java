/*
 * Request body that holds a single secret string.
 */
package com.misario.pki.certdogscep.certdog;

public record SecretRequest(String secret) {
}

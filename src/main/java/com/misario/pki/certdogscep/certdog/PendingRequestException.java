/*
 * Signals that an issuance is waiting for approval, and exposes the remote request id through a
 * getter.
 */
package com.misario.pki.certdogscep.certdog;

import lombok.Getter;

@Getter
public class PendingRequestException extends RuntimeException {

    private final String requestId;

    public PendingRequestException(String requestId) {
        super("Request pending approval with request ID: " + requestId);
        this.requestId = requestId;
    }
}

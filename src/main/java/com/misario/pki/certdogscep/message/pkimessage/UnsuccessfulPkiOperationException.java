/*
 * Carries a PKI status out of request handling, and for failures a fail-info code and text, so
 * they can be copied onto a server message builder. Instances come only from the three factory
 * methods, which fix the status as failure or pending.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import com.misario.pki.certdogscep.certdog.CertdogApiException;

import lombok.Getter;

@Getter
public class UnsuccessfulPkiOperationException extends RuntimeException {
    private final PkiStatus pkiStatus;
    private final PkiFailInfo failInfo;
    private final String failInfoText;

    /**
     * The RuntimeException message is failInfoText, which is null for pending instances.
     */
    private UnsuccessfulPkiOperationException(PkiStatus pkiStatus, PkiFailInfo failInfo, String failInfoText) {
        super(failInfoText);
        this.pkiStatus = pkiStatus;
        this.failInfo = failInfo;
        this.failInfoText = failInfoText;
    }

    /**
     * Fail info is copied only for FAILURE, so a pending instance sets just the status and leaves
     * its null fields out of the builder.
     */
    public void applyToBuilder(ServerPkiMessageGenerator.PkiServerMessageGeneratorBuilder builder) {
        builder.pkiStatus(pkiStatus);
        if (pkiStatus == PkiStatus.FAILURE) {
            builder.failInfo(failInfo);
            builder.failInfoText(failInfoText);
        }
    }

    /**
     * Any certdog API error is reported as badRequest, with the API's error message as the fail
     * text.
     */
    public static UnsuccessfulPkiOperationException fromCertdogError(CertdogApiException e) {
        return new UnsuccessfulPkiOperationException(PkiStatus.FAILURE, PkiFailInfo.badRequest, e.getError().message());
    }

    public static UnsuccessfulPkiOperationException failure(PkiFailInfo failInfo, String failInfoText) {
        return new UnsuccessfulPkiOperationException(PkiStatus.FAILURE, failInfo, failInfoText);
    }

    public static UnsuccessfulPkiOperationException pending() {
        return new UnsuccessfulPkiOperationException(PkiStatus.PENDING, null, null);
    }
}

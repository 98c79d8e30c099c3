/*
 * Fields sent to the remote API to request a certificate for a CSR.
 */
package com.misario.pki.certdogscep.certdog;

public record IssueCertificateRequest(
        String issuerId,
        String teamId,
        String csr,
        String extraInfo,
        boolean bypassInterruptibleWorkflows) {
}

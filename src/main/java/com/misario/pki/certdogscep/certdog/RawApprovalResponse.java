/*
 * Approval reply as received, with its status as free text; ApprovalResponse.fromRaw converts it
 * to the typed form.
 */
package com.misario.pki.certdogscep.certdog;

public record RawApprovalResponse(String approvedStatus, String approvedCertificateId) {
}

/*
 * Issuance reply. status is compared case-insensitively, so "issued" counts as issued and "pending
 * approval" counts as pending. Any other status is neither.
 */
package com.misario.pki.certdogscep.certdog;

public record IssueCertificateResponse(String id, String pemCert, String status, String requestId) {
    public static final String STATUS_ISSUED = "Issued";
    public static String STATUS_PENDING_APPROVAL = "Pending Approval";

    public boolean isIssued() {
        return status.equalsIgnoreCase(STATUS_ISSUED);
    }

    public boolean isPending() {
        return status.equalsIgnoreCase(STATUS_PENDING_APPROVAL);
    }
}

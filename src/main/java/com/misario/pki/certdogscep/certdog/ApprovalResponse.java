/*
 * Typed form of an approval lookup. fromRaw maps the free-text status of a RawApprovalResponse
 * onto ApprovalStatus and keeps the approved certificate id unchanged.
 */
package com.misario.pki.certdogscep.certdog;

import com.misario.pki.certdogscep.exception.ServerException;

import lombok.Getter;

public record ApprovalResponse(ApprovalResponse.ApprovalStatus approvedStatus, String approvedCertificateId) {

    @Getter
    public enum ApprovalStatus {
        APPROVED("Approved"),
        DENIED("Denied"),
        AWAITING_APPROVAL("Awaiting Approval");

        private final String status;

        ApprovalStatus(String status) {
            this.status = status;
        }
    }

    public static ApprovalResponse fromRaw(RawApprovalResponse rawResponse) {
        // The status is lowercased before matching, so "AWAITING APPROVAL" maps to
        // AWAITING_APPROVAL. Any text outside the three known values throws ServerException
        // instead of returning.
        ApprovalStatus status = switch (rawResponse.approvedStatus().toLowerCase()) {
            case "approved" -> ApprovalStatus.APPROVED;
            case "denied" -> ApprovalStatus.DENIED;
            case "awaiting approval" -> ApprovalStatus.AWAITING_APPROVAL;
            default -> throw new ServerException("Certdog returned unknown approval status: " + rawResponse.approvedStatus());
        };

        return new ApprovalResponse(status, rawResponse.approvedCertificateId());
    }
}

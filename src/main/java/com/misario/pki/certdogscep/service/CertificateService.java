/*
 * Stores and looks up SCEP certificate records, converting between the mapped ScepCert and the
 * stored ScepCertDb, where the challenge password is kept encrypted by SettingsService and the
 * certificate as base64. requestCertificate saves a pending request that allows polling,
 * pollCertificate asks the Certdog API service for its approval state and writes the updated
 * record back, and issueCertificate saves a certificate that was issued at once. Both creation
 * paths go through createCert, which consumes any one-time challenge password locally and marks it
 * used in Certdog. removeOldPollRequests deletes pending requests that have gone stale.
 */
package com.misario.pki.certdogscep.service;

import com.misario.pki.certdogscep.certdog.ApprovalResponse;
import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.message.pkimessage.PollRequest;
import com.misario.pki.certdogscep.model.db.ScepCertDb;
import com.misario.pki.certdogscep.model.mapped.ScepCert;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.repository.CertificatesRepository;
import com.misario.pki.certdogscep.util.CertUtils;

import java.time.Instant;
import java.util.Date;

import lombok.NonNull;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bson.types.ObjectId;
import org.modelmapper.ModelMapper;
import org.modelmapper.TypeMap;
import org.springframework.stereotype.Service;

@Service
public class CertificateService {

    private final SecretService secretService;
    private final CertificatesRepository certRepository;
    private final CertdogApiService certdogApiService;
    private final SettingsService settingsService;

    /**
     * The constructor configures this mapper's type maps before any mapping runs, and fromDb and
     * toDb both depend on them.
     */
    private final ModelMapper certMapper = new ModelMapper();

    public CertificateService(final SecretService secretService,
                              final CertificatesRepository repository,
                              final CertdogApiService apiService,
                              final SettingsService settingsService) {
        this.secretService = secretService;
        this.certRepository = repository;
        this.certdogApiService = apiService;
        this.settingsService = settingsService;

        // Certificate and challenge password are converted by hand in fromDb / toDb
        final TypeMap<ScepCertDb, ScepCert> typeMap = certMapper.createTypeMap(ScepCertDb.class, ScepCert.class);
        // With these setters skipped, the mapper leaves both fields unset and fromDb fills them
        // from the base64 and encrypted values.
        typeMap.addMappings(mapper -> {
            mapper.skip(ScepCert::setCertificate);
            mapper.skip(ScepCert::setChallengePasswordUsed);
        });

        final TypeMap<ScepCert, ScepCertDb> reverseTypeMap = certMapper.createTypeMap(ScepCert.class, ScepCertDb.class);
        reverseTypeMap.addMappings(mapper -> {
            mapper.skip(ScepCertDb::setCertificate);
            mapper.skip(ScepCertDb::setEncryptedChallengePasswordUsed);
        });
    }

    /**
     * Returns true only while the record still allows polling, so a denied or approved transaction
     * no longer counts as pending.
     */
    public boolean pendingRequestExistsFor(@NonNull final ScepConfig issuer, @NonNull final String transactionId) {
        return certRepository.existsByIssuerIdAndTransactionIdAndAllowPollingIsTrue(issuer.getId(), transactionId);
    }

    public ScepCert getCertByIssuerAndSerialNumber(@NonNull final IssuerAndSerialNumber info) {
        // The lookup uses only the serial number value. The issuer name in info is not used, and
        // null comes back when nothing matches.
        final ScepCertDb dbCert = certRepository.findBySerialNumber(info.getCertificateSerialNumber().getValue());
        return fromDb(dbCert);
    }

    public ScepCert getCertByPollRequest(@NonNull final PollRequest req) {
        final ScepCertDb dbCert = certRepository.findByIssuerIdAndTransactionIdAndAllowPollingIsTrue(req.issuerId(), req.transactionId());

        return fromDb(dbCert);
    }

    public ScepCert getCertificateByFingerprint(@NonNull final String fingerprint) {
        final ScepCertDb dbCert = certRepository.findByFingerprint(fingerprint);
        return fromDb(dbCert);
    }

    public ScepCert getCertificateByX509(@NonNull final X509CertificateHolder cert) {
        final String fingerprint = CertUtils.getFingerprint(cert);
        return getCertificateByFingerprint(fingerprint);
    }

    private ScepCert fromDb(final ScepCertDb dbModel) {
        // A missing record gives callers null rather than an exception.
        if (dbModel == null) return null;

        final ScepCert cert = certMapper.map(dbModel, ScepCert.class);

        // The password is decrypted only when one was stored, so null stays null.
        cert.setChallengePasswordUsed(
                dbModel.getEncryptedChallengePasswordUsed() == null ? null
                : new String(settingsService.decryptData(dbModel.getEncryptedChallengePasswordUsed()))
        );

        cert.setCertificate(CertUtils.certFromBase64(dbModel.getCertificate()));

        return cert;
    }

    private ScepCertDb toDb(@NonNull final ScepCert cert) {
        final ScepCertDb dbModel = certMapper.map(cert, ScepCertDb.class);

        // The password is encrypted with the platform default charset, which is the same charset
        // fromDb uses to rebuild the string.
        dbModel.setEncryptedChallengePasswordUsed(
                cert.getChallengePasswordUsed() == null ? null : settingsService.encryptData(cert.getChallengePasswordUsed().getBytes())
        );

        dbModel.setCertificate(CertUtils.certToBase64(cert.getCertificate()));

        return dbModel;
    }

    public void issueCertificate(@NonNull final ScepConfig issuer,
                                 @NonNull final String transactionId,
                                 @NonNull final String certdogId,
                                 @NonNull final X509CertificateHolder certificate,
                                 final String challengePasswordUsed) {

        final ScepCert cert = createCert(issuer, transactionId, challengePasswordUsed);

        cert.setCertdogCertId(certdogId);
        cert.setCertificate(certificate);

        // This is the same one-time-secret test as in createCert, which has already consumed the
        // secret by this point; the global shared secret is never linked to a device.
        if (challengePasswordUsed != null
                && (!issuer.isUseGlobalSharedSecret() || !issuer.getGlobalSharedSecret().equals(challengePasswordUsed))) {

            secretService.updateSecretDevice(issuer, challengePasswordUsed, certificate);
        }

        certRepository.insert(toDb(cert));
    }

    public void requestCertificate(@NonNull final ScepConfig issuer,
                                   @NonNull final String transactionId,
                                   @NonNull final String requestId,
                                   final String challengePasswordUsed) {

        final ScepCert cert = createCert(issuer, transactionId, challengePasswordUsed);

        cert.setRequestId(requestId);
        // Allowing polling makes the record visible to getCertByPollRequest and
        // pendingRequestExistsFor, and subject to removeOldPollRequests.
        cert.setAllowPolling(true);

        certRepository.insert(toDb(cert));
    }

    private ScepCert createCert(@NonNull final ScepConfig issuer,
                                @NonNull final String transactionId,
                                final String challengePasswordUsed) {
        final ScepCert cert = new ScepCert();
        cert.setIssuerId(issuer.getId());
        cert.setTransactionId(transactionId);
        cert.setTimesPolled(0);
        // A null lastPolled is how removeOldPollRequests recognises a request that was never
        // polled.
        cert.setLastPolled(null);

        if (challengePasswordUsed != null) {
            cert.setChallengePasswordUsed(challengePasswordUsed);

            // One-time secrets (anything but the global shared secret) are consumed locally and in Certdog
            if (!issuer.isUseGlobalSharedSecret() || !issuer.getGlobalSharedSecret().equals(challengePasswordUsed)) {

                secretService.consumeSecret(issuer, challengePasswordUsed);

                final boolean wasMarked = certdogApiService.markSecretAsUsed(issuer, challengePasswordUsed);

                // A failure in Certdog only logs a warning; the record is still created and the
                // local secret stays consumed.
                if (!wasMarked) {
                    KLogger.Write("Shared secret was not marked as used in Certdog.", KLogger.LOG_LEVEL_WARN);
                }
            }
        }

        return cert;
    }

    public ScepCert pollCertificate(@NonNull final ScepConfig issuer, @NonNull final ScepCert cert) {
        final ApprovalResponse resp = certdogApiService.pollCertificate(issuer, cert.getRequestId());

        switch (resp.approvedStatus()) {
            // Updating lastPolled on each poll restarts the one-day window used by
            // removeOldPollRequests.
            case AWAITING_APPROVAL -> {
                cert.setTimesPolled(cert.getTimesPolled() + 1);
                cert.setLastPolled(new Date());
            }
            // A denied request stops polling, so it is no longer reported as pending and is not
            // removed as stale.
            case DENIED -> cert.setAllowPolling(false);
            case APPROVED -> {
                // The certificate is fetched as PEM using the approved id and then parsed into a
                // holder.
                final String issuedCert = certdogApiService.getCertificate(issuer, resp.approvedCertificateId());

                cert.setCertdogCertId(resp.approvedCertificateId());

                cert.setCertificate(CertUtils.x509FromPem(issuedCert));
                cert.setAllowPolling(false);
            }
            // Other statuses change nothing, but the record is still saved below.
            default -> {
            }
        }

        // save is used instead of insert because the record already exists and is written back.
        certRepository.save(toDb(cert));

        return cert;
    }

    /**
     * Both deletes use a cutoff one day before now; if this is called at noon, the cutoff is noon
     * the previous day. The first delete removes polled requests whose last poll is older than the
     * cutoff. The second removes never-polled requests whose ObjectId, which begins with its
     * creation time, sorts below an id built from the cutoff.
     */
    public void removeOldPollRequests() {
        // Drop pending requests not polled within the last day
        certRepository.deleteByAllowPollingIsTrueAndLastPolledBefore(
                Date.from(Instant.now().minusSeconds(24 * 60 * 60))
        );
        // and those never polled that were made over a day ago, as the time in their ObjectId tells
        certRepository.deleteByAllowPollingIsTrueAndLastPolledIsNullAndIdLessThan(
                new ObjectId(Date.from(Instant.now().minusSeconds(24 * 60 * 60)))
        );
    }
}

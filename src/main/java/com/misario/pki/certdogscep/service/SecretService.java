package com.misario.pki.certdogscep.service;

import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.model.db.ScepSecret;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.repository.SecretsRepository;
import com.misario.pki.certdogscep.util.CertUtils;

import lombok.NonNull;

import org.bouncycastle.cert.X509CertificateHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tracks SCEP challenge passwords per issuer, stored only as a Base64 SHA-256 hash, and moves each
 * one through the in-use and consumed states.
 */
@Service
public class SecretService {
    private final SecretsRepository secretsRepository;
    private final CertdogApiService certdogApiService;

    public SecretService(SecretsRepository secretsRepository,
                         CertdogApiService certdogApiService) {
        this.secretsRepository = secretsRepository;
        this.certdogApiService = certdogApiService;
    }

    /**
     * The password is hashed with the platform default charset, so every stored hash must come
     * from the same encoding. Returns null when no record matches.
     */
    private ScepSecret findByIssuerAndChallengePassword(@NonNull ScepConfig issuer, @NonNull String challengePassword) {
        return secretsRepository.findByIssuerIdAndHashedSecret(
                issuer.getId(),
                CertUtils.getHash(challengePassword.getBytes()));
    }

    /**
     * Certdog decides validity first. For long-life secrets, a device is then bound by the
     * fingerprint of its sender certificate.
     */
    public boolean isValidSharedSecret(@NonNull ScepConfig issuer, @NonNull String sharedSecret, @NonNull X509CertificateHolder senderCert) {
        // Check if the shared secret is valid with Certdog
        boolean isValid = certdogApiService.isSharedSecretValid(issuer, sharedSecret);

        if (!isValid) {
            // Delete the secret
            ScepSecret secret = findByIssuerAndChallengePassword(issuer, sharedSecret);
            // A secret that Certdog rejects is removed from the store.
            secretsRepository.delete(secret);
            return false;
        }

        // Secret is valid, devices that are not using long-life secrets don't need further checking
        if (!issuer.isUseLongLifeSharedSecret()) {
            return true;
        }

        // If using long-life secrets check if we've already associated a device and
        // therefore requires further verification
        ScepSecret secret = findByIssuerAndChallengePassword(issuer, sharedSecret);
        // Long-life secrets must have been inserted by captureSecret before validation, so a
        // missing record is a server error rather than a false result.
        if (secret == null) {
            throw new ServerException("Long-lived secret not found in DB: all secrets should be captured before use");
        }

        // No device associated yet (first use), so no further checking required
        if (secret.getDeviceCertFingerprint() == null) {
            return true;
        }

        return CertUtils.verifyFingerprint(senderCert, secret.getDeviceCertFingerprint());
    }

    /**
     * Serializable isolation makes concurrent captures of the same password conflict, so the
     * read-then-write cannot let both of them mark it in use.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public boolean captureSecret(@NonNull ScepConfig issuer, @NonNull String challengePassword) {
        ScepSecret secret = findByIssuerAndChallengePassword(issuer, challengePassword);

        if (secret == null) {
            secret = new ScepSecret();
            secret.setIssuerId(issuer.getId());
            secret.setHashedSecret(CertUtils.getHash(challengePassword.getBytes()));

            // The secret is being captured, therefore it is in use
            secret.setInUse(true);
            // A new record has no device fingerprint. A long-life secret released before
            // updateSecretDevice runs therefore cannot be captured again.
            secret.setConsumed(false);

            secretsRepository.insert(secret);

            return true;
        } else {
            if (secret.isInUse()) {
                // If the secret is already in use, we cannot capture it, this stops multiple concurrent usages of the same secret
                KLogger.WriteTextLog("Cannot capture shared secret as already in use", KLogger.LOG_LEVEL_INFO);
                return false;
            } else {
                if (issuer.isUseLongLifeSharedSecret()) {
                    // Only long-life shared secrets can be reused, so if the long-life secret is already associated with a device, we can reuse it
                    boolean hasAssociatedDevice = secret.getDeviceCertFingerprint() != null;

                    if (hasAssociatedDevice) {
                        // Secret not in use so set as in use and proceed
                        secret.setInUse(true);
                        secretsRepository.save(secret);
                    } else {
                        KLogger.WriteTextLog("Cannot capture long-lived shared secret as missing associated device", KLogger.LOG_LEVEL_INFO);
                    }

                    return hasAssociatedDevice;
                } else {
                    // A one-time shared secret consumed, so cannot be used again
                    if (secret.isConsumed()) {
                        KLogger.WriteTextLog("Cannot capture one-time shared secret as already consumed", KLogger.LOG_LEVEL_INFO);
                    } else {
                        // Secret not in use or consumed so set as in use
                        secret.setInUse(true);
                        secretsRepository.save(secret);
                    }

                    // Consumed is read after the branch above, so this is true exactly when this
                    // call marked the secret in use.
                    return !secret.isConsumed(); // If the secret has been consumed, we cannot reuse it
                }
            }
        }
    }

    /**
     * Clears only the in-use flag. Consumed and the fingerprint are kept, so a one-time secret can
     * be captured again until consumeSecret runs. Returns false when no record exists.
     */
    public boolean releaseSecret(@NonNull ScepConfig issuer, @NonNull String challengePassword) {
        ScepSecret secret = findByIssuerAndChallengePassword(issuer, challengePassword);

        if (secret == null) {
            return false;
        } else {
            // Set the secret as no longer in use
            secret.setInUse(false);
            secretsRepository.save(secret);

            return true;
        }
    }

    /**
     * This is the end state for one-time secrets, which captureSecret then refuses. The long-life
     * path in captureSecret never checks consumed.
     */
    public void consumeSecret(@NonNull ScepConfig issuer, @NonNull String challengePassword) {
        ScepSecret secret = findByIssuerAndChallengePassword(issuer, challengePassword);

        if (secret == null) {
            throw new ServerException("No secret to consume with details provided");
        }

        secret.setInUse(false);
        secret.setConsumed(true);

        secretsRepository.save(secret);
    }

    /**
     * Calling this again overwrites the fingerprint. A null deviceCert fails the non-null check in
     * getFingerprint.
     */
    public void updateSecretDevice(@NonNull ScepConfig issuer, @NonNull String challengePassword, X509CertificateHolder deviceCert) {
        ScepSecret secret = findByIssuerAndChallengePassword(issuer, challengePassword);

        if (secret == null) {
            throw new ServerException("No secret to update with details provided");
        }

        secret.setDeviceCertFingerprint(CertUtils.getFingerprint(deviceCert));
        secretsRepository.save(secret);
    }
}

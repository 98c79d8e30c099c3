/*
 * Handles the SCEP operations for one configured issuer: capability listing, CA certificate
 * retrieval and the signed PKIOperation exchange. pkiOperation parses the client's CMS message and
 * sends it, by message type, to a handler for enrolment, renewal, certificate fetch, CRL fetch or
 * polling. Each handler returns a built response generator, or throws
 * UnsuccessfulPkiOperationException, which pkiOperation turns into a failure reply. Enrolment and
 * renewal run inside issueRequest, which refuses duplicate pending transaction IDs and releases
 * any per-issuer challenge password captured during the attempt. Every reply starts from
 * responseBuilder, which supplies the password used to protect it lazily.
 */
package com.misario.pki.certdogscep.service;

import com.misario.pki.certdogscep.certdog.IssueCertificateResponse;
import com.misario.pki.certdogscep.exception.BadRequestException;
import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.message.CaCapability;
import com.misario.pki.certdogscep.message.pkimessage.CertCrlRequest;
import com.misario.pki.certdogscep.message.pkimessage.ClientPkiMessage;
import com.misario.pki.certdogscep.message.pkimessage.ClientPkiMessageParser;
import com.misario.pki.certdogscep.message.pkimessage.MessageType;
import com.misario.pki.certdogscep.message.pkimessage.PkcsRenewalRequest;
import com.misario.pki.certdogscep.message.pkimessage.PkiFailInfo;
import com.misario.pki.certdogscep.message.pkimessage.PkiStatus;
import com.misario.pki.certdogscep.message.pkimessage.PollRequest;
import com.misario.pki.certdogscep.message.pkimessage.ServerPkiMessageGenerator;
import com.misario.pki.certdogscep.message.pkimessage.UnsuccessfulPkiOperationException;
import com.misario.pki.certdogscep.model.mapped.ScepCert;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.util.CertUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.CollectionStore;
import org.springframework.stereotype.Service;

/**
 * Spring creates this as a single shared bean, so the three collaborators are the only state and
 * nothing per-request is held in fields.
 */
@Service
public class ScepService
{
    /**
     * Issues, renews and looks up certificates, CRLs, revocation and trust through the Certdog
     * API.
     */
    private final CertdogApiService certdogApiService;
    /**
     * Local record of issued and pending certificates, keyed by transaction ID, certificate or
     * poll request.
     */
    private final CertificateService certificateService;
    /**
     * Tracks per-issuer challenge passwords, with capture and release so that one password is not
     * used by two requests at once.
     */
    private final SecretService secretService;

    public ScepService(CertdogApiService certdogApiService,
                       CertificateService certificateService,
                       SecretService secretService)
    {
        this.certdogApiService = certdogApiService;
        this.certificateService = certificateService;
        this.secretService = secretService;
    }

    /**
     * SCEPStandard, POSTPKIOperation and Renewal are always listed; the rest depend on the
     * issuer's configuration.
     */
    public String getCaCaps(ScepConfig issuer)
    {
        List<CaCapability> capabilities = new ArrayList<>();
        capabilities.add(CaCapability.SCEPStandard);
        capabilities.add(CaCapability.POSTPKIOperation);
        capabilities.add(CaCapability.Renewal);
        if (issuer.getNextCaCert() != null)
        {
            capabilities.add(CaCapability.GetNextCACert);
        }
        // Encryption names are matched as whole list entries, so only an entry exactly "AES" or
        // "AES-128" turns AES on.
        if (issuer.getSupportedEncryptionAlgorithms().contains("AES") || issuer.getSupportedEncryptionAlgorithms().contains("AES-128"))
        {
            capabilities.add(CaCapability.AES);
        }
        // Digest names are matched by substring, so an entry such as "SHA256withRSA" still
        // advertises SHA256.
        if (issuer.getSupportedDigestAlgorithms().stream().anyMatch(alg -> alg.contains("SHA256")))
        {
            capabilities.add(CaCapability.SHA256);
        }
        if (issuer.getSupportedDigestAlgorithms().stream().anyMatch(alg -> alg.contains("SHA512")))
        {
            capabilities.add(CaCapability.SHA512);
        }
        // Capabilities come out one per line with CRLF separators; with no next CA certificate, an
        // "AES" entry and a "SHA256withRSA" entry, the result has six lines, in the order they
        // were added.
        return capabilities.stream().map(CaCapability::getCapability).collect(Collectors.joining("\r\n"));
    }

    public List<X509CertificateHolder> getCaCert(ScepConfig issuer)
    {
        // RA certificate first, followed by its chain
        List<X509CertificateHolder> caChain = new ArrayList<>();
        // The RA certificate must come first; clients pick the certificate they encrypt to from
        // the head of the list.
        caChain.add(issuer.getRaCert());
        caChain.addAll(issuer.getRaChain());

        return caChain;
    }

    public List<X509CertificateHolder> getNextCaCert(ScepConfig issuer)
    {
        // A null return, not an empty list, signals that no rollover certificate is configured.
        if (issuer.getNextCaCert() == null)
        {
            return null;
        }
        return List.of(issuer.getNextCaCert());
    }

    /**
     * The exception mapping below decides whether the client gets an HTTP error or a signed SCEP
     * failure; only exceptions raised after a successful parse can become a signed failure reply.
     */
    public ServerPkiMessageGenerator pkiOperation(ScepConfig issuer, CMSSignedData rawPkiMessage)
    {
        ClientPkiMessage pkiMessage;
        try
        {
            pkiMessage = new ClientPkiMessageParser(issuer).parse(rawPkiMessage);
        }
        catch (ClientPkiMessageParser.PkiParseMessageException ex)
        {
            // A parse failure is treated as a server-side problem and is reported as such, not as
            // a SCEP reply.
            throw new ServerException(ex);
        }
        catch (ClientPkiMessageParser.UnrespondablePkiMessageException ex)
        {
            // When the parser cannot build anything to reply to, the only option is an HTTP
            // bad-request error.
            throw new BadRequestException(ex);
        }

        ServerPkiMessageGenerator response;

        // We will provide a fail response for any issues preventing us
        // from processing the request.
        if (pkiMessage.isInvalid())
        {
            // No status is set here; the builder gets only the message and issuer, so the failure
            // details come from them.
            response = responseBuilder(pkiMessage, issuer).build();
        }
        else
        {
            try
            {
                response = switch (pkiMessage.getMessageType())
                {
                    // Enrolment and renewal share issueRequest, which adds the
                    // duplicate-transaction check and the password release around the specific
                    // handler.
                    case PKCSReq -> issueRequest(this::pkcsReq, issuer, pkiMessage);
                    case RenewalReq -> issueRequest(this::renewalReq, issuer, pkiMessage);
                    case GetCert -> getCert(issuer, pkiMessage);
                    case GetCRL -> getCrl(issuer, pkiMessage);
                    case CertPoll -> certPoll(issuer, pkiMessage);
                    case Reserved, CertRep ->
                    {
                        // These are only sent by servers; we shouldn't ever see them.
                        throw new BadRequestException("Invalid PKIOperation message type: " + pkiMessage.getMessageType());
                    }
                };
            }
            catch (UnsuccessfulPkiOperationException ex)
            {
                // A handler's thrown failure is applied to a fresh builder, so any partial
                // response from that handler is discarded.
                response = responseBuilder(pkiMessage, issuer).apply(ex::applyToBuilder).build();
            }
        }

        // Outcomes are only logged here; all three statuses are logged at info level and the
        // response is returned unchanged.
        switch (response.getPkiStatus())
        {
            case SUCCESS ->
            {
                KLogger.WriteTextLog("PKIOperation completed successfully", KLogger.LOG_LEVEL_INFO);
            }
            case PENDING ->
            {
                KLogger.WriteTextLog("PKIOperation pending", KLogger.LOG_LEVEL_INFO);
            }
            case FAILURE ->
            {
                // The fail text may be null, so it is replaced with an empty string to keep the
                // log line readable.
                String failMessage = "PKIOperation failed with info " + response.getFailInfo() + ", message: " + Optional.ofNullable(response.getFailInfoText()).orElse("");
                KLogger.WriteTextLog(failMessage, KLogger.LOG_LEVEL_INFO);
            }
        }
        return response;
    }

    @NonNull
    private ServerPkiMessageGenerator issueRequest(IssueRequestHandler handler, ScepConfig issuer, ClientPkiMessage pkiMessage)
    {
        // A second request reusing a transaction ID that is still pending is refused before any
        // password is captured, so the finally block below has nothing to release.
        if (certificateService.pendingRequestExistsFor(issuer, pkiMessage.getTransactionId()))
        {
            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badRequest)
                    .failInfoText("A pending request with this transaction ID already exists")
                    .build();
        }

        // The cast holds because this method is only reached for PKCSReq and RenewalReq messages.
        PkcsRenewalRequest request = (PkcsRenewalRequest) pkiMessage.getRequest();

        try
        {
            return handler.handle(issuer, pkiMessage, request);
        }
        finally
        {
            // Runs on every exit, including thrown failures, so a per-issuer challenge password
            // captured during the handler is let go again. One this request failed to capture is
            // held by another request and stays in use; in global-secret mode nothing is captured.
            if (pkiMessage.isSecretCaptured())
            {
                // The password is released even after a successful issue, so the capture only
                // guards the length of this one request.
                secretService.releaseSecret(issuer, request.getChallengePassword());
            }
        }
    }

    @NonNull
    private ServerPkiMessageGenerator pkcsReq(ScepConfig issuer,
                                              ClientPkiMessage pkiMessage,
                                              PkcsRenewalRequest request)
    {
        // The password is checked first; a missing or blank password returns false rather than
        // throwing, so certificate authorisation can still be tried.
        boolean authorised = isRequestAuthorisedViaChallengePassword(issuer, pkiMessage, request.getChallengePassword());
        // The refused flag decides later whether the password is stored with the issued or pending
        // record.
        pkiMessage.setChallengePasswordRefused(!authorised);

        // The certificate fallback needs both settings turned on. A password that is present but
        // cannot be captured throws instead of returning, so that case never gets this fallback.
        if (!authorised && issuer.isAllowAuthViaCerts() && issuer.isAllowIssueWithTrustedCerts())
        {
            // Check if the client cert can be found in the list of existing issued certs
            ScepCert clientCert = certificateService.getCertificateByX509(pkiMessage.getSender());
            authorised = isRequestAuthorisedViaCertificate(issuer, pkiMessage, clientCert);
        }

        // With unauthorised requests allowed, the request still goes to Certdog but is marked as
        // not authorised, which Certdog can use to decide to hold it for approval.
        if (authorised || issuer.isAllowUnauthorisedRequests())
        {
            IssueCertificateResponse response = certdogApiService.issueCertificate(issuer, request.request(), authorised);
            // A response that is not issued is treated as pending and gets recorded for polling.
            return response.isIssued() ?
                    processIssuedCert(issuer, pkiMessage, response) :
                    processPendingCert(issuer, pkiMessage, response);
        }

        return responseBuilder(pkiMessage, issuer)
                .pkiStatus(PkiStatus.FAILURE)
                .failInfo(PkiFailInfo.badRequest)
                .failInfoText("Request not authorised.")
                .build();
    }

    @NonNull
    private ServerPkiMessageGenerator renewalReq(ScepConfig issuer,
                                                 ClientPkiMessage pkiMessage,
                                                 PkcsRenewalRequest request)
    {
        // Client must have supplied a X509 certificate which matches a previously issued
        // certificate by this process
        ScepCert clientCert = certificateService.getCertificateByX509(pkiMessage.getSender());

        // For a RenewalReq this call either returns true or throws, so past it clientCert is known
        // to be non-null and issued by this issuer.
        boolean authorised = isRequestAuthorisedViaCertificate(issuer, pkiMessage, clientCert);

        if (!issuer.isAllowAuthViaCerts())
        {
            KLogger.WriteTextLog("Renewal request requires challenge password in addition to valid certificate", KLogger.LOG_LEVEL_INFO);
            // The non-short-circuit &= still runs the password check, and its capture, even though
            // authorised is already true at this point.
            authorised &= isRequestAuthorisedViaChallengePassword(issuer, pkiMessage, request.getChallengePassword());
            pkiMessage.setChallengePasswordRefused(!authorised);
        }

        if (authorised || issuer.isAllowUnauthorisedRequests())
        {
            // clientCert cannot be null here: the certificate check above throws before this point
            // for a missing certificate.
            IssueCertificateResponse response = certdogApiService.renewCertificate(issuer, request.request(), clientCert.getCertdogCertId(), authorised);
            return response.isIssued() ?
                    processIssuedCert(issuer, pkiMessage, response) :
                    processPendingCert(issuer, pkiMessage, response);
        }

        return responseBuilder(pkiMessage, issuer)
                .pkiStatus(PkiStatus.FAILURE)
                .failInfo(PkiFailInfo.badRequest)
                .failInfoText("Request not authorised.")
                .build();
    }

    @NonNull
    private ServerPkiMessageGenerator processIssuedCert(@NonNull ScepConfig issuer,
                                                        @NonNull ClientPkiMessage pkiMessage,
                                                        @NonNull IssueCertificateResponse response)
    {
        // The issued certificate is recorded with its transaction ID and challenge password, unless
        // that password was refused. Later GetCert, CertPoll and reply-building lookups depend on
        // that record.
        X509CertificateHolder cert = CertUtils.x509FromPem(response.pemCert());

        // A refused password is stored as null, so later replies for this certificate fall back to
        // no recorded password instead of the rejected one.
        this.certificateService.issueCertificate(issuer, pkiMessage.getTransactionId(), response.id(), cert, pkiMessage.isChallengePasswordRefused() ? null : ((PkcsRenewalRequest) pkiMessage.getRequest()).getChallengePassword());

        List<X509CertificateHolder> chain = new ArrayList<>();
        // The issuer chain follows the end certificate in the degenerate PKCS#7 reply.
        chain.add(cert); // First element in PKCS#7 must be EndCert
        chain.addAll(issuer.getCertIssuerChain());

        return successResponseBuilder(pkiMessage, issuer)
                .certificates(new CollectionStore<>(chain))
                .build();
    }

    @NonNull
    private ServerPkiMessageGenerator processPendingCert(@NonNull ScepConfig issuer,
                                                         @NonNull ClientPkiMessage pkiMessage,
                                                         @NonNull IssueCertificateResponse response)
    {
        // The pending record is keyed by Certdog's request ID, which certPoll later uses through
        // pollCertificate to check for issuance.
        this.certificateService.requestCertificate(issuer, pkiMessage.getTransactionId(), response.requestId(), pkiMessage.isChallengePasswordRefused() ? null : ((PkcsRenewalRequest) pkiMessage.getRequest()).getChallengePassword());
        return responseBuilder(pkiMessage, issuer)
                .pkiStatus(PkiStatus.PENDING)
                .build();
    }

    /**
     * For renewals this returns true or throws, and never returns false; for enrolment it returns
     * true or false.
     */
    private boolean isRequestAuthorisedViaCertificate(@NonNull ScepConfig issuer,
                                                      @NonNull ClientPkiMessage pkiMessage,
                                                      ScepCert clientCert)
    {
        if (pkiMessage.getMessageType() == MessageType.RenewalReq)
        {
            // Certificate-based renewal requests must present a valid certificate previously issued by this issuer
            if (clientCert != null &&
                    clientCert.getIssuerId().equals(issuer.getId()) &&
                    !certdogApiService.isRevoked(issuer, clientCert))
            {
                KLogger.WriteTextLog("Renewal request authorised via valid previously-issued certificate", KLogger.LOG_LEVEL_INFO);
                return true;
            }
            // Throwing rather than returning false ends the renewal with a signed badRequest
            // failure, even when unauthorised requests are allowed.
            throw UnsuccessfulPkiOperationException.failure(PkiFailInfo.badRequest, "Renewal request certificate is not valid");
        }

        // Normal PKCSReq
        if (issuer.isAllowIssueWithPastCerts() &&
                clientCert != null &&
                clientCert.getIssuerId().equals(issuer.getId()) &&
                !certdogApiService.isRevoked(issuer, clientCert))
        {
            KLogger.WriteTextLog("PKCS request authorised via valid previously-issued certificate", KLogger.LOG_LEVEL_INFO);
            return true;
        }

        var trusted = certdogApiService.isTrusted(issuer, pkiMessage.getSender());
        if (trusted)
        {
            KLogger.WriteTextLog("Request authorised via trusted certificate", KLogger.LOG_LEVEL_INFO);
        }
        return trusted;
    }

    private boolean isRequestAuthorisedViaChallengePassword(@NonNull ScepConfig issuer,
                                                            @NonNull ClientPkiMessage pkiMessage,
                                                            String challengePassword)
    {
        // Blank counts the same as missing, so whitespace-only passwords never reach the secret
        // store.
        if (challengePassword == null || challengePassword.isBlank())
        {
            return false;
        }

        // In global-secret mode the password is compared directly and nothing is captured, so
        // issueRequest has nothing to release.
        if (issuer.isUseGlobalSharedSecret())
        {
            boolean isAuthByGlobalSecret = challengePassword.equals(issuer.getGlobalSharedSecret());
            if (isAuthByGlobalSecret)
            {
                KLogger.WriteTextLog("Request authorised via global shared secret", KLogger.LOG_LEVEL_INFO);
            }
            return isAuthByGlobalSecret;
        }

        // Capture fails if the password is unknown or already held by another request in flight;
        // the exception becomes a signed badRequest reply.
        if (!secretService.captureSecret(issuer, challengePassword))
        {
            throw UnsuccessfulPkiOperationException.failure(PkiFailInfo.badRequest, "Challenge password is invalid or already in use");
        }
        // The flag is set before validation so that a captured but invalid password is still
        // released by issueRequest.
        pkiMessage.setSecretCaptured(true);

        // Validation also takes the sender certificate, so a password can be tied to a particular
        // signer.
        boolean isValidSecret = secretService.isValidSharedSecret(issuer, challengePassword, pkiMessage.getSender());
        if (isValidSecret)
        {
            KLogger.WriteTextLog("Request authorised via shared secret", KLogger.LOG_LEVEL_INFO);
        }
        return isValidSecret;
    }

    @NonNull
    private ServerPkiMessageGenerator getCert(ScepConfig issuer, ClientPkiMessage pkiMessage)
    {
        // The cast holds because only GetCert messages are sent here.
        IssuerAndSerialNumber certDetails = ((CertCrlRequest) pkiMessage.getRequest()).issuerAndSerialNumber();

        ScepCert cert = certificateService.getCertByIssuerAndSerialNumber(certDetails);
        // No local record at all yields badCertId.
        if (cert == null)
        {
            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badCertId)
                    .failInfoText("Certificate with serial number " + certDetails.getCertificateSerialNumber() + " not found")
                    .build();
        }

        // A record without a certificate is either still pending or denied; allowPolling tells the
        // two apart, though both replies use badCertId.
        if (cert.getCertificate() == null)
        {
            String message = cert.isAllowPolling() ?
                    "Certificate with serial number " + certDetails.getCertificateSerialNumber() + " not yet issued" :
                    "Certificate request with serial number " + certDetails.getCertificateSerialNumber() + " was denied";
            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badCertId)
                    .failInfoText(message)
                    .build();
        }

        List<X509CertificateHolder> chain = new ArrayList<>();
        chain.add(cert.getCertificate()); // First element in PKCS#7 must be EndCert
        chain.addAll(issuer.getCertIssuerChain());

        return successResponseBuilder(pkiMessage, issuer)
                .certificates(new CollectionStore<>(chain))
                .build();
    }

    @NonNull
    private ServerPkiMessageGenerator getCrl(ScepConfig issuer, ClientPkiMessage pkiMessage)
    {
        IssuerAndSerialNumber certDetails = ((CertCrlRequest) pkiMessage.getRequest()).issuerAndSerialNumber();

        // Only CRLs that Certdog can find are returned; a null result yields a failure that points
        // the client to the issuing CA.
        X509CRLHolder crl = certdogApiService.getCrlByIssuerAndSerialNumber(issuer, certDetails);
        if (crl == null)
        {
            String message = "CRL for certificate with serial number " + certDetails.getCertificateSerialNumber() +
                    " not found. If the certificate issuer is not local to Certdog, " +
                    "you must fetch the CRL directly from the issuing CA.";
            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badCertId)
                    .failInfoText(message)
                    .build();
        }

        return successResponseBuilder(pkiMessage, issuer)
                .crl(crl)
                .build();
    }

    @NonNull
    private ServerPkiMessageGenerator certPoll(ScepConfig issuer, ClientPkiMessage pkiMessage)
    {
        // The poll request identifies the pending record by transaction ID and subject; no match
        // yields badCertId.
        ScepCert cert = certificateService.getCertByPollRequest((PollRequest) pkiMessage.getRequest());

        if (cert == null)
        {
            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badCertId)
                    .failInfoText("No certificate found matching poll request")
                    .build();
        }

        // The check is strictly greater-than: with a maximum of 3, a record polled 3 times may
        // poll again, while one polled 4 times is refused.
        if (cert.getTimesPolled() > issuer.getMaxPollCount())
        {
            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badRequest)
                    .failInfoText("Maximum poll count exceeded for this certificate")
                    .build();
        }

        if (cert.getLastPolled() != null)
        {
            // Seconds until lastPolled plus minPollInterval; with a 60 second interval and a last
            // poll 20 seconds ago this gives 40, so the client is refused, and at 60 seconds or
            // more it is zero or negative and polling goes ahead.
            long secondsTillCanPoll = Instant.now()
                    .until(cert.getLastPolled().toInstant().plusSeconds(issuer.getMinPollInterval()), ChronoUnit.SECONDS);
            if (secondsTillCanPoll > 0)
            {
                return responseBuilder(pkiMessage, issuer)
                        .pkiStatus(PkiStatus.FAILURE)
                        .failInfo(PkiFailInfo.badRequest)
                        .failInfoText("Minimum poll interval not yet elapsed for this certificate, try again in " + secondsTillCanPoll + " seconds")
                        .build();
            }
        }

        // The returned record replaces the local one because it carries the state after the
        // Certdog check.
        cert = certificateService.pollCertificate(issuer, cert);
        if (!cert.isIssued())
        {
            // Not issued: still pending if polling is allowed, otherwise denied
            if (cert.isAllowPolling())
            {
                return responseBuilder(pkiMessage, issuer)
                        .pkiStatus(PkiStatus.PENDING)
                        .build();
            }

            return responseBuilder(pkiMessage, issuer)
                    .pkiStatus(PkiStatus.FAILURE)
                    .failInfo(PkiFailInfo.badRequest)
                    .failInfoText("Certificate request was denied")
                    .build();
        }

        return successResponseBuilder(pkiMessage, issuer)
                .certificates(cert.getCertificate())
                .build();
    }

    /**
     * Supplies the password used to protect a reply. It is only called through the supplier in
     * responseBuilder, so the lookup runs only if the generator asks for it.
     */
    private String getChallengePasswordFromMessage(ClientPkiMessage pkiMessage)
    {
        // PKCS and renewal requests carry their own challenge password; for other
        // messages use the one recorded against the sender's certificate.

        if (pkiMessage.getMessageType() == MessageType.PKCSReq || pkiMessage.getMessageType() == MessageType.RenewalReq)
        {
            return ((PkcsRenewalRequest) pkiMessage.getRequest()).getChallengePassword();
        }

        // Messages without a sender certificate have no record to look up, so no password is
        // returned.
        if (pkiMessage.getSender() == null)
        {
            return null;
        }
        ScepCert clientCert = certificateService.getCertificateByX509(pkiMessage.getSender());
        if (clientCert == null)
        {
            return null;
        }
        // This is the password stored by processIssuedCert or processPendingCert, which is null
        // when that password was refused.
        return clientCert.getChallengePasswordUsed();
    }

    private ServerPkiMessageGenerator.PkiServerMessageGeneratorBuilder successResponseBuilder(ClientPkiMessage pkiMessage, ScepConfig issuer)
    {
        return responseBuilder(pkiMessage, issuer)
                .pkiStatus(PkiStatus.SUCCESS);
    }

    /**
     * Every reply, successful or failed, starts here, so each one is tied to the client's message
     * and issuer and can get the password through the lazy lookup.
     */
    private ServerPkiMessageGenerator.PkiServerMessageGeneratorBuilder responseBuilder(ClientPkiMessage pkiMessage, ScepConfig issuer)
    {
        return ServerPkiMessageGenerator.builder()
                .initiator(pkiMessage)
                .issuer(issuer)
                .challengePassword(() -> getChallengePasswordFromMessage(pkiMessage));
    }

    /**
     * Lets pkcsReq and renewalReq be passed as method references to issueRequest, which wraps both
     * with the same duplicate check and password release.
     */
    @FunctionalInterface
    private interface IssueRequestHandler
    {
        ServerPkiMessageGenerator handle(ScepConfig issuer, ClientPkiMessage pkiMessage, PkcsRenewalRequest request);
    }
}

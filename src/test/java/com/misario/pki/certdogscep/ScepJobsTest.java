/*
 * Runs each of the service's operations end to end over HTTP, using ScepClient as the device, and
 * checks replies against the repositories the context wires in. Issuers are named by alias, such
 * as global, onetime, certs and disabled. Enrolment at global uses its shared secret and succeeds
 * at once, while certs answers PENDING until an admin approves the request. Tests that change an
 * issuer or add records put them back, since the context and its stores are shared.
 */
package com.misario.pki.certdogscep;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.pki.certdogscep.message.pkimessage.MessageType;
import com.misario.pki.certdogscep.model.db.ScepCertDb;
import com.misario.pki.certdogscep.repository.CertdogSettingsRepository;
import com.misario.pki.certdogscep.repository.CertificatesRepository;
import com.misario.pki.certdogscep.repository.LogsRepository;
import com.misario.pki.certdogscep.service.SettingsService;
import com.misario.pki.certdogscep.util.CertUtils;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * One test for each job of the service, sent over HTTP as a device sends it.
 */
@ExtendWith(OutputCaptureExtension.class)
class ScepJobsTest extends StandInContext
{
    @Autowired
    CertificatesRepository certificatesRepository;

    @Autowired
    LogsRepository logsRepository;

    @Autowired
    CertdogSettingsRepository settingsRepository;

    @Autowired
    SettingsService settingsService;

    /**
     * Enrols the device at issuer "global" with the global shared secret.
     */
    X509CertificateHolder enrol(ScepClient device, String cn) throws Exception
    {
        // The CSR carries the global shared secret and the reply is opened with the device key;
        // the fail text is shown if the status isn't SUCCESS.
        ScepClient.CertRep rep = device.send(url("global"), device.message(MessageType.PKCSReq, device.csr(cn, "global-secret"), raCert("global")), null);
        assertEquals("0", rep.status(), rep.failInfoText());
        // The issued certificate comes first in the reply, ahead of its chain.
        return rep.certificates().getFirst();
    }

    static List<X509CertificateHolder> certsOnly(HttpResponse<byte[]> response) throws Exception
    {
        // Reads a signed-data reply, such as GetCACert's, for its certificates only; no signature
        // is checked.
        return new CMSSignedData(response.body()).getCertificates().getMatches(null).stream().map(X509CertificateHolder.class::cast).toList();
    }

    @Test
    void masterPasswordGivenAsFile(@TempDir Path dir) throws Exception
    {
        // The line after the password tests that it has no effect: data encrypted by the context's
        // service must decrypt with a service whose password came from the file.
        Files.writeString(dir.resolve("password"), MASTER_PASSWORD + "\nnot read");
        SettingsService fromFile = new SettingsService(settingsRepository);
        // The file: prefix names the path to read; the field is set by reflection because this
        // service is built outside the context.
        ReflectionTestUtils.setField(fromFile, "masterPassword", "file:" + dir.resolve("password"));
        // run is called before decryptData, as start-up would.
        fromFile.run();
        assertArrayEquals("data".getBytes(), fromFile.decryptData(settingsService.encryptData("data".getBytes())));
    }

    @Test
    void editedIssuerTakesEffectAtReload() throws Exception
    {
        // The issuer is disabled straight in the CA's configs store, so the change only takes
        // effect once checkForConfigUpdates reloads it; the 403 shows the reload happened.
        STAND_INS.ca.configs.updateOne(new Document("alias", "onetime"), new Document("$set", new Document("serviceEnabled", false)));
        timerTasks.checkForConfigUpdates();
        assertEquals(403, ScepClient.get(url("onetime") + "?operation=GetCACaps").statusCode());
        // setIssuer enables it again, and the 200 shows the issuer serves again; this also leaves
        // it enabled for the other tests.
        setIssuer("onetime", new Document("serviceEnabled", true));
        assertEquals(200, ScepClient.get(url("onetime") + "?operation=GetCACaps").statusCode());
    }

    @Test
    void getCaCaps() throws Exception
    {
        HttpResponse<byte[]> response = ScepClient.get(url("global") + "?operation=GetCACaps");
        // The whole body is compared, so the order of the capabilities and the CRLF separators,
        // with none trailing, both count.
        assertEquals("SCEPStandard\r\nPOSTPKIOperation\r\nRenewal\r\nGetNextCACert\r\nAES\r\nSHA-256\r\nSHA-512", new String(response.body()));
    }

    @Test
    void getCaCert() throws Exception
    {
        HttpResponse<byte[]> response = ScepClient.get(url("global") + "?operation=GetCACert");
        assertEquals("application/x-x509-ca-ra-cert", response.headers().firstValue("Content-Type").orElse(null));
        List<X509CertificateHolder> certs = certsOnly(response);
        // The RA certificate and the CA certificate; the RA's must be one of the two.
        assertEquals(2, certs.size());
        assertTrue(certs.contains(raCert("global")));
        assertTrue(certs.stream().anyMatch(c -> c.getSubject().toString().equals("CN=Stand-in Test CA")));
    }

    @Test
    void getNextCaCert() throws Exception
    {
        HttpResponse<byte[]> response = ScepClient.get(url("global") + "?operation=GetNextCACert");
        assertEquals("application/x-x509-next-ca-cert", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("CN=Stand-in Next CA", certsOnly(response).getFirst().getSubject().toString());
        // An issuer without a next CA certificate answers 404.
        assertEquals(404, ScepClient.get(url("onetime") + "?operation=GetNextCACert").statusCode());
    }

    @Test
    void pkcsReqIssuesCertificateAndChain() throws Exception
    {
        ScepClient device = new ScepClient("device", null);
        ScepClient.CertRep rep = device.send(url("global"), device.message(MessageType.PKCSReq, device.csr("pkcs-req", "global-secret"), raCert("global")), null);
        assertEquals("0", rep.status());
        assertEquals(device.transactionId, rep.transactionId());
        X509CertificateHolder issued = rep.certificates().getFirst();
        assertEquals("CN=pkcs-req", issued.getSubject().toString());
        assertEquals("CN=Stand-in Test CA", issued.getIssuer().toString());
        assertArrayEquals(device.keys.getPublic().getEncoded(), issued.getSubjectPublicKeyInfo().getEncoded());
        // The issued certificate plus its CA gives two certificates.
        assertEquals(2, rep.certificates().size());
    }

    @Test
    void renewalReqWithIssuedCertificate() throws Exception
    {
        ScepClient device = new ScepClient("device", null);
        X509CertificateHolder issued = enrol(device, "renewal");
        ScepClient renewing = new ScepClient(device.keys, issued);
        // The renewal is signed by the certificate from the first enrolment, with the same key,
        // and must return a certificate with a new serial number.
        ScepClient.CertRep rep = renewing.send(url("global"), renewing.message(MessageType.RenewalReq, renewing.csr("renewal", "global-secret"), raCert("global")), null);
        assertEquals("0", rep.status(), rep.failInfoText());
        assertEquals("CN=renewal", rep.certificates().getFirst().getSubject().toString());
        assertTrue(!rep.certificates().getFirst().getSerialNumber().equals(issued.getSerialNumber()));
    }

    @Test
    void certPollAfterApproval() throws Exception
    {
        ScepClient device = new ScepClient("device", null);
        // With no challengePassword, issuer certs answers PENDING ("3") and keeps the request
        // pollable under this transactionID.
        ScepClient.CertRep rep = device.send(url("certs"), device.message(MessageType.PKCSReq, device.csr("poll", null), raCert("certs")), null);
        assertEquals("3", rep.status());
        // The pending record is found by issuer id and transactionID, the same pair a PollRequest
        // carries; its requestId is what the admin approval takes.
        String requestId = certificatesRepository.findByIssuerIdAndTransactionIdAndAllowPollingIsTrue(configService.getScepServer("certs").getId(), device.transactionId).getRequestId();
        assertEquals(200, admin("approve", requestId));

        // IssuerAndSubject is a sequence of two names that the parser only decodes. Reusing the
        // same device keeps the transactionId, and that is what links the poll to the approved
        // request.
        byte[] issuerAndSubject = new DERSequence(new X500Name[] {new X500Name("CN=Stand-in Test CA"), new X500Name("CN=poll")}).getEncoded();
        rep = device.send(url("certs"), device.message(MessageType.CertPoll, issuerAndSubject, raCert("certs")), null);
        assertEquals("0", rep.status(), rep.failInfoText());
        assertEquals("CN=poll", rep.certificates().getFirst().getSubject().toString());
    }

    @Test
    void getCertByIssuerAndSerialNumber() throws Exception
    {
        ScepClient device = new ScepClient("device", null);
        X509CertificateHolder issued = enrol(device, "get-cert");
        // Asks by the issuer and serial number of the certificate just enrolled; the reply must be
        // that same certificate.
        byte[] request = new IssuerAndSerialNumber(issued.getIssuer(), issued.getSerialNumber()).getEncoded();
        ScepClient.CertRep rep = device.send(url("global"), device.message(MessageType.GetCert, request, raCert("global")), null);
        assertEquals("0", rep.status(), rep.failInfoText());
        assertEquals(issued, rep.certificates().getFirst());
    }

    @Test
    void getCrlListsRevokedCertificate() throws Exception
    {
        ScepClient device = new ScepClient("device", null);
        X509CertificateHolder issued = enrol(device, "get-crl");
        // The certificate is revoked through the admin call, using the id stored against its
        // fingerprint, so the CRL fetched next must list its serial.
        assertEquals(200, admin("revoke", certificatesRepository.findByFingerprint(CertUtils.getFingerprint(issued)).getCertdogCertId()));
        byte[] request = new IssuerAndSerialNumber(issued.getIssuer(), issued.getSerialNumber()).getEncoded();
        ScepClient.CertRep rep = device.send(url("global"), device.message(MessageType.GetCRL, request, raCert("global")), null);
        assertEquals("0", rep.status(), rep.failInfoText());
        assertNotNull(rep.crls().getFirst().getRevokedCertificate(issued.getSerialNumber()));
    }

    @Test
    void refusals() throws Exception
    {
        // Unknown issuer 404, disabled issuer 403, no operation 400, GetCRL by GET 400, and POST
        // to GetCACaps 405.
        assertEquals(404, ScepClient.get(url("nosuch") + "?operation=GetCACaps").statusCode());
        assertEquals(403, ScepClient.get(url("disabled") + "?operation=GetCACaps").statusCode());
        assertEquals(400, ScepClient.get(url("global")).statusCode());
        assertEquals(400, ScepClient.get(url("global") + "?operation=GetCRL").statusCode());
        assertEquals(405, ScepClient.post(url("global") + "?operation=GetCACaps", "text/plain", new byte[1]).statusCode());
        // Bytes that are not CMS are refused with 400.
        assertEquals(400, ScepClient.post(url("global") + "?operation=PKIOperation", "application/x-pki-message", "not CMS".getBytes()).statusCode());
        // Signed data with no signer info can't be answered with a CertRep, so the service replies
        // 400 with a body ending in the parser's message.
        byte[] noSigner = new org.bouncycastle.cms.CMSSignedDataGenerator().generate(new org.bouncycastle.cms.CMSProcessableByteArray(new byte[1]), true).getEncoded();
        HttpResponse<byte[]> unanswerable = ScepClient.post(url("global") + "?operation=PKIOperation", "application/x-pki-message", noSigner);
        assertEquals(400, unanswerable.statusCode());
        assertTrue(new String(unanswerable.body()).endsWith("The pkiMessage has no signer"));
    }

    @Test
    void logLinesTaggedAndStored(CapturedOutput output) throws Exception
    {
        ScepClient.get(url("global") + "?operation=GetCACaps");
        // Console lines must carry a T-plus-digits tag just before the text, and the stored logs
        // must hold the start-up entry.
        assertTrue(output.getOut().matches("(?s).*T\\d+ SCEP GetCACaps called for issuer: global from: .*"), output.getOut());
        assertTrue(logsRepository.findAll().stream().anyMatch(e -> e.getMessage().startsWith("SCEP Service (1.0.0) has started on")));
    }

    @Test
    void unpolledPendingRequestsPurged()
    {
        // One record was last polled two days ago (2 * 86400 seconds) and one is polled now, both
        // still pollable; the purge must remove only the first.
        ScepCertDb stale = new ScepCertDb();
        stale.setTransactionId("stale");
        stale.setAllowPolling(true);
        stale.setLastPolled(Date.from(Instant.now().minusSeconds(2 * 86400)));
        ScepCertDb recent = new ScepCertDb();
        recent.setTransactionId("recent");
        recent.setAllowPolling(true);
        recent.setLastPolled(new Date());
        stale = certificatesRepository.insert(stale);
        recent = certificatesRepository.insert(recent);
        timerTasks.checkForExpiredPollRequests();
        assertTrue(certificatesRepository.findById(stale.getId()).isEmpty());
        assertTrue(certificatesRepository.findById(recent.getId()).isPresent());
        // The surviving record is deleted so it doesn't linger in the shared repository.
        certificatesRepository.delete(recent);
    }
}

package com.misario.pki.certdogscep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.misario.pki.certdogscep.message.pkimessage.MessageType;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.repository.CertificatesRepository;
import com.misario.pki.certdogscep.service.SecretService;
import com.misario.pki.certdogscep.util.CertUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The rules the jobs rest on: request method and Content-Type, authorisation, secrets and polling.
 */
class ScepRulesTest extends StandInContext
{
    @Autowired
    SecretService secretService;

    @Autowired
    CertificatesRepository certificatesRepository;

    /**
     * Builds a CSR for cn carrying password as its challenge password (null gives none), wraps it
     * as a PKCSReq encrypted to that alias's RA certificate, posts it to the alias's endpoint and
     * returns the decoded CertRep.
     */
    ScepClient.CertRep pkcsReq(ScepClient device, String alias, String cn, String password) throws Exception
    {
        return device.send(url(alias), device.message(MessageType.PKCSReq, device.csr(cn, password), raCert(alias)), null);
    }

    ScepClient.CertRep poll(ScepClient device, String cn) throws Exception
    {
        byte[] issuerAndSubject = new DERSequence(new X500Name[] {new X500Name("CN=Stand-in Test CA"), new X500Name("CN=" + cn)}).getEncoded();
        return device.send(url("certs"), device.message(MessageType.CertPoll, issuerAndSubject, raCert("certs")), null);
    }

    @Test
    void pkiOperationMethodAndContentTypeRules() throws Exception
    {
        ScepClient device = new ScepClient("device", null);
        byte[] message = device.message(MessageType.PKCSReq, device.csr("rules", "global-secret"), raCert("global"));
        // The GET form carries the message in the query, Base64-encoded and then URL-encoded,
        // because Base64 output can contain '+', '/' and '=' characters.
        String get = url("global") + "?operation=PKIOperation&message=" + URLEncoder.encode(Base64.getEncoder().encodeToString(message), StandardCharsets.UTF_8);
        String post = url("global") + "?operation=PKIOperation";
        // Turns off both enforcements; it is used mid-test and again in finally, so the issuer is
        // left lenient even when an assertion fails.
        Document lenient = new Document("enforcePostPkiOperation", false).append("enforceCorrectContentType", false);
        try
        {
            setIssuer("global", new Document("enforcePostPkiOperation", true).append("enforceCorrectContentType", true));
            // With enforcement on, GET is refused with 405 and a POST with the generic
            // octet-stream type with 415, before the message is looked at.
            assertEquals(405, ScepClient.get(get).statusCode());
            assertEquals(415, ScepClient.post(post, "application/octet-stream", message).statusCode());
            setIssuer("global", lenient);
            // Once lenient, both forms reach SCEP processing and the same message succeeds either
            // way.
            assertEquals("0", device.open(ScepClient.get(get).body(), null).status());
            assertEquals("0", device.open(ScepClient.post(post, "application/octet-stream", message).body(), null).status());
            // An empty body is refused with 400 even with the correct Content-Type, since there is
            // no message to parse.
            assertEquals(400, ScepClient.post(post, "application/x-pki-message", new byte[0]).statusCode());
        }
        finally
        {
            setIssuer("global", lenient);
        }
    }

    @Test
    void secretsAuthoriseOnceOrForTheirDevice() throws Exception
    {
        // The first device's use of one-time-2 succeeds; another device presenting the same
        // password gets FAILURE with failInfo badRequest ("2").
        assertEquals("0", pkcsReq(new ScepClient("first", null), "onetime", "one-time", "one-time-2").status());
        ScepClient.CertRep reused = pkcsReq(new ScepClient("second", null), "onetime", "one-time", "one-time-2");
        assertEquals("2", reused.status());
        assertEquals("2", reused.failInfo());

        // a request refused while another request holds the password leaves that capture in place
        assertTrue(secretService.captureSecret(configService.getScepServer("onetime"), "one-time-4"));
        // captureSecret returned true above, so one-time-4 is held: "waiting" fails, and "third"
        // failing too shows that the refused request did not release the capture.
        assertEquals("2", pkcsReq(new ScepClient("waiting", null), "onetime", "one-time", "one-time-4").status());
        assertEquals("2", pkcsReq(new ScepClient("third", null), "onetime", "one-time", "one-time-4").status());

        ScepClient device = new ScepClient("long-life", null);
        X509CertificateHolder issued = pkcsReq(device, "longlife", "long-life", "long-life-1").certificates().getFirst();
        // A renewal by the same device, signed with the certificate it was just issued, may reuse
        // the long-life password, while the "intruder" device presenting that password fails.
        assertEquals("0", pkcsReq(new ScepClient(device.keys, issued), "longlife", "long-life", "long-life-1").status());
        assertEquals("2", pkcsReq(new ScepClient("intruder", null), "longlife", "long-life", "long-life-1").status());
    }

    @Test
    void caServerApiIsOnlyCalledOverTrustedTls() throws Exception
    {
        // The TLS certificate is this client's own, and nothing links it to anything the service
        // trusts, so the handshake must fail.
        ScepClient untrusted = new ScepClient("127.0.0.1", null);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty in-memory keystore; the key entry and the key manager
        // both use an empty password.
        keyStore.load(null, null);
        keyStore.setKeyEntry("tls", untrusted.keys.getPrivate(), new char[0], new Certificate[] {CertUtils.x509(untrusted.cert)});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the OS choose a free port, which is read back when the issuer's
        // certdogApiUrl is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicBoolean called = new AtomicBoolean();
        // Any request that gets through sets the flag and receives a 500; the assertion only
        // checks that no request ever arrived.
        server.createContext("/", exchange -> {
            called.set(true);
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try
        {
            setIssuer("global", new Document("certdogApiUrl", "https://127.0.0.1:" + server.getAddress().getPort() + "/api/"));
            ScepClient device = new ScepClient("device", null);
            // The SCEP response is ignored: what matters is only whether the CA API was contacted.
            ScepClient.post(url("global") + "?operation=PKIOperation", "application/x-pki-message", device.message(MessageType.PKCSReq, device.csr("tls", "global-secret"), raCert("global")));
            assertFalse(called.get());
        }
        finally
        {
            server.stop(0);
            setIssuer("global", new Document("certdogApiUrl", "http://127.0.0.1:" + CA_PORT + "/api/"));
        }
    }

    @Test
    void certificatesAuthoriseOrRequestWaitsForApproval() throws Exception
    {
        // Key and certificate are read from a PEM file; with no password, success shows the
        // certificate alone authorised the request.
        ScepClient trusted = ScepClient.fromPem("stubs/trusted-device.pem");
        ScepClient.CertRep byTrust = pkcsReq(trusted, "certs", "trusted", null);
        assertEquals("0", byTrust.status());
        // The certificate just issued then authorises a further request for another subject.
        assertEquals("0", pkcsReq(new ScepClient(trusted.keys, byTrust.certificates().getFirst()), "certs", "past", null).status());

        ScepClient stranger = new ScepClient("stranger", null);
        // A device with neither a trusted certificate nor a password is left PENDING for approval;
        // an extra password does not change this on this issuer.
        assertEquals("3", pkcsReq(stranger, "certs", "stranger", null).status());
        assertEquals("3", pkcsReq(new ScepClient("stale", null), "certs", "stale", "stale-password").status());
        // The same client reuses its transaction ID, so the earlier pending request makes this one
        // fail.
        ScepClient.CertRep again = pkcsReq(stranger, "certs", "stranger", null);
        assertEquals("A pending request with this transaction ID already exists", again.failInfoText());
    }

    @Test
    void certPollLimitsAndDenial() throws Exception
    {
        ScepClient device = new ScepClient("poller", null);
        assertEquals("3", pkcsReq(device, "certs", "poller", null).status());
        try
        {
            // First poll answers PENDING; the second comes within 60 seconds and is refused by the
            // interval.
            setIssuer("certs", new Document("minPollInterval", 60).append("maxPollCount", 1));
            assertEquals("3", poll(device, "poller").status());
            assertTrue(poll(device, "poller").failInfoText().startsWith("Minimum poll interval not yet elapsed"));
            // $set leaves maxPollCount at 1, so with the interval gone, one more poll is answered
            // and the next exceeds the count.
            setIssuer("certs", new Document("minPollInterval", 0));
            assertEquals("3", poll(device, "poller").status());
            assertEquals("Maximum poll count exceeded for this certificate", poll(device, "poller").failInfoText());
        }
        finally
        {
            // Relaxes the limits again so polls in this and later tests are not throttled.
            setIssuer("certs", new Document("minPollInterval", 2).append("maxPollCount", 10));
        }

        ScepClient denied = new ScepClient("denied", null);
        assertEquals("3", pkcsReq(denied, "certs", "denied", null).status());
        String issuerId = configService.getScepServer("certs").getId();
        assertEquals(200, admin("deny", certificatesRepository.findByIssuerIdAndTransactionIdAndAllowPollingIsTrue(issuerId, denied.transactionId).getRequestId()));
        assertEquals("Certificate request was denied", poll(denied, "denied").failInfoText());
    }

    @Test
    void secretCaptureAndRelease() throws Exception
    {
        ScepConfig oneTime = configService.getScepServer("onetime");
        // Capture is exclusive: a second capture fails until the secret is released, and releasing
        // a secret that was never captured returns false.
        assertTrue(secretService.captureSecret(oneTime, "one-time-3"));
        assertFalse(secretService.captureSecret(oneTime, "one-time-3"));
        assertTrue(secretService.releaseSecret(oneTime, "one-time-3"));
        assertTrue(secretService.captureSecret(oneTime, "one-time-3"));
        assertFalse(secretService.releaseSecret(oneTime, "never-captured"));

        // a secret the CA server refuses is forgotten
        assertTrue(secretService.captureSecret(oneTime, "unknown"));
        // "unknown" is not among the issuer's secrets at the CA, so validation fails and the
        // capture is dropped, which the next capture succeeding shows.
        assertFalse(secretService.isValidSharedSecret(oneTime, "unknown", new ScepClient("device", null).cert));
        assertTrue(secretService.captureSecret(oneTime, "unknown"));

        // a long-life secret is captured again only once a device is associated
        ScepConfig longLife = configService.getScepServer("longlife");
        assertTrue(secretService.captureSecret(longLife, "long-life-2"));
        secretService.releaseSecret(longLife, "long-life-2");
        // The result of releaseSecret above is not checked; only the refused recapture is.
        assertFalse(secretService.captureSecret(longLife, "long-life-2"));
    }
}

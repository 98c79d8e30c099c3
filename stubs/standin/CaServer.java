/*
 * STAND-IN for the CA server's REST API, as CertdogApiService calls it: a test CA that really signs
 * the CSRs it is sent, keeps requests that need approval, revokes and lists revocations in a
 * signed CRL, and checks each SCEP issuer's secrets and trusted certificates. Its extra endpoints
 * under /api/standin/ do by hand what the CA server's administrator would.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.certdogscep.util.CertUtils;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bson.Document;

public class CaServer
{
    public static final String CA_ID = "standin-ca";

    public final X509CertificateHolder caCert;
    private final KeyPair caKeys = rsaKeys();
    private final HttpServer server;
    private final ObjectMapper json = new ObjectMapper();

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> secretHashes = new ConcurrentHashMap<>();
    private final Map<String, Boolean> longLife = new ConcurrentHashMap<>();
    private final Set<String> usedSecrets = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<String>> trusted = new ConcurrentHashMap<>();
    private final Map<String, X509CertificateHolder> certs = new ConcurrentHashMap<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final Map<String, PKCS10CertificationRequest> pending = new ConcurrentHashMap<>();
    private final Map<String, String> approvals = new ConcurrentHashMap<>();
    public MongoCollection<Document> configs;

    public CaServer(int port) throws Exception
    {
        caCert = sign(name("Stand-in Test CA"), caKeys.getPublic(), true, false);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    void addIssuer(String configId, String token, Map<String, Object> issuer) throws Exception
    {
        tokens.add(token);
        longLife.put(configId, Boolean.TRUE.equals(issuer.get("useLongLifeSharedSecret")));
        Set<String> hashes = new HashSet<>();
        for (Object secret : (List<?>) issuer.getOrDefault("secrets", List.of()))
        {
            hashes.add(CertUtils.getHash(secret.toString().getBytes()));
        }
        secretHashes.put(configId, hashes);
        Set<String> trustedCerts = new HashSet<>();
        for (Object file : (List<?>) issuer.getOrDefault("trustedCerts", List.of()))
        {
            try (PEMParser parser = new PEMParser(new FileReader(new File("stubs", file.toString()))))
            {
                for (Object o = parser.readObject(); o != null; o = parser.readObject())
                {
                    if (o instanceof X509CertificateHolder cert)
                    {
                        trustedCerts.add(CertUtils.certToBase64(cert));
                    }
                }
            }
        }
        trusted.put(configId, trustedCerts);
    }

    private void handle(HttpExchange ex)
    {
        try (ex)
        {
            String[] path = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
            Map<?, ?> body = ex.getRequestMethod().equals("POST") ? readBody(ex) : Map.of();
            if (path[0].equals("standin"))
            {
                admin(ex, path, body);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7)))
            {
                error(ex, 401, "Invalid or missing token");
                return;
            }
            // the id is the second part, or the last one of admin/ca/crl/{id}
            int idIndex = path[0].equals("admin") ? path.length - 1 : 1;
            String id = path.length > idIndex ? path[idIndex] : null;
            String[] shape = path.clone();
            if (id != null && !id.equals("requestp10"))
            {
                shape[idIndex] = "{id}";
            }
            String route = ex.getRequestMethod() + " " + String.join("/", shape);
            switch (route)
            {
                case "POST certs/requestp10" -> issue(ex, body);
                case "POST certs/{id}/renew" -> {
                    if (certs.containsKey(id))
                    {
                        issue(ex, body);
                    }
                    else
                    {
                        error(ex, 404, "No certificate with id " + id);
                    }
                }
                case "GET approval/{id}" -> {
                    String status = approvals.get(id);
                    if (status == null)
                    {
                        error(ex, 404, "No request with id " + id);
                        return;
                    }
                    Map<String, Object> resp = new HashMap<>();
                    resp.put("approvedStatus", status.startsWith("Approved") ? "Approved" : status);
                    resp.put("approvedCertificateId", status.startsWith("Approved:") ? status.substring(9) : null);
                    send(ex, 200, resp);
                }
                case "GET certs/{id}" -> {
                    if (!certs.containsKey(id))
                    {
                        error(ex, 404, "No certificate with id " + id);
                        return;
                    }
                    send(ex, 200, Map.of("revoked", revoked.contains(id), "pemCert", CertUtils.pemFromX509(certs.get(id))));
                }
                case "GET admin/ca/crl/{id}" -> {
                    if (!id.equals(CA_ID))
                    {
                        error(ex, 404, "No CA with id " + id);
                        return;
                    }
                    sendText(ex, 200, crlPem());
                }
                case "POST scep/{id}/trustedCerts/isTrusted" ->
                        status(ex, trusted.getOrDefault(id, Set.of()).contains(String.valueOf(body.get("certificate"))));
                case "POST scep/{id}/secrets/validate" -> {
                    String hash = String.valueOf(body.get("secret"));
                    status(ex, secretHashes.getOrDefault(id, Set.of()).contains(hash)
                            && (longLife.getOrDefault(id, false) || !usedSecrets.contains(id + hash)));
                }
                case "POST scep/{id}/secrets/mark" -> {
                    String hash = String.valueOf(body.get("secret"));
                    boolean known = secretHashes.getOrDefault(id, Set.of()).contains(hash);
                    if (known)
                    {
                        usedSecrets.add(id + hash);
                    }
                    status(ex, known);
                }
                default -> error(ex, 404, "No such endpoint " + route);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * POST standin/approve/{requestId}, standin/deny/{requestId}, standin/revoke/{certId} and
     * standin/scepconfigs/{alias} (a JSON object of the fields to set on that issuer's document).
     */
    private void admin(HttpExchange ex, String[] path, Map<?, ?> body) throws Exception
    {
        String id = path.length == 3 ? path[2] : "";
        switch (path.length == 3 ? path[1] : "")
        {
            case "approve" -> {
                PKCS10CertificationRequest csr = pending.remove(id);
                if (csr != null)
                {
                    String certId = store(sign(csr.getSubject(), null, false, false, csr));
                    approvals.put(id, "Approved:" + certId);
                    send(ex, 200, Map.of("approvedCertificateId", certId));
                    return;
                }
            }
            case "deny" -> {
                if (pending.remove(id) != null)
                {
                    approvals.put(id, "Denied");
                    send(ex, 200, Map.of("approvedStatus", "Denied"));
                    return;
                }
            }
            case "revoke" -> {
                if (certs.containsKey(id))
                {
                    revoked.add(id);
                    send(ex, 200, Map.of("revoked", true));
                    return;
                }
            }
            case "scepconfigs" -> {
                Document set = new Document((Map<String, Object>) body).append("updatedAt", Date.from(Instant.now()));
                long matched = configs.updateOne(Filters.eq("alias", id), new Document("$set", set)).getMatchedCount();
                if (matched > 0)
                {
                    send(ex, 200, Map.of("updated", id));
                    return;
                }
            }
            default -> {
            }
        }
        error(ex, 404, "Nothing to do for " + String.join("/", path));
    }

    private void issue(HttpExchange ex, Map<?, ?> body) throws Exception
    {
        PKCS10CertificationRequest csr;
        try
        {
            csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(String.valueOf(body.get("csr"))));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
            {
                throw new IllegalArgumentException("CSR signature does not verify");
            }
        }
        catch (Exception e)
        {
            error(ex, 400, "Invalid CSR: " + e.getMessage());
            return;
        }
        if (!CA_ID.equals(body.get("issuerId")))
        {
            error(ex, 400, "No CA with id " + body.get("issuerId"));
            return;
        }
        Map<String, Object> resp = new HashMap<>();
        if (Boolean.TRUE.equals(body.get("bypassInterruptibleWorkflows")))
        {
            String certId = store(sign(csr.getSubject(), null, false, false, csr));
            resp.put("id", certId);
            resp.put("pemCert", CertUtils.pemFromX509(certs.get(certId)));
            resp.put("status", "Issued");
        }
        else
        {
            String requestId = UUID.randomUUID().toString();
            pending.put(requestId, csr);
            System.out.println("Kept request " + requestId + " for " + csr.getSubject() + " for approval");
            approvals.put(requestId, "Awaiting Approval");
            resp.put("requestId", requestId);
            resp.put("status", "Pending Approval");
        }
        send(ex, 200, resp);
    }

    private String store(X509CertificateHolder cert)
    {
        String id = UUID.randomUUID().toString();
        certs.put(id, cert);
        System.out.println("Issued certificate " + id + " for " + cert.getSubject() + ", serial " + cert.getSerialNumber().toString(16));
        return id;
    }

    private String crlPem() throws Exception
    {
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(caCert.getSubject(), now);
        builder.setNextUpdate(new Date(now.getTime() + 86400000L));
        for (String id : revoked)
        {
            builder.addCRLEntry(certs.get(id).getSerialNumber(), now, CRLReason.unspecified);
        }
        return pem(builder.build(signer()));
    }

    X509CertificateHolder sign(X500Name subject, PublicKey key, boolean ca, boolean ra) throws Exception
    {
        return sign(subject, SubjectPublicKeyInfo.getInstance(key.getEncoded()), ca, ra, null);
    }

    private X509CertificateHolder sign(X500Name subject, SubjectPublicKeyInfo key, boolean ca, boolean ra, PKCS10CertificationRequest csr) throws Exception
    {
        Date now = new Date();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caCert == null ? subject : caCert.getSubject(),
                new BigInteger(1, random(16)), new Date(now.getTime() - 60000), new Date(now.getTime() + 365L * 86400000L),
                subject, csr != null ? csr.getSubjectPublicKeyInfo() : key);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (ca || ra)
        {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                    : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }
        return builder.build(signer());
    }

    private ContentSigner signer() throws Exception
    {
        return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
    }

    private Map<?, ?> readBody(HttpExchange ex) throws Exception
    {
        byte[] bytes = ex.getRequestBody().readAllBytes();
        return bytes.length == 0 ? Map.of() : json.readValue(bytes, Map.class);
    }

    private void status(HttpExchange ex, boolean ok) throws Exception
    {
        ex.sendResponseHeaders(ok ? 200 : 404, -1);
    }

    private void error(HttpExchange ex, int status, String message) throws Exception
    {
        send(ex, status, Map.of("timestamp", Instant.now().toString(), "status", status,
                "error", "Error", "message", message, "path", ex.getRequestURI().getPath()));
    }

    private void send(HttpExchange ex, int status, Object body) throws Exception
    {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = json.writeValueAsBytes(body);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void sendText(HttpExchange ex, int status, String body) throws Exception
    {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        byte[] bytes = body.getBytes();
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    static String pem(Object object) throws Exception
    {
        java.io.StringWriter out = new java.io.StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out))
        {
            writer.writeObject(object);
        }
        return out.toString();
    }

    static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static KeyPair rsaKeys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static X500Name name(String commonName)
    {
        return new X500Name("CN=" + commonName);
    }
}

/*
 * STAND-IN, not part of the service: plays the two outside servers the SCEP service needs on
 * this machine. MongoDB is the served package mongo-java-server (in memory); the CA server is
 * CaServer beside this file. It writes the setup the CA server would (settings, one scepconfigs
 * document per issuer of stubs/issuers.json) and serves the CA server's REST API.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.certdogscep.util.CertUtils;
import com.misario.pki.certdogscep.util.CryptoUtils;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bson.Document;

public class StandIns
{
    public final CaServer ca;

    /**
     * Starts both stand-ins on 127.0.0.1 and seeds the database under the master password.
     */
    public StandIns(int mongoPort, int caPort, String masterPassword) throws Exception
    {
        // The memory backend keeps every collection only in this process, so the seeded settings
        // and scepconfigs documents are lost when it stops, unlike a MongoDB server, which keeps
        // its data on disk across restarts.
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", mongoPort);
        ca = new CaServer(caPort);

        byte[] dataKeyBytes = new byte[32];
        new SecureRandom().nextBytes(dataKeyBytes);
        SecretKeySpec dataKey = new SecretKeySpec(dataKeyBytes, "AES");

        MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + mongoPort);
        MongoDatabase db = client.getDatabase("certdog");
        ca.configs = db.getCollection("scepconfigs");

        db.getCollection("settings").insertOne(new Document("version", "1.0")
                .append("encryptionKeyUnderMaster", CryptoUtils.encryptDataWithPassword(dataKeyBytes, masterPassword))
                .append("encryptionKeyVersion", 2));

        List<Map<String, Object>> issuers = (List<Map<String, Object>>) new ObjectMapper().readValue(new File("stubs/issuers.json"), Map.class).get("issuers");
        for (Map<String, Object> issuer : issuers)
        {
            String id = "config-" + issuer.get("alias");
            String token = Base64.getEncoder().encodeToString(CaServer.random(24));
            KeyPair raKeys = CaServer.rsaKeys();
            X509CertificateHolder raCert = ca.sign(CaServer.name("SCEP RA " + issuer.get("alias")), raKeys.getPublic(), false, true);
            ca.addIssuer(id, token, issuer);

            Document doc = new Document(issuer).append("_id", id)
                    .append("certdogApiUrl", "http://127.0.0.1:" + caPort + "/api/")
                    .append("encryptedCertdogAuthToken", CryptoUtils.encryptDataWithAesKey(token.getBytes(), dataKey))
                    .append("encryptedRaKey", CryptoUtils.encryptDataWithAesKey(Base64.getEncoder().encode(raKeys.getPrivate().getEncoded()), dataKey))
                    .append("raCert", CertUtils.certToBase64(raCert))
                    .append("raChain", List.of(CertUtils.certToBase64(ca.caCert)))
                    .append("certIssuerChain", List.of(CertUtils.certToBase64(ca.caCert)));
            if (Boolean.TRUE.equals(issuer.get("nextCaCert")))
            {
                doc.append("nextCaCert", CertUtils.certToBase64(ca.sign(CaServer.name("Stand-in Next CA"), CaServer.rsaKeys().getPublic(), true, false)));
            }
            if (issuer.get("globalSharedSecret") != null)
            {
                doc.append("encryptedGlobalSharedSecret", CryptoUtils.encryptDataWithAesKey(issuer.get("globalSharedSecret").toString().getBytes(), dataKey));
            }
            doc.keySet().removeAll(List.of("globalSharedSecret", "secrets", "trustedCerts"));
            ca.configs.insertOne(doc);
        }
    }

    /**
     * Ports from -Dstandin.mongoPort (27017) and -Dstandin.caPort (8081); the master password from
     * the cmmasterpassword environment variable, as the service reads it.
     */
    public static void main(String[] args) throws Exception
    {
        String password = System.getenv("cmmasterpassword");
        if (password == null || password.isEmpty())
        {
            System.out.println("Set the master password in the cmmasterpassword environment variable");
            System.exit(1);
        }
        if (password.startsWith("file:"))
        {
            password = Files.readAllLines(Path.of(password.substring(5))).getFirst();
        }
        int caPort = Integer.getInteger("standin.caPort", 8081);
        new StandIns(Integer.getInteger("standin.mongoPort", 27017), caPort, password);
        System.out.println("Stand-ins running: MongoDB on 127.0.0.1:" + Integer.getInteger("standin.mongoPort", 27017)
                + ", CA server API on http://127.0.0.1:" + caPort + "/api/");
        Thread.currentThread().join();
    }
}

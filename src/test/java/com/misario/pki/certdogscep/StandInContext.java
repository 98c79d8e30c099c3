package com.misario.pki.certdogscep;

import com.misario.pki.certdogscep.service.ConfigService;
import com.misario.pki.certdogscep.timers.TimerTasks;
import com.mongodb.client.model.Filters;

import java.net.ServerSocket;

import org.bson.Document;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.StandIns;

/**
 * The service as it runs, on a random port, against the stand-ins of stubs/ on free ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class StandInContext
{
    static final String MASTER_PASSWORD = "test-master-password";
    static final int MONGO_PORT = freePort();
    static final int CA_PORT = freePort();
    /**
     * Static fields initialise in textual order, so both ports are set before start() runs;
     * declared above them, it would receive 0 for each port.
     */
    static final StandIns STAND_INS = start();

    @LocalServerPort
    int port;

    @Autowired
    ConfigService configService;

    @Autowired
    TimerTasks timerTasks;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry)
    {
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO_PORT + "/certdog");
        registry.add("cmmasterpassword", () -> MASTER_PASSWORD);
    }

    /**
     * The timer's first load of the issuers runs beside the tests, so each test loads them first.
     */
    @BeforeEach
    void loadIssuers()
    {
        timerTasks.checkForConfigUpdates();
    }

    private static int freePort()
    {
        // Binding port 0 makes the OS pick a free port, which is read and released when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static StandIns start()
    {
        try
        {
            return new StandIns(MONGO_PORT, CA_PORT, MASTER_PASSWORD);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    String url(String alias)
    {
        // The alias is the first path segment and selects which SCEP issuer handles the request.
        return "http://127.0.0.1:" + port + "/" + alias;
    }

    X509CertificateHolder raCert(String alias)
    {
        return configService.getScepServer(alias).getRaCert();
    }

    /**
     * Edits an issuer's document as the CA server does and reloads the configurations.
     */
    void setIssuer(String alias, Document fields)
    {
        // $set changes only the given fields; the reload then makes the service see the change at
        // once instead of at the timer's next run.
        STAND_INS.ca.configs.updateOne(Filters.eq("alias", alias), new Document("$set", fields));
        timerTasks.checkForConfigUpdates();
    }

    /**
     * What the CA server's administrator does by hand: approve, deny or revoke.
     */
    int admin(String action, String id) throws Exception
    {
        return ScepClient.post("http://127.0.0.1:" + CA_PORT + "/api/standin/" + action + "/" + id, "application/json", new byte[0]).statusCode();
    }
}

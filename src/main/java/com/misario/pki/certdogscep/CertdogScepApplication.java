/*
 * Starts the SCEP service as a Spring Boot application, either standalone through main or as a
 * deployable WAR through configure. Both paths go through customiseBuilder, which sets a
 * thread-local transaction id, logs startup, lifts the JCE crypto policy limit and registers the
 * Bouncy Castle provider before naming this class as the configuration source. Once the context
 * reports ready, the version and host name are logged and printed to standard output. On shutdown
 * the thread-local is cleared.
 */
package com.misario.pki.certdogscep;

import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.logging.TransThreadLocal;
import com.misario.pki.certdogscep.logging.TransactionId;
import com.misario.pki.certdogscep.util.NetUtils;

import jakarta.annotation.PreDestroy;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@ServletComponentScan
@EnableScheduling
public class CertdogScepApplication extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        return customiseBuilder(builder);
    }

    public static void main(String[] args) {
        customiseBuilder(new SpringApplicationBuilder()).run(args);
    }
    /**
     * Shared by both start paths so that a servlet-container deployment and a standalone run get
     * the same security and logging setup before the context is built.
     */
    private static SpringApplicationBuilder customiseBuilder(SpringApplicationBuilder builder) {
        // Set before the first log write so the startup thread has a transaction id in place.
        TransThreadLocal.SetTransId(new TransactionId("")); // none at this time

        KLogger.WriteTextLog("Starting...", KLogger.LOG_LEVEL_INFO);

        // Both security settings are applied before the Spring context starts, so crypto code in
        // the running service sees the unlimited policy and the added provider.
        Security.setProperty("crypto.policy", "unlimited");
        Security.addProvider(new BouncyCastleProvider());

        return builder.sources(CertdogScepApplication.class);
    }

    /**
     * Runs once, after the context is fully started and the web server accepts requests.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        String hostname = NetUtils.getHostName();
        KLogger.Write("SCEP Service (" + Version.getVersionString() + ") has started on " + hostname + " OK", KLogger.LOG_LEVEL_INFO);

        System.out.printf("- Misario Certdog SCEP Service (%s) running on server %s -%n", Version.getVersionString(), hostname);
    }

    /**
     * Clears the thread-local on the thread that destroys this bean when the context closes.
     */
    @PreDestroy
    public void onExit() {
        TransThreadLocal.Unset();
    }
}

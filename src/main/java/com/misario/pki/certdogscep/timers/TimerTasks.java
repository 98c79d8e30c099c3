/*
 * Runs two periodic maintenance jobs through Spring scheduling: a frequent refresh of the cached
 * SCEP configurations and a daily purge of old poll requests. Each job wraps its single service
 * call so that a failure is logged and the next scheduled run tries again.
 */
package com.misario.pki.certdogscep.timers;

import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.service.CertificateService;
import com.misario.pki.certdogscep.service.ConfigService;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TimerTasks {
    //#region Variables
    private final ConfigService configService;
    private final CertificateService certificateService;
    //#endregion

    //#region Core
    public TimerTasks(ConfigService configService, CertificateService certificateService) {
        this.configService = configService;
        this.certificateService = certificateService;
    }
    //#endregion

    //#region Checks and Updates

    @Scheduled(fixedRate = 15000)
    public void checkForConfigUpdates() {
        // A fixed rate of 15000 ms starts a refresh every 15 seconds, counted from the previous
        // start rather than from its end.
        try {
            configService.updateCache();
        } catch (Exception e) {
            // Warn and let it be retried on the next run
            KLogger.Write("Unable to update SCEP configurations, retrying again soon: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, so old poll requests are purged once a day.
     */
    @Scheduled(fixedRate = 86400000)
    public void checkForExpiredPollRequests() {
        try {
            certificateService.removeOldPollRequests();
        } catch (Exception e) {
            KLogger.Write("Unable to remove old SCEP poll requests: " + e.getMessage(), KLogger.LOG_LEVEL_ERROR);
        }
    }

    //#endregion
}

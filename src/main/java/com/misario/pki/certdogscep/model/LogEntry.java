/*
 * Maps one record in the logs collection. The message-and-level constructor fills the display
 * fields: the level name, the fixed username and a timestamp string formatted to milliseconds from
 * the creation time. The three-argument constructor builds on it and adds a transaction id.
 */
package com.misario.pki.certdogscep.model;

import com.misario.pki.certdogscep.logging.KLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Getter
@Setter
@Document(collection = DbCollections.LOGS)
public class LogEntry {
    @Id
    private String id;
    private Date timestamp = new Date();
    private String timestampStr;
    private String transactionId;
    private String username;
    private String message;
    private int logLevel; // 1=Fatal, 2=Error, 3=Warning, 5=Debug, anything else=Info
    private String logLevelStr; // Info, Fatal, Error, Warning, Debug
    private String source = "SCEP";
    /**
     * Every entry built through either argument constructor gets this username, whatever the
     * caller passes.
     */
    final static String USERNAME = "system";


    /**
     * Left empty for the persistence mapper; entries made this way keep the timestamp and source
     * defaults but get no username, level name or timestamp string.
     */
    public LogEntry() {}

    public LogEntry(final String message, final int logLevel) {
        this.message = message;
        this.logLevel = logLevel;
        this.setLogLevelStr(getLogLevelAsStr(logLevel));
        this.username = USERNAME;
        // SimpleDateFormat is not thread-safe, so each entry makes its own; it formats in the JVM
        // default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        timestampStr = format.format(timestamp);
    }

    private String getLogLevelAsStr(final int logLevel) {
        final String logLevelStr;

        // Any level not equal to one of the four KLogger constants falls through to Info.
        switch (logLevel) {
            case KLogger.LOG_LEVEL_FATAL -> logLevelStr = "Fatal";
            case KLogger.LOG_LEVEL_ERROR -> logLevelStr = "Error";
            case KLogger.LOG_LEVEL_WARN -> logLevelStr = "Warning";
            case KLogger.LOG_LEVEL_DEBUG -> logLevelStr = "Debug";
            default -> logLevelStr = "Info";
        }
        return logLevelStr;
    }

    public LogEntry(final String transactionId, final String message, final int logLevel) {
        // Delegating first sets the level name and timestamp string before the transaction id is
        // attached.
        this(message, logLevel);
        this.transactionId = transactionId;
        this.username = USERNAME;
    }
}

/*
 * Spring component that chooses a Log4j configuration at startup and then offers static logging
 * methods. After injection, the @PostConstruct hook picks the config file, copies the injected
 * repository into a static field and fills the map from numeric levels to Log4j levels. Before
 * that, the static methods write only text, and every level falls back to INFO. Write sends each
 * message to Log4j and, once the repository is set, also stores it as a LogEntry. Each text line
 * is prefixed with the current thread's transaction ID when one is set.
 */
package com.misario.pki.certdogscep.logging;

import com.misario.pki.certdogscep.model.LogEntry;
import com.misario.pki.certdogscep.repository.LogsRepository;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KLogger
{
    private static final Logger log4jLogger = LogManager.getLogger("certdogscep");

    /**
     * Numeric levels where a lower number means more severe; these are the keys of log4JLevels.
     */
    public static final int LOG_LEVEL_DEBUG = 5;
    public static final int LOG_LEVEL_INFO = 4;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 2;
    public static final int LOG_LEVEL_FATAL = 1;

    static HashMap<Integer, Level> log4JLevels = new HashMap<>();

    /**
     * Static copy of the injected repository so that the static Write can reach it; it is null
     * until initStaticRepo runs.
     */
    static LogsRepository logsRepo;

    @Autowired
    private LogsRepository createdLogsRepo;

    @Autowired
    ServletContext servletContext;

    /**
     * Tries the log4j.configurationFile system property first. If that value is unset, cannot be
     * parsed or is not on disk, it falls back to config/log4j2.xml three directories above the
     * home path. Failures are only printed to standard output and never stop startup.
     */
    private void setLog4jConfig() {
     //--- Set Log4j config

        String realPath = servletContext.getRealPath("");   // Might be null

        Path homePath;
        // getRealPath can return null, in which case the working directory becomes the home path.
        if (realPath == null)
        {
            String userDir = System.getProperty("user.dir");
            homePath = Paths.get(userDir);
        }
        else
            homePath = Paths.get(realPath);

        // Check for a config file passed in on the command line
        String setLog4JFile = System.getProperty("log4j.configurationFile");
        boolean log4JFileFound = false;
        LoggerContext context = (LoggerContext)LogManager.getContext(false);

        if (setLog4JFile != null && !setLog4JFile.isEmpty()) {
            try {
                // The property must be an absolute URI such as a file: URI. Paths.get rejects a
                // bare relative path, which lands in the catch and triggers the fallback.
                URI uri = new URI(setLog4JFile);
                Path path = Paths.get(uri);
                boolean exists = Files.exists(path);
                if (!exists)
                    throw new Exception("");

                context.setConfigLocation(uri);
                log4JFileFound = true;
                System.out.println("Using log4j config: " + setLog4JFile);
            }
            catch (Exception e) {
                System.out.println("The log4j2.xml path provided by -Dlog4j.configurationFile was: " + setLog4JFile + ". This was not found. Looking for a local version... " + e.getMessage());
            }
        }

        if (!log4JFileFound) {
            // For example, a home path of /srv/app/webapps/scep resolves to
            // /srv/config/log4j2.xml.
            File pathFile = new File(homePath.toFile(), "../../../config/log4j2.xml");
            try {
                File file = new File(pathFile.getCanonicalPath());
                if (!file.exists())
                    throw new Exception("");

                context.setConfigLocation(file.toURI());
                System.out.println("Using log4j config: " + pathFile.getCanonicalPath());
            }
            catch (Exception e) {
                System.out.println("Unable to set log4j2.xml path. Could not find: " + pathFile + ".Logging may not be sent to the log4j logger. " + e.getMessage());
            }
        }
    }

    @PostConstruct
    private void initStaticRepo()
    {
        setLog4jConfig();
        logsRepo = createdLogsRepo;

        log4JLevels.put(LOG_LEVEL_FATAL, Level.FATAL);
        log4JLevels.put(LOG_LEVEL_ERROR, Level.ERROR);
        log4JLevels.put(LOG_LEVEL_WARN, Level.WARN);
        log4JLevels.put(LOG_LEVEL_INFO, Level.INFO);
        log4JLevels.put(LOG_LEVEL_DEBUG, Level.DEBUG);
    }

    public static void Write(String message, int level)
    {
        // Write to the text log
        WriteTextLog(message, level);

        if (logsRepo != null){
            LogEntry le = new LogEntry(message, level);
            logsRepo.insert(le);
        }
    }

    public static void WriteTextLog(String message, int level)
    {
        // Levels outside 1 to 5 have no map entry and are logged at INFO.
        Level log4JLevel = log4JLevels.get(level);
        if (log4JLevel == null)
            log4JLevel = Level.INFO;    //--- Log at "info" level by default

        log4jLogger.log(log4JLevel, GetTransactionId() + message);
    }

    public static String GetTransactionId()
    {
        // Get trans id
        TransactionId trans = TransThreadLocal.GetTransId();
        // Empty when no ID is set, e.g. outside a request; otherwise it is "T", the ID and a
        // space, such as "T12345 ".
        String transId = "";
        if (trans != null) {
            transId = "T" + trans.toString() + " ";
        }
        return transId;
    }
}

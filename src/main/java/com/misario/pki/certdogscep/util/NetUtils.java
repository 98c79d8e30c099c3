package com.misario.pki.certdogscep.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {
    // Runs the system 'hostname' command first and falls back to the Java defined host name

    public static String getHostName() {
        try {
            // Run the 'hostname' command
            Process process = new ProcessBuilder("hostname").start();

            // Get the input stream from the process
            InputStreamReader isr = new InputStreamReader(process.getInputStream());

            // Read the hostname output
            StringBuilder buffer = new StringBuilder();

            // Closing the reader closes the process's output stream, however the reading ends.
            try (BufferedReader br = new BufferedReader(isr)) {
                String line;
                // Lines are joined with no separator, so the trailing newline is dropped.
                while ((line = br.readLine()) != null) {
                    buffer.append(line);
                }
            }

            // The output is read to the end before waiting, so a full output pipe cannot block the
            // process.
            int returnValue = process.waitFor();

            // A non-zero exit falls through to the Java lookup, as does any exception, including a
            // missing command.
            if (returnValue == 0) {
                return buffer.toString();
            }
        } catch (Exception ignored) {
        }

        // If hostname cannot be determined, fall back to getting the Java defined host name
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ignored) {
            // Returns an empty string, never null, when neither source gives a name.
            return "";
        }
    }
}

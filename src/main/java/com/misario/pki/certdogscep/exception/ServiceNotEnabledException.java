/*
 * Unchecked exception with a fixed message saying the SCEP service is not enabled.
 */
package com.misario.pki.certdogscep.exception;

public class ServiceNotEnabledException extends RuntimeException
{
    public ServiceNotEnabledException() {
        super("SCEP service not enabled");
    }
}

/*
 * Unchecked exception whose message names a SCEP operation that is not supported.
 */
package com.misario.pki.certdogscep.exception;

public class UnsupportedScepOperationException extends RuntimeException
{
    public UnsupportedScepOperationException(String operation) {
        super("Unsupported SCEP operation: " + operation);
    }
}

/*
 * Unchecked exception reporting an HTTP method used for a SCEP operation that does not accept it.
 */
package com.misario.pki.certdogscep.exception;

public class InvalidRequestMethodException extends RuntimeException
{
    public InvalidRequestMethodException(String method, String operation, String expected) {
        // When expected is null the message ends after the operation, e.g. "Invalid request method
        // PUT for SCEP operation GetCACert."
        super("Invalid request method " + method + " for SCEP operation " + operation + "." + (expected != null ? " Expected " + expected + "." : ""));
    }

    public InvalidRequestMethodException(String method, String operation) {
        this(method, operation, null);
    }
}

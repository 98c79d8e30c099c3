/*
 * Unchecked exception whose message names the issuer alias that could not be found.
 */
package com.misario.pki.certdogscep.exception;

public class NoSuchIssuerException extends RuntimeException
{
    public NoSuchIssuerException(String issuerName) {
        super("No such issuer with alias: " + issuerName);
    }
}

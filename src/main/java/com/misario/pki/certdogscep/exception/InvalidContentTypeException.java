/*
 * Unchecked exception whose message names the rejected Content-Type and, only when one is given,
 * the expected type.
 */
package com.misario.pki.certdogscep.exception;

public class InvalidContentTypeException extends RuntimeException
{
    public InvalidContentTypeException(String contentType, String validContentType) {
        // For example, ("text/plain", null) gives "Invalid Content-Type: text/plain." with no
        // Expected part.
        super("Invalid Content-Type: " + contentType + "." + (validContentType != null ? " Expected: " + validContentType : ""));
    }

    public InvalidContentTypeException(String contentType) {
        this(contentType, null);
    }
}

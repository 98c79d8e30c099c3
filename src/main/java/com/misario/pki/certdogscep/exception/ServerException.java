/*
 * Unchecked exception for server-side failures; Lombok @NonNull makes each constructor throw
 * NullPointerException on a null argument.
 */
package com.misario.pki.certdogscep.exception;

import lombok.NonNull;

public class ServerException extends RuntimeException
{
    public ServerException(@NonNull String message, @NonNull Throwable cause) {
        // The cause's message is appended after a colon, so "Signing failed" with cause message
        // "bad key" becomes "Signing failed: bad key".
        super(String.format("%s: %s", message, cause.getMessage()), cause);
    }

    public ServerException(@NonNull String message) {
        super(message);
    }

    public ServerException(@NonNull Throwable cause) {
        super(cause);
    }
}

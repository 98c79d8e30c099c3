/*
 * Enumerates the four SCEP operations and maps an operation string from a request back to its
 * constant.
 */
package com.misario.pki.certdogscep.message;

import java.util.Arrays;

import lombok.Getter;
import lombok.NonNull;

@Getter
public  enum ScepOperation
{
    GetCACert("GetCACert"),
    PKIOperation("PKIOperation"),
    GetNextCACert("GetNextCACert"),
    GetCACaps("GetCACaps");

    private final String operation;

    ScepOperation(String operation)
    {
        this.operation = operation;
    }

    @NonNull
    public static ScepOperation fromString(String operation) throws NoSuchScepOperationException
    {
        return Arrays.stream(ScepOperation.values())
                .filter(op -> op.getOperation().equals(operation))
                .findFirst()
                .orElseThrow(() -> new NoSuchScepOperationException(operation));
    }

    /**
     * Checked, unlike the unchecked exceptions in the exception package, so callers must handle or
     * declare it.
     */
    public static class NoSuchScepOperationException extends Exception
    {
        public NoSuchScepOperationException(String value) {
            super("No such SCEP operation with value: " + value);
        }
    }
}

/*
 * Reply status codes; the tests compare the text forms "0" and "3".
 */
package com.misario.pki.certdogscep.message.pkimessage;

import lombok.Getter;

@Getter
public enum PkiStatus
{
    SUCCESS(0),
    FAILURE(2),
    PENDING(3);

    private final int value;

    PkiStatus(int value)
    {
        this.value = value;
    }
}

/*
 * Reasons recorded for a FAILURE reply; the parser picks one for each failed check.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import lombok.Getter;

@Getter
public enum PkiFailInfo
{
    badAlg(0),
    badMessageCheck(1),
    badRequest(2),
    badTime(3),
    badCertId(4);

    private final int value;

    PkiFailInfo(int value)
    {
        this.value = value;
    }
}

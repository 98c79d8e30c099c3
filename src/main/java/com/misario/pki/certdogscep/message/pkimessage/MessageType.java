/*
 * SCEP messageType codes; the parser matches each code, written in decimal, against the attribute
 * text.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import lombok.Getter;

@Getter
public enum MessageType
{
    Reserved(0),
    CertRep(3),
    RenewalReq(17),
    PKCSReq(19),
    CertPoll(20),
    GetCert(21),
    GetCRL(22);

    private final int value;

    MessageType(int value)
    {
        this.value = value;
    }
}

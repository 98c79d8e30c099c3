/*
 * Enumerates CA capability keywords, each with the exact text reported for it. The two hash
 * constants map to the hyphenated names SHA-256 and SHA-512.
 */
package com.misario.pki.certdogscep.message;

import lombok.Getter;

@Getter
public enum CaCapability
{
    GetNextCACert("GetNextCACert"),
    POSTPKIOperation("POSTPKIOperation"),
    Renewal("Renewal"),
    SCEPStandard("SCEPStandard"),
    AES("AES"),
    SHA256("SHA-256"),
    SHA512("SHA-512");

    private final String capability;

    CaCapability(String capability)
    {
        this.capability = capability;
    }
}

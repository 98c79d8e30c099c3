/*
 * Wraps the decoded PKCS#10 request of an enrolment or renewal and reads its challengePassword.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * The PKCS#10 request of a PKCSReq or RenewalReq.
 */
public record PkcsRenewalRequest(PKCS10CertificationRequest request) implements PkiMessage
{
    /**
     * The PKCS#9 challengePassword attribute, null when the request has none.
     */
    public String getChallengePassword()
    {
        Attribute[] attributes = request.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword);
        // A missing attribute and an empty value set both yield null.
        if (attributes.length == 0 || attributes[0].getAttrValues().size() == 0)
        {
            return null;
        }
        // Only the first value is read; a value that isn't an ASN1String fails the cast.
        return ((ASN1String) attributes[0].getAttrValues().getObjectAt(0)).getString();
    }
}

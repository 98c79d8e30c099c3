/*
 * Holds the object identifiers used as attribute types in SCEP pkiMessages. Each constant is built
 * by appending one arc to a parent identifier with branch, so its dotted string is the parent's
 * plus one more number.
 */
package com.misario.pki.certdogscep.message.pkimessage;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class ScepObjectId {
    /**
     * The branches of the object path
     */
    private static final ASN1ObjectIdentifier VERISIGN = new ASN1ObjectIdentifier("2.16.840.1.113733");
    private static final ASN1ObjectIdentifier PKI = VERISIGN.branch("1");
    /**
     * ATTRIBUTES resolves to 2.16.840.1.113733.1.9, so TRANSACTION_ID becomes
     * 2.16.840.1.113733.1.9.7; static finals initialise in declaration order, so each parent must
     * stay declared above its children.
     */
    private static final ASN1ObjectIdentifier ATTRIBUTES = PKI.branch("9");
    private static final ASN1ObjectIdentifier PKIX = new ASN1ObjectIdentifier("1.3.6.1.5.5.7");
    public static final ASN1ObjectIdentifier SCEP = PKIX.branch("24");

    /**
     * pkiMessage attributes
     */
    public static final ASN1ObjectIdentifier TRANSACTION_ID = ATTRIBUTES.branch("7");
    public static final ASN1ObjectIdentifier MESSAGE_TYPE = ATTRIBUTES.branch("2");
    public static final ASN1ObjectIdentifier PKI_STATUS = ATTRIBUTES.branch("3");
    public static final ASN1ObjectIdentifier FAIL_INFO = ATTRIBUTES.branch("4");
    public static final ASN1ObjectIdentifier SENDER_NONCE = ATTRIBUTES.branch("5");
    public static final ASN1ObjectIdentifier RECIPIENT_NONCE = ATTRIBUTES.branch("6");
    /**
     * FAIL_INFO_TEXT hangs off SCEP, giving 1.3.6.1.5.5.7.24.1, rather than off ATTRIBUTES like
     * the other message attributes.
     */
    public static final ASN1ObjectIdentifier FAIL_INFO_TEXT = SCEP.branch("1");

}

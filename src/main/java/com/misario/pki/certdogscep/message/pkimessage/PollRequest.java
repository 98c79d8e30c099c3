package com.misario.pki.certdogscep.message.pkimessage;

/**
 * A CertPoll names its pending request by the issuer's config id and the message's transactionID.
 */
public record PollRequest(String issuerId, String transactionId) implements PkiMessage
{
}

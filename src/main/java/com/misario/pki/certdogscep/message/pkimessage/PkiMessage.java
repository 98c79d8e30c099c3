package com.misario.pki.certdogscep.message.pkimessage;

/**
 * The decoded content of a client's pkcsPkiEnvelope.
 */
public interface PkiMessage
{
}

package com.misario.pki.certdogscep.message.pkimessage;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;

@Getter
@Setter
public class ClientPkiMessage
{
    @NonNull
    private final CMSSignedData sourceMessage;

    private String transactionId;
    private MessageType messageType;
    private byte[] senderNonce;
    private X509CertificateHolder sender;

    private PkiMessage request;

    private PkiFailInfo failInfo;

    private String failInfoText;

    private Throwable failCause;

    // Set once this request has captured its challenge password, so that only its own capture is released.
    private boolean secretCaptured;

    // Set when the challenge password was checked and did not authorise the request, so that it
    // is not recorded, consumed or bound to a device as the password used.
    private boolean challengePasswordRefused;

    ClientPkiMessage(@NonNull CMSSignedData sourceMessage)
    {
        this.sourceMessage = sourceMessage;
    }

    public boolean isValid()
    {
        // Setting any one failure field makes the message invalid, and isInvalid is always the
        // opposite.
        return this.failInfo == null && this.failInfoText == null && this.failCause == null;
    }

    public boolean isInvalid()
    {
        return this.failInfo != null || this.failInfoText != null || this.failCause != null;
    }
}

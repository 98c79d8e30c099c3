/*
 * Holds one SCEP certificate record: the certificate with the fields derived from it, the ids that
 * link it to its issuer configuration and to the remote certificate, and the polling state of the
 * request. Lombok generates the accessors. The hand-written certificate setter takes the place of
 * the generated one, so fingerprint, serial number and issuer are always recomputed or cleared
 * together.
 */
package com.misario.pki.certdogscep.model.mapped;

import com.misario.pki.certdogscep.util.CertUtils;

import java.math.BigInteger;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.bouncycastle.asn1.x500.style.BCStrictStyle;
import org.bouncycastle.cert.X509CertificateHolder;

@Getter
@Setter
public class ScepCert
{
	private String id;
	private String issuerId;
	private String certdogCertId;

	private X509CertificateHolder certificate;
	private BigInteger serialNumber;
	private String issuer;
	private String fingerprint;

	private String challengePasswordUsed;
	private String transactionId;
	private String requestId;
	private boolean allowPolling;
	private int timesPolled;
	private Date lastPolled;

	/**
	 * A record counts as issued only while a certificate is attached, so clearing the certificate
	 * makes it unissued again.
	 */
	public boolean isIssued()
	{
		return this.certificate != null;
	}

	// Keeps fingerprint, serial number and issuer in step with the certificate
	public void setCertificate(X509CertificateHolder certificate) {
		if (certificate == null) {
			this.certificate = null;
			this.fingerprint = null;
			this.serialNumber = null;
			this.issuer = null;
			return;
		}
		this.certificate = certificate;
		this.fingerprint = CertUtils.getFingerprint(certificate);
		this.serialNumber = certificate.getSerialNumber();
		// The issuer is kept as a string rendered in BouncyCastle's strict X.500 style, so a
		// lookup by issuer text must render the name the same way to match.
		this.issuer = BCStrictStyle.INSTANCE.toString(certificate.getIssuer());
	}
}

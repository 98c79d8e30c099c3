/*
 * Plays a SCEP device in tests. It holds a key pair and a signer certificate, builds CSRs, and
 * wraps content into a pkiMessage that is enveloped to the RA and signed by the device. It posts
 * that message and opens the signed CertRep that comes back. The public fields signatureAlgorithm,
 * encryption and transactionId are read each time message is called, so a test can change them
 * before building a message. Replies are decrypted with the device key, or with a challenge
 * password when one is given.
 */
package com.misario.pki.certdogscep;

import com.misario.pki.certdogscep.message.pkimessage.MessageType;
import com.misario.pki.certdogscep.message.pkimessage.ScepObjectId;
import com.misario.pki.certdogscep.util.CertUtils;

import java.io.FileReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.Recipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcePasswordEnvelopedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * A device for the tests: builds signed, enveloped SCEP messages with BouncyCastle, sends them and
 * opens the CertRep.
 */
public class ScepClient
{
    public final KeyPair keys;
    public final X509CertificateHolder cert;
    /**
     * Read by message each time; an algorithm the issuer does not list leads the parser to badAlg.
     */
    public String signatureAlgorithm = "SHA256withRSA";
    /**
     * The content-encryption algorithm for the envelope, checked by the parser against the
     * issuer's list.
     */
    public ASN1ObjectIdentifier encryption = NISTObjectIdentifiers.id_aes128_CBC;
    /**
     * Distinct per client because it comes from the nanosecond clock; set to null, message leaves
     * the transactionID out, and the parser then refuses the message outright.
     */
    public String transactionId = Long.toString(System.nanoTime());

    /**
     * A device with a new key and a self-signed certificate, with the given key usage if not null.
     */
    public ScepClient(String cn, Integer keyUsage) throws Exception
    {
        // Each device gets a fresh 2048-bit RSA key. Its certificate is self-signed with serial 1,
        // subject equal to issuer, and valid from now for one day (86400000 ms).
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + cn), BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + cn), keys.getPublic());
        // keyUsage is a KeyUsage bit mask, added as a critical extension; with null the
        // certificate has no KeyUsage, which the parser lets through even when enforcing.
        if (keyUsage != null)
        {
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        }
        cert = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
    }

    /**
     * Pairs an existing key with another certificate, as renewal does with the certificate issued
     * for that key.
     */
    public ScepClient(KeyPair keys, X509CertificateHolder cert)
    {
        this.keys = keys;
        this.cert = cert;
    }

    /**
     * The CSR carries the device's public key and is signed with it, so it matches the signer
     * certificate when the parser compares them; a null password leaves the challengePassword out.
     */
    public byte[] csr(String cn, String challengePassword) throws Exception
    {
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + cn), keys.getPublic());
        if (challengePassword != null)
        {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(challengePassword));
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    }

    /**
     * A pkiMessage of the given type whose content is encrypted to the RA certificate; a null
     * messageType or transactionId leaves that attribute out.
     */
    public byte[] message(String messageType, byte[] content, X509CertificateHolder raCert) throws Exception
    {
        // The content is first enveloped to the RA certificate alone with the chosen cipher; that
        // envelope becomes the signed content below.
        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(CertUtils.x509(raCert)));
        byte[] enveloped = envelope.generate(new CMSProcessableByteArray(content), new JceCMSContentEncryptorBuilder(encryption).build()).getEncoded();

        // Only the SCEP attributes are put here; the default generator adds the CMS content type
        // and message digest to them.
        Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
        if (transactionId != null)
        {
            put(attributes, ScepObjectId.TRANSACTION_ID, new DERPrintableString(transactionId));
        }
        if (messageType != null)
        {
            put(attributes, ScepObjectId.MESSAGE_TYPE, new DERPrintableString(messageType));
        }
        // A new random 16-byte senderNonce on every call, so two messages from one client still
        // differ.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        put(attributes, ScepObjectId.SENDER_NONCE, new DEROctetString(nonce));

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attributes)))
                .build(new JcaContentSignerBuilder(signatureAlgorithm).build(keys.getPrivate()), cert));
        // The signer's certificate must travel in the message, because the parser looks for the
        // signer only among the carried certificates.
        generator.addCertificate(cert);
        // true encapsulates the envelope inside the signed data, where the parser reads it as the
        // signed content.
        return generator.generate(new CMSProcessableByteArray(enveloped), true).getEncoded();
    }

    public byte[] message(MessageType type, byte[] content, X509CertificateHolder raCert) throws Exception
    {
        // Sends the type as its decimal code; PKCSReq, for example, becomes "19".
        return message(Integer.toString(type.getValue()), content, raCert);
    }

    private static void put(Hashtable<ASN1ObjectIdentifier, Attribute> attributes, ASN1ObjectIdentifier id, ASN1Encodable value)
    {
        // Each attribute holds a one-element set, and that first value is the one both sides read.
        attributes.put(id, new Attribute(id, new DERSet(value)));
    }

    public static HttpResponse<byte[]> post(String url, String contentType, byte[] body) throws Exception
    {
        // A new HttpClient per call; the body comes back as raw bytes whatever the status.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static HttpResponse<byte[]> get(String url) throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Sends a pkiMessage as a device does and opens the CertRep.
     */
    public CertRep send(String url, byte[] message, String challengePassword) throws Exception
    {
        // Any status other than 200 throws with the status and body text, so a failing test shows
        // the server's reason.
        HttpResponse<byte[]> response = post(url + "?operation=PKIOperation", "application/x-pki-message", message);
        if (response.statusCode() != 200)
        {
            throw new IllegalStateException(response.statusCode() + " " + new String(response.body()));
        }
        return open(response.body(), challengePassword);
    }

    public record CertRep(String transactionId, String status, String failInfo, String failInfoText,
                          List<X509CertificateHolder> certificates, List<X509CRLHolder> crls)
    {
    }

    /**
     * Checks the RA's signature and decrypts a SUCCESS reply with this device's key, or with the
     * password where the reply was encrypted to one.
     */
    public CertRep open(byte[] response, String challengePassword) throws Exception
    {
        CMSSignedData reply = new CMSSignedData(response);
        // Only the first signer, and the first carried certificate matching it, are used to check
        // the RA signature.
        SignerInformation signer = reply.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder raCert = (X509CertificateHolder) reply.getCertificates().getMatches(signer.getSID()).iterator().next();
        if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(raCert)))
        {
            throw new IllegalStateException("CertRep signature does not verify");
        }
        AttributeTable attributes = signer.getSignedAttributes();
        List<X509CertificateHolder> certificates = new ArrayList<>();
        List<X509CRLHolder> crls = new ArrayList<>();
        String status = text(attributes, ScepObjectId.PKI_STATUS);
        // Only "0" (SUCCESS) has an envelope to open; for other statuses the certificate and CRL
        // lists stay empty.
        if ("0".equals(status))
        {
            CMSEnvelopedData envelope = new CMSEnvelopedData((byte[]) reply.getSignedContent().getContent());
            RecipientInformation recipient = envelope.getRecipientInfos().getRecipients().iterator().next();
            // With a challenge password the reply is read as password-enveloped through the
            // BouncyCastle provider; otherwise it is opened with this device's private key. Only
            // the first recipient is tried.
            Recipient opener = challengePassword == null ? new JceKeyTransEnvelopedRecipient(keys.getPrivate())
                    : new JcePasswordEnvelopedRecipient(challengePassword.toCharArray()).setProvider(new BouncyCastleProvider());
            // The decrypted bytes are a further signed structure used as a carrier; a null
            // selector returns every certificate and CRL in it.
            CMSSignedData inner = new CMSSignedData(recipient.getContent(opener));
            inner.getCertificates().getMatches(null).forEach(c -> certificates.add((X509CertificateHolder) c));
            inner.getCRLs().getMatches(null).forEach(c -> crls.add((X509CRLHolder) c));
        }
        // failInfo and failInfoText are null when the reply lacks those attributes.
        return new CertRep(text(attributes, ScepObjectId.TRANSACTION_ID), status, text(attributes, ScepObjectId.FAIL_INFO),
                text(attributes, ScepObjectId.FAIL_INFO_TEXT), certificates, crls);
    }

    private static String text(AttributeTable attributes, ASN1ObjectIdentifier id)
    {
        Attribute attribute = attributes.get(id);
        // Reads the first value as text; the reply must have signed attributes, since a null table
        // is not handled here.
        return attribute == null ? null : ((ASN1String) attribute.getAttrValues().getObjectAt(0)).getString();
    }

    /**
     * A device whose key and certificate are in one PEM file.
     */
    public static ScepClient fromPem(String file) throws Exception
    {
        // Expects a key block that PEMParser returns as PrivateKeyInfo first and the certificate
        // second; another order or key form fails the casts.
        try (PEMParser parser = new PEMParser(new FileReader(file)))
        {
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            PrivateKey key = converter.getPrivateKey((PrivateKeyInfo) parser.readObject());
            X509CertificateHolder cert = (X509CertificateHolder) parser.readObject();
            return new ScepClient(new KeyPair(converter.getPublicKey(cert.getSubjectPublicKeyInfo()), key), cert);
        }
    }
}

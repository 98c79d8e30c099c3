/*
 * Calls the remote certificate-management API for the SCEP server. It sends CSRs for issuance or
 * renewal, polls pending approvals, fetches certificates and CRLs, checks trust and revocation,
 * and validates or consumes shared secrets. One TLS-configured RestClient is built at
 * construction, and each call derives a per-issuer copy carrying that configuration's base URL and
 * bearer token, so every method needs the issuer's ScepConfig. Calls that use exchange map 404 to
 * false or null and 200 to a result, and throw ServerException on any other status.
 */
package com.misario.pki.certdogscep.service;

import com.misario.pki.certdogscep.certdog.ApprovalResponse;
import com.misario.pki.certdogscep.certdog.CertResponse;
import com.misario.pki.certdogscep.certdog.CertdogEndpoints;
import com.misario.pki.certdogscep.certdog.IssueCertificateRequest;
import com.misario.pki.certdogscep.certdog.IssueCertificateResponse;
import com.misario.pki.certdogscep.certdog.RawApprovalResponse;
import com.misario.pki.certdogscep.certdog.SecretRequest;
import com.misario.pki.certdogscep.certdog.TrustedCertificateRequest;
import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.model.mapped.ScepCert;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.util.CertUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.http.HttpClient;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import lombok.NonNull;

import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClient;

@Service
public class CertdogApiService
{
	/**
	 * Base client holding the TLS transport; requests never go through it directly, only through
	 * the per-issuer copies made by getClient.
	 */
	private final RestClient client;

	public CertdogApiService()
	{
		SSLContext sslContext;
		try
		{
			// Failing to get or initialise a TLS context is fatal, because the bean cannot reach
			// the API without it.
			sslContext = SSLContext.getInstance("TLS");
			// No trust managers are given, so the JVM's default trust store checks the API server's certificate and host name
			sslContext.init(null, null, null);
		} catch (KeyManagementException | NoSuchAlgorithmException e)
		{
			// Wrapped as unchecked so that bean construction, and therefore startup, fails
			// immediately.
			throw new RuntimeException("Unable to create SSL context for Certdog API client", e);
		}

		// The JDK HttpClient built on that context is kept by every mutated copy, so all issuers
		// share one transport.
		this.client = RestClient.builder()
			.requestFactory(new JdkClientHttpRequestFactory(HttpClient.newBuilder().sslContext(sslContext).build()))
			.build();
	}

	/**
	 * mutate copies the builder's settings and leaves the shared client unchanged, and the URL and
	 * token are read from the issuer on every call, so a changed configuration takes effect on the
	 * next request.
	 */
	private RestClient getClient (@NonNull ScepConfig issuer)
	{
		return client.mutate()
			.baseUrl(issuer.getCertdogApiUrl())
			.defaultHeader(HttpHeaders.AUTHORIZATION, "Bearer " + issuer.getCertdogAuthToken())
			.build();
	}

	/**
	 * Fetches the CRL for the issuer's certificate issuer id and parses it from PEM; it returns
	 * null on a 404 or an empty body.
	 */
	public X509CRLHolder getCrlByIssuerAndSerialNumber(@NonNull ScepConfig issuer, @NonNull IssuerAndSerialNumber info)
	{
		String successResp = getClient(issuer).get()
			.uri(CertdogEndpoints.GET_CRL, issuer.getCertIssuerId())
			.accept(MediaType.APPLICATION_JSON)

			.exchange((request, response) -> {
				// A 404 means no CRL is available and is treated as a normal outcome, not an
				// error.
				if (response.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
				{
					KLogger.WriteTextLog("Certdog returned 404 when attempting fetch CRL", KLogger.LOG_LEVEL_DEBUG);
					return null;
				}
				if (response.getStatusCode().isSameCodeAs(HttpStatus.OK))
				{
					// bodyTo can give null for an empty body, which the check below turns into a
					// null result.
					return response.bodyTo(String.class);
				}
				throw new ServerException("Certdog API returned unexpected " + response.getStatusCode() + " when attempting to get CRL");
			});

		if (successResp == null)
		{
			KLogger.WriteTextLog("Certdog returned empty response when attempting fetch CRL", KLogger.LOG_LEVEL_DEBUG);
			return null;
		}
		try(PEMParser pemParser = new PEMParser(new StringReader(successResp)))
		{
			// readObject returns null when the text holds no PEM object, and the cast fails if the
			// first object is not a CRL.
			return (X509CRLHolder) pemParser.readObject();
		} catch (IOException e)
		{
			throw new ServerException("Unable to parse CRL returned by Certdog API", e);
		}
	}

	/**
	 * New issuance; the authorised flag only travels in the request body.
	 */
	public @NonNull IssueCertificateResponse issueCertificate(@NonNull ScepConfig issuer, @NonNull PKCS10CertificationRequest request, boolean authorised)
	{
		return issueCertificateInternal(issuer, request, authorised, (client) -> {
			return client.uri(CertdogEndpoints.ISSUE_CERT);
		});
	}

	/**
	 * Renewal differs from issuance only in its endpoint, which carries the remote id of the
	 * certificate being renewed.
	 */
	public @NonNull IssueCertificateResponse renewCertificate(@NonNull ScepConfig issuer, @NonNull PKCS10CertificationRequest request, @NonNull String renewingCertId, boolean authorised)
	{
		return issueCertificateInternal(issuer, request, authorised, (client) -> {
			return client.uri(CertdogEndpoints.RENEW_CERT, renewingCertId);
		});
	}

	/**
	 * Shared body of issue and renew: the caller's function only chooses the endpoint URI, and
	 * both then POST the same JSON with the base64 DER CSR, the issuer's certificate issuer id,
	 * team id and extra info, and the authorised flag.
	 */
	private @NonNull IssueCertificateResponse issueCertificateInternal(@NonNull ScepConfig issuer, @NonNull PKCS10CertificationRequest request, boolean authorised, Function<RestClient.RequestBodyUriSpec, RestClient.RequestBodySpec> uri)
	{
		String base64request;
		try
		{
			// getEncoded yields DER bytes, and the basic Base64 encoder adds no line breaks, so
			// the CSR fits in one JSON string.
			base64request = Base64.getEncoder().encodeToString(request.getEncoded());
		} catch (IOException e)
		{
			throw new ServerException("Unable to encode CSR to send to Certdog API", e);
		}
		IssueCertificateRequest requestBody = new IssueCertificateRequest(issuer.getCertIssuerId(), issuer.getTeamId(), base64request, issuer.getAdditionalCertInfo(), authorised);
		IssueCertificateResponse successResp = uri.apply(getClient(issuer).post())

			.accept(MediaType.APPLICATION_JSON)
			.body(requestBody)
			.contentType(MediaType.APPLICATION_JSON)
			.retrieve()
			.onStatus(HttpStatusCode::isError, (req, clientRep) -> {
				// Any 4xx or 5xx status becomes a ServerException before the body is decoded, and
				// only the status code is kept.
				throw new ServerException("Certdog API returned " + clientRep.getStatusCode() + " error when attempting to issue certificate");
			})
			.body(IssueCertificateResponse.class);

		if (successResp == null)
		{
			throw new ServerException("Certdog API returned empty response when attempting to issue certificate");
		}
		return successResp;
	}

	/**
	 * Asks the API whether the certificate is trusted for this configuration. It addresses the
	 * configuration by issuer.getId(), not by the certificate issuer id that CRL and issuance
	 * calls use. A 200 means trusted and a 404 means not trusted.
	 */
	public boolean isTrusted(@NonNull ScepConfig issuer, @NonNull X509CertificateHolder cert)
	{
		TrustedCertificateRequest requestBody = new TrustedCertificateRequest(CertUtils.certToBase64(cert));

		Boolean isTrusted = getClient(issuer).post()
			.uri(CertdogEndpoints.CHECK_TRUSTED_CERT, issuer.getId())
			.accept(MediaType.APPLICATION_JSON)
			.body(requestBody)
			.contentType(MediaType.APPLICATION_JSON)

			.exchange((request, response) -> {
				if (response.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
				{
					KLogger.WriteTextLog("Certdog returned 404 when attempting fetch trusted certificate", KLogger.LOG_LEVEL_DEBUG);
					return false;
				}
				if (response.getStatusCode().isSameCodeAs(HttpStatus.OK))
				{
					return true;
				}
				throw new ServerException("Certdog API returned unexpected " + response.getStatusCode() + " when attempting to check if certificate is trusted");
			});

		// The callback above only returns true or false, or throws, so this guards only against
		// the client itself yielding null.
		if (isTrusted == null)
		{
			throw new ServerException("Certdog API returned empty response when attempting to check certificate");
		}
		return isTrusted;
	}

	/**
	 * Looks the certificate up by its remote id; a 404 counts as not revoked. A 5xx raises
	 * HttpServerErrorException, which is not caught here and reaches the caller unchanged.
	 */
	public boolean isRevoked(@NonNull ScepConfig issuer, @NonNull ScepCert cert)
	{
		CertResponse revokedResponse;
		try {
			revokedResponse = getClient(issuer).get()
				.uri(CertdogEndpoints.GET_CERT, cert.getCertdogCertId())
				.accept(MediaType.APPLICATION_JSON)
				.retrieve()
				.body(CertResponse.class);
		}
		catch (HttpClientErrorException.NotFound e){
			// NotFound is a subclass of HttpClientErrorException, so Java requires this catch to
			// come before the general one.
			KLogger.Write("Certdog returned 404 when attempting to fetch certificate", KLogger.LOG_LEVEL_DEBUG);
			return false;
		} catch (HttpClientErrorException e)
		{
			throw new ServerException("Certdog API returned " + e.getStatusCode() + " error when attempting to check if certificate is revoked");
		}

		if (revokedResponse == null){
			throw new ServerException("Certdog API returned empty response when attempting to check if certificate is revoked");
		}

		// revoked is a nullable Boolean: a missing value counts as not revoked, and checking for
		// null first avoids an unboxing NullPointerException.
		return revokedResponse.revoked() != null && revokedResponse.revoked();
	}

	public boolean isSharedSecretValid(@NonNull ScepConfig issuer, String sharedSecret)
	{
		// Only CertUtils.getHash of the secret is sent; getBytes uses the platform default
		// charset, so both sides must encode the secret the same way for the hashes to match.
		SecretRequest requestBody = new SecretRequest(CertUtils.getHash(sharedSecret.getBytes()));

		Boolean isValid = getClient(issuer).post()
			.uri(CertdogEndpoints.VALIDATE_SECRET, issuer.getId())
			.accept(MediaType.APPLICATION_JSON)
			.body(requestBody)
			.contentType(MediaType.APPLICATION_JSON)

			.exchange((request, response) -> {
				if (response.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
				{
					KLogger.WriteTextLog("Certdog returned 404 when attempting to validate shared secret", KLogger.LOG_LEVEL_DEBUG);
					return false;
				}
				if (response.getStatusCode().isSameCodeAs(HttpStatus.OK))
				{
					return true;
				}
				throw new ServerException("Certdog API returned unexpected " + response.getStatusCode() + " when attempting to validate shared secret");
			});

		if (isValid == null)
		{
			throw new ServerException("Certdog API returned empty response when attempting to validate secret");
		}
		return isValid;
	}

	/**
	 * Sends the same request as the validity check to the mark endpoint; a 404 returns false
	 * rather than throwing.
	 */
	public boolean markSecretAsUsed(@NonNull ScepConfig issuer, String sharedSecret)
	{
		SecretRequest requestBody = new SecretRequest(CertUtils.getHash(sharedSecret.getBytes()));

		Boolean wasMarked = getClient(issuer).post()
			.uri(CertdogEndpoints.MARK_SECRET, issuer.getId())
			.accept(MediaType.APPLICATION_JSON)
			.body(requestBody)
			.contentType(MediaType.APPLICATION_JSON)

			.exchange((request, response) -> {
				if (response.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND))
				{
					KLogger.WriteTextLog("Certdog returned 404 when attempting to mark secret as used", KLogger.LOG_LEVEL_DEBUG);
					return false;
				}
				if (response.getStatusCode().isSameCodeAs(HttpStatus.OK))
				{
					return true;
				}
				throw new ServerException("Certdog API returned unexpected " + response.getStatusCode() + " when attempting to mark shared secret as used");
			});

		if (wasMarked == null)
		{
			throw new ServerException("Certdog API returned empty response when attempting to mark secret");
		}
		return wasMarked;
	}

	/**
	 * Fetches the approval state of a pending request by its request id and converts the raw
	 * record with ApprovalResponse.fromRaw; any error status or empty body throws.
	 */
	public @NonNull ApprovalResponse pollCertificate(@NonNull ScepConfig issuer, @NonNull String requestId)
	{
		RawApprovalResponse approvalResp = getClient(issuer).get()
			.uri(CertdogEndpoints.GET_APPROVAL, requestId)
			.accept(MediaType.APPLICATION_JSON)
			.retrieve()
			.onStatus(HttpStatusCode::isError, (req, clientRep) -> {
				throw new ServerException("Certdog API returned " + clientRep.getStatusCode() + " error when attempting to poll certificate");
			})
			.body(RawApprovalResponse.class);

		if (approvalResp == null) {
			throw new ServerException("Certdog API returned empty response when attempting to poll certificate");
		}

		return ApprovalResponse.fromRaw(approvalResp);
	}

	/**
	 * Returns the PEM text of a remote certificate. Unlike in isRevoked, a 404 here is an error,
	 * and so is a missing body or PEM field.
	 */
	public @NonNull String getCertificate(@NonNull ScepConfig issuer, @NonNull String id)
	{
		CertResponse resp;
		try {
			resp = getClient(issuer).get()
				.uri(CertdogEndpoints.GET_CERT, id)
				.accept(MediaType.APPLICATION_JSON)
				.retrieve()
				.body(CertResponse.class);
		} catch (HttpClientErrorException e)
		{
			throw new ServerException("Certdog API returned " + e.getStatusCode() + " error when attempting to fetch certificate");
		}

		if (resp == null || resp.pemCert() == null)
		{
			throw new ServerException("Certdog API returned empty response when attempting to fetch certificate");
		}

		return resp.pemCert();
	}
}

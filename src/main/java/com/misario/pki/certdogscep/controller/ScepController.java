/*
 * Serves SCEP on one route per issuer alias. Each request resolves the alias to a ScepConfig and
 * rejects unknown or disabled issuers. It then parses the operation name and checks the HTTP
 * method and content type, honouring the issuer's enforcement flags. For PKIOperation the CMS
 * bytes come from the POST body or from the Base64 message parameter. The request is then
 * dispatched to one of four helpers, which call ScepService and encode the result. The exception
 * handlers map each exception type to an HTTP status with a plain-text body. Client errors are
 * logged at info level and server errors at error level.
 */
package com.misario.pki.certdogscep.controller;

import com.misario.pki.certdogscep.exception.BadRequestException;
import com.misario.pki.certdogscep.exception.InvalidContentTypeException;
import com.misario.pki.certdogscep.exception.InvalidRequestMethodException;
import com.misario.pki.certdogscep.exception.NoSuchIssuerException;
import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.exception.ServiceNotEnabledException;
import com.misario.pki.certdogscep.exception.UnsupportedScepOperationException;
import com.misario.pki.certdogscep.logging.KLogger;
import com.misario.pki.certdogscep.message.ScepMediaType;
import com.misario.pki.certdogscep.message.ScepOperation;
import com.misario.pki.certdogscep.message.pkimessage.ClientPkiMessageParser;
import com.misario.pki.certdogscep.model.mapped.ScepConfig;
import com.misario.pki.certdogscep.service.ConfigService;
import com.misario.pki.certdogscep.service.ScepService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.util.Store;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
public class ScepController {
    private final ScepService scepService;
    private final ConfigService configService;

    public ScepController(ScepService scepService, ConfigService configService) {
        this.scepService = scepService;
        this.configService = configService;
    }

    /**
     * Both GET and POST reach this method for every operation; the checks below decide which
     * methods each operation accepts. A missing operation parameter never gets here, because
     * Spring raises MissingServletRequestParameterException, which handleMissingParameter turns
     * into a 400.
     */
    @RequestMapping(path = "/{alias}", method = {RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<?> scep(HttpServletRequest request,
                                  @PathVariable String alias,
                                  @RequestParam String operation,
                                  @RequestParam(required = false) String message) {
        KLogger.WriteTextLog("SCEP " + operation + " called for issuer: " + alias + " from: " + request.getRemoteAddr(), KLogger.LOG_LEVEL_INFO);

        // Returns null for an unknown alias, which becomes a 404 through handleNoSuchIssuer. A
        // disabled issuer becomes a 403.
        ScepConfig issuer = configService.getScepServer(alias);

        if (issuer == null) {
            throw new NoSuchIssuerException(alias);
        } else if (!issuer.isServiceEnabled()) {
            throw new ServiceNotEnabledException();
        }

        ScepOperation scepOperation;
        try {
            // An unknown name is rethrown wrapped in BadRequestException, so handleBadRequestError
            // answers this case, not handleNoSuchScepOperation.
            scepOperation = ScepOperation.fromString(operation);
        } catch (ScepOperation.NoSuchScepOperationException e) {
            throw new BadRequestException(e);
        }

        InputStream body = null;
        // Handle message body for PKIOperation (GET/POST)
        if (scepOperation == ScepOperation.PKIOperation) {
            if (request.getMethod().equalsIgnoreCase(HttpMethod.POST.toString())) {
                // The comparison is exact, so a header with an added parameter or different letter
                // case counts as a mismatch. The mismatch is rejected with 415 only when the
                // issuer enforces the content type; otherwise it is logged and the request goes
                // on.
                if (request.getContentType() == null || !request.getContentType().equals(ScepMediaType.PKI_MESSAGE.toString())) {
                    if (issuer.isEnforceCorrectContentType()) {
                        throw new InvalidContentTypeException(request.getContentType(), ScepMediaType.PKI_MESSAGE.toString());
                    } else {
                        KLogger.WriteTextLog("Non-standard Content-Type received for pkiOperation: " + request.getContentType() + ", expected " + ScepMediaType.PKI_MESSAGE, KLogger.LOG_LEVEL_INFO);
                    }
                }
                // getContentLength returns -1 when the length is unknown, such as for a chunked
                // body. In that case the stream is not taken here and the message parameter is the
                // only source.
                if (request.getContentLength() > 0) {
                    try {
                        // The stream is not read or closed here. It is consumed later by the
                        // CMSSignedData constructor in pkiOperation.
                        body = request.getInputStream();
                    } catch (IOException e) {
                        throw new ServerException("Unable to read body input stream", e);
                    }
                }
                if (body == null && message != null) {
                    KLogger.WriteTextLog("Non-standard message parameter in POST request (should be in body)", KLogger.LOG_LEVEL_INFO);
                }
            } else { // GET request
                // Reached for any method other than POST. It is rejected with 405, naming POST as
                // expected, when the issuer requires POST or the method is not GET. So a GET is
                // allowed only when enforcement is off.
                if (issuer.isEnforcePostPkiOperation() || !request.getMethod().equalsIgnoreCase(HttpMethod.GET.toString())) {
                    throw new InvalidRequestMethodException(request.getMethod(), operation, HttpMethod.POST.toString());
                }
                KLogger.WriteTextLog("Non-standard GET request for pkiOperation", KLogger.LOG_LEVEL_INFO);
            }

            // Check body is present
            if (body == null && message == null) {
                throw new BadRequestException("No body present in pkiOperation");
            } else if (body == null) {
                // For example, a message split into 76-character lines decodes to the same bytes
                // as the same text on one line.
                body = new ByteArrayInputStream(Base64.getMimeDecoder().decode(message)); // Standard, but use MIME encoder to allow whitespace, etc.
            }
        } else { // Any other operation only allowed via GET
            // GetCACaps, GetCACert and GetNextCACert accept only GET. A POST gets 405, naming GET
            // as expected.
            if (!request.getMethod().equalsIgnoreCase(HttpMethod.GET.toString())) {
                throw new InvalidRequestMethodException(request.getMethod(), operation, HttpMethod.GET.toString());
            }
        }

        // This switch has no default. It compiles only because these four cases cover every
        // ScepOperation constant, so a new constant must be added here. body is non-null only on
        // the PKIOperation path.
        return switch (scepOperation) {
            case GetCACaps -> getCaCaps(issuer);
            case GetCACert -> getCaCert(issuer);
            case GetNextCACert -> getNextCaCert(issuer);
            case PKIOperation -> pkiOperation(body, issuer);
        };
    }

    private ResponseEntity<String> getCaCaps(ScepConfig issuer) {
        String caps = scepService.getCaCaps(issuer);

        KLogger.WriteTextLog("Returning CA Caps", KLogger.LOG_LEVEL_INFO);
        return ResponseEntity.ok()
                .contentType(MediaType.TEXT_PLAIN)
                .body(caps);
    }

    /**
     * Exactly one certificate is sent as its raw DER encoding. Any other count, including zero, is
     * wrapped in a certificates-only CMS. For example, a CA and an RA certificate give a
     * two-certificate CMS with the CA_RA_CERT type.
     */
    private ResponseEntity<byte[]> getCaCert(ScepConfig issuer) {
        List<X509CertificateHolder> certificates = scepService.getCaCert(issuer);
        if (certificates.size() == 1) {
            try {
                KLogger.WriteTextLog("Returning single CA certificate", KLogger.LOG_LEVEL_INFO);
                return ResponseEntity.ok()
                        .contentType(ScepMediaType.CA_CERT)
                        .body(certificates.getFirst().getEncoded());
            } catch (IOException e) {
                throw new ServerException("Unable to encode CA certificate", e);
            }
        } else {
            return certCmsResponse(certificates, false);
        }
    }

    private ResponseEntity<byte[]> getNextCaCert(ScepConfig issuer) {
        List<X509CertificateHolder> certificates = scepService.getNextCaCert(issuer);
        // A null list means the issuer does not support this operation. That case gets 404 through
        // BadRequestException's own status, while an empty list still gets an empty CMS.
        if (certificates == null) {
            throw new BadRequestException(HttpStatus.NOT_FOUND, "GetNextCACert is not supported by this issuer");
        }

        return certCmsResponse(certificates, true);
    }

    private ResponseEntity<byte[]> pkiOperation(InputStream body, ScepConfig issuer) {
        CMSSignedData pkiMessage;
        try {
            // Any body that is not parseable CMS SignedData gets 400, before the service is
            // called.
            pkiMessage = new CMSSignedData(body);
        } catch (CMSException e) {
            throw new BadRequestException("PKI operation body is not a valid CMS", e);
        }

        // The service returns an object whose generate() builds the signed CMS reply; only that
        // object's encoding is sent back.
        CMSSignedData pkiResponse = scepService.pkiOperation(issuer, pkiMessage).generate();

        byte[] response;
        try {
            response = pkiResponse.getEncoded();
        } catch (IOException e) {
            throw new ServerException("Unable to encode pkiMessage response CMS", e);
        }

        return ResponseEntity.ok()
                .contentType(ScepMediaType.PKI_MESSAGE)
                .body(response);
    }

    /**
     * Packs certificates into a CMS SignedData with empty content and no signer, so the reply
     * carries only the certificate set. isNextCa selects the response media type between
     * NEXT_CA_CERT and CA_RA_CERT.
     */
    private ResponseEntity<byte[]> certCmsResponse(List<X509CertificateHolder> certificates, boolean isNextCa) {
        // Certs-only container: signed data with empty content
        CMSTypedData msg = new CMSProcessableByteArray(new byte[0]);

        try {
            // A checked encoding failure from building the store, from generating the CMS or from
            // encoding it becomes a ServerException, and the client sees only a generic 500.
            Store<?> store = new JcaCertStore(certificates);
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            gen.addCertificates(store);
            CMSSignedData signedData = gen.generate(msg);

            KLogger.WriteTextLog("Returning " + certificates.size() + " CA certificates", KLogger.LOG_LEVEL_INFO);
            return ResponseEntity.ok()
                    .contentType(isNextCa ? ScepMediaType.NEXT_CA_CERT : ScepMediaType.CA_RA_CERT)
                    .body(signedData.getEncoded());
        } catch (CertificateEncodingException | CMSException | IOException e) {
            throw new ServerException("Unable to encode CA certificates as CMS", e);
        }
    }

    /**
     * Spring picks the handler whose declared exception type is closest to the thrown one, so this
     * class's specific handlers take precedence over handleOtherException.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleMissingParameter(MissingServletRequestParameterException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .body(ex.getMessage());
    }

    /**
     * The exception message, built from the alias, is returned to the client with 404.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleNoSuchIssuer(NoSuchIssuerException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(ex.getMessage());
    }

    /**
     * Logged as a warning with a fixed text; the client receives 403.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleServiceNotEnabled(ServiceNotEnabledException ex) {
        KLogger.WriteTextLog("SCEP server called, but SCEP service is not enabled", KLogger.LOG_LEVEL_WARN);
        return ResponseEntity
                .status(HttpStatus.FORBIDDEN)
                .body(ex.getMessage());
    }

    /**
     * Not reached from scep(), which wraps this exception in BadRequestException. It answers only
     * when this exception is thrown elsewhere during request handling.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleNoSuchScepOperation(ScepOperation.NoSuchScepOperationException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.NOT_FOUND)
                .body(ex.getMessage());
    }

    /**
     * Maps to 501 and echoes the exception text.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleUnsupportedOperation(UnsupportedScepOperationException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.NOT_IMPLEMENTED)
                .body(ex.getMessage());
    }

    /**
     * The response text comes from the exception, which scep() builds from the actual method, the
     * operation and the expected method.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleInvalidRequestMethod(InvalidRequestMethodException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.METHOD_NOT_ALLOWED)
                .body(ex.getMessage());
    }

    /**
     * The response text comes from the exception, which scep() builds from the received and the
     * expected content type.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleInvalidContentType(InvalidContentTypeException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
                .body(ex.getMessage());
    }

    /**
     * Maps to 400 with the exception text, so the client gets a plain-text error instead of a CMS
     * reply.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleUnrespondablePkiMessage(ClientPkiMessageParser.UnrespondablePkiMessageException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(HttpStatus.BAD_REQUEST)
                .body(ex.getMessage());
    }

    /**
     * The status comes from the exception, which lets one type send different codes, for example
     * the 404 raised by getNextCaCert.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleBadRequestError(BadRequestException ex) {
        KLogger.WriteTextLog(ex.getMessage(), KLogger.LOG_LEVEL_INFO);
        return ResponseEntity
                .status(ex.getStatus())
                .body(ex.getMessage());
    }

    /**
     * The full message is written to the log but replaced by fixed text in the response.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleServerError(ServerException ex) {
        // Logged as an error, while client errors are logged as info.
        KLogger.Write(ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
        return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body("An unexpected error occurred"); // No error message sent to client for server exception
    }

    /**
     * Catches any exception without a more specific handler here. It sends a generic 500, while
     * the exception message goes only to the error log.
     */
    @ExceptionHandler
    public ResponseEntity<?> handleOtherException(Exception ex) {
        KLogger.Write("Unhandled error when processing request: " + ex.getMessage(), KLogger.LOG_LEVEL_ERROR);
        return ResponseEntity
                .status(HttpStatus.INTERNAL_SERVER_ERROR)
                .body("An unexpected error occurred"); // No error message sent to client for server exception
    }
}

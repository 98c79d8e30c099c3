/*
 * Wraps an error reply from the remote certificate API. from reads the HTTP status and parses the
 * JSON body into ErrorResponse, whose message becomes the exception message. asPkiOperationFailure
 * turns the error into a SCEP badRequest failure that carries the same text.
 */
package com.misario.pki.certdogscep.certdog;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misario.pki.certdogscep.exception.ServerException;
import com.misario.pki.certdogscep.message.pkimessage.PkiFailInfo;
import com.misario.pki.certdogscep.message.pkimessage.UnsuccessfulPkiOperationException;

import java.io.IOException;

import lombok.Getter;

import org.springframework.http.HttpStatusCode;
import org.springframework.http.client.ClientHttpResponse;

@Getter
public class CertdogApiException extends RuntimeException {
    private final HttpStatusCode statusCode;
    private final ErrorResponse error;

    private CertdogApiException(HttpStatusCode statusCode, ErrorResponse error) {
        super(error.message());
        this.statusCode = statusCode;
        this.error = error;
    }

    public static CertdogApiException from(ClientHttpResponse e) {
        // A new mapper is made on each call. If the body is not valid ErrorResponse JSON, this
        // method throws ServerException instead of returning an exception.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return new CertdogApiException(e.getStatusCode(), objectMapper.readValue(e.getBody(), ErrorResponse.class));
        } catch (IOException ex) {
            throw new ServerException("Error while parsing Certdog API error response", ex);
        }
    }

    /**
     * The HTTP status is not used here: every API error becomes a badRequest failure.
     */
    public UnsuccessfulPkiOperationException asPkiOperationFailure() {
        return UnsuccessfulPkiOperationException.failure(PkiFailInfo.badRequest, error.message());
    }
}

/*
 * Unchecked exception that carries an HTTP status along with its message or cause. The three
 * constructors that take no status pass 400 Bad Request to the matching constructor that takes a
 * status. The other three let a caller attach any status, which the Lombok getter exposes.
 */
package com.misario.pki.certdogscep.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;

@Getter
public class BadRequestException extends RuntimeException
{
    /**
     * Every constructor path sets this field, so it is null only when a caller passes null
     * explicitly.
     */
    private final HttpStatus status;

    public BadRequestException(String message)
    {
        this(HttpStatus.BAD_REQUEST, message);
    }

    public BadRequestException(Throwable cause)
    {
        this(HttpStatus.BAD_REQUEST, cause);
    }

    public BadRequestException(String message, Throwable cause)
    {
        this(HttpStatus.BAD_REQUEST, message, cause);
    }

    public BadRequestException(HttpStatus status, String message)
    {
        super(message);
        this.status = status;
    }

    public BadRequestException(HttpStatus status, Throwable cause)
    {
        super(cause);
        this.status = status;
    }

    public BadRequestException(HttpStatus status, String message, Throwable cause)
    {
        super(message, cause);
        this.status = status;
    }
}

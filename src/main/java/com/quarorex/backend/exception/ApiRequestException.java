package com.quarorex.backend.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A request the backend cannot serve; answered with 400 Bad Request and its message.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ApiRequestException extends RuntimeException {

    public ApiRequestException(String message) {
        super(message);
    }

}

package com.norrora.commons.server.validation.exception;

/**
 * Exception thrown when a conflict is detected during the processing of a request.
 *
 */
public class ConflictException extends RuntimeException {
    // empty
}

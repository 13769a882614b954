/*
 * Maps a ConflictException to an empty HTTP 409 Conflict response labelled as JSON, ignoring
 * anything the exception carries.
 */
package com.norrora.commons.server.validation.exception;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

public class ConflictExceptionMapper implements ExceptionMapper<ConflictException> {

    @Override
    public Response toResponse(ConflictException exception) {
        return Response
                .status(Response.Status.CONFLICT)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}

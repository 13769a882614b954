/*
 * Turns a LogicException into the response clients see. Each LogicError is copied field by field
 * into a CustomModelValidation, the list is serialised by Jackson into a string, and that string
 * is returned with status 422 and a JSON content type. An exception with an empty error array
 * produces the body [].
 */
package com.norrora.commons.server.validation.exception;

import com.norrora.commons.server.validation.CustomModelValidation;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Mapper from logical model exceptions to Response.
 * <p>
 * A status code Unprocessable Entity (422) is returned with a JSON array corresponding to the list of errors received by the exception.
 *
 */
public class LogicExceptionMapper implements ExceptionMapper<LogicException> {

    @Override
    public Response toResponse(LogicException exception) {
        StringWriter writer = new StringWriter();
        ObjectMapper mapper = new ObjectMapper();

        LogicError[] errors = exception.getErrors();
        if(errors == null) throw new RuntimeException("LogicException without LogicError. To LogicException is necessary have some LogicError");

        // The JSON array keeps the order of the exception's error array.
        List<CustomModelValidation> validations = new ArrayList<>(errors.length);
        try {
            for (LogicError error : errors) {
                CustomModelValidation validation = new CustomModelValidation();

                validation.setField(error.getField());
                validation.setMessage(error.getMessage());
                validation.setValue(error.getValue());
                validation.setParams(error.getParams());

                validations.add(validation);
            }

            // Jackson reports serialisation failures as subclasses of IOException, so even with an
            // in-memory StringWriter the catch is reachable; the error is rethrown unchecked.
            mapper.writeValue(writer, validations);
        } catch (IOException e) {
            //Unexpected behaviour
            throw new RuntimeException(e);
        }

        return Response
                .status(422)
                .type(MediaType.APPLICATION_JSON)
                .entity(writer.toString())
                .build();
    }
}

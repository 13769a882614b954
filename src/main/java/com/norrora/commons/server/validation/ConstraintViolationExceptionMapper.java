/*
 * Converts a bean validation failure into an HTTP 422 JSON response. Each constraint violation
 * becomes a CustomModelValidation holding the constraint's attributes, the violating property, its
 * value and its message key. Jackson then writes the whole list into the response body.
 */
package com.norrora.commons.server.validation;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.commons.collections.map.HashedMap;

public class ConstraintViolationExceptionMapper implements ExceptionMapper<ConstraintViolationException> {

	@Override
	public Response toResponse(ConstraintViolationException exception) {
		StringWriter sw = new StringWriter();
		ObjectMapper mapper = new ObjectMapper();
		try {
			List<CustomModelValidation> validations = new ArrayList<>(0);
			CustomModelValidation validation = null;
			for (ConstraintViolation constraintViolation : exception.getConstraintViolations()) {
				Annotation annotation = 
						constraintViolation.getConstraintDescriptor().getAnnotation();
				validation = new CustomModelValidation(); 
				Map annotationDetails = new HashedMap();
				// Every attribute the constraint annotation type declares, such as message, groups
				// or a bound like max, is read reflectively into a name-to-value map.
				Method[] methods = annotation.annotationType().getDeclaredMethods();
				for(Method method : methods) {
				  method.setAccessible(true);
				  annotationDetails.put(method.getName(), method.invoke(annotation));
				}
				validation.setParams(annotationDetails);
				// The leaf node of the property path is only reachable through the implementation's private field
				Field field = 
				   constraintViolation.getPropertyPath().getClass().getDeclaredField("currentLeafNode");
				field.setAccessible(true);
				validation.setField(String.valueOf(field.get(constraintViolation.getPropertyPath())));
				// A null invalid value becomes the text "null".
				validation.setValue(String.valueOf(constraintViolation.getInvalidValue()));		
				// Braces are stripped, so "{javax.validation.constraints.NotNull.message}" is sent
				// as the bare key rather than a resolved message.
				validation.setMessage(
				  constraintViolation.getMessageTemplate().replace("{", "").replace("}", ""));
				
				validations.add(validation);
			}
			mapper.writeValue(sw, validations);
		} catch (Exception e) {
			// Any failure, reflective or while writing, is only printed; the 422 is still built
			// from whatever the writer holds, which may be empty.
			e.printStackTrace();
		}
		return Response.status(422).type("application/json").entity(sw.toString()).build();
	}

}

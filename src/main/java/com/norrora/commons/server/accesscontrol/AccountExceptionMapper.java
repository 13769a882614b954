/*
 * Maps Shiro authentication failures raised during JAX-RS request handling to a JSON response with
 * status 500, copying the exception message into the body only for credential and account-state
 * failures.
 */
package com.norrora.commons.server.accesscontrol;

import com.norrora.commons.server.CustomResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.CredentialsException;
import org.apache.shiro.authc.DisabledAccountException;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;

/**
 * An instance of this class is used to convert an AuthenticationException into a 500 response that contains details
 * about the real exception at hand.
 * 
 */
public class AccountExceptionMapper implements ExceptionMapper<AuthenticationException> {

	@Override
	public Response toResponse(AuthenticationException exception) {
		final CustomResponse response = new CustomResponse();

		// In Shiro, CredentialsException already covers its expired and incorrect subclasses, and
		// locked accounts are disabled accounts, so this matches credential failures, disabled or
		// locked accounts and excessive attempts; any other AuthenticationException, such as an
		// unknown account, leaves the custom message unset.
		if (exception instanceof ExpiredCredentialsException
				|| exception instanceof IncorrectCredentialsException
				|| exception instanceof CredentialsException
				|| exception instanceof DisabledAccountException
				|| exception instanceof ExcessiveAttemptsException
				|| exception instanceof LockedAccountException) {
			response.setCustomMessage(exception.getMessage());
		}
		
		// The trace is printed for every exception, whether or not its message reaches the client.
		exception.printStackTrace();

		return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).type(MediaType.APPLICATION_JSON).build();
	}

}

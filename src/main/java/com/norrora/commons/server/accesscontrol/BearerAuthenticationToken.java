package com.norrora.commons.server.accesscontrol;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * An <tt>AuthenticationToken</tt> carrying a JWT bearer token and the IP address of the client
 * that sent it.
 */
public class BearerAuthenticationToken implements AuthenticationToken {

	/**
	 * AuthenticationToken extends Serializable, so this token is Serializable too.
	 */
	private static final long serialVersionUID = 1L;
	
	private String jwtToken;
	private String clientIP;

	public BearerAuthenticationToken(String jwtToken, String clientIP) {
		super();
		this.jwtToken = jwtToken;
		this.clientIP = clientIP;
	}

	public String getJwtToken() {
		return jwtToken;
	}

	public String getClientIP() {
		return clientIP;
	}

	/**
	 * Returns the IP address of the client, used as the principal of this token.
	 *
	 * @return The IP address of the client.
	 */
	@Override
	public String getPrincipal() {
		// The principal is the client IP, not a user identity. Realms keyed on the principal see
		// only the address.
		return getClientIP();
	}

	/**
	 * Returns the JWT authentication token assigned to the client to access resources.
	 *
	 * @return the JWT authentication token assigned to the client to access resources.
	 */
	@Override
	public String getCredentials() {
		// The credentials are the raw JWT string.
		return getJwtToken();
	}

}

/*
 * Unchecked exception that carries a message about configuration that is absent.
 */
package com.norrora.commons.diplomat.exceptions;

public class MissingConfigException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MissingConfigException(String msg) {
		super(msg);
	}

}

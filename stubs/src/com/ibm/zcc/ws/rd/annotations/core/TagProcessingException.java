/*
 * Stand-in for the annotation processor's TagProcessingException, which is served nowhere.
 */
package com.ibm.zcc.ws.rd.annotations.core;

public class TagProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	public TagProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}

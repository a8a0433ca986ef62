/*
 * Checked exception signalling invalid user-supplied query or path configuration.
 */
package com.eb.exceptions;

public class UserConfigException extends Exception {

	public UserConfigException() {
	}

	public UserConfigException(String message) {
		super(message);
	}
}

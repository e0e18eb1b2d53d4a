/*
 * Exception whose message is also kept as text meant for the user.
 */
package com.velvano.util;

public class DisplayException extends Exception {
	String userMessage;

	public DisplayException(String message) {
		super(message);
		this.userMessage = message;
	}

	public String getUserMessage() {
		return this.userMessage;
	}
}

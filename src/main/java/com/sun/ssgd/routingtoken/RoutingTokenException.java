package com.sun.ssgd.routingtoken;

/**
 * A routing token that cannot be decoded: not a token, not for this
 * gateway, not signed by a trusted sender, or missing a field.
 */
public class RoutingTokenException extends Exception {

	public RoutingTokenException(String message) {
		super(message);
	}
}

package com.sun.ssgd.routingtoken;

/**
 * A decoded routing token that the gateway does not admit.
 */
public class RoutingTokenGatewayException extends Exception {

	public RoutingTokenGatewayException(String message) {
		super(message);
	}
}

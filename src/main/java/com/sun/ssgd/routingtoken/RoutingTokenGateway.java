package com.sun.ssgd.routingtoken;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

/**
 * Admits decoded routing tokens: issued within the issue tolerance of the
 * gateway's clock, to a route permitted for one of the token's senders.
 */
public class RoutingTokenGateway {

	private volatile int issueTolerance; // minutes
	private final Map<X500Principal, Set<String>> permittedRoutes = new ConcurrentHashMap<X500Principal, Set<String>>();

	public RoutingTokenGateway(int issueTolerance) {
		this.issueTolerance = issueTolerance;
	}

	/**
	 * @param issueTolerance minutes either side of the gateway's clock
	 */
	public void setIssueTolerance(int issueTolerance) {
		this.issueTolerance = issueTolerance;
	}

	/**
	 * Permit route for tokens signed by the sender with the given subject.
	 */
	public void addPermittedRouteForSenderCertId(String subject, String route) {
		permittedRoutes.computeIfAbsent(new X500Principal(subject),
				k -> ConcurrentHashMap.newKeySet()).add(route);
	}

	public void checkAdmission(RoutingToken token, X509Certificate[] senders)
			throws RoutingTokenGatewayException {
		long skew = System.currentTimeMillis() - token.getIssued();
		if (Math.abs(skew) > issueTolerance * 60000L)
			throw new RoutingTokenGatewayException("Token issued at "
					+ new Date(token.getIssued()) + " is outside the tolerance of "
					+ issueTolerance + " minutes");
		ArrayList<X500Principal> subjects = new ArrayList<X500Principal>();
		for (X509Certificate sender : senders) {
			Set<String> routes = permittedRoutes.get(sender.getSubjectX500Principal());
			if (routes != null && routes.contains(token.getRoute()))
				return;
			subjects.add(sender.getSubjectX500Principal());
		}
		throw new RoutingTokenGatewayException("Route " + token.getRoute()
				+ " is not permitted for " + subjects);
	}
}

package com.sun.ssgd.routingtoken;

import com.sun.ssgd.routingtoken.pkcs7.JEncryptedContentInfo;
import com.sun.ssgd.routingtoken.pkcs7.JEnvelopedData;
import com.sun.ssgd.routingtoken.pkcs7.JPKCS7;
import com.sun.ssgd.routingtoken.pkcs7.JRecipientInfo;
import com.sun.ssgd.routingtoken.pkcs7.JSignedData;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.x509.AlgorithmId;

/**
 * A routing token: a DER PKCS#7 ContentInfo holding EnvelopedData, encrypted
 * to the gateway, whose content is a PKCS#7 ContentInfo holding SignedData
 * from a trusted sender. The signed content is UTF-8 text, one name=value a
 * line: route (host:port[:type]) and issued (milliseconds since the epoch).
 */
public class RoutingToken {

	/** content encryption OID, JCE transformation, key and parameter algorithm, legacy */
	private static final String[][] CIPHERS = {
		{ "2.16.840.1.101.3.4.1.2", "AES/CBC/PKCS5Padding", "AES", "" },
		{ "2.16.840.1.101.3.4.1.22", "AES/CBC/PKCS5Padding", "AES", "" },
		{ "2.16.840.1.101.3.4.1.42", "AES/CBC/PKCS5Padding", "AES", "" },
		{ "1.2.840.113549.3.7", "DESede/CBC/PKCS5Padding", "DESede", "legacy" },
		{ "1.2.840.113549.3.2", "RC2/CBC/PKCS5Padding", "RC2", "legacy" },
	};

	private String route;
	private long issued = -1;

	public RoutingToken() {
	}

	/**
	 * Decrypt the token with the matching receiver key, verify its signature
	 * against the trusted sender certificates and read its fields.
	 *
	 * @return the trusted certificates that signed the token
	 */
	public X509Certificate[] decode(byte[] token, X509Certificate[] senderCerts,
			KeyStore.PrivateKeyEntry[] receiverKeys, boolean allowLegacyAlgorithms)
			throws RoutingTokenException {
		try {
			JEnvelopedData env = new JPKCS7(new DerInputStream(token)).getEnvelopedData();
			if (env == null)
				throw new RoutingTokenException("Token is not PKCS#7 EnvelopedData");

			byte[] key = null;
			for (JRecipientInfo ri : env.getRecipientInfos()) {
				for (KeyStore.PrivateKeyEntry pke : receiverKeys) {
					X509Certificate cert = (X509Certificate) pke.getCertificate();
					if (key == null
							&& cert.getSerialNumber().equals(ri.getSerialNumber())
							&& cert.getIssuerX500Principal().equals(ri.getIssuer().asX500Principal())) {
						Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						rsa.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());
						key = rsa.doFinal(ri.getEncryptedKey());
					}
				}
			}
			if (key == null)
				throw new RoutingTokenException("Token has no recipient matching a gateway key");

			JEncryptedContentInfo eci = env.getEncryptedContentInfo();
			AlgorithmId alg = eci.getEncryptionAlgId();
			String[] c = null;
			for (String[] known : CIPHERS) {
				if (known[0].equals(alg.getOID().toString())
						&& (known[3].isEmpty() || allowLegacyAlgorithms))
					c = known;
			}
			if (c == null)
				throw new RoutingTokenException("Content encryption algorithm not allowed: " + alg);
			AlgorithmParameters params = AlgorithmParameters.getInstance(c[2]);
			params.init(alg.getEncodedParams());
			Cipher cipher = Cipher.getInstance(c[1]);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, c[2]), params);
			byte[] content = cipher.doFinal(eci.getEncryptedContent());

			JSignedData sd = new JPKCS7(new DerInputStream(content)).getSignedData();
			if (sd == null)
				throw new RoutingTokenException("Token content is not PKCS#7 SignedData");

			// verify against the trusted certificates only, whatever the token carries
			JSignedData trusted = new JSignedData(sd.getDigestAlgorithmsIds(),
					sd.getContentInfo(), senderCerts, sd.getSignerInfos());
			SignerInfo[] signers = trusted.verify();
			if (signers == null)
				throw new RoutingTokenException("Token is not signed by a trusted sender");
			ArrayList<X509Certificate> senders = new ArrayList<X509Certificate>();
			for (SignerInfo si : signers) {
				senders.add(trusted.getCertificate(si.getCertificateSerialNumber(), si.getIssuerName()));
			}

			for (String line : new String(sd.getContentBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				int eq = line.indexOf('=');
				if (eq < 0)
					continue;
				String name = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (name.equals("route"))
					route = value;
				else if (name.equals("issued"))
					issued = Long.parseLong(value);
			}
			if (route == null || route.isEmpty() || issued < 0)
				throw new RoutingTokenException("Token lacks route or issued: " + this);

			return senders.toArray(new X509Certificate[0]);
		} catch (RoutingTokenException e) {
			throw e;
		} catch (Exception e) {
			throw new RoutingTokenException("Invalid routing token: " + e);
		}
	}

	public String getRoute() {
		return route;
	}

	/**
	 * @return issue time in milliseconds since the epoch
	 */
	long getIssued() {
		return issued;
	}

	public String toString() {
		return "RoutingToken{ route=" + route + " issued="
				+ (issued < 0 ? "none" : new Date(issued).toString()) + " }";
	}
}

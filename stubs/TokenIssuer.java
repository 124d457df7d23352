/*
 * Stand-in for the SGD server that issues routing tokens (not on these
 * machines). It builds a token as the router service reads it: a PKCS#7
 * EnvelopedData (AES-256-CBC, key wrapped with RSA to the gateway's
 * certificate) holding a PKCS#7 SignedData (SHA256withRSA, with the sender's
 * certificate) whose content is the UTF-8 lines route=<route> and
 * issued=<milliseconds since the epoch>. It writes the token framed for the
 * routing protocol: "SgdG", the token's length (32-bit little-endian), the
 * token.
 *
 *   java --add-exports java.base/sun.security.util=ALL-UNNAMED \
 *        --add-exports java.base/sun.security.pkcs=ALL-UNNAMED \
 *        --add-exports java.base/sun.security.x509=ALL-UNNAMED \
 *        -cp target/jarp.jar stubs/TokenIssuer.java \
 *        KEYSTORE PASSWORD ALIAS GATEWAY_CERT ROUTE ISSUED_MS [OUT_FILE]
 *
 * KEYSTORE holds the sender's key pair ALIAS (key password = PASSWORD);
 * GATEWAY_CERT is the gateway's certificate file; without OUT_FILE the
 * framed token goes to standard output.
 */

import com.sun.ssgd.routingtoken.pkcs7.JEncryptedContentInfo;
import com.sun.ssgd.routingtoken.pkcs7.JEnvelopedData;
import com.sun.ssgd.routingtoken.pkcs7.JPKCS7;
import com.sun.ssgd.routingtoken.pkcs7.JRecipientInfo;
import com.sun.ssgd.routingtoken.pkcs7.JSignedData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

public class TokenIssuer {

	public static void main(String[] args) throws Exception {
		if (args.length < 6) {
			System.err.println("usage: TokenIssuer KEYSTORE PASSWORD ALIAS GATEWAY_CERT ROUTE ISSUED_MS [OUT_FILE]");
			System.exit(2);
		}
		char[] pass = args[1].toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(args[0]), pass);
		KeyStore.PrivateKeyEntry sender = (KeyStore.PrivateKeyEntry) ks.getEntry(args[2],
				new KeyStore.PasswordProtection(pass));
		X509Certificate senderCert = (X509Certificate) sender.getCertificate();
		X509Certificate gateway;
		try (FileInputStream in = new FileInputStream(args[3])) {
			gateway = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		byte[] content = ("route=" + args[4] + "\nissued=" + args[5] + "\n").getBytes(StandardCharsets.UTF_8);

		// SignedData over the content
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(sender.getPrivateKey());
		sig.update(content);
		AlgorithmId sha256 = AlgorithmId.get("SHA-256");
		SignerInfo si = new SignerInfo(X500Name.asX500Name(senderCert.getIssuerX500Principal()),
				senderCert.getSerialNumber(), sha256, AlgorithmId.get("RSA"), sig.sign());
		JSignedData sd = new JSignedData(new AlgorithmId[] { sha256 }, new ContentInfo(content),
				new X509Certificate[] { senderCert }, new SignerInfo[] { si });
		DerOutputStream signed = new DerOutputStream();
		new JPKCS7(sd).derEncode(signed);

		// EnvelopedData to the gateway
		KeyGenerator kg = KeyGenerator.getInstance("AES");
		kg.init(256);
		SecretKey key = kg.generateKey();
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = aes.doFinal(signed.toByteArray());
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, gateway.getPublicKey());
		JRecipientInfo ri = new JRecipientInfo(X500Name.asX500Name(gateway.getIssuerX500Principal()),
				gateway.getSerialNumber(), AlgorithmId.get("RSA"), rsa.doFinal(key.getEncoded()));
		JEncryptedContentInfo eci = new JEncryptedContentInfo(ContentInfo.DATA_OID,
				new AlgorithmId(ObjectIdentifier.of("2.16.840.1.101.3.4.1.42"),
						new DerValue(DerValue.tag_OctetString, iv)),
				encrypted);
		DerOutputStream token = new DerOutputStream();
		new JPKCS7(new JEnvelopedData(new JRecipientInfo[] { ri }, eci)).derEncode(token);

		byte[] t = token.toByteArray();
		ByteBuffer framed = ByteBuffer.allocate(8 + t.length).order(ByteOrder.LITTLE_ENDIAN);
		framed.put("SgdG".getBytes(StandardCharsets.US_ASCII)).putInt(t.length).put(t);
		try (OutputStream out = args.length > 6 ? new FileOutputStream(args[6]) : System.out) {
			out.write(framed.array());
		}
	}
}

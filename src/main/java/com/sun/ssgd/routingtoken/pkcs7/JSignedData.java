package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.ParsingException;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

/*
 * * ParsedPKCS7 ::= SEQUENCE { * version <b>Version</b>, * * digestAlgorithmIds
 * <b>DigestAlgorithmIdentifiers</b>, * contentInfo <b>ContentInfo ::= Sequence
 * { * ContentType * contentType, * content [0] Explicit * ANY DEFINED BY
 * contentType OPTIONAL }</b> * certificates * [0] IMPLICIT <b>IMPLICIT * ANY
 * DEFINED BY CertificateChoice OPTIONAL</b> * crls {OPTIONAL, IMPLICIT} * <b>[1]
 * IMPLICIT&nbsp;ANY DEFINED BY CertificateRevocationListSet OPTIONAL</b> * *
 * OCTET STRING OPTIONAL * signerInfos SignerInfos } * * SignerInfos :: = SET OF
 * SignerInfo * * SignerInfo ::= SEQUENCE { * version Version, * issuerAndSerial
 * IssuerAndSerialNumber, * digestAlgorithmId DigestAlgorithmIdentifier, *
 * [OPTIONAL authenticatedAttributes [0] IMPLICIT * ANY DEFINED BY
 * authenticatedAttributes OPTIONAL, * digestEncryptionAlgorithmId
 * DigestEncrytionAlgorithmIdentifier, * encryptedDigest ANY * [OPTIONAL
 * unauthenticatedAttributes [1] IMPLICIT * ANY DEFINED BY
 * unauthenticatedAttributes OPTIONAL} *
 */
public class JSignedData {
	/**
	 * Every accessor delegates to this field. After the no-argument constructor it stays null
	 * until decodeFromPKCS7 runs, and calls made before then throw NullPointerException.
	 */
	protected PKCS7 pkcs7;

	/**
	 * Constructs a PKCS7 signed data message object
	 * 
	 * @param digestAlgorithmIds
	 *            the message digest algorithm identifiers.
	 * @param contentInfo
	 *            the content information.
	 * @param certificates
	 *            an array of X509 certificates.
	 * @param signerInfos
	 *            an array of signer infos.
	 */
	public JSignedData(AlgorithmId[] digestAlgorithmIds,
			ContentInfo contentInfo, X509Certificate[] certificates,
			SignerInfo[] signerInfos) {

		pkcs7 = new PKCS7(digestAlgorithmIds, contentInfo, certificates,
				signerInfos);
	}

	/**
	 * Creates an empty instance; the PKCS7 block is set when decoding.
	 */
	public JSignedData() {
	}

	/**
	 * Returns all signer's information
	 */
	public SignerInfo[] getSignerInfos() {
		return pkcs7.getSignerInfos();
	}

	public ContentInfo getContentInfo() {
		return pkcs7.getContentInfo();
	}

	public byte[] getContentBytes() throws IOException {
		// Returns the bytes of the signed payload inside the inner ContentInfo, not the whole
		// block.
		return pkcs7.getContentInfo().getContentBytes();
	}

	/**
	 * Return all the certificates in an X509Certificates object Null if no
	 * certificates were provided
	 */
	public X509Certificate[] getCertificates() {
		return pkcs7.getCertificates();
	}

	/**
	 * Return the certificate authenticating one of the signers of this PKCS7
	 * block. Null if none can be found
	 */
	public X509Certificate getCertificate(BigInteger serial, X500Name issuer) {
		return pkcs7.getCertificate(serial, issuer);
	}

	public ArrayList<X509Certificate> getCertificateChain(SignerInfo signer)
		throws IOException {
		
		// The chain is built from the certificates carried in this block.
		return signer.getCertificateChain(pkcs7);
	}
	
	/**
	 * Returns the CRLs in an array of X509CRLs null if no crls were provided
	 */
	public X509CRL[] getCRLs() {
		return pkcs7.getCRLs();
	}

	/**
	 * Returns the message digest algorithms in an array of AlgorithmId null if
	 * no digest algorithms were provided
	 */
	public AlgorithmId[] getDigestAlgorithmsIds() {
		return pkcs7.getDigestAlgorithmIds();
	}

	/**
	 * Verify all signer's signatures
	 * 
	 * @return an array of verified SignerInfo
	 */
	public SignerInfo[] verify() throws NoSuchAlgorithmException,
			SignatureException {
		// Each signer's certificate is looked up among the certificates in this block.
		return pkcs7.verify();
	}

	/**
	 * Write the encodings to the output stream which encodes the data signed in
	 * PKCS7 form
	 * 
	 */
	void encodeToPKCS7(DerOutputStream dos) throws IOException {
		// Writes a complete ContentInfo around the SignedData. JPKCS7.encode relies on this and
		// adds no outer wrapper.
		pkcs7.encodeSignedData(dos);
	}
	
	/**
	 * dis must be positioned at the start of the outer ContentInfo, not at the SignedData inside
	 * it.
	 */
	static JSignedData newInstanceFromPKCS7(DerInputStream dis) throws ParsingException, IOException {
		JSignedData jsd = new JSignedData();
		jsd.decodeFromPKCS7(dis);
		return jsd;
	}
	
	private void decodeFromPKCS7(DerInputStream dis) throws ParsingException, IOException {
		// PKCS7 reads the whole ContentInfo, including its content type, on its own.
		this.pkcs7 = new PKCS7(dis);
	}


	public String toString() {
		return "JSignedData = [ PKCS7\n[\n" + pkcs7 + "\n]]";
	}
}

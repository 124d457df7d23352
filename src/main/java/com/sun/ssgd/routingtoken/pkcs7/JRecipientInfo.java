package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.SerialNumber;
import sun.security.x509.X500Name;

/**
 * One RecipientInfo: version 0, the issuer and serial of the recipient certificate, the key
 * encryption algorithm and the encrypted key. Reading and writing both use this order.
 */
public class JRecipientInfo implements DerEncoder {
		
	/*
	 * 
	   version INTEGER,                                --}, issuerAndSerialNumber IssuerAndSerialNumber,               --}, keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,   --}, encryptedKey EncryptedKey --} --}

	 */
	protected final static int VERSION = 0;
	
	protected X500Name issuer;
	protected BigInteger serialNumber;
	protected AlgorithmId keyEncryptionAlgId;
	protected byte[] encryptedKey;


	public JRecipientInfo(X500Name issuer, BigInteger serialNumber,
			AlgorithmId keyEncryptionAlgId, byte[] encryptedKey) {
		super();
		this.issuer = issuer;
		this.serialNumber = serialNumber;
		this.keyEncryptionAlgId = keyEncryptionAlgId;
		this.encryptedKey = encryptedKey;
	}

	/**
	 * Consumes exactly one RecipientInfo SEQUENCE and leaves dis at the next one. JEnvelopedData
	 * calls this once per set element.
	 */
	public JRecipientInfo(DerInputStream dis) throws IOException,
			ParsingException {
		DerValue seqRcpt = dis.getDerValue();

		if (seqRcpt.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("RecipientInfo sequence not found");

		DerInputStream strRcpt = seqRcpt.toDerInputStream();

		int version = strRcpt.getInteger();
		// Only version 0 is accepted, and encode always writes 0.
		if (version != VERSION)
			throw new ParsingException(
					"Wrong version for RecipientInfo. Need " + VERSION + ", got " + version);

		// read IssuerAndSerial sequence

		DerValue seqIssuerAndSerial = strRcpt.getDerValue();
		if (seqIssuerAndSerial.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("RecipientInfo IssuerAndSerial sequence not found");

		// read Issuer and Serial
		
		DerInputStream strIssuerAndSerial = seqIssuerAndSerial.toDerInputStream();
		
		// Inside IssuerAndSerialNumber the issuer Name comes first, then the serial INTEGER.
		// Reading them in the other order fails.
		issuer = new X500Name(strIssuerAndSerial);

		CertificateSerialNumber certSN = new CertificateSerialNumber(strIssuerAndSerial);
		SerialNumber sn = certSN.get(CertificateSerialNumber.NUMBER);
		// Kept as a BigInteger because certificate serial numbers can exceed the range of a long.
		serialNumber = sn.getNumber();
		
		// now read the key encryption algorithm
		DerValue seqKeyAlgId = strRcpt.getDerValue();
		keyEncryptionAlgId = AlgorithmId.parse(seqKeyAlgId);
		
		// and finally read the encrypted key
		encryptedKey = strRcpt.getOctetString();
	}

	public X500Name getIssuer() {
		return issuer;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public AlgorithmId getKeyEncryptionAlgId() {
		return keyEncryptionAlgId;
	}

	public byte[] getEncryptedKey() {
		return encryptedKey;
	}
	
	/**
	 * Encode the recipient info in DER form, and put the result in the
	 * DerOutputStream (dos).
	 * 
	 */
	public void encode(DerOutputStream dos) throws IOException {
		// Encode the data in DER form.

		DerOutputStream rcpt = new DerOutputStream();
		rcpt.putInteger(VERSION);
		
		// we create the IssuerAndSerial block to encode it in a Sequence
		
		DerOutputStream issuerAndNumber = new DerOutputStream();
		issuer.encode(issuerAndNumber);

		// The serial is wrapped again to reuse its INTEGER encoding, the same way parsing unwraps
		// it.
		CertificateSerialNumber certSN = new CertificateSerialNumber(serialNumber);
		certSN.encode(issuerAndNumber);
		
		// Issuer and serial go inside their own SEQUENCE, which is what the parsing constructor
		// expects.
		DerValue seqIssuerAndNumber = new DerValue(DerValue.tag_Sequence, issuerAndNumber.toByteArray());
		rcpt.putDerValue(seqIssuerAndNumber);
				
		keyEncryptionAlgId.encode(rcpt);
		rcpt.putOctetString(encryptedKey);
		
		// RecipientInfo ::= Sequence
		DerValue seqRcpt = new DerValue(DerValue.tag_Sequence, rcpt.toByteArray());
		dos.putDerValue(seqRcpt);
	}

	/**
	 * Write the encodings of the recipient info to the output stream.
	 * 
	 * @param out
	 *            the contents the resulting ASN.1 encodings will be written to.
	 */
	public void derEncode(DerOutputStream out) throws IOException {
		encode(out);
	}

	public String toString() {
		return "JRecipientInfo=[ version=" + VERSION
			+ "\n issuer=" + issuer
			+ "\n serial=" + serialNumber
			+ "\n keyEncryptionAlgId=" + keyEncryptionAlgId
			+ "\n encryptedKey=" + encryptedKey
			+ " ]\n";
	}
}

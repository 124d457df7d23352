package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

/**
 * Holds either signed or enveloped data. contentType decides which field is set and used; the
 * other one stays null.
 */
public class JPKCS7 implements DerEncoder {

	protected ObjectIdentifier contentType;
	protected JEnvelopedData envelopedData;
	protected JSignedData signedData;

	public JPKCS7(JSignedData signedData) {
		super();
		
		this.contentType = ContentInfo.SIGNED_DATA_OID;
		this.signedData = signedData;
	}

	public JPKCS7(JEnvelopedData envelopedData) {
		super();
		
		this.contentType = ContentInfo.ENVELOPED_DATA_OID;
		this.envelopedData = envelopedData;
	}
	
	/**
	   Parses a PKCS#7 block. PKCS7 [signedData OR envelopedData]

	   @param dis the ASN.1 encoding of the PKCS7 block.

	   @exception ParsingException on parsing errors.
	   @exception IOException on input/output errors.

	 */
	public JPKCS7(DerInputStream dis) throws ParsingException, IOException {
			
		// Consumes the outer ContentInfo SEQUENCE from dis.
		ContentInfo contentInfo = new ContentInfo(dis);
				
		this.contentType = contentInfo.getContentType();
		
		byte[] contents = contentInfo.getContent().toByteArray();
		
		DerInputStream strContent = new DerInputStream(contents);
		
		if (isSignedData()) {
			// PKCS7 parses the outer ContentInfo itself, so dis is rewound to its mark instead of
			// passing on the inner content.
			dis.reset();
			signedData = JSignedData.newInstanceFromPKCS7(dis);
		}
		else if (isEnvelopedData()) {
			envelopedData = new JEnvelopedData(strContent);
		}
		else {
			throw new ParsingException("Unhandled content type for PKCS#7 data: " + contentInfo);
		}
	}
	
	public boolean isSignedData() {
		// OIDs are compared by their dotted string form.
		return ContentInfo.SIGNED_DATA_OID.toString().equals(contentType.toString());
		
	}

	public boolean isEnvelopedData() {
		return ContentInfo.ENVELOPED_DATA_OID.toString().equals(contentType.toString());
		
	}
	
	public JSignedData getSignedData() {
		// Returns null when the block holds the other content type.
		return (isSignedData()) ? signedData : null;
	}
	
	public JEnvelopedData getEnvelopedData() {
		return (isEnvelopedData()) ? envelopedData : null;
	}
	
	/**
	 * Encode the PKCS#7 block in DER form, and put the result in the
	 * DerOutputStream (dos).
	 * 
	 */
	public void encode(DerOutputStream dos) throws IOException {
		// Encode the data in DER form.

		if (isSignedData()) {
			// encodeSignedData already writes the full ContentInfo. Unlike the enveloped path, no
			// outer wrapper is added here.
			signedData.encodeToPKCS7(dos);
		}
		else if (isEnvelopedData()) {
			DerOutputStream envDos = new DerOutputStream();
			envelopedData.derEncode(envDos);
			// The encoded EnvelopedData is parsed back into a DerValue so ContentInfo can write it
			// as its content.
			ContentInfo c = new ContentInfo(contentType, new DerValue(envDos.toByteArray()));
			c.encode(dos);
		}
		else {
			throw new IOException("Unsupported ContentType: " + contentType);
		}
	}

	/**
	 * Write the encodings of the PKCS#7 block to the output stream.
	 * 
	 * @param out
	 *            the contents the resulting ASN.1 encodings will be written to.
	 */
	public void derEncode(DerOutputStream out) throws IOException {
		encode(out);
	}

	public String toString() {
		if (isSignedData())
			return "JPKCS7=[\n" + signedData.toString() + "\n]";
		
		if (isEnvelopedData())
			return "JPKCS7=[\n" + envelopedData.toString() + "\n]";
		
		// Reached only when contentType is neither signed nor enveloped data.
		return "invalid";
	}
}

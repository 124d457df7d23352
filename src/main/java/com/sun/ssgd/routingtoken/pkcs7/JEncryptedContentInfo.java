package com.sun.ssgd.routingtoken.pkcs7;

import java.io.IOException;
import java.io.OutputStream;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.AlgorithmId;

/**
 * Holds one EncryptedContentInfo. The parsing constructor accepts what encode writes, so a block
 * can be written and read back.
 */
public class JEncryptedContentInfo implements DerEncoder {
	/*
	 * content-type OBJECT IDENTIFIER, --}, content-encryption-algorithm
	 * ContentEncryptionAlgorithmIdentifier, --}, encrypted-content [0] IMPLICIT
	 * EncryptedContent OPTIONAL --} --}
	 */
	protected ObjectIdentifier contentType;
	protected AlgorithmId encryptionAlgId;
	protected byte[] encryptedContent;

	
	JEncryptedContentInfo(DerInputStream dis) throws IOException,
			ParsingException {
		DerValue seqEnc = dis.getDerValue();
		if (seqEnc.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("EncryptedContentInfo sequence not found");
			
		DerInputStream strEnv = seqEnc.toDerInputStream();
			
		contentType = strEnv.getOID();
		
		DerValue seqAlg = strEnv.getDerValue();
		encryptionAlgId = AlgorithmId.parse(seqAlg);
		
		// [0] IMPLICIT as the standard has it, or the OCTET STRING written by encode()
		DerValue content = strEnv.getDerValue();
		if (content.isContextSpecific((byte) 0))
			content.resetTag((byte) (content.getTag() & 0x20 | DerValue.tag_OctetString));
		encryptedContent = content.getOctetString();
	}
	
	
	public JEncryptedContentInfo(ObjectIdentifier contentType, AlgorithmId encryptionAlgId, byte[] encryptedContent) {
		super();
		this.contentType = contentType;
		this.encryptionAlgId = encryptionAlgId;
		this.encryptedContent = encryptedContent;
	}
	
	
	public ObjectIdentifier getContentType() {
		return contentType;
	}

	public AlgorithmId getEncryptionAlgId() {
		return encryptionAlgId;
	}

	/**
	 * Returns the stored array itself, so changing it changes this object.
	 */
	public byte[] getEncryptedContent() {
		return encryptedContent;
	}

	/**
	 * Encode the encrypted content info in DER form, and put the result in the
	 * DerOutputStream (dos).
	 * 
	 */
	public void encode(DerOutputStream dos) throws IOException {
		// Encode the data in DER form.

		DerOutputStream encStr = new DerOutputStream();
		encStr.putOID(contentType);
		encryptionAlgId.encode(encStr);
		// Written as a universal OCTET STRING, not as [0] IMPLICIT. The parsing constructor
		// accepts either form.
		encStr.putOctetString(encryptedContent);
		
		// EncryptedContentInfo ::= Sequence
		DerValue encSeq = new DerValue(DerValue.tag_Sequence, encStr.toByteArray());
		dos.putDerValue(encSeq);
	}

	/**
	 * Write the encodings of the encrypted content info to the output stream.
	 * 
	 * @param out
	 *            the contents the resulting ASN.1 encodings will be written to.
	 */
	public void derEncode(DerOutputStream out) throws IOException {
		encode(out);
	}

	public String toString() {
		return "JEncryptedContentInfo=["
			+ " contentType=" + contentType
			+ "\n encryptionAlgId=" + encryptionAlgId
			+ "\n encryptedContent=" + encryptedContent
			+ " ]\n";
	}
}

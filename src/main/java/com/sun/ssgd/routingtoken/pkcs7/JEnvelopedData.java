package com.sun.ssgd.routingtoken.pkcs7;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerEncoder;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;

/**
 * EnvelopedData is a version, then a SET OF RecipientInfo, then one EncryptedContentInfo. Both
 * reading and writing use this order.
 */
public class JEnvelopedData implements DerEncoder {

	protected final static int VERSION = 0;

	protected JRecipientInfo[] recipientInfos;
	protected JEncryptedContentInfo encContentInfo;

	public JEnvelopedData(JRecipientInfo[] recipientInfos,
			JEncryptedContentInfo encContentInfo) {
		super();
		this.recipientInfos = recipientInfos;
		this.encContentInfo = encContentInfo;
	}

	/* package private */JEnvelopedData(DerInputStream dis) throws IOException,
			ParsingException {
		DerValue seqEnv = dis.getDerValue();

		if (seqEnv.getTag() != DerValue.tag_Sequence)
			throw new ParsingException("EnvelopedData sequence not found");

		DerInputStream strEnv = seqEnv.toDerInputStream();

		int version = strEnv.getInteger();

		// Only version 0 is accepted, which is the value encode writes.
		if (version != VERSION) {
			throw new ParsingException(
					"Wrong version for EnvelopedData. Need " + VERSION
							+ ", got " + version);
		}

		// read recipient infos
		DerValue setOfRcpts = strEnv.getDerValue();
		if (setOfRcpts.getTag() != DerValue.tag_Set)
			throw new ParsingException(
					"Missing RecipientInfo set in EnvelopedData");

		DerInputStream strRcpt = setOfRcpts.toDerInputStream();

		Vector<JRecipientInfo> vRcpts = new Vector<JRecipientInfo>();
		// An EOFException also ends the loop and keeps the recipients already read.
		try {
			// Reads recipients until the set's bytes are used up. An empty set gives a zero-length
			// array.
			while (strRcpt.available() > 0) {
				vRcpts.add(new JRecipientInfo(strRcpt));
			}
		} catch (EOFException eof) {
			// end of the recipient set
		}

		// The EncryptedContentInfo is read next from strEnv, so it must come after the recipient
		// set.
		recipientInfos = vRcpts.toArray(new JRecipientInfo[0]);

		// read EncryptedContentInfo
		encContentInfo = new JEncryptedContentInfo(strEnv);
	}

	public JRecipientInfo[] getRecipientInfos() {
		return recipientInfos;
	}

	public JEncryptedContentInfo getEncryptedContentInfo() {
		return encContentInfo;
	}

	/**
	 * Encode the enveloped data in DER form, and put the result in the
	 * DerOutputStream (dos).
	 * 
	 */
	public void encode(DerOutputStream dos) throws IOException {
		// Encode the data in DER form.

		DerOutputStream envStr = new DerOutputStream();
		envStr.putInteger(VERSION);

		// putOrderedSetOf sorts the recipient encodings as a DER SET OF requires. The written
		// order, and so the order after parsing again, can differ from the array.
		envStr.putOrderedSetOf(DerValue.tag_Set, recipientInfos);
		
		encContentInfo.encode(envStr);

		// EnvelopedData ::= Sequence
		DerValue envSeq = new DerValue(DerValue.tag_Sequence, envStr.toByteArray());
		dos.putDerValue(envSeq);
	}

	/**
	 * Write the encodings of the enveloped data to the output stream.
	 * 
	 * @param out
	 *            the contents the resulting ASN.1 encodings will be written to.
	 */
	public void derEncode(DerOutputStream out) throws IOException {
		encode(out);
	}

	public String toString() {
		String s = "JEnvelopedData=\n[ version=" + VERSION + ",\n recipientInfos=[\n";
	
		// Both recipientInfos and encContentInfo must be non-null here.
		for (int i=0; i<recipientInfos.length; i++) {
			s += "RecipientsInfo[" + i + "]=[ " + recipientInfos[i] + " ]\n";
		}
		
		s += encContentInfo.toString();
				
		return s; 
	}

}

/*
 * Produces a signed multipart S/MIME body as a byte stream: an opening boundary, the source
 * content passed through in chunks, a signature part with headers and a PKCS#7 signature in binary
 * or base64, then the closing boundary. fillBuffer is a state machine (0 boundary, 1 content, 3
 * signature part, 4 end) that refills one buffer. The read methods drain that buffer and call
 * fillBuffer once it is used up; an empty refill ends the stream. createSignedData builds the
 * signature, using issuerName, hashAlgorithmOid, createSignerInfo and addCertificates.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;

/**
 * S/MIME signature stream.
 * 
 */
public class SmimeSignStream extends InputStream {
	private ContentSource source = null;
	/**
	 * Digest selector read by hashAlgorithmOid: 1 SHA-1, 2 MD5, 3 SHA-224, 4 SHA-256, 5 SHA-384, 6
	 * SHA-512. Any other value, 0 included, makes signing fail with code 194.
	 */
	private int digestAlgorithm = 0;
	private boolean binaryEncoding;
	private boolean signedAttributes;
	private boolean includeCertificates;
	private boolean includeChain = true;
	/**
	 * chunkLength and bufferPos bound the unread part of buffer; when bufferPos reaches
	 * chunkLength, the next read refills it.
	 */
	private int chunkLength = 0;
	private byte[] buffer = null;
	private int bufferPos = 0;
	/**
	 * Stored with a leading "--" so it can be written directly as a delimiter line.
	 */
	private String boundary = "";
	/**
	 * Starts at 0; fillBuffer moves it through 1 and 3 to 4, after which no more bytes are
	 * produced.
	 */
	private int state = 0;
	private Certificate2 signerCert = null;
	private Certificate2 additionalCert = null;

	/**
	 * This constructor is internal.
	 */
	SmimeSignStream(ContentSource mainStream, String boundaryString,
			boolean useTextEncoding, boolean useSignedAttributes,
			boolean includeCerts, boolean includeCertChain,
			int digestMethod, Certificate2 encryptionCertificate,
			Certificate2 additionalEncryptionCertificate) {
		this.source = mainStream;
		this.boundary = "--" + boundaryString;
		// Choosing text encoding gives a base64 signature part; otherwise the signature bytes are
		// written raw.
		this.binaryEncoding = !useTextEncoding;
		this.signedAttributes = useSignedAttributes;
		this.includeCertificates = includeCerts;
		this.includeChain = includeCertChain;
		this.digestAlgorithm = digestMethod;
		this.signerCert = encryptionCertificate;
		this.additionalCert = additionalEncryptionCertificate;
	}

	/**
	 * Reads a single byte.
	 */
	@Override
	public int read() throws IOException {
		if (this.bufferPos >= this.chunkLength) {
			fillBuffer();

			if (this.chunkLength == 0)
				return -1;
		}

		// Masking with 0xFF gives 0–255, which keeps -1 free to mean end of stream.
		return this.buffer[this.bufferPos++] & 0xFF;
	}

	/**
	 * Reads encoded data.
	 */
	@Override
	public int read(byte[] outputBuffer) throws IOException {
		return read(outputBuffer, 0, outputBuffer.length);
	}
	
	/**
	 * Reads encoded data.
	 */
	@Override
	public int read(byte[] outputBuffer, int offset, int count)
			throws IOException {
		// Copies across chunk boundaries until count bytes are filled or the stream ends. Example:
		// count 10 with 4 bytes left in the chunk copies 4, refills, then copies 6.
		int outputPos = 0;

		// MUST be sequential.
		while (outputPos < count) {
			if (this.bufferPos >= this.chunkLength)
				fillBuffer();

			if (this.chunkLength <= 0)
				break;

			int length = Math.min(count - outputPos, this.chunkLength
					- this.bufferPos);

			System.arraycopy(this.buffer, this.bufferPos, outputBuffer, offset
					+ outputPos, length);

			outputPos += length;
			this.bufferPos += length;
		}

		// Returns -1 only when nothing was copied for a positive count; a count of 0 returns 0.
		return (outputPos == 0 && count > 0) ? -1 : outputPos;
	}

	/**
	 * Returns the number of unencoded bytes available.
	 */
	@Override
	public int available() throws IOException {
		// Adds the buffered bytes to what the source reports; the signature part is not counted
		// until it is built, and the result is never below 0.
		int avail = this.chunkLength - this.bufferPos + this.source.available();

		if (avail > 0)
			return avail;

		return 0;
	}

	/**
	 * Closes the encoded stream.
	 */
	@Override
	public void close() throws IOException {
		this.source.close();
	}

	/**
	 * Fills the buffer with encoded data.
	 */
	private void fillBuffer() throws IOException {
		// Both counters are reset first, so a state that sets nothing, such as 4, yields an empty
		// chunk and thus the end of the stream.
		this.bufferPos = 0;
		this.chunkLength = 0;

		switch (this.state) {
		case 0: {
			this.buffer = Base64Util.toBytes(this.boundary + "\r\n");

			this.chunkLength = this.buffer.length;
			this.state = 1;
			break;
		}
		case 1: {
			buffer = new byte[65536];

			// Reads up to 65536 content bytes per refill; a result of 0 or -1 moves on to the
			// signature part.
			chunkLength = this.source.read(buffer);

			if (chunkLength > 0)
				break;

			// No break: control falls into case 3, so the signature part is built in this same
			// call instead of returning an empty chunk that would end the stream.
			this.state = 3;
		}
		case 3: {
			ByteArrayBuilder builder = new ByteArrayBuilder();

			builder.appendString(ConfigConstants.NEWLINE);
			builder.appendString(this.boundary);
			builder.appendString(ConfigConstants.NEWLINE);
			builder
					.appendString("Content-Type: application/pkcs7-signature;  \tname=\"smime.p7s\"\r\n");
			builder
					.appendString("Content-Disposition: attachment; filename=\"smime.p7s\"\r\n");

			if (this.binaryEncoding)
				builder.appendString("Content-Transfer-Encoding: binary\r\n\r\n");
			else
				builder.appendString("Content-Transfer-Encoding: base64\r\n\r\n");

			byte[] data = null;

			if (this.digestAlgorithm != 0)
				data = this.source.readAll();

			byte[] encoded = signData(data);

			if (this.binaryEncoding)
				builder.appendBytes(encoded);
			else
				builder.appendBytes(Base64Util.encode(encoded, 0,
						encoded.length, true));

			builder.appendString(ConfigConstants.CONTENT_END);

			builder.appendString(this.boundary + "--");
			builder.appendString(ConfigConstants.NEWLINE);

			this.buffer = builder.toByteArray();
			this.chunkLength = this.buffer.length;
			// State 4 has no case, so the next refill produces nothing.
			this.state = 4;
			break;
		}
		default:
			break;
		}
	}
	
	
	public byte[] signData(byte[] data) throws CrmException2
	{
		return createSignedData(data, signerCert, digestAlgorithm,signedAttributes, includeCertificates, includeChain, additionalCert);
	}

	/**
	 * Performs a PKCS#7 data signature.
	 * 
	 * @param data
	 *            The data to sign.
	 * @param signingCert
	 *            The signing certificate.
	 * @param digest
	 *            The digest algorithm to use.
	 * @param signedAttributes
	 *            Whether or not to include signed attributes.
	 * @param includeCertificates
	 *            Whether or not to include the certificates.
	 * @param includeChain
	 *            Whether or not to include the certificate chain.
	 * @param alternativeCert
	 *            An optional second signing certificate.
	 * @return A PKCS#7 signed data structure.
	 * @throws CrmException2
	 *             An encryption error occurred or invalid arguments specified.
	 */
	public static byte[] createSignedData(byte[] data, 
			Certificate2 signingCert, int digest,
			boolean signedAttributes, boolean includeCertificates, boolean includeChain, Certificate2 alternativeCert) throws CrmException2 
	{
		// CrmException2 passes through unchanged. Any other failure is wrapped with code
		// 220.
		try 
		{
			// Issuer data and the digest OID are resolved once. A non-null alternative certificate
			// becomes a second signer with the same digest and attribute choice.
			TlsPacket issuerName = issuerName(signingCert); 
			TlsPacket altIssuerName = (alternativeCert == null ? null : issuerName(alternativeCert));
			
			PaddedBlockFilter digestOid = hashAlgorithmOid(digest);
			SignerInfo signerInfo = createSignerInfo(data, digestOid, signedAttributes, issuerName, signingCert);
			SignerInfo altSignerInfo = (alternativeCert == null ? null : createSignerInfo(data, digestOid, signedAttributes, altIssuerName, alternativeCert));

			CompositeMessage signedData = new CompositeMessage();
			signedData.nameField.value = 1;
			signedData.valueField.add(digestOid);
			// Content type is the PKCS#7 data OID, and the content is set to a new ContentData
			// rather than to data.
			signedData.flagsField.contentType.oid = "1.2.840.113549.1.7.1";
			signedData.flagsField.content.value = new ContentData();
			signedData.flagsField.content.setIndefinite(false);

			if (includeCertificates) 
			{
				CertificateSet allCerts = new CertificateSet();
				addCertificates(allCerts, signingCert, issuerName, includeChain);
				if (alternativeCert != null) addCertificates(allCerts, alternativeCert, altIssuerName, includeChain);
				signedData.extensionsField = allCerts;
			}

			// Runs whether or not certificates were added, so without them the default field is
			// marked absent.
			signedData.extensionsField.setPresent(includeCertificates);
			signedData.trailerField.add(signerInfo);
			if (alternativeCert != null) signedData.trailerField.add(altSignerInfo);

			ContentInfo signContentInfo = new ContentInfo();
			signContentInfo.contentType.oid = "1.2.840.113549.1.7.2";
			signContentInfo.content.value = signedData;

			// Encode the signed data
			return signContentInfo.encode();

		} 
		catch (Exception ex) 
		{
			if (ex instanceof CrmException2) throw (CrmException2)ex;
			throw new CrmException2(220, "Unable to prepare signature: " + CrmException2.messageOf(ex));
		}
	}

	/**
	 * Builds one signer entry. With signed attributes, it adds content type, the current signing
	 * time and a message-digest attribute holding data as passed in; it then digests their
	 * encoding and signs that digest. Without signed attributes, data itself is signed. Either way
	 * the value is wrapped with the digest OID before SignatureUtil.sign.
	 */
	public static SignerInfo createSignerInfo(byte[] data,
			PaddedBlockFilter digestOid, boolean signedAttributes, TlsPacket issuerName, Certificate2 signingCert) 
	{
		SignerInfo signerInfo = new SignerInfo();

		if (signedAttributes) {
			signerInfo.signedAttributes.setPresent(true);
			Attribute contentTypeAttr = new Attribute();
			contentTypeAttr.attrType.oid = "1.2.840.113549.1.9.3";
			ObjectIdentifierValue value = new ObjectIdentifierValue();
			value.oid = "1.2.840.113549.1.7.1";
			contentTypeAttr.attrValues.add(value);
			signerInfo.signedAttributes.add(contentTypeAttr);

			Attribute signingTimeAttr = new Attribute();
			signingTimeAttr.attrType.oid = "1.2.840.113549.1.9.5";
			SigningTime signingTimeValue = new SigningTime();
			signingTimeValue.setNow();
			signingTimeAttr.attrValues.add(signingTimeValue);
			signerInfo.signedAttributes.add(signingTimeAttr);

			Attribute digestAttr = new Attribute();
			digestAttr.attrType.oid = "1.2.840.113549.1.9.4";
			ContentValue digestValue = new ContentValue();
			digestValue.value = data;
			digestAttr.attrValues.add(digestValue);
			signerInfo.signedAttributes.add(digestAttr);

			// This must be set to a SET OF tag (0x31) before sign
			byte[] toSign = signerInfo.signedAttributes.encode();
			toSign[0] = (byte) 0x31;

			// Compute digest over attributes
			data = computeDigest(toSign, digestOid.headerCoder.oid);
		}

		// Wrap the digest with its algorithm before signing
		SignedAttributeSet signedAttrs = new SignedAttributeSet();
		signedAttrs.algorithm.headerCoder = digestOid.headerCoder;
		signedAttrs.content.value = data;

		// Sign the data
		byte[] signature = SignatureUtil.sign(signedAttrs.encode(), signingCert.getSigningKey(),
				signingCert.getSigningAlgorithm(), true);

		// Issuer and serial come from the certificate parsed by issuerName.
		signerInfo.version.value = 1;
		signerInfo.issuerAndSerial.issuer = issuerName.headerSerializer.name;
		signerInfo.issuerAndSerial.serial = issuerName.headerSerializer.serial;
		signerInfo.digestAlgorithm = digestOid;
		signerInfo.signatureAlgorithm.headerCoder.oid = "1.2.840.113549.1.1.1";
		signerInfo.signature.value = signature;
		return signerInfo;
	}

	/**
	 * Maps the digest selector to its OID. computeDigest maps the same OIDs back to algorithm
	 * names, so the two lists must change together.
	 */
	public static PaddedBlockFilter hashAlgorithmOid(int digest) {
		PaddedBlockFilter output = new PaddedBlockFilter();
		if (digest == 1)
			output.headerCoder.oid = "1.3.14.3.2.26";
		else if (digest == 2)
			output.headerCoder.oid = "1.2.840.113549.2.5";
		else if (digest == 4)
			output.headerCoder.oid = "2.16.840.1.101.3.4.2.1";
		else if (digest == 5)
			output.headerCoder.oid = "2.16.840.1.101.3.4.2.2";
		else if (digest == 6)
			output.headerCoder.oid = "2.16.840.1.101.3.4.2.3";
		else if (digest == 3)
			output.headerCoder.oid = "2.16.840.1.101.3.4.2.4";

		else
			throw new CrmException2(194, "Unrecognized hash algorithm.");

		return output;
	}

	/**
	 * Parses the whole encoded certificate; any failure becomes code 10280, with the issuer and
	 * serial in the message.
	 */
	public static TlsPacket issuerName(Certificate2 cert) {
		// Parse the encoded certificate
		TlsPacket issuerName = new TlsPacket();
		try {
			issuerName.parse(cert.getEncoded());

		} catch (Exception ex) {
			throw new CrmException2(
					10280,
					"Unable to parse certificate.(" + "Issuer="
							+ cert.getIssuer() + ", SerialNum="
							+ cert.getSerialNumber() + ")");
		}
		return issuerName;
	}

	/**
	 * The signer's parsed certificate is always added. When includeIncompleteChain is true, chain
	 * entries from index 1 on are parsed and added, so a chain of length 3 adds two more. Index 0
	 * is skipped, and a null chain adds nothing.
	 */
	public static void addCertificates(CertificateSet certificateSet,
			Certificate2 cert, TlsPacket issuerName,
			boolean includeIncompleteChain) 
	{
		// Include the signer with the certificates
		CertificateChoice signerChoice = new CertificateChoice();
		signerChoice.value = issuerName;
		certificateSet.add(signerChoice);

		Certificate2[] chain = (includeIncompleteChain ? cert.getChain() : null);

		if (chain != null) 
		{
			for (int i = 1; i < chain.length; i++) 
			{
				CertificateChoice certChoice = new CertificateChoice();
				certChoice.value = issuerName(chain[i]);
				certificateSet.add(certChoice);
			}
		}
	}

	/**
	 * An unknown OID fails with code 220; a WebApiException from MessageDigester is rewrapped as
	 * CrmException2.
	 */
	private static byte[] computeDigest(byte[] data, String algOid)
			throws CrmException2 {
		String algorithm = "";
		if (algOid.equals("1.2.840.113549.2.5"))
			algorithm = "md5";
		else if (algOid.equals("1.3.14.3.2.26"))
			algorithm = "sha1";
		else if (algOid.equals("2.16.840.1.101.3.4.2.1"))
			algorithm = "sha-256";
		else if (algOid.equals("2.16.840.1.101.3.4.2.2"))
			algorithm = "sha-384";
		else if (algOid.equals("2.16.840.1.101.3.4.2.3"))
			algorithm = "sha-512";
		else if (algOid.equals("2.16.840.1.101.3.4.2.4"))
			algorithm = "sha-224";
		else
			throw new CrmException2(220,
					"Unable to compute message digest.");

		try 
		{
			return MessageDigester.digest(algorithm, data);
		} 
		catch (WebApiException ex) 
		{
			throw new CrmException2(ex);
		}
	}

}

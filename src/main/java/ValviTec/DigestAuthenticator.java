package ValviTec;

/**
 * Builds Digest Authorization headers from a parsed challenge. Credentials and request data
 * survive parseChallenge, which resets only challenge state.
 */
class DigestAuthenticator
{
	// Values from the auth challenge
	private String realm;
	private String qop;
	private String nonce;
	private String opaque;
	private String algorithm;
	private String cnonce;
	private int nonceCount;
	
	// Values provided by the caller
	private String username;
	private String password;
	private String uri;
	private String method;
	private byte[] entityBody;
	
	// Initial states
	public void resetState()
	{
		realm = "";
		qop = "";
		nonce = "";
		opaque = "";
		algorithm = "MD5";
		cnonce = "";
		nonceCount = 0;
	}
	
	// More initial states
	public void resetAll()
	{
		resetState();
		username = "";
		password = "";
		uri = "";
		method = "";
		entityBody = new byte[0];
	}
	
	public DigestAuthenticator()
	{
		resetAll();
	}
	
	public void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
	}
	
	public void setRequest(String method, String uri, byte[] entityBody)
	{
		this.method = method;
		this.uri = uri;
		this.entityBody = entityBody;
		
		// A null body becomes empty so auth-int can still hash it.
		if (this.entityBody == null)
			this.entityBody = new byte[0];
	}
	
	// Takes a Digest authentication challenge from a web server
	// and extracts its parameters into the internal state
	public void parseChallenge(String challenge)
	{
		resetState();
		
		qop = extractParam(challenge, "qop");
		
		algorithm = extractParam(challenge, "algorithm");
		if (algorithm.length() == 0) 
		{
			algorithm = "MD5";
		}
		
		realm = extractParam(challenge, "realm");
		
		nonce = extractParam(challenge, "nonce");
		
		opaque = extractParam(challenge, "opaque");
		
		// If neither auth nor auth-int is offered, qop ends empty and the response uses the form
		// without nc and cnonce.
		if (qop.length() > 0)
		{
			// Pick the first supported choice from the qop list
			String[] choices = DigestUtil.split(qop, ",", true);
			qop = "";
			for (int i = 0; i < choices.length; ++i)
			{
				if ((choices[i].equals("auth")) || (choices[i].equals("auth-int")))
				{
					qop = choices[i];
					break;
				}
			}
		}
		
		// Generate the client nonce unless a fixed one (marked with '*') is set
		if ((qop.length() > 0) && !(cnonce.startsWith("*")))
		{
			// The client nonce mixes the challenge fields with the current time and restarts the
			// nonce count.
			cnonce = qop + algorithm + realm + nonce + opaque +
			System.currentTimeMillis();
			cnonce = hashHex(6, cnonce);
			nonceCount = 0;
		}
	}
	
	public String computeResponse()
	{
		// hashId stays -1 when the algorithm does not start with MD5.
		int hashId = -1;
		String enc = "";
		
		String cn = cnonce;
		if (cn.startsWith("*"))
			cn = cn.substring(1);
		
		if (algorithm.startsWith("MD5"))
		{
			hashId = 6;
			enc = username + ":" + realm + ":" + password;
			
			// MD5-sess hashes user:realm:password again with nonce and cnonce:
			// H(H(u:r:p):nonce:cnonce).
			if (algorithm.equals("MD5-sess"))
			{
				enc = hashHex(hashId, enc) + ":" + nonce + ":" + cn;
			}
		}
		
		String a2 = method + ":" + uri;
		
		if (qop.equalsIgnoreCase("auth-int"))
			a2 = a2 + ":" + hashHex(hashId, DigestUtil.bytesToString(entityBody));
		
		String rhs = nonce + ":";
		
		// With a qop the hashed string is HA1:nonce:nc:cnonce:qop:HA2, and without one it is
		// HA1:nonce:HA2.
		if (qop.length() > 0)
		{
			// nc must equal the value sent in the header, which is why getAuthorizationHeader
			// increments nonceCount before calling this.
			String nc = DigestUtil.bytesToString(DigestUtil.transform(8, DigestUtil.intToBytes(nonceCount, 4)));
			rhs = rhs + nc + ":" + cn + ":" + qop + ":";
		}
		
		rhs = rhs + hashHex(hashId, a2);
		
		return hashJoined(hashId, hashHex(hashId, enc), rhs);
	}
	
	
	// Builds the value of the Digest Authorization header
	public String getAuthorizationHeader()
	{
		// No header is built without a username or a parsed nonce.
		if ((username.length() == 0) || (nonce.length() == 0))
			return "";
		
		StringBuffer header = new StringBuffer("Digest username=\"" + username + "\"");
		header.append(", realm=\"" + realm + "\"");
		
		if (qop.length() > 0)
			header.append(", qop=\"" + qop + "\"");
		
		header.append(", algorithm=\"" + algorithm + "\"");
		header.append(", uri=\"" + uri + "\"");
		header.append(", nonce=\"" + nonce + "\"");
		
		// Pre-increment means the first header after a challenge sends count 1, and
		// computeResponse below reads the same count.
		byte[] ncBytes = DigestUtil.transform(8, DigestUtil.intToBytes(++nonceCount, 4));
		header.append(", nc=" + DigestUtil.bytesToString(ncBytes));
		
		String cn = cnonce;
		if (cn.startsWith("*"))
			cn = cn.substring(1);
		
		header.append(", cnonce=\"" + cn + "\"");
		header.append(", response=\"" + computeResponse() + "\"");
		if (opaque.length() > 0)
			header.append(", opaque=\"" + opaque + "\"");
		
		return header.toString();
	}
	
	// Extracts a single parameter value from a comma-delimited list of param=value pairs
	private static String extractParam(String params, String key)
	{
		String stripped = "";
		final char cQuote = '"';
		final char cComma = ',';
		int start = -1;
		int end = -1;
		int ignoreCommas = 0;
		
		// Locate the first instance of the key
		int kx = params.indexOf(key + "=");
		// The first occurrence of key= anywhere in the text is used.
		if (kx == -1)
			return stripped;
		
		// The value starts right after the '='
		start = kx + (key.length() + 1);
		
		// A leading quotation mark indicates a quoted value
		if (params.charAt(start) == cQuote)
			start += ++ignoreCommas;
		
		int cx = start;
		while ((end == -1) && (cx < params.length()))
		{
			switch (params.charAt(cx))
			{
				case cQuote:
					// If we're in quoted string ignoring commas then this is the end quote
					--ignoreCommas;
					break;
					
				case cComma:
					// Commas inside a quoted value are not separators;
					// the closing quote is dropped from the value
					if (ignoreCommas == 0)
						end = cx;
					if ((end > 0) && (params.charAt(end - 1) == cQuote))
						--end;
					break;
			}
			++cx;
		}
		
		// If there is no comma separator then what we have is the last param
		if (end == -1)
		{
			// The last parameter runs to the end of the text, minus a closing quote.
			end = params.length();
			if ((end > start) && (params.charAt(end - 1) == cQuote))
				--end;
		}
		
		stripped = params.substring(start, end);
		
		return stripped;
	}
	
	private static String hashHex(int hashId, String string)
	{
		byte[] bin = DigestUtil.stringToBytes(string);
		bin = DigestUtil.transform(hashId, bin);
		// The digest bytes pass through transform 8 before becoming a string, the same step used
		// for nc.
		bin = DigestUtil.transform(8, bin);
		return DigestUtil.bytesToString(bin);
	}
	
	private static String hashJoined(int hashId, String a, String b)
	{
		return hashHex(hashId, a + ":" + b);
	}
	
}

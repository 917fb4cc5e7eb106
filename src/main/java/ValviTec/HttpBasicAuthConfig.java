package ValviTec;

/**
 * Holds host, port and credentials. Setting the user name or password rebuilds authHeader from
 * both, but only for authType 0.
 */
public class HttpBasicAuthConfig extends ConnectionSettingsBase {
	public String authHeader = "";

	private String password = "";		
	private int port = 80;
	private String host = "";
	private int authScheme = 0;
	private String userName = "";
	private int authType = 0;
	private boolean proxyDetection = false;

	public HttpBasicAuthConfig() {}
	
	public HttpBasicAuthConfig(String host, int port){
		this(host, port, "", "",
                0, false);
	}
	
	public HttpBasicAuthConfig(String host, int port, String userName, String password){
	    this(host, port, userName, password,
                0, false);
	}
	
	/**
	 * The header is built when setUserName runs, because the password is already set by then. The
	 * shorter constructors pass authScheme 0 and proxyDetection false.
	 */
	public HttpBasicAuthConfig(String host, int port, String userName, String password,
                               int authScheme, boolean proxyDetection){
		this.setHost(host);
	    this.setPassword(password);
	    this.setPort(port);
	    this.setAuthScheme(authScheme);
	    this.setUserName(userName);
	    this.setProxyDetection(proxyDetection);
	}
	
	/**
	 * @return the authType
	 */
	public int getAuthType() {
		return authType;
	}

	/**
	 * @return the authHeader
	 */
	public String getAuthHeader() {
		return authHeader;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @return the authScheme
	 */
	public int getAuthScheme() {
		return authScheme;
	}


	/**
	 * @return the authScheme (see also getAuthScheme()), or 3 if the configured
	 * authScheme is 0 and preferBasicAuth is set.
     */
	public int getAuthSchemeOrDefault(boolean preferBasicAuth) {
		if(authScheme == 0 && preferBasicAuth){
		    return 3;
		}
		
		return authScheme;
		
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param authType the authType to set
	 */
	public void setAuthType(int authType) {
		// Changing the type clears the cached header, and switching to type 3 also clears the
		// credentials. Setting the same type keeps everything.
		if(this.authType != authType){
			authHeader = "";
			if(authType == 3){
				password = "";
				userName = "";
			}
		}
			
		this.authType = authType;
	}

	/**
	 * @param authHeader the authHeader to set
	 */
	public void setAuthHeader(String authHeader) {
		// Switches authType to 2 directly, skipping the clearing done by setAuthType. Null is
		// stored as empty.
		this.authHeader = (authHeader != null) ? authHeader : "";
		this.authType = 2;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = CharsetCodec.normalize(password);
		this.updateAuthHeader();
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = (host != null) ? host : "";
	}

	/**
	 * @param authScheme the authScheme to set
	 */
	public void setAuthScheme(int authScheme) {
		this.authScheme = authScheme;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = CharsetCodec.normalize(userName);
		this.updateAuthHeader();
	}
	
	/**
	 * @param proxyDetection the proxyDetection to set
	 */
	public void setProxyDetection(boolean proxyDetection)
	{
		// Only false is accepted; true always throws error 702.
		if (proxyDetection)
		{
			throw new CrmException2(702, "Automatic proxy detection functionality is not available in " + this.getRuntimeName() + ".");
		}
		else
		{
			this.proxyDetection = proxyDetection;
		}
	}
	
	private void updateAuthHeader()
	{
		// Both user name and password must be non-empty, or the header is cleared. Types other
		// than 0 keep whatever header was there.
		if (this.userName.length() == 0 || this.password.length() == 0)
		{
			this.authHeader = "";
			return;
		}
		
		switch (this.authType)
		{		
			case 0:
				this.authHeader = "Basic " + CharsetCodec.encode(1, this.userName + ":" + this.password);
				break;
			
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}

package ValviTec;

/**
 * Stores the settings required to establish a database connection.
 */
public class ConnectionSettings2 implements Cloneable {
	private ConnectionTarget target = null;
	private String server;
	private String catalog;
	private String userName;
	private String password;
	private int timeout = 0;

	/**
	 * Constructs a new ConnectionSettings2 object.
	 */
	public ConnectionSettings2() {
		password = "";
		userName = "";
		catalog = "";
		server = "";
		timeout = 0;
	}

	/**
	 * Binds these settings to a connection target.
	 * 
	 * @param target
	 *            The target connection to use.
	 */
	public void bind(ConnectionTarget target) {
		// Binding pushes the locally held values into the target, overwriting whatever the target
		// already had.
		this.target = target;

		this.target.setUserName(this.userName);
		this.target.setCatalog(this.catalog);
		this.target.setTimeout(this.timeout);
		this.target.setServer(this.server);
		this.target.setPassword(this.password);
	}

	/**
	 * Gets the bound-to database connection.
	 */
	public ConnectionTarget getTarget() {
		return this.target;
	}

	/**
	 * @param server
	 *            the server to set
	 */
	public void setServer(String server) throws CrmException2 {
		// The target is written first. If it throws, the local value stays unchanged. Once bound,
		// every setter writes to both the target and the local copy.
		if (this.target != null)
			this.target.setServer(server);

		this.server = server;
	}

	/**
	 * @param catalog
	 *            the catalog to set
	 */
	public void setCatalog(String catalog) throws CrmException2 {
		if (this.target != null)
			this.target.setCatalog(catalog);

		this.catalog = catalog;
	}

	/**
	 * @param userName
	 *            the userName to set
	 */
	public void setUserName(String userName) throws CrmException2 {
		if (this.target != null)
			this.target.setUserName(userName);

		this.userName = userName;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) throws CrmException2 {
		if (this.target != null)
			this.target.setPassword(password);

		this.password = password;
	}

	/**
	 * @param timeout
	 *            the timeout to set
	 */
	public void setTimeout(int timeout) throws CrmException2 {
		if (this.target != null)
			this.target.setTimeout(timeout);

		this.timeout = timeout;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		// When bound, all getters read from the target, so changes made directly on the target are
		// visible here.
		return ((this.target == null) ? this.server : this.target.getServer());
	}

	/**
	 * @return the catalog
	 */
	public String getCatalog() {
		return ((this.target == null) ? this.catalog : this.target.getCatalog());
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return ((this.target == null) ? this.userName : this.target
				.getUserName());
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return ((this.target == null) ? this.password : this.target
				.getPassword());
	}

	/**
	 * @return the timeout
	 */
	public int getTimeout() {
		return ((this.target == null) ? this.timeout : this.target.getTimeout());
	}

	/**
	 * Creates a copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}

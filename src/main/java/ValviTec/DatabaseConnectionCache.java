/*
 * A keyed cache of database-level connections. getConnection upper-cases the key and returns the
 * cached connection, or parses the connection string into a new ConnectionInfo, initializes it and
 * caches it. register adds connections opened elsewhere under an identity-based key so that
 * closeAll also closes them. All map access happens under one lock shared by every instance.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A class with which 'database-level' connections (as opposed 
 * to the internal management connection) can be retrieved from 
 * the cache.  The connections are cached by key.
 **/
class DatabaseConnectionCache
{

	/**
	 * The method returns a connection from the cache identified
	 * by the specified key.  If one doesn't yet exist, it creates
	 * it, stores it, and returns it.
	 *
	 * @param key The key with which to retrieve/store the connection.
	 * @param connectionString The connection string.
	 *
	 * @return The connection from the cache
	 **/
	public ConnectionInfo getConnection(
			String key,
			String connectionString)
		throws ConnectorException
	{
        if (StringUtil.isNullOrEmpty (key))
            throw new ConnectorException("MySqlInternalConnection",
            		"The database can't be empty.");
        
        if (StringUtil.isNullOrEmpty (connectionString))
            throw new ConnectorException("MySqlInternalConnection",
            		"The connection can't be empty.");

		synchronized (lock)
		{
			// Upper-casing makes keys case-insensitive, so "crm" and "CRM" return the same
			// connection.
			key = key.toUpperCase();
			
			// First, look for an existing connection
			
			if (connections.containsKey(key)) {
			    ConnectionInfo connectionInfo = connections.get(key);

				return connectionInfo;
			}
			
			// We didn't find it for our existing list, so try to open a new one

			try {
                PropertyParser dictionary = new PropertyParser(connectionString);

                ConnectionInfo connectionInfo = new ConnectionInfo();
                
                while (true) {
                    PropertyEntry data = dictionary.next ();

                    if (data == null)
                        break;

                    // Every name/value pair from the connection string is applied before
                    // initialize runs.
                    connectionInfo.setProperty (data.name, data.value);
                }
                
                connectionInfo.initialize ();
                
                // The connection is cached only after initialize succeeds, so a failed open leaves
                // nothing in the map and the next call tries again.
                connections.put(key, connectionInfo);
                
                return connectionInfo;
			}
			catch (Exception e)
			{
				// Any failure while parsing or initializing is rethrown as a ConnectorException
				// that carries only the message text.
				throw new ConnectorException("MySqlInternalConnection", CrmException2.messageOf (e));
			}
		}
	}

	/**
	 * Keeps a connection opened elsewhere in the pool, so closeAll closes it too.
	 **/
	public void register(ConnectionInfo connectionInfo)
	{
		synchronized (lock)
		{
			// The key is "#" plus the object's identity hash, so registering the same object twice
			// replaces its entry instead of adding a second one.
			connections.put("#" + System.identityHashCode(connectionInfo), connectionInfo);
		}
	}

	/**
	 * Closes all connections in the pool.
	 **/
	public void closeAll()
	{
		synchronized (lock)
		{
			for (Enumeration keyEnum = connections.keys(); keyEnum.hasMoreElements() ; ) 
			{
				String key = (String) keyEnum.nextElement();
				
				ConnectionInfo connectionInfo = connections.get(key);

				if (null != connectionInfo)
				{
				    // Close failures are swallowed so that one broken connection does not stop the
				    // others from closing.
				    try {
                        connectionInfo.close ();
				    }
				    catch (Exception e)
				    {
				        // (Don't care)
				    }
				}
			}
			
			// The map is emptied only after every close has been attempted.
			connections.clear();
		}
	}

	//
	// Private data
	//
	
	private Hashtable<String, ConnectionInfo> connections = new Hashtable<String, ConnectionInfo>();
	/**
	 * The lock is static, so all cache instances share one monitor even though each has its own
	 * map.
	 */
	private static Object lock = new Object();
}

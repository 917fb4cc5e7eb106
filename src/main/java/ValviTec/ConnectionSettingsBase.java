/*
 * Common base for the connection setting holders, giving them clone support and a runtime name
 * used in messages.
 */
package ValviTec;

/**
 * Base of the connection setting holders (proxy, firewall); they can be copied with clone.
 */
public class ConnectionSettingsBase implements Cloneable {
	/** The name of the platform the library runs on, for messages about missing features. */
	public String getRuntimeName() {
		return "Java";
	}
}

/*
 * Stream settings built with the fixed base value 8 and fixed flags 192, so every instance is
 * configured the same way.
 */
package ValviTec;

/**
 * Stream settings created with a fixed set of flags.
 **/
public class SocketStreamSettings extends StreamSettingsBase
{
	/**
	 * Construct the settings for the given cache and parent
	 **/
	public SocketStreamSettings(Object cache, Object parent){
		super(cache, parent, 8);
		
		setFlags(192);
	}
}

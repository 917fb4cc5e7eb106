/*
 * Holds a stream's cache, parent and kind, all fixed at construction, plus flag bits that setFlags
 * replaces as a whole rather than combining.
 */
package ValviTec;

/**
 * Settings of a stream: the cache and parent it belongs to, its kind and its flag bits.
 **/
public class StreamSettingsBase
{
	private final Object cache;
	private final Object parent;
	private final int kind;
	private int flags = 0;

	public StreamSettingsBase(Object cache, Object parent, int kind){
		this.cache = cache;
		this.parent = parent;
		this.kind = kind;
	}

	public void setFlags(int flags){
		this.flags = flags;
	}
}

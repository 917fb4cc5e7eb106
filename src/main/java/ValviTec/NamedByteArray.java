package ValviTec;

/**
 * An array of bytes together with a name that identifies it.
 */
public class NamedByteArray extends ValueBase {

	private String name = "";
	private byte[] data = new byte[0];

	/**
	 * Instantiates a new NamedByteArray using the specified name and byte array.
	 * 
	 * @param  name  the name of the array
	 * @param  data  the array
	 */
	public NamedByteArray(String name, byte[] data) {
		// Stores the given name and array as they are, including null, replacing the defaults;
		// unlike setData, the array is not copied, so later changes by the caller show through.
		this.name = name;
		this.data = data;
	}

	/**
	 * Returns the name of the NamedByteArray.
	 * 
	 * @return  the name of the NamedByteArray
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the NamedByteArray contents.
	 * 
	 * @return  the NamedByteArray contents
	 */
	public byte[] getData() {
		// Returns the stored array itself, so changes to it change this object.
		return data;
	}

	/**
	 * Sets the contents of the NamedByteArray to a copy of the given array. 
	 * 
	 * @param  value  the NamedByteArray value
	 */
	public void setData(byte[] value) {
		data = ByteUtil.copy(value);
	}

	/**
	 * Returns a copy of the NamedByteArray.
	 * 
	 * @return  a copy of the NamedByteArray
	 * @throws CloneNotSupportedException if the object's class does not support the Cloneable 
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}

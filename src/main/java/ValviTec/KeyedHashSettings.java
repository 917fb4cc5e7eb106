package ValviTec;

/**
 * Settings wrapper around a KeyDerivationEngine, which receives this object twice. Every
 * CodecException from the engine is rethrown inside WrappedException, which these methods throw
 * without declaring it.
 */
public class KeyedHashSettings implements Marker {
	
    /**
     * Hash algorithm ids 0 to 9, matching the names in getHashAlgorithmName and
     * setHashAlgorithmName.
     */
    public static final int HMAC_SHA1 = 0;
    public static final int HMAC_SHA224 = 1;
    public static final int HMAC_SHA256 = 2;
    public static final int HMAC_SHA384 = 3;
    public static final int HMAC_SHA512 = 4;
    public static final int HMAC_MD5 = 5;
    public static final int HMAC_RIPEMD160 = 6;
    public static final int SHA1 = 7;
    public static final int MD5 = 8;
    public static final int MD2 = 9;
    
    /**
     * Key derivation ids form their own numbering and reuse 0 and 1, so never compare them with
     * the hash constants.
     */
    public static final int PBKDF1 = 0;
    public static final int PBKDF2 = 1;
    /**@desc The component to interface to.
     */
    private KeyDerivationEngine engine = null;

	/**
	 * @desc The listener which acts upon events.
	 */
	private EngineEventListener listener = null;

	/**@desc the default constructor.
	 */
	public KeyedHashSettings() {
        // A null listener means fireEvent drops every event.
        this(null);
	}

	/**@desc Creates the settings with the given event listener.
	 */
	public KeyedHashSettings(EngineEventListener list) {
		this.listener = list;
		try {
			this.engine = new KeyDerivationEngine(this, this);
			// Suppress engine processing while the defaults are applied.
			this.engine.configuring = true;
        	// The defaults are HMAC_SHA1, 10000 iterations, key size 1024, empty password and
        	// salt, and PBKDF2.
        	this.engine.setFlag(false);
            this.engine.setHashAlgorithm(HMAC_SHA1);
            this.engine.setIterationCount(10000);
            this.engine.setKeySize(1024);
 
            // Password and salt start as empty arrays, not null.
            this.engine.setPassword(new byte[0]);
            this.engine.setSalt(new byte[0]);
            this.engine.setKeyDerivationAlgorithm(PBKDF2);
        } catch (CodecException e) {
            //do nothing.
        }
		// This is cleared outside the try, so the flag is reset even when one of the default
		// setters throws.
		this.engine.configuring = false;
	}

	/**@desc Sets the listener which receives events.
	 */
	public void setListener(EngineEventListener list) {
		this.listener = list;
	}

    /**@desc Gets the hash code algorithm.
     * @return the hash code algorithm.
     */
     public int getHashAlgorithm(){
        return this.engine.getHashAlgorithm();
    }
      
    /**@desc Returns the hash code value as a string.
     * @return the hash code string.
     */
    public String getHashAlgorithmName(){
        try {
        	int alg = this.getHashAlgorithm();
        	switch(alg) {
        		case HMAC_SHA1:
            		return "HMACSHA1";
        		case HMAC_SHA224:
        			return "HMACSHA224";
        		case HMAC_SHA256:
        			return "HMACSHA256";
        		case HMAC_SHA384:
        			return "HMACSHA384";
        		case HMAC_SHA512:
        			return "HMACSHA512";
        		case HMAC_MD5:
        			return "HMACMD5";
        		case HMAC_RIPEMD160:
        			return "HMACRIPEMD160";
        		case SHA1:
        			return "SHA1";
        		case MD5:
        			return "MD5";
        		case MD2:
        			return "MD2";
        		// Any id outside 0 to 9 throws a CodecException, which is then wrapped.
        		default:
        			//throw an exception.
        			throw new CodecException("The Enum value '" + alg + "' is invalid.");
        	}
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
    }
    
    /**@desc Sets the hash code algorithm.
     * @param alg the new value for the hash code algorithm.
     */
    public void setHashAlgorithm(int alg){
        try {
            this.engine.setHashAlgorithm(alg);
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
        return;
    }
    
    /**@desc Sets the hash code algorithm as a string.
     * @param alg the new value for the hash code algorithm.
     */
    public void setHashAlgorithmName(String alg){
        try {
        	// Names match ignoring case, so "hmacsha256" selects HMAC_SHA256. Null and unknown
        	// names are rejected.
        	if (alg == null)
        		throw new CodecException("The Enum string value can't be null.");
        	if (alg.equalsIgnoreCase("HMACSHA1")){
        		this.setHashAlgorithm(HMAC_SHA1);
        	} else if(alg.equalsIgnoreCase("HMACSHA224")) {
        		this.setHashAlgorithm(HMAC_SHA224);
       		} else if(alg.equalsIgnoreCase("HMACSHA256")) {
       			this.setHashAlgorithm(HMAC_SHA256);
       		} else if(alg.equalsIgnoreCase("HMACSHA384")) {
       			this.setHashAlgorithm(HMAC_SHA384);
       		} else if(alg.equalsIgnoreCase("HMACSHA512")) {
       			this.setHashAlgorithm(HMAC_SHA512);
       		} else if(alg.equalsIgnoreCase("HMACMD5")) {
       			this.setHashAlgorithm(HMAC_MD5);
       		} else if(alg.equalsIgnoreCase("HMACRIPEMD160")) {
       			this.setHashAlgorithm(HMAC_RIPEMD160);
       		} else if(alg.equalsIgnoreCase("SHA1")) {
       			this.setHashAlgorithm(SHA1);
       		} else if(alg.equalsIgnoreCase("MD5")) {
       			this.setHashAlgorithm(MD5);
       		} else if(alg.equalsIgnoreCase("MD2")) {
       			this.setHashAlgorithm(MD2);
       		} else {
     			throw new CodecException("The Enum string value '" + alg + "' is invalid.");
         	}
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
    }
    
    public int getIterationCount() {
    	return this.engine.getIterationCount();
    }
    
	/**@desc Sets the iteration count.
	 * @param iter the iteration count to set.
	 */
    public void setIterationCount(int iter) {
		try {
			this.engine.setIterationCount(iter);
		} catch (CodecException e) {
            throw new WrappedException(e);
		}
	}

	/**@desc Returns this object's raw key bytes.
     * @return the raw key bytes.
     */
    public byte[] getKeyBytes() {
    	return this.engine.getKeyBytes();
    }

    public int getKeySize() {
    	return this.engine.getKeySize();
    }
    /**
     * @desc Sets the size of the key to be derived.
     */
    public void setKeySize(int size) {
		try {
			this.engine.setKeySize(size);
		} catch (CodecException e) {
            throw new WrappedException(e);
		}
	}

    /**
     * @desc Gets the password bytes.
     */
    public byte[] getPassword() {
    	return this.engine.getPassword();
    }
    
    public void setPassword(byte[] bytes) {
    	try {
    		// The array is cloned, so changes the caller later makes to it do not reach the
    		// engine. Null is passed on as null.
    		this.engine.setPassword(bytes != null ? bytes.clone() : null);
        } catch (CodecException e) {
        	throw new WrappedException(e);
        }

    }
    
	/**@desc Sets the password bytes from part of an array.
	 * @param chunk the array containing the password bytes.
	 */
    public void setPassword(byte[] chunk, int startPos, int offset) {
    	try {
        	this.engine.setPassword(Base64Util.copyOfRange(chunk,startPos,offset));
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
	}

    /**@desc Sets the password bytes for the local class.
	 */
	public void setPasswordText(String text) {
    	try {
        	// getBytes() uses the platform default charset, so the same text can give different
        	// bytes on different hosts. A null text throws NullPointerException.
        	this.engine.setPassword(text.getBytes());
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
	}

	/**@desc Returns this object's raw salt bytes.
     * @return the raw bytes representing the salt value.
     */
    public byte[] getSalt() {
    	return this.engine.getSalt();
    }
    
    public void setSalt(byte[] bytes) {
    	try {
	    	this.engine.setSalt(bytes != null ? bytes.clone() : null);
	    	} catch (CodecException e) {
	    		throw new WrappedException(e);
	    	}
	    }

	/**@desc Sets the salt bytes from part of an array.
	 * @param chunk the array containing the salt bytes.
	 */
	public void setSalt(byte[] chunk, int startPos, int offset) {
    	try {
	    	this.engine.setSalt(Base64Util.copyOfRange(chunk,startPos,offset));
	    	} catch (CodecException e) {
	    		throw new WrappedException(e);
	    	}
	}

	/**
	 * @desc Sets the salt bytes to use.
	 */
	public void setSaltText(String text) {
    	try {
        	// getBytes() uses the platform default charset. A null text throws
        	// NullPointerException.
        	this.engine.setSalt(text.getBytes());
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
	}

	/**@desc Gets the key derivation algorithm.
	 * @return the key derivation algorithm.
	 */
	public int getKeyDerivationAlgorithm() {
		return this.engine.getKeyDerivationAlgorithm();
	}
	
    /**@desc Returns the key derivation algorithm as a string.
     * @return the key derivation algorithm string.
     */
    public String getKeyDerivationAlgorithmName(){
        try {
        	// Unknown ids throw a CodecException, which is then wrapped.
        	int alg = this.getKeyDerivationAlgorithm();
        	switch(alg) {
        		case PBKDF1:
            		return "PBKDF1";
        		case PBKDF2:
        			return "PBKDF2";
        		default:
        			//throw an exception.
        			throw new CodecException("The Enum value '" + alg + "' is invalid.");
        	}
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
    }
    
    /**@desc Sets the key derivation algorithm.
     * @param alg the new value for the key derivation algorithm.
     */
    public void setKeyDerivationAlgorithm(int alg){
        try {
            this.engine.setKeyDerivationAlgorithm(alg);
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
        return;
    }
    
    /**@desc Sets the key derivation algorithm as a string.
     * @param alg the new value for the key derivation algorithm.
     */
    public void setKeyDerivationAlgorithmName(String alg){
        try {
        	if (alg == null)
        		throw new CodecException("The Enum string value can't be null.");
        	// Names match ignoring case. Null and unknown names are rejected.
        	if (alg.equalsIgnoreCase("PBKDF1")){
        		this.setKeyDerivationAlgorithm(PBKDF1);
        	} else if(alg.equalsIgnoreCase("PBKDF2")) {
        		this.setKeyDerivationAlgorithm(PBKDF2);
       		} else {
     			throw new CodecException("The Enum string value '" + alg + "' is invalid.");
         	}
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
    }
    
	/**
	 * @desc Gets the derived key as a string.
	 */
	public String getKeyAsString(String hshAlg) {
		try {
			return this.engine.getKeyAsString(hshAlg);
		} catch (CodecException e) {
            throw new WrappedException(e);
		}
	}

	/**@desc Resets the local object's values.
	 */
	public void reset() {
    	try {
    		this.engine.reset();
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
	}
	
	/**
	 * Finishes processing on the engine.
	 */
	public void finish() {
    	try {
    		this.engine.finish();
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
	}
	
	/**@desc Frees all resources held by the local class instance.
	 */
	public void close() {
    	try {
    		// Disposal is skipped when there is no engine.
    		if (this.engine != null)
    			this.engine.dispose();
        } catch (CodecException e) {
            throw new WrappedException(e);
        }
	}

	public void fireEvent(int type, String code) {
		// Events are forwarded only while a listener is set; otherwise they are dropped.
		if (this.listener != null) {
			this.listener.onEvent(type, code);
		}

	}
	
}

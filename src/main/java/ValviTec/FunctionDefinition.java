package ValviTec;

/**
 * Definition of a function: its name, description and argument limits.
 */
abstract class FunctionDefinition {
    /**
     * Leaves description null, the argument limits at 0 and varArgs false.
     */
    protected FunctionDefinition(String name) {
        this.name = name;
    }

	/**
	 * Same as the full constructor with varArgs false.
	 */
	protected FunctionDefinition(String name, String description, int minArgs, int maxArgs) {
		this(name, description, minArgs, maxArgs, false); 
	}

    protected FunctionDefinition(String name, String description, int minArgs, int maxArgs, boolean varArgs) {
        this.name = name;
        this.description = description;
        // A zero or negative limit is not stored, so that field stays 0.
        if (minArgs>0) { this.minArgs = minArgs; }
        if (maxArgs>0) { this.maxArgs = maxArgs; }
        this.varArgs = varArgs;
    }

	/**
	 * Execute the function.
	 * 
	 * @param item the item that contained the function call.
	 * @param function the calling query function.
	 * @param values the actual values of the arguments.
	 * @param names the argument names
	 * @return the return value of the function.
	 * @throws ConnectorException if the function could not be evaluated
	 */
	public abstract String evaluate(AttributeMetadata item, QueryFunction function, String[] values, String[] names) throws ConnectorException;

	/**
	 * Subclasses override this and isWindowed; both are false by default.
	 */
	public boolean isAggregate() {
    	return false;
    }

	public boolean isWindowed() {
    	return false;
    } 
	
	public String     name;
	public String     description;
	public int        minArgs;
	public int        maxArgs;
	public boolean    varArgs;
}

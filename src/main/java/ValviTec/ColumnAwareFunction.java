package ValviTec;

import java.util.Vector;

/**
 *  Wraps a function and derives its return type and argument
 *  counts from the function's signature.
 *
 */
class ColumnAwareFunction extends FunctionDefinition
{
	protected RssFunction delegate;
	
	public ColumnAwareFunction(
		String preliminarySignature,
		RssFunction delegateFunction
		)
	{
		super(preliminarySignature);
		
		this.delegate= delegateFunction;

		this.name= preliminarySignature;
		
		// Takes the return type (default "string") and argument limits from the delegate's
		// signature.
		inspectArguments();
	}
	
	@Override
	public String evaluate(
		AttributeMetadata metadata,
		QueryFunction query,
		String[] columnNames,
		String[] columnValues
		)
		throws ConnectorException
	{
		// Only the column names and values reach the delegate.
		return delegate.call(columnNames, columnValues);
	}
	
	private void inspectArguments()
	{
		SignatureParser parser= new SignatureParser(
						StringUtil.nameOf(this.delegate));
		
		parser.parse(this.delegate.describe());
		
		
		this.description= "string";
		
		// Assume only one return type.
		Vector returns= parser.getReturns();
		if( returns.size() > 0 )
		{
			SignatureArgument arg= (SignatureArgument) returns.get(0);
			if( arg.type != null 
					&& arg.type.length() > 0 )
			{
				this.description= arg.type;
			}
		}
		
		Vector args= parser.getArguments();
		// minArgs counts the required arguments, and maxArgs all declared ones.
		this.minArgs= 0;
		this.maxArgs= args.size();
		
		boolean anyVarArgs= false;
		for( int i=0; i < args.size(); i++ )
		{
			SignatureArgument arg= (SignatureArgument) args.get(i);
			if( !arg.optional )
			{
				this.minArgs++;
			}
			
			if( arg.name.equals("*") )
			{
				anyVarArgs= true;
			}
		}		

		// A ColumnValueFunction or a FormatterBase needs one extra argument, so both limits rise by
		// one.
		if( this.delegate instanceof ColumnValueFunction )
		{
			this.minArgs++;
			this.maxArgs++;
		}
		else if( this.delegate instanceof FormatterBase )
		{
			this.minArgs++;
			this.maxArgs++;
		}
		
		if( anyVarArgs )
		{
			// A "*" argument lifts the upper limit.
			this.varArgs= true;
		}
	}
}

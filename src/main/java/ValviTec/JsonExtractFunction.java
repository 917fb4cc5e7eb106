/*
 * SQL-style function that turns a JSONPath-like argument into a slash path under /json and caches
 * that translation in a static table shared by all instances. It then runs the path against the
 * JSON through JsonPathContext. When there are matches, they come back serialized as JSON;
 * otherwise the text value is returned with surrounding quotes removed.
 */
package ValviTec;

import java.util.Hashtable;

public class JsonExtractFunction extends ScalarFunctionBase implements RssFunction {

	private static final String lock = "";
	private static Hashtable<String, String> pathCache = new Hashtable<String, String>();
	public JsonExtractFunction() {
		super();
	}

	public String describe()
    {
    	return "<rsb:info title='JSON_EXTRACT(json, jsonpath)' desc='Selects any value in a JSON array or object. " +
    	"The path to the array is specified in the jsonpath argument.  Return value is numeric or null.'>" +
    	 "<ns prefix=SqlString         name=http://www.vendor.example/formatters/string />" +
    	 "<input name='json' desc='The JSON document to extract.' required='true'/>" +
    	 "<input name='jsonpath' desc='The XPath used to select the nodes. The JSONPath must be a string constant. The values of the nodes selected will be returned in a token-separated list.' required='true'/>" +
         "<output desc='Selects any value in a JSON array or object. Return value is numeric or null.' xsi:type='string'/>" +
    	 "</rsb:info>";
    }

	@Override
	public String evaluate(String[] args) throws ConnectorException 
	{
		if (args.length < 2)
			throw ErrorFactory.create("JSON_EXTRACT", "You must set at least two parameters.");

		if(args[0] == null) return null;

		String json = args[0]; // json to test

		String jsonpath = args[1]; // json path
		
		// Relativity is judged on the argument as given, so a path starting with $ is treated as
		// relative.
		boolean isRelative = false;
		if(!jsonpath.startsWith("/"))
		{
			isRelative = true;
		}

		String newpath = "";
		if(!pathCache.containsKey(jsonpath))
		{
			synchronized(lock)
			{
				// Checked again under the lock, so two threads that miss the cache at the same
				// time build the entry only once.
				if(!pathCache.containsKey(jsonpath))
				{
					newpath = jsonpath;			
					if(newpath.startsWith("$"))
					{
						newpath = jsonpath.substring(1);			
					}else if(newpath.startsWith("x."))
					{
						newpath = jsonpath.substring(1);			
					} 

					if(newpath.startsWith(".["))
					{
						newpath = newpath.substring(1);			
					}		
					// Trace: $.a.b[0] loses $ to give .a.b[0], dots turn it into /a/b[0], brackets
					// give /a/b/[0], and the prefix gives /json/a/b/[0]. $.[1] becomes .[1], then
					// [1], and ends as /json/[1].
					newpath = newpath.replace('.', '/');
					newpath = newpath.replace("[", "/[");
					newpath = "/json" + newpath;
		 			pathCache.put(jsonpath, newpath);
				}
			}
		}

		newpath = pathCache.get(jsonpath);
 		JsonPathContext ctx = new JsonPathContext(null, new Object());
 		ctx.setStrict(true);
 		ctx.setJson(json);
		ctx.setRelative(isRelative);
		 
		JsonResult objResults = ctx.find(newpath);
 		if (objResults == null) return null;
 		if(objResults.size() > 0)
 		{
	 		ctx.selectAll(newpath);
 			String xml = ctx.toJsonString();
 			return xml;
 		}
		else
		{
			String ret = objResults.text();
			// Example: a text result "abc", quotes included, becomes abc before conversion.
			if(ret != null && ret.startsWith("\"") && ret.endsWith("\""))
			{
				ret = ret.substring(1, ret.length() - 1);
				return JsonPathContext.toStringValue(ret);
			}
			return JsonPathContext.toStringValue(ret);
		}
	}
}

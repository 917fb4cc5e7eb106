/*
 * Variable source named _request that resolves names against the HTTP request that is current when
 * the instance is built. getValue splits an optional category prefix at the first colon and sends
 * the name to the matching request lookup. getNames lists the available names filtered by a
 * wildcard pattern. setValue accepts only transfer, which writes to the request. With no current
 * request, lookups return null and the name list is empty.
 */
package ValviTec;

import java.io.IOException;
import java.util.Vector;

class RequestVariables extends VariableSource
{
    public static final String REQUEST_NAME = "_request";
    private ResponseWrapper request = null;

    public RequestVariables()
    {
        super();

        // Current request.
        request = ServletHelper.getCurrent();

        sourceName = REQUEST_NAME;
    }

    @Override
    public FormatItem createVariable(String name, boolean prototype)
    {
        // Both arguments are ignored; the new instance binds to whichever request is current at
        // that moment.
        return new RequestVariables();
    }

    @Override
    public String getValue(String item_name, boolean secure)
        throws ConnectorException
    {
        String category = "";
        String name = item_name;
        String value = null;
        // Splits at the first colon: qstring:Id gives category qstring (lowercased) and name Id;
        // without a colon the whole string is the name and category is empty.
        int pos_comma = item_name.indexOf(':');
        if (pos_comma != -1)
        {
            category = item_name.substring(0, pos_comma).toLowerCase();
            name = item_name.substring(pos_comma + 1);
        }

        if (request != null)
        {
            RecordSource parameters = request.getRequest();

            if (category.equals(""))
            {
                // body, in any case, returns the request text; a read failure becomes
                // ConnectorException with the cause's message appended.
                if (item_name.toLowerCase().equals("body"))
                {
                    try
                    {
                        return parameters.readText();
                    }
                    catch (IOException e)
                    {
                        throw new ConnectorException("_request.body", "Could not read request body." + CrmException2.messageOf(e));
                    }
                }
                // Other names without a category go to getParameter.
                value = parameters.getParameter(name);
            }
            else if (category.equals("qstring") || category.equals("querystring"))
            {
                // Query string parameter.
                value = parameters.getProperty(name);
                // Exact lookup first; if it gives null, the names from getErrors are scanned
                // ignoring case and the first match is returned.
                if (value == null)
                {
                    String[] all_names = parameters.getErrors();
                    for (int i = 0; i < all_names.length; i++)
                    {
                        if (name.equalsIgnoreCase(all_names[i]))
                        {
                            return parameters.getProperty(all_names[i]);
                        }
                    }
                }
            }
            else if (category.equals("form"))
            {
                // Form parameter.
                value = parameters.getFilePath(name);
                // Same fallback as query strings, scanning the names from getChildren.
                if (value == null)
                {
                    // Match the name ignoring case.
                    String[] all_names = parameters.getChildren();
                    for (int i = 0; i < all_names.length; i++)
                    {
                        if (name.equalsIgnoreCase(all_names[i]))
                        {
                            return parameters.getFilePath(all_names[i]);
                        }
                    }
                }
            }
            else if (category.equals("server"))
            {
                // Server parameter.
                value = parameters.lookupType(name);
                // Same fallback again, scanning the names from getHeaders.
                if (value == null)
                {
                    // Match the name ignoring case.
                    String[] all_names = parameters.getHeaders();
                    for (int i = 0; i < all_names.length; i++)
                    {
                        if (name.equalsIgnoreCase(all_names[i]))
                        {
                            return parameters.lookupType(all_names[i]);
                        }
                    }
                }
            }
            else if (category.equals("auth"))
            {
                // Authentication state.
                if (name.toLowerCase().equals("isauthenticated"))
                {
                    // auth:isauthenticated yields the string true or false; other auth names give
                    // null.
                    value = "" + parameters.hasNext();
                }
            }
            else if (category.equals("other"))
            {
                if (name.toLowerCase().equals("applicationpath"))
                {
                    // other:applicationpath yields getName2 as a string; an unknown category or
                    // name falls through to null.
                    value = "" + parameters.getName2();
                }
            }
        }

        return value;
    }

    @Override
    public Vector getNames(String pattern, boolean full)
    {
        if (pattern == null)
        {
            // A null pattern matches every name.
            pattern = "*";
        }

        Vector return_vector = new Vector();
        Vector compare_names = new Vector();
        // Always empty, so names carry only their category prefix.
        String prefix = "";

        // Fixed Names.
        String[] fixed_names = new String[] {"body"};

        if (request != null)
        {
            String[] all_children;
            // Query string parameters.
            all_children = request.getRequest().getErrors();
            for (int i = 0; i < all_children.length; i++)
            {
                // Each name carries the category that getValue accepts back, and comes from the
                // same list getValue scans, so listed names can be passed straight to it.
                String name = prefix + "qstring:" + all_children[i];
                if (HtmlUtil.matches(name, pattern))
                {
                    return_vector.add(name);
                }
            }
            // Form parameters.
            all_children = request.getRequest().getChildren();
            for (int i = 0; i < all_children.length; i++)
            {
                String name = prefix + "form:" + all_children[i];
                if (HtmlUtil.matches(name, pattern))
                {
                    return_vector.add(name);
                }
            }
            // Server parameters.
            all_children = request.getRequest().getHeaders();
            for (int i = 0; i < all_children.length; i++)
            {
                String name = prefix + "server:" + all_children[i];
                if (HtmlUtil.matches(name, pattern))
                {
                    return_vector.add(name);
                }
            }
            // Fixed names.
            for (int i = 0; i < fixed_names.length; i++)
            {
                // body is listed only when a request exists.
                String name = prefix + fixed_names[i];
                if (HtmlUtil.matches(name, pattern))
                {
                    return_vector.add(name);
                }
            }
        }
        return return_vector;
    }

    @Override
    public void setValue(String name, String value)
        throws ConnectorException
    {
        String category = "";
        String item_name = name;
        String dummy = null;
        // The category is parsed but never checked, so transfer and form:transfer both reach the
        // write.
        int pos_comma = name.indexOf(':');
        if (pos_comma != -1)
        {
            category = name.substring(0, pos_comma).toLowerCase();
            item_name = name.substring(pos_comma + 1);
        }

        if (item_name.equals("transfer"))
        {
            if (request != null)
            {
                // Without a current request the value is dropped and no error is raised.
                request.getRequest().write(value);
            }
            return;
        }

        // Any name other than transfer is rejected.
        throw new ConnectorException("rsb:item", "You cannot set this attribute of the http request.");
    }
}

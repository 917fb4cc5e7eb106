/*
 * Builds the SOAP text sent to the CRM web services and reads the metadata that comes back.
 * buildHeader opens an envelope with the authentication header. buildAttributes and buildParams
 * turn request properties into web elements, and buildFetchBody appends a body that closes the
 * envelope. endpointUrl picks the service path from the operation name. On the response side,
 * describeEntity stores the pricing precision in shared static state, then parseEntityMetadata
 * reads the metadata XML and emits each attribute through addProperty. Failures are raised as
 * tagged ConnectorExceptions from CrmFaultFactory.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CrmSoapRequestBuilder extends CrmConnection
{
	/**
	 * Placeholders: 1 is the element name, 2 the content and 3 the attribute text. The same name
	 * is used for the opening and closing tags.
	 */
	private static String elementTemplate =
		"\n            <web:%1$s %3$s>%2$s</web:%1$s>";

	/**
	 * Placeholders: 1 is the organization name, 2 the authentication type, 3 an optional ticket
	 * fragment and 4 the caller id. The envelope is left open after the header, so a body such as
	 * the one from buildFetchBody must follow to complete the document.
	 */
	protected static String envelopeTemplate =
			"\n"
			+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" \n"
			+ "  xmlns:web=\"http://schemas.microsoft.com/crm/2007/WebServices\" \n"
			+ "  xmlns:cor=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">\n"
			+ "  <soap:Header>\n"
			+ "    <CrmAuthenticationToken xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n"
			+ "      <AuthenticationType xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">%2$s</AuthenticationType>%3$s\n"
			+ "      <OrganizationName xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">%1$s</OrganizationName>\n"
			+ "      <cor:CallerId>%4$s</cor:CallerId>\n"
			+ "    </CrmAuthenticationToken>\n"
			+ "  </soap:Header>";

	protected static String ticketTemplate = "\n      <CrmTicket xmlns=\"http://schemas.microsoft.com/crm/2007/CoreTypes\">"
		+ "%1$s"
		+ "</CrmTicket>";

	protected String buildHeader(String callerId) throws ConnectorException
	{
		// Check if the callerId was specified or not.
		if (StringUtil.isNullOrEmpty(callerId))
			callerId = "00000000-0000-0000-0000-000000000000";

		// Get the ticket and use it if it's not null or empty.
		String ticket = connectionProperties.get(CrmConstants.CRM_TICKET);
		// The organization name is resolved from both the server URL and the configured
		// organization name before it is placed in the header.
		String orgName = UrlUtils.resolveOrganizationName(
			connectionProperties.get(CrmConstants.SERVER_URL),
			connectionProperties.get(CrmConstants.ORGANIZATION_NAME));

		if(!StringUtil.isNullOrEmpty(ticket))
		{
			// Authentication type 2 carries the ticket.
			return String.format(envelopeTemplate, orgName, 2, String.format(ticketTemplate, ticket), callerId);
		}

		// Authentication type 0 without a ticket.
		return String.format(envelopeTemplate, orgName, 0, "", callerId);
	}

	protected static String buildAttributes(ConnectorRequest properties)
		throws ConnectorException
	{
		return buildAttributes(properties, CrmConstants.PROPERTY_NAME, CrmConstants.PROPERTY_TYPE, CrmConstants.PROPERTY_VALUE);
	}

	private static String buildAttributes(ConnectorRequest properties, String propertyName, String propertyType, String propertyValue)
		throws ConnectorException
	{
		// Names, types and values are parallel lists read by index. If their counts differ, or no
		// names are given, the request is rejected before anything is built.
		int numAttributes = properties.getCount(propertyName);
		if ((numAttributes == 0)
				|| (numAttributes != properties.getCount(propertyType))
				|| (numAttributes != properties.getCount(propertyValue)))
		{
			throw CrmFaultFactory.formatTagged("CoreException",
				"The number of PropertyName, PropertyType, and PropertyValue attributes are not equal or not specified.");
		}

		String str = "";
		String soapAttrs = "";
		String name = "";
		String type = "";
		String text3 = "";
		Vector vector = new Vector();
		Vector vector2 = new Vector();

		for (int index = 0; index < numAttributes; index++)
		{
			name = properties.getValue(propertyName, index);
			type = properties.getValue(propertyType, index).toLowerCase();
			String value = null;

			// When the request carries a true "null:" attribute for this name, value stays null,
			// and buildElement then writes an xsi:nil element instead of reading the value.
			if(!StringUtil.toBoolean(properties.getAttribute("null:" + name), false))
			{
				value = properties.getValue(propertyValue, index);
			}

			// Check if any argument was left null or empty.
			if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(type))
				throw CrmFaultFactory.formatTagged("CoreException",
					"The PropertyName or PropertyType is null or empty");

			// Plain types are emitted at once. Owner, customer, lookup, partylist and
			// calendarrules entries are deferred: their names and indices are kept in vector and
			// vector2, and they are built in the second pass from several related properties.
			if (!type.equals("owner") && !type.equals("customer") && !type.equals("lookup") && !type.equals("partylist") && !type.equals("calendarrules"))
				str = str + buildElement(name, type, value, null);
			else
			{
				vector.add(name);
				vector2.add(index);
			}
		}

		String newName = "";
		String newType = "";
		String newValue = "";
		String logicalNames = null;

		// Second pass over the deferred entries. Empty names are skipped, and each remaining name
		// is stripped of its recognised suffix to form newName. extractReferenceValues, given the
		// whole vector and index list, returns the value in slot 0 and the logical names in slot
		// 1.
		for (int i = 0; i < vector.size(); i++)
		{
			text3 = (String)vector.get(i);
			if (!StringUtil.isNullOrEmpty(text3))
			{
				newName = "";
				newType = "";
				newValue = "";
				logicalNames = null;
				int num4 = i;
				int idx = ((Integer)vector2.get(num4)).intValue();

				type = properties.getValue(propertyType, idx).toLowerCase();
				if (text3.endsWith(CrmConstants.ID_SUFFIX))
					newName = textBefore(text3, CrmConstants.ID_SUFFIX);
				else if (text3.endsWith(CrmConstants.NAME_SUFFIX))
					newName = textBefore(text3, CrmConstants.NAME_SUFFIX);
				else if (text3.endsWith(CrmConstants.IDS_SUFFIX))
					newName = textBefore(text3, CrmConstants.IDS_SUFFIX);
				else if (text3.endsWith(CrmConstants.LOGICAL_NAME_SUFFIX))
					newName = textBefore(text3, CrmConstants.LOGICAL_NAME_SUFFIX);
				else if (text3.endsWith(CrmConstants.LOGICAL_NAMES_SUFFIX))
					newName = textBefore(text3, CrmConstants.LOGICAL_NAMES_SUFFIX);
				else if (text3.endsWith(CrmConstants.TYPE_SUFFIX))
					newName = textBefore(text3, CrmConstants.TYPE_SUFFIX);

				String[] lookupValues = null;
				if(hasTopCount(properties))
				{
					lookupValues = extractReferenceValues(properties, newName, vector, vector2, type, propertyValue);
				}
				else
				{
					lookupValues = extractReferenceValues(properties, newName, vector, vector2, type);
				}
				newValue = lookupValues[0];
				logicalNames = lookupValues[1];
				str = str + buildElement(newName, type, newValue, logicalNames);
			}
		}

		return str;
	}

	/**
	 * The parameter named value becomes partName and logicalName becomes partValue. Both are
	 * XML-escaped here, so buildElementParts receives escaped text. An empty or null value yields
	 * a nil element with no type handling at all.
	 */
	private static String buildElement(String name, String type, String value, String logicalName)
		throws ConnectorException
	{
		String[] elementParts = new String[3];
		String partName = value;
		String partValue = logicalName;

		// Check if we have to escape the value string and then do it if needed.
		if (!StringUtil.isNullOrEmpty(partName))
			partName = StringUtil.escapeXml(partName);

		// Check if we have to escape the logical name string and then do it if needed.
		if (!StringUtil.isNullOrEmpty(partValue))
			partValue = StringUtil.escapeXml(partValue);

		if (StringUtil.isNullOrEmpty(partName))
		{
			return String.format(elementTemplate, name, "", "xsi:nil=\"true\"");
		}
		elementParts = buildElementParts(name, type, partName, partValue);

		return String.format(elementTemplate, elementParts[0], elementParts[1], elementParts[2]);
	}

	private static String[] buildElementParts(String name, String type, String value, String logicalName)
		throws ConnectorException
	{
		String lowerType = type.toLowerCase();
		String partValue = value;
		String partName = name;
		String attrParts = "";

		// Datetime values are reparsed and reformatted with dateFormat, with a trailing "Z" added.
		// Any parse failure is reported as a CoreException naming the value.
		if (lowerType.equals("datetime"))
		{
			try
			{
				DateValueParser parser;
				parser = DateValueParser.parse(value, false, true);
				partValue = parser.format(dateFormat, true) + "Z";
			}
			catch (Exception ex)
			{
				throw CrmFaultFactory.formatTagged("CoreException",
						"{0} could not be parsed to a datetime.", value);
			}

		}
		else if (lowerType.equals("partylist"))
		{
			// Ids and logical names are split on the same separator and paired by position. Two
			// ids with two names give two activityparty elements, while unequal counts are
			// rejected.
			String[] ids = value.split(CrmConstants.LIST_SEPARATOR);
			partValue = "";
			if (ids.length != 0)
			{
				String[] names = logicalName.split(CrmConstants.LIST_SEPARATOR);
				if ((names.length == 0) || (ids.length != names.length))
				{
					throw CrmFaultFactory.formatTagged("CoreException",
						"The same number of attributes for '{0}_ids' and '{0}_logicalnames' must be specified.", name);
				}
				for (int i = 0; i < ids.length; i++)
				{
					partValue = partValue + "<q1:activityparty xmlns:q1=\"http://schemas.microsoft.com/crm/2007/WebServices\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"q1:activityparty\"><q1:partyid type=\"" + names[i] + "\">" + ids[i] + "</q1:partyid>" + "</q1:activityparty>";
				}
			}
		}
		else if(lowerType.equals("owner") || lowerType.equals("customer") || lowerType.equals("lookup"))
		{
			// For owner, customer and lookup types, the logical name becomes a type attribute on
			// the element. The content stays as the escaped value.
			if (!StringUtil.isNullOrEmpty(logicalName))
			{
				attrParts = "type=\"" + logicalName + "\" ";
			}
		}
		return new String[] { partName, partValue, attrParts};
	}

	protected String buildFetchBody(String fetchXml)
	{
		return String.format(fetchBodyTemplate, fetchXml);
	}

	private static String fetchBodyTemplate =
		"\n   <soap:Body>"
		+ "\n      <web:Fetch>"
		+ "\n         <web:fetchXml>%1$s"
		+ "\n         </web:fetchXml>"
		+ "\n      </web:Fetch>"
		+ "\n   </soap:Body>"
		+ "\n</soap:Envelope>";

	/**
	 * Metadata attributes are matched to entity entries by key. For each attribute key ending in
	 * "name", its referenceValue is copied onto the entity entry keyed baseName plus "_name",
	 * except for the returnedtypecode attribute of userquery and savedquery. Every entity entry is
	 * then emitted through addProperty. Any failure, including an error message reported by the
	 * parser, is rethrown as a DescribeEntityException.
	 */
	protected static void parseEntityMetadata(Hashtable entityProperties, ConnectorRequest propertySet, String response) throws ConnectorException
	{
		try
		{
			// Parse the response and prepare the data.
			MetadataParser xmlHandler = new MetadataXmlParser();
			xmlHandler.parse(response);
			String exceptionMessage = xmlHandler.getErrorMessage();

			// Throw exception in case of a failure.
			if (!StringUtil.isNullOrEmpty(exceptionMessage))
			{
				throw new Exception(exceptionMessage);
			}

			// Update the Lookup Properties with their String representation.
			Hashtable lookupProperties = xmlHandler.getAttributes();
			Hashtable tmpEntityProperties = xmlHandler.getEntities();
			Enumeration lookupEnumerator = lookupProperties.keys();
			while (lookupEnumerator.hasMoreElements())
			{
				String lookupKey = (String)lookupEnumerator.nextElement();
				if(lookupKey.endsWith("name"))
				{
					AttributeEntry attributeEntry = (AttributeEntry)lookupProperties.get(lookupKey);
					if(tmpEntityProperties.containsKey(attributeEntry.baseName + "_name"))
					{
						AttributeEntry tmp = (AttributeEntry)tmpEntityProperties.get(attributeEntry.baseName + "_name");

						// Hack for userquery/savedqueries.
						if ((tmp.entityName.toLowerCase().equals("userquery")
							|| tmp.entityName.equals("savedquery"))
							&& tmp.attributeName.toLowerCase().equals("returnedtypecode"))
						{
							continue;
						}

						tmp.referenceValue = attributeEntry.referenceValue;
					}
				}
			}

			// Create and add the entity properties to the table.
			Enumeration propertyEnumerator = tmpEntityProperties.keys();
			while (propertyEnumerator.hasMoreElements())
			{
				AttributeEntry tmp = (AttributeEntry)tmpEntityProperties.get(
					(String)propertyEnumerator.nextElement());
				addProperty(entityProperties,
						 propertySet,
						 tmp.entityName,
						 tmp.displayName,
						 tmp.typeName,
						 tmp.requiredLevel,
						 tmp.maxLength,
						 tmp.minValue,
						 tmp.maxValue,
						 tmp.attributeName,
						 tmp.precision,
						 tmp.format,
						 tmp.referenceValue,
						 tmp.options);
			}
		}
		catch (Exception ex)
		{
			throw CrmFaultFactory.formatTagged("DescribeEntityException",
				"An error ocurred during response XML parsing: {0}", StringUtil.describeException(ex));
		}
	}

	/**
	 * Emits one column of 4.0 entity metadata (or records its type in the map), the 4.0 facts
	 * laid onto the column outputs of storeColumnAttributes. The lookup message, when there is one,
	 * is the column's description.
	 */
	protected static void addProperty(Hashtable entityProperties, ConnectorRequest request, String entityName, String displayName, String typeName, String requiredLevel, int maxLength, String minValue, String maxValue, String attributeName, int precision, String format, String referenceValue, String options) throws ConnectorException
	{
		// typeName is lowercased and format is converted with a default of -1 when it is not a
		// number. entityName is passed in both entity positions.
		storeColumnAttributes(entityProperties, request, entityName, "", entityName, attributeName, attributeName, typeName.toLowerCase(),
			StringUtil.isNullOrEmpty(referenceValue) ? displayName : referenceValue, "false", precision, StringUtil.toInt(format, -1), maxLength, options);
	}

	protected static Hashtable describeEntity(ConnectorRequest entityProperties, String response) throws ConnectorException
	{
		// Create the result list, set the number of decimal places used in calculations
		// and parse the metadata of the entity.
		Hashtable list1 = new Hashtable();
		String text1 = entityProperties.getAttribute(CrmConstants.PRICING_DECIMAL_PRECISION);
		if (StringUtil.isNullOrEmpty(text1))
			throw CrmFaultFactory.formatTagged("DescribeEntityException",
				"The PricingDecimalPrecision attribute is null or empty.");

		// This overwrites the static CrmConnection.defaultOption, so the precision given here
		// applies to every later call that reads it, not just this response. The value is set
		// before parsing so that parsing already sees it.
		CrmConnection.defaultOption = StringUtil.toInt(text1);
		parseEntityMetadata(list1, entityProperties, response);

		return list1;
	}

	/**
	 * DescribeEntity and ListEntities go to the metadata service path, and all other operations go
	 * to the main service path. The path is appended directly, so baseUrl should not end with a
	 * slash.
	 */
	protected String endpointUrl(String baseUrl, String operation)
	{
		String urlPrefix = "/mscrmservices/2007/CrmService.asmx";
		if (operation.equals("DescribeEntity") || operation.equals("ListEntities"))
		{
			urlPrefix = "/mscrmservices/2007/MetadataService.asmx";
		}
		return baseUrl + urlPrefix;
	}

	/**
	 * paramtype and paramvalue are read at each paramname index, so they need at least as many
	 * entries. paramlogicalname is read by index only when at least one is present. open starts
	 * from result, so each pass rebuilds the accumulated text plus one new element.
	 */
	protected String buildParams(ConnectorRequest properties, String indent)
		throws ConnectorException
	{
		String result = "";
		for (int i = 0; i < properties.getCount("paramname"); i++)
		{
			String currentParamName = properties.getValue("paramname", i);
			String currentParamType = properties.getValue("paramtype", i);
			String currentParamValue = properties.getValue("paramvalue", i);
			String currentParamLogicalName = "";

			if (properties.getCount("paramlogicalname") > 0)
			{
				currentParamLogicalName = properties.getValue("paramlogicalname", i);
			}

			// Create the parameter and add its value. Raw XML values are inserted as they are,
			// other values are escaped.
			String open = "";
				if(!StringUtil.isNullOrEmpty(currentParamLogicalName))
				{
					open = result
						+ indent + "  "
						+ "<web:" + StringUtil.escapeXml(currentParamName) + " type=\""+ StringUtil.escapeXml(currentParamLogicalName)+"\">";
				}
				else
				{
					open = result
						+ indent + "  "
						+ "<web:" + StringUtil.escapeXml(currentParamName) + ">";
				}


			// Ordinary values are escaped and closed on the same line. Raw XML is inserted
			// unescaped: a leading space gets a line break put before it, and a line break is
			// added at the end when missing, so the closing tag starts on its own indented line.
			if (!currentParamType.toLowerCase().equals("rawxml"))
			{
				String close = StringUtil.escapeXml(currentParamValue);
				result = open
							+ close
							+ "</web:" + StringUtil.escapeXml(currentParamName) + ">\r\n";
			}
			else
			{
				if (currentParamValue.startsWith(" "))
					currentParamValue = "\r\n" + currentParamValue;
				if (!currentParamValue.endsWith("\n"))
					currentParamValue += "\r\n";

				result = open + currentParamValue + indent + "  " + "</web:" + StringUtil.escapeXml(currentParamName) + ">\r\n";
			}
		}

		return result;
	}
}

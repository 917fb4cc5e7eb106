/*
 * Streaming handler that turns entity metadata XML into attribute entries. Capture starts at an
 * Attributes or PrimaryKey element. startElement builds a slash path, and endElement copies the
 * collected text into per-attribute fields. At each closing Attribute it derives read-only status,
 * precision, scale, length and hint messages, stores the column and clears the fields. The closing
 * Attributes element marks the primary-key column. Matches on the full path keep nested Value and
 * Label elements apart.
 */
package ValviTec;

/// <summary>
/// Custom XML parser to parse the metadata
/// </summary>
class MetadataXmlParser extends MetadataParser
{
	/// <summary> 
	/// Clear the previous settings 
	/// </summary>         
	private void ResetState()
	{
		// Clears every per-attribute field after each closing Attribute. primaryKeyName and
		// optionValue are not cleared here: the primary key is needed until Attributes closes, and
		// optionValue is cleared when its label is used.
		description = "";
		displayName = "";
		logicalName = "";
		lookupMessage = "";
		schemaName = "";
		attributeType = "";
		validForCreate = "";
		validForRead = "";
		validForUpdate = "";
		readOnly = "";
		entityLogicalName = "";
		optionsText = new StringBuffer();
		targetList = new StringBuffer();
		scale = -1;
		precision = -1;
		maxLength = -1;
		precisionSource = "";
		maxValue = "";
		minValue = "";
		optionElementName = "";
		attributeOf = "";
	} 

	@Override
	public void startElement(String uri, String localName, String qName, boolean isAttribute)
	{
		// Start collecting at the attributes or the primary key element
		if (localName.equals("Attributes"))
		{
			// Capture turns on before the name is added, so these elements themselves become the
			// path root, such as "/Attributes".
			capturing = true;
		}
		if (localName.equals("PrimaryKey"))
		{
			capturing = true;
		}
		if (capturing)
		{
			// Construct the path
			String name = stripPrefix(localName);
			// Each level adds "/" plus the stripped name, and endElement removes exactly that
			// length again, so the two must use the same stripping.
			path.append("/").append(name);
			// Check if it's an Option element
			if (name.equals("Options"))
			{
				// Default element name
				optionElementName = "Option";
				// Options for status field
				if (attributeType.equals("Status"))
				{
					optionElementName = "StatusOption";
				}
				// Options for state field
				if (attributeType.equals("State"))
				{
					optionElementName = "StateOption";
				}
			}
		}
	} 
	
	
	/// <summary> 
	/// Parse the single tag 
	/// </summary> 
	@Override
	public void endElement(String uri, String localName, String qName, boolean isAttribute)
	{
		if (capturing)
		{
			try
			{
				if (localName.equals("PrimaryKey"))
				{
					// The primary-key name stays set across attributes and is only consumed when
					// Attributes closes.
					primaryKeyName = text.toString();
					capturing = false;
				}
				// Check the end of the current element for the attributes tag
				if (localName.equals("Attributes"))
				{
					// Mark the primary key
					if (!StringUtil.isNullOrEmpty(primaryKeyName) && attributes.containsKey(primaryKeyName))
					{
						((AttributeEntry)attributes.get(primaryKeyName)).isPrimaryId = "true";
					}
					// Reset for options and other information in the next entity
					capturing = false;
				}
				// Check the end of the current element for the entity name
				if (localName.equals("EntityLogicalName"))
				{
					entityLogicalName = text.toString();
				}
				// Check the end of the current element for the logical name
				if (localName.equals("LogicalName"))
				{
					logicalName = text.toString();
				}
				// Check the end of the current element for the schema name
				if (localName.equals("SchemaName"))
				{
					schemaName = text.toString();
				}
				// Check the end of the current element for the valid for creation value
				if (localName.equals("ValidForCreate"))
				{
					validForCreate = text.toString();
				}
				// Check the end of the current element for the valid for read value
				if (localName.equals("ValidForRead"))
				{
					validForRead = text.toString();
				}
				// Check the end of the current element for the valid for update value
				if (localName.equals("ValidForUpdate"))
				{
					validForUpdate = text.toString();
				}
				// Check the end of the current element for the precision value
				if (localName.equals("Precision"))
				{
					precision = StringUtil.toInt(text.toString());
				}
				// Check the end of the current element for the precision source
				if (localName.equals("PrecisionSource"))
				{
					precisionSource = text.toString();
				}
				// Check the end of the current element for the maximum value
				if (localName.equals("MaxValue"))
				{
					maxValue = text.toString();
				}
				// Check the end of the current element for the minimum value
				if (localName.equals("MinValue"))
				{
					minValue = text.toString();
				}
				// Check the end of the current element for the maximum length
				// Only strings and memos keep a maximum length.
				if (localName.equals("MaxLength"))
				{
					// MaxLength is kept only when the type is already Memo or String at this
					// point; for other types it stays at -1 unless set later.
					if (attributeType.equals("Memo") || attributeType.equals("String"))
					{
						maxLength = StringUtil.toInt(text.toString());
					}
				}
				// Check the end of the current element for the attribute type
				if (path.toString().equals("/Attributes/Attribute/AttributeType/Value"))
				{
					// Matched on the full path so that other Value elements, such as option
					// values, do not overwrite the type.
					attributeType = text.toString();
				}
				// Check the end of the current element for the description
				if (path.toString().equals("/Attributes/Attribute/Description/UserLocLabel/Label"))
				{
					description = text.toString();
				}
				// Check the end of the current element for the display name
				if (path.toString().equals("/Attributes/Attribute/DisplayName/UserLocLabel/Label"))
				{
					displayName = text.toString();
				}
				// Check the end of the current element for the target value
				if (localName.equals("Target") &&
						(attributeType.equals("Owner") ||
						 attributeType.equals("Lookup") ||
						 attributeType.equals("Customer")))
				{
					// Lookup targets build a comma-separated list and a newline-separated options
					// text. For example, targets "account" and "contact" give "account, contact"
					// and "account\ncontact\n".
					if (targetList.length() > 0)
					{
						targetList.append(", ");
					}
					targetList.append(text.toString());
					// Store the text in the options
					optionsText.append(text.toString());
					optionsText.append("\n");
				}
				// Check the end of the current element for the label
				if (path.toString().equals("/Attributes/Attribute/Options/" + optionElementName + "/Label/UserLocLabel/Label"))
				{
					// Each option label is added to the target list, and the options text gets the
					// label, a tab and the most recent option value. If the Value element comes
					// first, Value 1 and Label "Active" give "Active\t1".
					if (targetList.length() > 0)
					{
						targetList.append(", ");
					}
					targetList.append(text.toString());
					// Store the text in the options
					optionsText.append(text.toString());
					optionsText.append("\t");
					optionsText.append(optionValue);
					// The value is used up by its label, so a label without its own Value gets an
					// empty value.
					optionValue = "";
				}
				// Check the end of the current element for the option value
				if (path.toString().equals("/Attributes/Attribute/Options/" + optionElementName + "/Value"))
				{
					// Held until the matching label closes.
					optionValue = text.toString();
				}
				// Check the end of the current element for the option
				if (path.toString().equals("/Attributes/Attribute/Options/" + optionElementName))
				{
					// Store the text in the options
					optionsText.append("\n");
				}
				// Check the end of the current element for the state value
				if (path.toString().equals("/Attributes/Attribute/Options/" + optionElementName + "/State"))
				{
					// Only Status options add a tab and the state text. If the elements close in
					// the order Value, Label, State, the line becomes "Active\t1\t0\n".
					if (attributeType.equals("Status"))
					{
						// Store the text in the options
						optionsText.append("\t");
						optionsText.append(text.toString());
					}
				}
				// Check the end of the current element for the attribute of
				if (localName.equals("AttributeOf"))
				{
					attributeOf = text.toString();
				}
				// Check the end of the current element for the attribute tag
				if (localName.equals("Attribute"))
				{
					// Use the logical name
					if (!logicalName.equalsIgnoreCase(schemaName))
					{
						// After this step schemaName equals logicalName, ignoring case; it keeps
						// its own casing only when the two already matched.
						schemaName = logicalName;
					}
					// Check if the field is read-only
					readOnly = (validForCreate.equals("false") && validForUpdate.equals("false")) ? "true" : "false";
					// Check the logical datatype for money and decimal types
					if (attributeType.equals("Money") ||
							attributeType.equals("Decimal") ||
							attributeType.equals("Float") ||
							attributeType.equals("Integer"))
					{
						// Adjust the precision
						if (!attributeType.equals("Integer"))
						{
							// Integer keeps its parsed precision; Money, Decimal and Float pass it
							// through resolvePrecision with the precision source.
							precision = resolvePrecision(precision, CrmConnection.defaultOption, precisionSource);
						}
						// Store the length for the field type
						scale = computeRange(maxValue, minValue, precision);
					}
					// Update the maximum length for identifier types
					if (attributeType.equals("UniqueIdentifier") ||
							attributeType.equals("PrimaryKey"))
					{
						// Identifier, Status and State types replace any parsed length with fixed
						// CrmConnection values.
						maxLength = CrmConnection.maxNameLength;
					}
					// Update the maximum length for status types
					else if (attributeType.equals("Status"))
					{
						maxLength = CrmConnection.minRetryCount;
					}
					// Update the maximum length for state types
					else if (attributeType.equals("State"))
					{
						maxLength = CrmConnection.defaultTimeout;
					}
					// Store the reference to alert the user that the column should
					// have only one value from one of the string options.
					if (attributeType.equals("Owner") ||
							attributeType.equals("Lookup") ||
							attributeType.equals("Customer"))
					{
						// Example: schemaName "ownerid" with targets "systemuser, team" gives "The
						// ownerid_LogicalName column should have one of the following values
						// (systemuser, team)."
						lookupMessage = String.format(
								"The %1$s column should have one of the following values (%2$s).",
								schemaName + "_LogicalName",
								targetList.toString());
					}
					// Update the metadata column if it's a picklist field
					else
					{
						// Store the reference to alert the user that the column should
						// have only one value from one of the string options.
						if (attributeType.equals("Picklist") ||
								attributeType.equals("Status") ||
								attributeType.equals("State"))
						{
							// The hint is appended after a space, so an empty description becomes
							// a leading space followed by the message.
							description = description + " " + String.format(
									"The %1$s column should have one of the following values (%2$s).",
									schemaName, targetList.toString());
						}
					}
					// Check if the field is readable
					if (validForRead.equals("true"))
					{
						// Update the metadata column for the userquery entities
						if (entityLogicalName.toLowerCase().equals("userquery") || entityLogicalName.equals("savedquery"))
						{
							// For these query entities, returnedtypecode is reported as a String
							// with the description length limit.
							if (logicalName.toLowerCase().equals("returnedtypecode"))
							{
								attributeType = "String";
								maxLength = CrmConnection.maxDescriptionLength;
							}
						}
						// Attribute of not set, construct a new attribute information
						if (StringUtil.isNullOrEmpty(attributeOf))
						{
							// Plain attributes go through addAttribute along with the lookup
							// message and the primary-key name.
							addAttribute(entityLogicalName,
								  readOnly, logicalName,
								  schemaName, attributeType,
								  description, displayName,
								  scale, precision, maxLength,
								  optionsText.toString(),
								  lookupMessage,
								  primaryKeyName);
						}
						// Set the attributeof directive for the attribute
						else
						{
							// Dependent attributes are built without the lookup message or primary
							// key and are kept by logical name, so a later one with the same name
							// replaces the earlier one.
							AttributeEntry column = new AttributeEntry(
								entityLogicalName, readOnly, "false", logicalName,
								schemaName, attributeType, description, displayName,
								scale, precision, maxLength, optionsText.toString());
							column.attributeOf = attributeOf;
							dependentAttributes.put(logicalName, column);
						}
					}
					// Reset the metadata fields for the value it's currently capturing
					ResetState();
				}
				// Strip off the last XML element
				String name = stripPrefix(localName);
				// Removes the name plus its slash. This also runs for the closing Attributes or
				// PrimaryKey element, which returns the path to empty.
				path.setLength(path.length() - (name.length() + 1));
			}
			catch (Exception x)
			{
				// Report the error
				errors.append(StringUtil.describeException(x));
			}
			finally
			{
				// Text is reset after every captured closing element, so each element's text
				// starts empty.
				text = new StringBuilder();
			}
		}
	}
	
	
	//
	// Metadata column attributes
	//
	
	/// <summary>
	/// Extra attributes for the columns
	/// </summary>
	private String optionValue = "";
	/**
	 * Set by PrimaryKey and kept across attributes until Attributes closes.
	 */
	private String primaryKeyName = "";
	private String description = "";
	private String displayName = "";
	private String logicalName = "";
	private String lookupMessage = "";
	private String schemaName = "";
	private String attributeType = "";
	private String validForCreate = "";
	private String validForRead = "";
	private String validForUpdate = "";
	private String readOnly = "";
	private String entityLogicalName = "";
	private StringBuffer optionsText = new StringBuffer();
	private StringBuffer targetList = new StringBuffer();
	/**
	 * -1 means "not set" for scale, precision and maxLength; ResetState restores it.
	 */
	private int scale = -1;
	private int precision = -1;
	private int maxLength = -1;
	private String precisionSource = "";
	private String maxValue = "";
	private String minValue = "";
	private String optionElementName = "";
	private String attributeOf = "";
}

/*
 * Turns XML element events into attribute entries. While capture is on, startElement pushes each
 * element name onto the base class's path. Capture starts at an AttributeMetadata or
 * PrimaryIdAttribute element. endElement stores the collected text in a field chosen by element
 * name or by full path, then pops the path and clears the text. When AttributeMetadata closes, the
 * fields are combined into derived values and stored through the base class, and resetState clears
 * them before the next attribute.
 */
package ValviTec;

class AttributeMetadataHandler extends MetadataParser {
	private String primaryIdAttribute = "";
	private String description = "";
	private String lookupMessage = "";
	private String displayName = "";
	private String logicalName = "";
	private String schemaName = "";
	private String attributeType = "";
	private String isValidForCreate = "";
	private String isValidForRead = "";
	private String isValidForUpdate = "";
	private String isReadOnly = "";
	/**
	 * Each option adds its label, a tab, its value and, if present, a tab and its state, then a
	 * newline; lookups add one target per line. targetsText lists the same names comma-separated
	 * for the messages.
	 */
	private StringBuffer optionsText = new StringBuffer();
	private StringBuffer targetsText = new StringBuffer();
	private int maxLength = 0;
	/**
	 * -1 means unset; rangeCode is computed only for numeric types, so other types are stored with
	 * -1.
	 */
	private int rangeCode = -1;
	private int precision = -1;
	private String precisionSource = "";
	private String entityLogicalName = "";
	private String maxValue = "";
	private String minValue = "";
	private String maxLengthText = "";
	private String attributeOf = "";

	/**
	 * Must match the field initializers, or one attribute's options, targets or bounds would carry
	 * over into the next.
	 */
	private void resetState() {
		primaryIdAttribute = "";
		description = "";
		lookupMessage = "";
		displayName = "";
		logicalName = "";
		schemaName = "";
		attributeType = "";
		isValidForCreate = "";
		isValidForRead = "";
		isValidForUpdate = "";
		isReadOnly = "";
		optionsText = new StringBuffer();
		targetsText = new StringBuffer();
		maxLength = 0;
		rangeCode = -1;
		precision = -1;
		precisionSource = "";
		entityLogicalName = "";
		maxValue = "";
		minValue = "";
		maxLengthText = "";
		attributeOf = "";
	}

	@Override
	public void startElement(String namespaceUri, String localName, String qName, boolean isEmpty) {
		String nodeName = stripPrefix(localName);
		// Elements outside these blocks never enter the path, so every captured path starts with
		// /AttributeMetadata or /PrimaryIdAttribute.
		if (nodeName.equals("AttributeMetadata") ||
			nodeName.equals("PrimaryIdAttribute")) {
			capturing = true;
		}
		if (capturing) {
			path.append("/").append(nodeName);
		}
	}

	@Override
	public void endElement(String namespaceUri, String localName, String qName, boolean isEmpty) {
		if (!capturing) {
			text = new StringBuilder();
			return;
		}
		try {
			String nodeName = stripPrefix(localName);
			// Marks an entry only if the attributes map already holds this name; the name is also
			// passed to addAttribute for later attributes until resetState clears it.
			if (nodeName.equals("PrimaryIdAttribute")) {
				capturing = false;
				primaryIdAttribute = text.toString();
				if (this.attributes.containsKey(primaryIdAttribute))
					((AttributeEntry)this.attributes.get(primaryIdAttribute)).isPrimaryId = "true";
			}

			// Plain values match by element name at any depth, so a same-named nested element
			// overwrites them; the labels below match the full path to take only the
			// user-localized text.
			if (nodeName.equals("EntityLogicalName"))
				entityLogicalName = text.toString();

			if (nodeName.equals("LogicalName"))
				logicalName = text.toString();

			if (nodeName.equals("SchemaName"))
				schemaName = text.toString();

			if (nodeName.equals("AttributeType"))
				attributeType = text.toString();

			if (nodeName.equals("IsValidForCreate"))
				isValidForCreate = text.toString();

			if (nodeName.equals("IsValidForRead"))
				isValidForRead = text.toString();

			if (nodeName.equals("IsValidForUpdate"))
				isValidForUpdate = text.toString();

			if (path.toString().equals("/AttributeMetadata/Description/UserLocalizedLabel/Label"))
				description = text.toString();

			if (path.toString().equals("/AttributeMetadata/DisplayName/UserLocalizedLabel/Label"))
				displayName = text.toString();

			if (nodeName.equals("Precision"))
				precision = StringUtil.toInt(text.toString());

			if (nodeName.equals("PrecisionSource"))
				precisionSource = text.toString();

			if (nodeName.equals("MaxValue"))
				maxValue = text.toString();

			if (nodeName.equals("MinValue"))
				minValue = text.toString();

			if (nodeName.equals("MaxLength"))
				maxLength = StringUtil.toInt(text.toString());

			if (nodeName.equals("AttributeOf"))
				attributeOf = text.toString();

			// The PartyList test sees the type only if AttributeType closed earlier; otherwise
			// attributeType is still empty and the target is kept.
			if (path.toString().equals("/AttributeMetadata/Targets/string")) {
				if (!attributeType.equals("PartyList")) {
					if (targetsText.length() > 0)
						targetsText.append(", ");

					targetsText.append(text.toString());
					optionsText.append(text.toString());
					optionsText.append("\n");
				}
			}

			// Option text follows element order: Label adds the label and a tab, Value adds the
			// value, State adds a tab and the state, and closing OptionMetadata adds a newline, so
			// Label Active then Value 1 yields Active, tab, 1.
			if (attributeType.equals("Picklist") ||
				attributeType.equals("Status") ||
				attributeType.equals("State")) {
				if (path.toString().equals("/AttributeMetadata/OptionSet/Options/OptionMetadata/Label/UserLocalizedLabel/Label")) {
					if (targetsText.length() > 0)
						targetsText.append(", ");

					targetsText.append(text.toString());
					optionsText.append(text.toString());
					optionsText.append("\t");
				}

				if (path.toString().equals("/AttributeMetadata/OptionSet/Options/OptionMetadata/Value"))
					optionsText.append(text.toString());

				if (path.toString().equals("/AttributeMetadata/OptionSet/Options/OptionMetadata/State")) {
					optionsText.append("\t");
					optionsText.append(text.toString());
				}

				if (path.toString().equals("/AttributeMetadata/OptionSet/Options/OptionMetadata"))
					optionsText.append("\n");
			}

			if (nodeName.equals("AttributeMetadata")) {
				capturing = false;

				// The schema name keeps its own casing only when it equals the logical name
				// ignoring case: name/Name stays Name, name/Other becomes name.
				if (!logicalName.equalsIgnoreCase(schemaName))
					schemaName = logicalName;

				// A missing flag stays empty rather than false, so such attributes count as
				// writable.
				if (isValidForCreate.equals("false") && isValidForUpdate.equals("false"))
					isReadOnly = "true";
				else 
					isReadOnly = "false";

				if (attributeType.equals("Money") ||
					attributeType.equals("Decimal") ||
					attributeType.equals("Double"))
					precision = resolvePrecision(precision, CrmConnection.defaultOption, precisionSource);
				
				// Absent bounds get per-type defaults (for Integer, the 32-bit int limits) before
				// computeRange combines them with precision.
				if (attributeType.equals("BigInt") ||
					attributeType.equals("Double") ||
					attributeType.equals("Money") ||
					attributeType.equals("Decimal") ||
					attributeType.equals("Integer")) {
					if (attributeType.equals("BigInt")) {
						if (StringUtil.isNullOrEmpty(maxValue))
							maxValue = "9223372036854775807";

						if (StringUtil.isNullOrEmpty(minValue))
							minValue = "-9223372036854775808";
					} else if (attributeType.equals("Double") ||
							   attributeType.equals("Money") ||
							   attributeType.equals("Decimal")) {
						if (StringUtil.isNullOrEmpty(maxValue))
							maxValue = "1000000000";

						if (StringUtil.isNullOrEmpty(minValue))
							minValue = "0";
					} else if (attributeType.equals("Integer")) {
						if (StringUtil.isNullOrEmpty(maxValue))
							maxValue = "2147483647";

						if (StringUtil.isNullOrEmpty(minValue))
							minValue = "-2147483648";
					}

					rangeCode = computeRange(maxValue, minValue, precision);
				}

				if (attributeType.equals("Memo") ||
					attributeType.equals("String")) {
					if (!StringUtil.isNullOrEmpty(maxLengthText))
						maxLength = StringUtil.toInt(maxLengthText);
				}

				if (attributeType.equals("Uniqueidentifier") ||
					attributeType.equals("PrimaryKey")) {
					maxLength = CrmConnection.maxNameLength;
				} else if (attributeType.equals("Status")) {
					maxLength = CrmConnection.minRetryCount;
				} else if (attributeType.equals("State")) {
					maxLength = CrmConnection.minBatchSize;
				}

				if (attributeType.equals("Owner") ||
					attributeType.equals("Lookup") ||
					attributeType.equals("Customer")) {
					// Names the column as schemaName plus _LogicalName: schemaName parentid with
					// targets a and b gives parentid_LogicalName and (a, b).
					lookupMessage = String.format(
						"The %1$s column should have one of the following values (%2$s).",
						schemaName + "_LogicalName", targetsText.toString());
				}

				if (attributeType.equals("Picklist") ||
					attributeType.equals("Status") ||
					attributeType.equals("State")) {
					// Appended after a space, so an empty description ends up starting with a
					// space.
					description += " " + String.format(
						"The %1$s column should have one of the following values (%2$s).",
						schemaName, targetsText.toString());
				}

				// Only readable attributes are stored. Without AttributeOf, addAttribute also gets
				// the lookup message and primary id name; otherwise an entry recording attributeOf
				// goes into dependentAttributes keyed by logical name.
				if (isValidForRead.equals("true")) {
					if (StringUtil.isNullOrEmpty(attributeOf)) {
						addAttribute(entityLogicalName, isReadOnly, logicalName,
							schemaName, attributeType, description, displayName,
							rangeCode, precision, maxLength, optionsText.toString(),
							lookupMessage, primaryIdAttribute);
					} else {
						AttributeEntry attribute = new AttributeEntry(
							entityLogicalName, isReadOnly, "false", logicalName,
							schemaName, attributeType, description, displayName,
							rangeCode, precision, maxLength, optionsText.toString());
						attribute.attributeOf = attributeOf;
						this.dependentAttributes.put(logicalName, attribute);
					}
				}

				resetState();
			}
			// Drops the closing name and its slash: /AttributeMetadata/LogicalName (30 chars)
			// becomes /AttributeMetadata (18). This runs after capture ends too, emptying the path
			// when a block closes.
			int bufferLength = path.length() - (nodeName.length() + 1);
			path.setLength(bufferLength);
		} catch (Exception e) {
			errors.append(StringUtil.describeException(e));
		} finally {
			text = new StringBuilder();
		}
	}
}

/*
 * Holds one column's attribute metadata as strings and ints. Several pairs of fields carry the
 * same value under two names, so code written for either naming reads the same facts.
 */
package ValviTec;

/**
 * One column of an entity as read from its attribute metadata. The 2011 and 4.0 metadata code read
 * the same facts under their own names (logicalName/attributeName, attributeType/typeName,
 * entityLogicalName/entityName, optionsText/options); the constructor fills both.
 */
class AttributeEntry
{
   public String entityLogicalName;
   public String entityName;
   public String isReadOnly;
   public String isPrimaryId;
   public String logicalName;
   public String attributeName;
   public String schemaName;
   public String attributeType;
   public String typeName;
   public String description;
   public String displayName;
   public String rangeCode;
   public int precision;
   public int maxLength;
   public String optionsText;
   public String options;
   /**
    * The constructor does not set this field, so it stays empty unless a caller fills it.
    */
   public String targetsText = "";
   public String isValidForCreate;
   /**
    * Every column starts out readable.
    */
   public String isValidForRead = "true";
   public String baseName;
   public String attributeOf = "";
   public String referenceValue = "";
   public String requiredLevel = "";
   public String minValue = "";
   public String maxValue = "";
   public String format = "";

   public AttributeEntry(String entityLogicalName, String isReadOnly, String isPrimaryId, String logicalName, String schemaName, String attributeType, String description, String displayName, int rangeCode, int precision, int maxLength, String optionsText) {
      this.entityLogicalName = entityLogicalName;
      this.entityName = entityLogicalName;
      this.isReadOnly = isReadOnly;
      // Create validity is derived from isReadOnly: only the exact string "true" gives "false",
      // and any other value, null included, gives "true".
      this.isValidForCreate = "true".equals(isReadOnly) ? "false" : "true";
      this.isPrimaryId = isPrimaryId;
      this.logicalName = logicalName;
      this.attributeName = logicalName;
      // baseName starts out as the logical name as well.
      this.baseName = logicalName;
      this.schemaName = schemaName;
      this.attributeType = attributeType;
      this.typeName = attributeType;
      this.description = description;
      this.displayName = displayName;
      // The range code is kept as text; for example, 2 becomes "2".
      this.rangeCode = Integer.toString(rangeCode);
      this.precision = precision;
      this.maxLength = maxLength;
      this.optionsText = optionsText;
      this.options = optionsText;
   }
}

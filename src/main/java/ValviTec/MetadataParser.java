package ValviTec;

import java.util.Hashtable;

/**
 * Base of the entity-metadata parsers. A subclass gets each element's start and end with the
 * element text gathered since the last end, keeps its own path while capturing, and registers each
 * attribute with addAttribute. Attributes are kept by logical name; the column table (getEntities)
 * holds each attribute under its name and, for a lookup, owner or customer attribute, also its
 * three columns name_id, name_logicalname and name_name (name_ids, name_logicalnames and
 * name_names for a party list), typed as the attribute. Attributes that belong to another one
 * (AttributeOf) are kept apart (getAttributes).
 */
abstract class MetadataParser implements XmlParseListener
{
   protected boolean capturing = false;
   protected StringBuilder path = new StringBuilder();
   protected StringBuilder text = new StringBuilder();
   protected StringBuilder errors = new StringBuilder();
   protected Hashtable attributes = new Hashtable();
   protected Hashtable dependentAttributes = new Hashtable();
   protected Hashtable columns = new Hashtable();

   public abstract void startElement(String namespaceUri, String localName, String qName, boolean isEmpty);

   public abstract void endElement(String namespaceUri, String localName, String qName, boolean isEmpty);

   public void parse(String xml) {
      try {
         new RowReader(this).input(xml);
      }
      catch (Exception e) {
         errors.append(StringUtil.describeException(e));
      }
   }

   public String getErrorMessage() {
      return errors.toString();
   }

   public Hashtable getAttributes() {
      return dependentAttributes;
   }

   public Hashtable getEntities() {
      return columns;
   }

   protected static String stripPrefix(String name) {
      int index = name.indexOf(':');
      return index < 0 ? name : name.substring(index + 1);
   }

   /**
    * Decimal places of a money or decimal attribute: the organisation's pricing precision when the
    * source is 1 (PricingDecimalPrecision) or the attribute has none, else its own precision (source
    * 0, or 2, the currency's precision, which the metadata's Precision gives).
    */
   protected static int resolvePrecision(int precision, int defaultPrecision, String precisionSource) {
      if (!"1".equals(precisionSource) && precision >= 0) {
         return precision;
      }
      return defaultPrecision;
   }

   /** Total digits of a number column: the integer digits of its widest bound plus its decimals. */
   protected static int computeRange(String maxValue, String minValue, int precision) {
      int digits = Math.max(integerDigits(maxValue), integerDigits(minValue));
      return digits + Math.max(precision, 0);
   }

   private static int integerDigits(String value) {
      String s = value.trim();
      if (s.startsWith("-") || s.startsWith("+")) {
         s = s.substring(1);
      }
      int dot = s.indexOf('.');
      if (dot >= 0 && s.toUpperCase().indexOf('E') < 0) {
         s = s.substring(0, dot);
      }
      int e = s.toUpperCase().indexOf('E');
      if (e >= 0) {
         return Integer.parseInt(s.substring(e + 1)) + 1;
      }
      return s.length();
   }

   protected void addAttribute(String entityLogicalName, String isReadOnly, String logicalName, String schemaName, String attributeType, String description, String displayName, int rangeCode, int precision, int maxLength, String optionsText, String lookupMessage, String primaryIdAttribute) {
      String primary = logicalName.equals(primaryIdAttribute) ? "true" : "false";
      AttributeEntry entry = new AttributeEntry(entityLogicalName, isReadOnly, primary, logicalName, schemaName, attributeType, description, displayName, rangeCode, precision, maxLength, optionsText);
      attributes.put(logicalName, entry);
      boolean party = attributeType.equals("PartyList");
      if (party || attributeType.equals("Lookup") || attributeType.equals("Owner") || attributeType.equals("Customer")) {
         // typed as the attribute, so the translator and the create/update splitting treat them as its parts
         String s = party ? "s" : "";
         AttributeEntry id = new AttributeEntry(entityLogicalName, isReadOnly, "false", logicalName + "_id" + s, schemaName + "_Id" + s, attributeType, description, displayName, -1, -1, CrmConnection.maxNameLength, "");
         AttributeEntry type = new AttributeEntry(entityLogicalName, isReadOnly, "false", logicalName + "_logicalname" + s, schemaName + "_LogicalName" + s, attributeType, lookupMessage, displayName, -1, -1, 100, optionsText);
         AttributeEntry name = new AttributeEntry(entityLogicalName, "true", "false", logicalName + "_name" + s, schemaName + "_Name" + s, attributeType, description, displayName, -1, -1, 100, "");
         AttributeEntry[] parts = { id, type, name };
         for (int i = 0; i < parts.length; i++) {
            parts[i].baseName = logicalName;
            parts[i].referenceValue = lookupMessage;
            columns.put(parts[i].logicalName, parts[i]);
         }
      }
      columns.put(logicalName, entry);
   }

   public void processStart(String namespace, String elementName, String localName, boolean isEmpty) {
      startElement(namespace, localName, elementName, isEmpty);
   }

   public void processEnd(String namespace, String elementName, String localName, boolean isEmpty) {
      endElement(namespace, localName, elementName, isEmpty);
   }

   public void appendData(byte[] data) {
      text.append(new String(data, java.nio.charset.StandardCharsets.UTF_8));
   }

   public void onText(String s) {
   }

   public void onComment(String comment) {
   }

   public void onProcessingInstruction(int kind, String data) {
   }

   public void onAttributes(String name, String[] attrs) {
   }

   public void onEntityReference(String name) {
   }

   public void onCdata(String data) {
   }

   public void onDoctype(String doctype) {
   }

   public void onPrefixMapping(String prefix, String uri) {
   }

   public void onNamespaceEnd(String prefix, String uri) {
   }
}

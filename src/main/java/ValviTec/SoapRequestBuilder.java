/*
 * Builds SOAP messages for an organization web service and sends them. Request attributes are read
 * from a ConnectorRequest and turned into key/value XML by buildAttributeXml or buildParameters.
 * Both pass each value through resolveAttributeType. The pieces are dropped into the body
 * templates. buildSoapEnvelope writes the header: a timestamp, a new message id and, when a
 * signing key and key identifier are configured, an HMAC signature over that timestamp.
 * executeRequest sends the header and body either through a SecureChannel built from username,
 * password and domain, or as a signed envelope. fetchStsUrl and downloadData find the token
 * service address, and parseEntityMetadata turns a metadata response into column entries.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * The unqualified members used below (connectionProperties, dateFormat, defaultOption,
 * postEnvelope, textBefore, extractReferenceValues, hasTopCount, createTimestamps,
 * storeColumnAttributes, extractFaultReason) are not declared here, so they come from
 * CrmConnection or its ancestors; the instance field connectionProperties is the only per-object
 * state this class reads.
 */
public class SoapRequestBuilder extends CrmConnection
{

		//buildDefaultAttributes is used to extract properties and create xml for KeyValuePairOfstringanyType objects
		//buildParameters is for creating xml for KeyValuePairOfstringanyType objects from the param attributes
		//formatAttribute and resolveAttributeType are responsible for formatting/casting types/values
		
		protected static String envelopeTemplate = "\n"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"\n"
				+ "  xmlns:a=\"http://www.w3.org/2005/08/addressing\"\n"
				+ "  xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" \n"
				+ "  xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n"
				+ "  <soap:Header>\n"
				+ "    <a:Action soap:mustUnderstand=\"1\">\n"
				+ "    %5$s</a:Action>\n"
				+ "    <CallerId xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts\">%6$s</CallerId>\n"
				+ "    <a:MessageID>\n"
				+ "    urn:uuid:%4$s</a:MessageID>\n"
				+ "    <a:ReplyTo>\n"
				+ "      <a:Address>\n"
				+ "      http://www.w3.org/2005/08/addressing/anonymous</a:Address>\n"
				+ "    </a:ReplyTo>\n"
				+ "    <a:To soap:mustUnderstand=\"1\">\n"
				+ "    %2$s</a:To>\n"
				+ "    <o:Security soap:mustUnderstand=\"1\"\n"
				+ "    xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "%1$s"
				+ "%3$s"
				+ "\n    </o:Security>\n"
				+ "  </soap:Header>";
		
		/**
		 * Its single Reference points at "#_0", the u:Id that timestampTemplate gives the
		 * timestamp, so the signature covers only the timestamp; %1$s is the Base64 digest
		 * computed in buildSecurityToken.
		 */
		protected static String signedInfoTemplate = "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">" + 
				"<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></CanonicalizationMethod>" +
				"<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\"></SignatureMethod>" +
				"<Reference URI=\"#_0\">" +
				"<Transforms>" +
				"<Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></Transform>" +
				"</Transforms>" +
				"<DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></DigestMethod>" +
				"<DigestValue>%1$s</DigestValue>" +
				"</Reference>" +
			"</SignedInfo>";
		
		/**
		 * Both slots take the strings from createTimestamps, and the template itself appends the Z
		 * suffix to each.
		 */
		protected static String timestampTemplate = "<u:Timestamp xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_0\">" + 
				"<u:Created>%1$sZ</u:Created>" + 
				"<u:Expires>%2$sZ</u:Expires>" + 
				"</u:Timestamp>";
		
		/**
		 * Slot 1 takes the formatted SignedInfo, slot 2 the Base64 signature value and slot 3 the
		 * configured key identifier, in the order buildSecurityToken passes them.
		 */
		protected static String signatureTemplate = "\n<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "%1$s" //signed info
				+ "\n  <SignatureValue>%2$s</SignatureValue>" //signature value
				+ "\n  <KeyInfo>\n"
				+ "    <o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">\n"
				+ "      <o:KeyIdentifier ValueType=\"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID\">%3$s</o:KeyIdentifier>\n"
				+ "    </o:SecurityTokenReference>\n"
				+ "  </KeyInfo>\n"
				+ "</Signature>";
		
		/**
		 * Completes a message whose header comes from envelopeTemplate: that template stops after
		 * </soap:Header>, and this body supplies </soap:Envelope>. The query text is inserted
		 * without escaping.
		 */
		private static String retrieveMultipleTemplate = "\n"
				+ "  <soap:Body>\n"
				+ "    <RetrieveMultiple xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
				+ "      <query i:type=\"b:FetchExpression\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\">\n"
				+ "        <b:Query>%1$s\n"
				+ "        </b:Query>\n"
				+ "      </query>\n"
				+ "    </RetrieveMultiple>\n"
				+ "  </soap:Body>\n"
				+ "</soap:Envelope>";
		
		/**
		 * Placeholders are 1 logical name, 2 attribute pairs, 3 entity id, 4 request type and 5
		 * request name. Outside Attributes it uses the a, b, c and i prefixes without declaring
		 * them, so the enclosing document must bind them. Attributes rebinds b and c for the pairs
		 * that formatAttribute writes with those prefixes.
		 */
		protected static String organizationRequestTemplate = "\n"
		+ "  <c:OrganizationRequest i:type=\"a:%4$s\">\n"
		+ "    <a:Parameters>\n"
		+ "      <a:KeyValuePairOfstringanyType>\n"
		+ "        <b:key>Target</b:key>\n"
		+ "        <b:value i:type=\"a:Entity\">\n"
		+ "          <a:Attributes xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"
		+ "\n%2$s"
		+ "\n          </a:Attributes>\n"
		+ "          <a:EntityState i:nil=\"true\"/>\n"
		+ "          <a:FormattedValues xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>\n"
		+ "          <a:Id>%3$s</a:Id>\n"
		+ "          <a:LogicalName>%1$s</a:LogicalName>\n"
		+ "          <a:RelatedEntities xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>\n"
		+ "        </b:value>\n"
		+ "      </a:KeyValuePairOfstringanyType>\n"
		+ "    </a:Parameters>\n"
		+ "    <a:RequestId i:nil=\"true\" />\n"
		+ "    <a:RequestName>%5$s</a:RequestName>\n"
		+ "  </c:OrganizationRequest>";		
		
		/**
		 * The single slot receives the concatenated request elements. The settings are fixed:
		 * processing stops at the first failing request, and a response is returned for each one.
		 */
		private static String executeMultipleTemplate = "\n"
				+" <soap:Body>\n"
				+"   <Execute xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
				+"     <request i:type=\"a:ExecuteMultipleRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\">\n"
				+"       <a:Parameters xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n"
				+"         <a:KeyValuePairOfstringanyType>\n"
				+"           <b:key>Requests</b:key>\n"
				+"           <b:value i:type=\"c:OrganizationRequestCollection\" xmlns:c=\"http://schemas.microsoft.com/xrm/2012/Contracts\">"
				+"%1$s"
				+"\n           </b:value>\n"
				+"         </a:KeyValuePairOfstringanyType>\n"
				+"         <a:KeyValuePairOfstringanyType>\n"
				+"           <b:key>Settings</b:key>\n"
				+"           <b:value i:type=\"c:ExecuteMultipleSettings\" xmlns:c=\"http://schemas.microsoft.com/xrm/2012/Contracts\">\n"
				+"             <c:ContinueOnError>false</c:ContinueOnError>\n"
				+"             <c:ReturnResponses>true</c:ReturnResponses>\n"
				+"           </b:value>\n"
				+"         </a:KeyValuePairOfstringanyType>\n"
				+"       </a:Parameters>\n"
				+"       <a:RequestId i:nil=\"true\"/>\n"
				+"       <a:RequestName>ExecuteMultiple</a:RequestName>\n"
				+"     </request>\n"
				+"   </Execute>\n"
				+" </soap:Body>\n"
				+"</soap:Envelope>";
		
		/**
		 * Slot 1 is the key and slot 2 the whole value element, either valueTemplate or
		 * nilValueTemplate, which keeps the nil case from needing a type or namespace.
		 */
		private static String keyValuePairTemplate = "\n"
				+"               <b:KeyValuePairOfstringanyType>\n"
				+"                  <c:key>%1$s</c:key>%2$s\n"
				+"               </b:KeyValuePairOfstringanyType>";

		/**
		 * Slot 1 is the resolved type name, slot 2 the namespace bound to the d prefix and slot 3
		 * the value content, which may itself be XML such as a d:Value wrapper.
		 */
		private static String valueTemplate = "\n"
				+ "                  <c:value i:type=\"d:%1$s\" xmlns:d=\"%2$s\">%3$s</c:value>";

		private static String nilValueTemplate = "\n"
				+ "                  <c:value i:nil=\"true\" />";
		
		/**
		 * Reads the plain property name, type and value attribute lists; see
		 * buildAttributesWithSuffix for the variant that reads a second set.
		 */
		protected static String buildDefaultAttributes(ConnectorRequest nativeRequest) throws ConnectorException
		{
			return buildAttributeXml(nativeRequest, CrmConstants.PROPERTY_NAME, CrmConstants.PROPERTY_TYPE, CrmConstants.PROPERTY_VALUE);
		}

		/**
		 * Same as buildDefaultAttributes, but reads attributes whose names carry ":" plus the
		 * suffix. For example, suffix "2" reads the property name attribute followed by ":2", so
		 * one request can carry several independent attribute sets.
		 */
		protected static String buildAttributesWithSuffix(ConnectorRequest nativeRequest, String suffix) throws ConnectorException
		{
			return buildAttributeXml(nativeRequest, CrmConstants.PROPERTY_NAME + ":" + suffix, CrmConstants.PROPERTY_TYPE + ":" + suffix, CrmConstants.PROPERTY_VALUE + ":" + suffix);
		}
		
		/**
		 * Turns the parallel name, type and value lists into key/value XML in two passes. Plain
		 * types are formatted in list order first. Reference-like types are collected and
		 * formatted afterwards, so they always follow the plain attributes in the output.
		 */
		private static String buildAttributeXml(ConnectorRequest nativeRequest, String nameAttribute, String typeAttribute, String valueAttribute) throws ConnectorException
		{
			// Get the number of attribute's properties specified
			int count = nativeRequest.getCount(nameAttribute);
			// All three lists must be non-empty and of equal length because they are read by the
			// same index; for example, 3 names, 3 types and 2 values are rejected before anything
			// is built.
			if (count == 0 || count != nativeRequest.getCount(typeAttribute) || count != nativeRequest.getCount(valueAttribute))
				throw CrmFaultFactory.formatTagged("CoreException", "The number of PropertyName, PropertyType, and PropertyValue attributes are not equal or not specified.");			
			String attributeXml = "";
			String propertyName = "";
			String propertyType = "";
			String propertyValue = "";
			// Raw Vectors hold the deferred reference entries: the name and its original index,
			// kept at the same position so the type can be read back later.
			Vector entityReferenceNames = new Vector();
			Vector entityReferenceIndexes = new Vector();
			for (int i = 0; i < count; i++)
			{
				propertyName = nativeRequest.getValue(nameAttribute, i);
				// The type is lower-cased here, so the comparisons below and in
				// resolveAttributeType are case-insensitive.
				propertyType = nativeRequest.getValue(typeAttribute, i).toLowerCase();
				//a property marked as null is sent without a value
				if (StringUtil.toBoolean(nativeRequest.getAttribute("null:" + propertyName), false))
					propertyValue = null;
				else
				propertyValue = nativeRequest.getValue(valueAttribute, i);
				// This check runs after the null-flag lookup, so an empty name still reaches
				// getAttribute("null:") before being rejected.
				if (StringUtil.isNullOrEmpty(propertyName) || StringUtil.isNullOrEmpty(propertyType))
					throw CrmFaultFactory.formatTagged("CoreException", "The PropertyName or PropertyType is null or empty");
				// These five types need a second value (a logical name or a parallel list) or
				// cannot be resolved alone, so they are deferred to the second loop rather than
				// formatted directly.
				if (propertyType.equals("owner") || propertyType.equals("customer") || propertyType.equals("lookup") || propertyType.equals("partylist") || propertyType.equals("calendarrules"))
				{
					// This is a complex attribute that must be handled differently
					entityReferenceNames.add(propertyName);
					entityReferenceIndexes.add(i);
				}
				else
				{
					attributeXml += formatAttribute(propertyName, propertyType, propertyValue, null);
				}
			}	
			
			String entityReferenceName = "";
			String attributeName = "";
			String attributeType = "";
			for (int i = 0; i < entityReferenceNames.size(); i++)
			{
				entityReferenceName = (String)entityReferenceNames.get(i);
				// An empty name in the deferred list produces no output and is skipped without
				// error.
				if (StringUtil.isNullOrEmpty(entityReferenceName))
					continue;
				// Determine the entity reference type
				attributeName = "";
				// The type is read again through the stored original index, because the deferred
				// lists do not keep the type.
				attributeType = nativeRequest.getValue(typeAttribute, (int)entityReferenceIndexes.get(i)).toLowerCase();
				// Retrieve the attribute name and value
				if (entityReferenceName.endsWith(CrmConstants.REFERENCE_SUFFIX))
					attributeName = textBefore(entityReferenceName, CrmConstants.REFERENCE_SUFFIX);
				else if (entityReferenceName.endsWith(CrmConstants.ALTERNATE_REFERENCE_SUFFIX))
					attributeName = textBefore(entityReferenceName, CrmConstants.ALTERNATE_REFERENCE_SUFFIX);
				else if (entityReferenceName.endsWith(CrmConstants.EXTRA_REFERENCE_SUFFIX))
					attributeName = textBefore(entityReferenceName, CrmConstants.EXTRA_REFERENCE_SUFFIX);
				else if (entityReferenceName.endsWith(CrmConstants.ID_SUFFIX))
					attributeName = textBefore(entityReferenceName, CrmConstants.ID_SUFFIX);
				else if (entityReferenceName.endsWith(CrmConstants.LOGICAL_NAME_SUFFIX))
					attributeName = textBefore(entityReferenceName, CrmConstants.LOGICAL_NAME_SUFFIX);
				else if (entityReferenceName.endsWith(CrmConstants.LAST_REFERENCE_SUFFIX))
					attributeName = textBefore(entityReferenceName, CrmConstants.LAST_REFERENCE_SUFFIX);
				
				String[] attributeParameters;
				//check if this is a call with top count or not
				if (hasTopCount(nativeRequest))
				{
					attributeParameters = extractReferenceValues(nativeRequest, attributeName, entityReferenceNames, entityReferenceIndexes, attributeType, valueAttribute);
				}
				else
				attributeParameters = extractReferenceValues(nativeRequest, attributeName, entityReferenceNames, entityReferenceIndexes, attributeType, valueAttribute);
				// extractReferenceValues returns the main value in slot 0 and the logical name or
				// second list in slot 1, matching formatAttribute's paramValue and paramValue2.
				attributeXml += formatAttribute(attributeName, attributeType, attributeParameters[0], attributeParameters[1]);
			}
			
			return attributeXml;
		}

		/**
		 * Maps an input type to its wire type, its namespace and a possibly wrapped value,
		 * returned as {name, type, namespace, value}. A type is accepted only if its branch sets a
		 * non-empty namespace. Unknown types, and the branches that leave the namespace empty
		 * (calendarrules, managedproperty, state, virtual), end in the "could not be resolved"
		 * error.
		 */
		private static String[] resolveAttributeType(String paramName, String paramType, String paramValue, String paramValue2) throws ConnectorException
		{
			String newParamType = paramType.toLowerCase();
			String valueNamespace = "";//for example: http://www.w3.org/2001/XMLSchema, http://schemas.microsoft.com/xrm/2011/Contracts
			String newParamValue = paramValue;
			// Several input names collapse onto one wire type: bigint becomes long, integer
			// becomes int, and memo and entityname become string, all in the XML Schema namespace.
			if (newParamType.equals("bigint"))
			{
				newParamType = "long";
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("boolean"))
			{
				// Force boolean values to lower-case
				if (newParamValue != null)
				newParamValue = newParamValue.toLowerCase();
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("calendarrules"))
			{
				valueNamespace = "";
			}
			else if (newParamType.equals("datetime"))
			{
				// The wire type must keep the capital T, dateTime, so it is set explicitly after
				// the lower-casing above.
				newParamType = "dateTime";
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
				if (!StringUtil.isNullOrEmpty(newParamValue))
				{
					try
					{
						DateValueParser dateValue = DateValueParser.parse(newParamValue, false, true);
						// The parsed value is re-emitted in the inherited dateFormat with a Z
						// suffix; an empty value skips parsing and is passed through unchanged.
						newParamValue = dateValue.format(dateFormat, true) + "Z";
					}
					catch (Exception ex)
					{
						throw CrmFaultFactory.formatTagged("CoreException", "{0} could not be parsed to a datetime.", newParamValue);
					}
				}
			}
			else if (newParamType.equals("decimal"))
			{
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("double"))
			{
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("entityname")) //primitive type, used by CreateManyToManyRelationship
			{
				newParamType = "string";
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("integer"))
			{
				newParamType = "int";
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("lookup") || newParamType.equals("owner") || newParamType.equals("customer"))
			{
				valueNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts";
				// For owner and customer, the id and the logical name must both be given or both
				// be empty. Id "x" with no logical name fails, and both empty passes; lookup
				// accepts either one alone.
				if ((newParamType.equals("owner") || newParamType.equals("customer")) && (StringUtil.isNullOrEmpty(newParamValue) && !StringUtil.isNullOrEmpty(paramValue2) || !StringUtil.isNullOrEmpty(newParamValue) && StringUtil.isNullOrEmpty(paramValue2)))
					throw CrmFaultFactory.formatTagged("CoreException", "The {0}_LogicalName and {0}_Id are both required to set {0}.", paramName);
				String entityReferenceValuesXml = "";
				// An empty part becomes an i:nil element rather than an empty element. An id with
				// no logical name yields an Id element followed by a nil LogicalName.
				if (StringUtil.isNullOrEmpty(newParamValue))
					entityReferenceValuesXml = "<b:Id i:nil=\"true\"/>";
				else
					entityReferenceValuesXml = "<b:Id>" + newParamValue + "</b:Id>";
				newParamType = "EntityReference";
				if (StringUtil.isNullOrEmpty(paramValue2))
				{
					newParamValue = entityReferenceValuesXml + "<b:LogicalName i:nil=\"true\"/>";
				}
				else
				{
					newParamValue = entityReferenceValuesXml + "<b:LogicalName>" + paramValue2 + "</b:LogicalName>";
				}	
			}
			else if (newParamType.equals("managedproperty"))
			{
				valueNamespace = "";
			} 
			else if (newParamType.equals("memo"))
			{
				newParamType = "string";
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("money"))
			{
				newParamType = "Money";
				valueNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts";
				newParamValue = "<d:Value xmlns:d=\"http://schemas.microsoft.com/xrm/2011/Contracts\">" + newParamValue + "</d:Value>";
			}
			else if (newParamType.equals("partylist"))
			{
				valueNamespace = "";
				String[] ids = null;
				String[] logicalNames = null;
				
				// A missing list is reported with the same unequal-lengths message as a length
				// mismatch.
				if (paramValue == null || paramValue2 ==  null)
				{
					throw CrmFaultFactory.formatTagged("CoreException", "The array lengths of '{0}' and '{1}' are not equal.", paramName + CrmConstants.ID_SUFFIX, paramName + CrmConstants.LOGICAL_NAME_SUFFIX);
				}
				
				// Ids and logical names are paired by position. For example, "a;b" with
				// "contact;account" would give two parties, assuming the separator is ";", each
				// wrapped as an activityparty entity holding one EntityReference under
				// ACTIVITY_PARTY_KEY.
				ids = paramValue.split(CrmConstants.LIST_SEPARATOR);
				logicalNames = paramValue2.split(CrmConstants.LIST_SEPARATOR);
				// Determine the desired number of entity references
				if (ids.length != logicalNames.length)
					throw CrmFaultFactory.formatTagged("CoreException", "The array lengths of '{0}' and '{1}' are not equal.", paramName + CrmConstants.ID_SUFFIX, paramName + CrmConstants.LOGICAL_NAME_SUFFIX);
				if (ids.length != 0) // no activity party leaves the type unresolved
				{
					valueNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts";
					newParamType = "EntityCollection";
					String entityCollectionValuesXml = "";
					entityCollectionValuesXml += "<d:Entities>";
					// Add the entity references
					for (int entityReferenceIdx = 0; entityReferenceIdx < ids.length; entityReferenceIdx++)
					{
						entityCollectionValuesXml += "<d:Entity><d:Attributes><b:KeyValuePairOfstringanyType><c:key>" + CrmConstants.ACTIVITY_PARTY_KEY + "</c:key><c:value i:type=\"d:EntityReference\">";
						// Insert the GUID
						entityCollectionValuesXml += "<b:Id>" + ids[entityReferenceIdx] + "</b:Id>";
						// Insert the logical type
						if (StringUtil.isNullOrEmpty(logicalNames[entityReferenceIdx]))
							throw CrmFaultFactory.formatTagged("CoreException", "The {0}_LogicalName and {0}_Id are both required to set {0}.", paramName);
						entityCollectionValuesXml += "<b:LogicalName>" + logicalNames[entityReferenceIdx] + "</b:LogicalName>";
						entityCollectionValuesXml += "</c:value></b:KeyValuePairOfstringanyType></d:Attributes><d:LogicalName>activityparty</d:LogicalName></d:Entity>";
					}
					// Include the </d:Entities> tag
					entityCollectionValuesXml += "</d:Entities>";
					newParamValue = entityCollectionValuesXml;
				}
			}
			else if (newParamType.equals("picklist"))
			{
				newParamType = "OptionSetValue";
				valueNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts";
				// Picklist and status values are both wrapped as an OptionSetValue whose inner
				// d:Value carries the number; money uses the same wrapper under the Money type.
				newParamValue = "<d:Value xmlns:d=\"http://schemas.microsoft.com/xrm/2011/Contracts\">" + newParamValue + "</d:Value>";
			}
			else if (newParamType.equals("relationship"))
			{
				newParamType = "Relationship";				
				// The relationship name becomes the SchemaName, and PrimaryEntityRole is always
				// sent as nil.
				newParamValue = "<b:PrimaryEntityRole i:nil=\"true\" /><b:SchemaName>" + newParamValue + "</b:SchemaName>";
				valueNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts";
			}
			else if (newParamType.equals("state"))
			{
				valueNamespace = "";
			}
			else if(newParamType.equals("status"))
			{
				newParamType = "OptionSetValue";
				valueNamespace = "http://schemas.microsoft.com/xrm/2011/Contracts";
				newParamValue = "<d:Value xmlns:d=\"http://schemas.microsoft.com/xrm/2011/Contracts\">" + newParamValue + "</d:Value>";
			}
			else if (newParamType.equals("string"))
			{
				valueNamespace = "http://www.w3.org/2001/XMLSchema";
			}
			else if (newParamType.equals("guid") || newParamType.equals("uniqueidentifier")) 
			{
				// uniqueidentifier is sent as guid
				newParamType = "guid";
				valueNamespace = "http://schemas.microsoft.com/2003/10/Serialization/";
			}
			else if (newParamType.equals("virtual"))
			{
				valueNamespace = "";
			}
			
			// The original, un-lowered type is reported, so the message shows the type as the
			// caller wrote it.
			if (StringUtil.isNullOrEmpty(valueNamespace))
				throw CrmFaultFactory.formatTagged("CoreException", "The type {0} could not be resolved.", paramType);
			
			String[] returnParams = new String[4];
			returnParams[0] = paramName;
			returnParams[1] = newParamType;
			returnParams[2] = valueNamespace;
			returnParams[3] = newParamValue;
			
			return returnParams;
		}
		
		/**
		 * Escapes both values before resolution, so the XML wrappers that resolveAttributeType
		 * adds are not escaped themselves. Resolution runs even for empty values, so an unknown
		 * type fails even when the value is nil.
		 */
		private static String formatAttribute(String paramName, String paramType, String paramValue, String paramValue2) throws ConnectorException
		{
			String paramReturn = "";
			String newParamValue = paramValue;
			String newParamValue2 = paramValue2;
			if (!StringUtil.isNullOrEmpty(paramValue))
				newParamValue = StringUtil.escapeXml(paramValue);
			if (!StringUtil.isNullOrEmpty(paramValue2))
				newParamValue2 = StringUtil.escapeXml(paramValue2);
			String[] resolvedAttributes = resolveAttributeType(paramName, paramType, newParamValue, newParamValue2);
			//an empty value is sent as a nil value node
			if (StringUtil.isNullOrEmpty(newParamValue))
			{
				paramReturn = String.format(keyValuePairTemplate, resolvedAttributes[0], nilValueTemplate);
			}
			else
			paramReturn = String.format(keyValuePairTemplate, resolvedAttributes[0], String.format(valueTemplate, resolvedAttributes[1], resolvedAttributes[2], resolvedAttributes[3]));
			
			return paramReturn;
		}
		
		/**
		 * Builds pairs from the paramname, paramtype, paramvalue and optional paramlogicalname
		 * lists, wrapped in a <b:nodeSuffix> element. The xml argument is the indentation prefix:
		 * it grows by two spaces per nesting level and is trimmed back after each pair.
		 */
		protected String buildParameters(ConnectorRequest nativeRequest, String xml, String nodeSuffix) throws ConnectorException
		{
			String retXml = "";
			// The wrapper element is opened, and at the end closed, only when at least one
			// parameter exists; with none the result is an empty string.
			if (nativeRequest.getCount("paramname") > 0)
				retXml += xml + "<b:" + nodeSuffix + " xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\r\n";
			String paramName = "";
			String paramType = "";
			String paramValue = "";
			String paramValue2 = "";
			for (int i = 0; i < nativeRequest.getCount("paramname"); i++)
			{
				paramName = nativeRequest.getValue("paramname", i);
				paramType = nativeRequest.getValue("paramtype", i);
				paramValue = nativeRequest.getValue("paramvalue", i);
				paramValue2 = "";
				// Logical names align by position from index 0, so a shorter paramlogicalname list
				// leaves the later parameters with an empty second value.
				if (nativeRequest.getCount("paramlogicalname") > i)
					paramValue2 = nativeRequest.getValue("paramlogicalname", i);
				// A rawxml parameter skips escaping and type resolution, so paramValue must
				// already be well-formed XML that fits inside the pair.
				if (paramType.toLowerCase().equals("rawxml"))//the value is inserted as-is
				{	
						xml += "  ";
						retXml += xml + "<b:KeyValuePairOfstringanyType>\r\n";
						xml += "  ";
						retXml += xml + "<c:key>" + StringUtil.escapeXml(paramName) + "</c:key>\r\n";
						retXml += paramValue;
						xml = xml.substring(0, xml.length() - 2);
						retXml += xml + "</b:KeyValuePairOfstringanyType>\r\n";		
				}
				else
				{
					if (!StringUtil.isNullOrEmpty(paramValue))
						paramValue = StringUtil.escapeXml(paramValue);
					if (!StringUtil.isNullOrEmpty(paramValue2))
						paramValue2 = StringUtil.escapeXml(paramValue2);
					// Values are escaped before resolution, matching formatAttribute, so the
					// wrapped XML that resolveAttributeType builds stays intact while the user
					// text is escaped.
					String[] resolvedAttributes = resolveAttributeType(paramName, paramType, paramValue, paramValue2);
					xml += "  ";
					retXml += xml + "<b:KeyValuePairOfstringanyType>\r\n";
					xml += "  ";
					retXml += xml + "<c:key>" + StringUtil.escapeXml(resolvedAttributes[0]) + "</c:key>\r\n";
					// The type is qualified by the namespace resolveAttributeType gives (XML
					// Schema for primitives, the 2011 contracts for entity references and sets).
					retXml += xml + "<c:value i:type=\"d:" + StringUtil.escapeXml(resolvedAttributes[1]) + "\" xmlns:d=\"" + resolvedAttributes[2] + "\">\r\n";
					xml += "  ";
					retXml += xml + resolvedAttributes[3] + "\r\n";
					// Three trims of two characters undo the three additions in this branch,
					// returning xml to its indentation at loop entry.
					xml = xml.substring(0, xml.length() - 2);
					retXml += xml + "</c:value>\r\n";
					xml = xml.substring(0, xml.length() - 2);
					retXml += xml + "</b:KeyValuePairOfstringanyType>\r\n";
					xml = xml.substring(0, xml.length() - 2);
				}
			}
			// The closing tag is indented two characters less than the current prefix, so xml must
			// hold at least two characters whenever any parameter exists.
			if (nativeRequest.getCount("paramname") > 0)
			retXml += xml.substring(0, xml.length() - 2) + "</b:" + nodeSuffix + ">\r\n";
			return retXml;
		}
		
		
		// Builds the request for a bulk execute operation
		protected String buildExecuteMultipleBody(String requests)
		{
			// The requests string is placed inside the Requests value, so it must be a
			// concatenation of OrganizationRequest elements, such as ones built from
			// organizationRequestTemplate.
			return String.format(executeMultipleTemplate, requests);
		}

		// Builds the request for a RetrieveMultiple operation
		protected String buildRetrieveMultipleBody(String query) {
			return String.format(retrieveMultipleTemplate, query);
		}

		/**
		 * Creates a new unique identifier GUID.
		 * 
		 * @param nativeRequest Specifies the request object holding the new id attributes.
		 * @param name Specifies the lookup replace entry name.
		 * 
		 * @return The string value of the new unique identifier.
		 */
		protected static String createGuid(ConnectorRequest nativeRequest, String name) throws ConnectorException
		{
			// A name selects a per-entry attribute "newid:<name>"; otherwise the plain "newid"
			// attribute is read.
			String newId = "";
			if (StringUtil.isNullOrEmpty(name))
				newId = nativeRequest.getAttribute("newid");
			else
			{
				newId = nativeRequest.getAttribute("newid:" + name);
			}
			if (!StringUtil.isNullOrEmpty(newId))
			{
				// Check if the provided id is a legal guid
				String[] splits = StringUtil.split(newId, "-");
				// Only the group structure is checked: exactly five dash-separated groups of 8, 4,
				// 4, 4 and 12 characters. The characters themselves are not checked, so any text
				// with that shape is accepted.
				if (splits.length != 5 || splits[0].length() != 8 || splits[1].length() != 4 || splits[2].length() != 4 || splits[3].length() != 4 || splits[4].length() != 12)
					throw CrmFaultFactory.formatTagged("CoreException", "The new GUID {0} is illegal.", newId);
			}
			else
			{
				// Set the new id as the "00..00" guid
				newId = "00000000-0000-0000-0000-000000000000";
			}	
			return newId;
		}
		
		
		/**
		 * Executes the request at the specified ServiceURL location using the additional authentication parameters passed in.
		 * 
		 * @param config The object with the configuration information for the request.
		 * @param orgUrl The server URL string for the organization server.
		 * @param action The action that is sent in the SOAP header for the request.
		 * @param requestData The Soap Body string to be appended to the SOAP Header to create the complete request.
		 */
		protected static String executeRequest(AttributeMetadata config, String orgUrl, String action, String requestData) throws ConnectorException 
		{
			// The normalized copy is kept only for logging; the unmodified requestData is what
			// gets sent.
			String requestDataLog = StringUtil.normalizeText(requestData);
			
			String connectionName = config.get(CrmConstants.LOG_NAME);
			String connectionLabel = config.get(CrmConstants.CONNECTION_LABEL);
			
			//Initialize the credentials
			String crmAuth = config.get(CrmConstants.AUTHENTICATION);
			String username = "", password = "", domain = "";
			// Three or more ";"-separated parts are read as username;password;domain, and any
			// extra parts are ignored. A non-empty value in any other form takes the signed path
			// below, and an empty value falls through with empty credentials.
			String[] usernameParts = StringUtil.split(crmAuth, ";");
			if (usernameParts != null && usernameParts.length >= 3)
				{
					username = usernameParts[0];
					password = usernameParts[1];
					domain = usernameParts[2];
				}
			// Security data in any other form is a sign-in's token (CRM Online): the request carries
			// it in the 2011 security header, signed, as buildSoapEnvelope builds it.
			else if (!StringUtil.isNullOrEmpty(crmAuth))
				{
					SoapRequestBuilder signed = new SoapRequestBuilder();
					signed.connectionProperties = config;
					// The last segment of the action is kept because buildSoapEnvelope re-prefixes
					// it. For example, ".../IOrganizationService/Execute" becomes "Execute" and
					// then the organization-service action again. orgUrl fills the envelope's To
					// element, and the body is appended after the header. This path returns before
					// the logging block, so it is never logged.
					return postEnvelope(config, null, orgUrl, signed.buildSoapEnvelope(config.get(CrmConstants.CREDENTIALS), action.substring(action.lastIndexOf('/') + 1), orgUrl, false) + requestData);
				}
			
			boolean httpClient = false;
			// The choice depends on the configured URL attribute, not on orgUrl.
			if (StringUtil.orEmpty(config.get(CrmConstants.URL), "").startsWith("https://"))
				httpClient = true;
			
			String reqLoggerMsg = "Decrypted Message [Connection:{0}][Request]\r\n{1}\r\n";
			String resLoggerMsg = "Decrypted Message [Connection:{0}][Reponse]\r\n{1}\r\n";
			
			// SecureChannel receives the raw credentials and the body, builds the full envelope
			// itself, and is passed to postEnvelope and then used to decrypt the reply.
			SecureChannel crmSts = new SecureChannel(username, password, domain, orgUrl, action, requestData, httpClient);
			
			String crmEnvelope = crmSts.buildRequest();
			String response = "";
			try
			{
				// Post the envelope and decrypt the response
				response = crmSts.decryptResponse(postEnvelope(config, crmSts, orgUrl, crmEnvelope));
                // return the response
                return response;
			}
			catch (ConnectorException ex)			
			{
				// The exception description replaces the response, so the log shows the failure
				// text; any other exception type leaves the response empty in the log.
				response = StringUtil.describeException(ex);
				throw ex;
			}
			finally		
			{
				// Logging happens only when a log name is configured and the log level is 3 or
				// higher, and it runs on both success and failure.
				if (!StringUtil.isNullOrEmpty(connectionName) && StringUtil.toInt(config.get(CrmConstants.LOG_LEVEL), 0) >= 3)
				{
					new FileLogSink(connectionName, 3).log(3, StringUtil.format(reqLoggerMsg, connectionLabel, requestDataLog));
					new FileLogSink(connectionName, 3).log(3, StringUtil.format(resLoggerMsg, connectionLabel, response));
				}
			}	
		}
		
		/**
		 * Fetches the STS URL by downloading the organization server's WSDL and
		 *     retrieving the URL from the XML data.
		 * 
		 * @param config The object with the configuration information for the request.
		 * @param orgUrl The server URL string for the organization server.
		 * 
		 * @return A string value that contains the server URL for the STS.
		 */
		protected static String fetchStsUrl(AttributeMetadata config, String orgUrl) throws ConnectorException
		{
			// Two downloads are needed: the service WSDL names an imported WSDL, and only the
			// import holds the issuer metadata address from which the token service URL is
			// derived.
			String stsUrl = "";
			RowReader nameReader = null;
			String importURL = "";
			String serverData = "";
			// Check for a valid URL
			if (StringUtil.isNullOrEmpty(config.get(CrmConstants.URL)))
				throw CrmFaultFactory.formatTagged("CoreException", "The URL attribute is null or empty.");			
			try
			{
				String wsdlUrl = orgUrl + "?wsdl";
				// Download the data from the servers
				serverData = downloadData(config, wsdlUrl);
				// Continue processing the WSDL data to extract the STS url from the import
				nameReader = new RowReader();
				// Each row under /definitions/import is a name/value pair; the loop keeps the last
				// row named "location" when several exist.
				nameReader.load(serverData);
				nameReader.select("/definitions/import");
				int rowCount = nameReader.count();
				if (rowCount == 0)
					throw CrmFaultFactory.formatTagged("CoreException", "A valid URL could not be obtained from {0}", serverData);
				// Cycle through the returned rows
				for (int i = 0; i < rowCount;i++)
					// Check for the location attribute value
					if (nameReader.nameAt(i).equals("location"))
						importURL = nameReader.valueAt(i);
			}
			catch (Exception ex)
			{
				// Any failure in the first stage is collapsed into an empty import URL, so it
				// surfaces as the single "valid import wsdl" error that includes the downloaded
				// data.
				importURL = "";
			}
			if (StringUtil.isNullOrEmpty(importURL))
				throw CrmFaultFactory.formatTagged("CoreException", "A valid import wsdl could not be obtained from {0}", serverData);
			// Download the data from the servers
			serverData = downloadData(config, importURL);
			// Extract the STS Url from the Metadata section of the serverData
			try
			{
				RowReader pathRead = new RowReader();
				pathRead.setPath("/definitions/Policy/ExactlyOne/All/EndorsingSupportingTokens/Policy/IssuedToken/Issuer/Metadata/Metadata/MetadataSection/MetadataReference/Address");
				pathRead.load(serverData);
				String fullACS = pathRead.selectText("/definitions/Policy/ExactlyOne/All/EndorsingSupportingTokens/Policy/IssuedToken/Issuer/Metadata/Metadata/MetadataSection/MetadataReference/Address");
				// The match is case-insensitive and must start after position 0. For example,
				// "<base>/adfs/services/trust/mex" becomes
				// "<base>/adfs/services/trust/13/usernamemixed"; if the path is absent the method
				// fails.
				int startIndx = fullACS.toLowerCase().indexOf("/adfs/services/trust/mex");
				if (startIndx > 0)
				{
					stsUrl = fullACS.substring(0, startIndx);
					stsUrl += "/adfs/services/trust/13/usernamemixed";
				}
			}
			catch (Exception e)
			{
				stsUrl = "";
			}
			if (StringUtil.isNullOrEmpty(stsUrl))
				throw CrmFaultFactory.formatTagged("CoreException", "The STSUrl could not be obtained.");
			return stsUrl;
		}
		
		/**
		 * Downloads the data from the URL and return the text value of it.
		 * 
		 * @param config The object with the configuration information for the request.
		 * @param url The server URL for the location where the data is obtained.
		 * 
		 * @return The string value of the data at the URL location.
		 */
		protected static String downloadData(AttributeMetadata config, String url) throws ConnectorException
		{
			// Fetches a URL through SecurityTokenRequest and closes the request before every throw
			// and before returning.
			String data = "";
			// Download the file data from the URL
			SecurityTokenRequest tokenRequest = new SecurityTokenRequest(config);
			tokenRequest.setUrl(url);
			try
			{
				tokenRequest.execute();
			}
			catch (Exception ex)
			{
				// When the request reports a fault reason, the thrown exception carries that
				// reason text; otherwise it carries the description of the caught exception.
				String faultReason = tokenRequest.getFaultReason();
				if (!StringUtil.isNullOrEmpty(faultReason))
				{
					String fault = extractFaultReason(faultReason);
					if (StringUtil.isNullOrEmpty(fault))
						fault = faultReason;
					if (!StringUtil.isNullOrEmpty(fault))
					{
						tokenRequest.close();
						throw CrmFaultFactory.formatTagged("CoreException", faultReason);
					}
				}
				tokenRequest.close();
				throw CrmFaultFactory.formatTagged("CoreException", StringUtil.describeException(ex));
			}
			// An empty download falls back to the configured FALLBACK_DATA value, and only when
			// both are empty is the URL reported as unreachable.
			data = StringUtil.firstNonEmpty(tokenRequest.getResult(), config.get(CrmConstants.FALLBACK_DATA));
			if (StringUtil.isNullOrEmpty(data))
			{
				tokenRequest.close();
				throw CrmFaultFactory.formatTagged("CoreException", "Data could not be obtained from {0}", url);
			}
			tokenRequest.close();
			return data;
		}
		
		// Builds a soap action string for the request web service and action specified
		protected static String buildSoapAction(String action, boolean isIDiscoveryService)
		{
			// For example, action "RetrieveMultiple" with isIDiscoveryService false becomes the
			// IOrganizationService contract path followed by "/RetrieveMultiple".
			String soapAction = "";
			if (isIDiscoveryService)
				soapAction = "http://schemas.microsoft.com/xrm/2011/Contracts/Discovery/IDiscoveryService/" + action;
			else
				soapAction = "http://schemas.microsoft.com/xrm/2011/Contracts/Services/IOrganizationService/" + action;
			return soapAction;
		}
		
		// Builds the SOAP envelope around the provided request data
		protected String buildSoapEnvelope(String callerId, String action, String requestData, boolean isIDiscoveryService) throws ConnectorException
		{			
			// Needs connectionProperties to be set first, as executeRequest does on its new
			// instance. The header comes from envelopeTemplate, whose slots are 1 timestamp, 2 To
			// address, 3 auth header, 4 message id, 5 action and 6 caller id; the envelope ends
			// after </soap:Header>, so a body template that closes the envelope must follow.
			String[] times = createTimestamps();
			String securityToken = "";
			String authHeader = "";
			String requestId = "";
			// An empty caller id is replaced with a fixed constant GUID so the CallerId element is
			// never empty.
			if (StringUtil.isNullOrEmpty(callerId))
				callerId = "00000000-0000-0000-0000-000000000000";
			String soapAction = buildSoapAction(action, isIDiscoveryService);
			
			authHeader = StringUtil.orEmpty(connectionProperties.get(CrmConstants.AUTHENTICATION), "");
			
			String createdStr = times[0];
			String expiresStr = times[1];
			String timeStamp = String.format(timestampTemplate, createdStr, expiresStr);
			
			// The signature is added only when both the signing key and the key identifier are
			// configured; otherwise authHeader is just the configured authentication text.
			if (!StringUtil.isNullOrEmpty(connectionProperties.get(CrmConstants.SIGNING_KEY)) && !StringUtil.isNullOrEmpty(connectionProperties.get(CrmConstants.KEY_IDENTIFIER)))
				//Build the security token that is based on the timestamp
				securityToken = buildSecurityToken(timeStamp);
			authHeader += securityToken;
			// Build the SoapEnvelope for the request with the current information
			requestId = UUID.randomUUID().toString();
			// A new random message id is generated on each call, so two envelopes are never
			// identical even when their inputs match.
			String requestXml = String.format(envelopeTemplate, timeStamp, requestData, authHeader, requestId, soapAction, callerId);

			return requestXml;
		}
		
		/**
		 * Creates a SecurityToken obtained using the Timestamp and the configured signing key.
		 * 
		 * @param timeStampData An XML string representing the Timestamp data.
		 * 
		 * @return A string value of the security token
		 */
	    private String buildSecurityToken(String timeStampData) throws ConnectorException
	    {
	    	// Signing has two steps, and the order matters. First the timestamp text is hashed
	    	// into the digest. Then the SignedInfo containing that digest is HMAC-hashed with the
	    	// Base64-decoded signing key. Any failure, including a key that is not valid Base64,
	    	// becomes the one fixed error message.
	    	try
	    	{
	    		// Generate the digest value and encode it to Base64 string value       
	            String digestValue = StringUtil.encodeBase64(HmacUtil.hash(StringUtil.toBytes(timeStampData)));
	            // Format the SignInfo xml with the digest value
	            String signInfoXml = String.format(signedInfoTemplate, digestValue);
	            // Generate the signature value and encode it to a Base64 string value
	            String signatureValue = StringUtil.encodeBase64(HmacUtil.hash(StringUtil.toBytes(signInfoXml),
	                                                                    StringUtil.decodeBase64(connectionProperties.get(CrmConstants.SIGNING_KEY))));
	            // Build the security token completely with the current information
	            return String.format(signatureTemplate, signInfoXml, signatureValue, connectionProperties.get(CrmConstants.KEY_IDENTIFIER));
	    	}
	    	catch (Exception ex)
	    	{
	    		throw CrmFaultFactory.formatTagged("CoreException", "A security token signature could not be generated.");
	    	}
	        
	    }
	    
	    /**
	     * Works from the handler's two tables. Attribute entries whose keys end in "name" raise
	     * the maxLength of the matching "<base>_name" entity entry. Every entity entry is then
	     * emitted through addAttributeEntry. Hashtable order is not defined, so the emission order
	     * is not either.
	     */
	    protected static void parseEntityMetadata(Hashtable entities, ConnectorRequest nativeRequest, String serverData) throws ConnectorException
	    {
	    	// Parse the response for the entity attributes
			MetadataParser parser = null;
			try		
			{
				parser = new AttributeMetadataHandler();
				parser.parse(serverData);
				String parseError = parser.getErrorMessage();
				// A parser-reported error is rethrown so that it goes through the same
				// DescribeEntityException wrapping as any other failure.
				if (!StringUtil.isNullOrEmpty(parseError))
					throw new Exception(parseError);
				Hashtable hash = parser.getAttributes();
				Hashtable hash2 = parser.getEntities();
				String key = "";
				Enumeration en = hash.keys();
				while (en.hasMoreElements())
				{
					key = (String)en.nextElement();
					// Check for details attributes to resolve the maxLengths
					if (key.endsWith("name"))
					{
						AttributeEntry entry = (AttributeEntry)hash.get(key);
						// Check the entitiesList to see if the field is already included
						if (hash2.containsKey(entry.baseName + "_name"))
						{
							AttributeEntry entry2 = (AttributeEntry)hash2.get(entry.baseName + "_name");
							// The larger length wins. For example, an attribute length of 160 and
							// an entity entry of 100 leave the entity entry at 160; a smaller
							// attribute length changes nothing.
							if (entry.maxLength > entry2.maxLength)
								entry2.maxLength = entry.maxLength;
						}
					}
				}
				// Cycle through the AttributeEntry objects associated with the request
				String schemaName = "";
				String attributeType = "";
				String displayName = "";
				String description = "";
				String isValidForCreate = "";
				String isValidForRead = "";
				String rangeCode = "";
				String optionsText = "";
				String targetsText = "";
				String logicalName = "";
				String entityLogicalName = "";
				int stringMaxLength = 0;
				en = hash2.keys();
				while (en.hasMoreElements())
					{
						key = (String)en.nextElement();
						AttributeEntry entry = (AttributeEntry)hash2.get(key);
						schemaName = entry.schemaName;
						logicalName = entry.logicalName;
						attributeType = entry.attributeType;
						displayName = entry.displayName;
						description = entry.description;
						isValidForCreate = entry.isValidForCreate;
						isValidForRead = entry.isValidForRead;
						rangeCode = entry.rangeCode;
						optionsText = entry.optionsText;
						targetsText = entry.targetsText;
						stringMaxLength = entry.maxLength;
						entityLogicalName = entry.entityLogicalName;
						addAttributeEntry(entities,
							nativeRequest,
							logicalName,
							schemaName,
							attributeType,
							displayName,
							description,
							isValidForCreate,
							isValidForRead,
							optionsText,
							targetsText,
							rangeCode,
							stringMaxLength,
							entityLogicalName);
					}
			}
			catch (Exception ex)
			{
				// Every failure, including a cast error from an unexpected table value, is
				// reported as a DescribeEntityException with the cause's description.
				throw CrmFaultFactory.formatTagged("DescribeEntityException", "An error ocurred during response XML parsing: {0}", StringUtil.describeException(ex));
			}
	    }
	    
	    /**
	     * Emits one column of 2011 entity metadata (or records its type in the map): a column
	     * not valid for create is read-only, and the range code is its scale.
	     */
	    protected static void addAttributeEntry(Hashtable entities, ConnectorRequest nativeRequest, String logicalName, String schemaName, String attributeType, String displayName, String description, String isValidForCreate, String isValidForRead, String optionsText, String targetsText, String rangeCode, int maxLength, String entityLogicalName) throws ConnectorException
	    {
	    	// The entity logical name fills two argument positions, and the type is lower-cased.
	    	// Read-only is "true" only for the exact, case-sensitive text "false", so null or
	    	// "False" yield "false". A non-numeric range code becomes -1.
	    	storeColumnAttributes(entities, nativeRequest, entityLogicalName, "", entityLogicalName, logicalName, schemaName, attributeType.toLowerCase(),
	    		description, "false".equals(isValidForCreate) ? "true" : "false", -1, StringUtil.toInt(rangeCode, -1), maxLength, optionsText);
	    }

	    protected static Hashtable fetchEntityMetadata(ConnectorRequest nativeRequest, String serverData) throws ConnectorException
		{
			Hashtable entities = new Hashtable();
			// The precision attribute is required, and it is stored in the static defaultOption
			// before parsing. Because the field is static, the value is shared by all instances
			// and requests.
			String pricingDecimalPrecision = nativeRequest.getAttribute(CrmConstants.PRICING_DECIMAL_PRECISION);
			if (StringUtil.isNullOrEmpty(pricingDecimalPrecision))
				throw CrmFaultFactory.formatTagged("DescribeEntityException", "The PricingDecimalPrecision attribute is null or empty.");			
			defaultOption = StringUtil.toInt(pricingDecimalPrecision);
			parseEntityMetadata(entities, nativeRequest, serverData);
			return entities;
		}
	    
	    protected static String stripNamespacePrefix(String value)
	    {
	    	// Only the text up to the first colon is removed: "a:Entity" becomes "Entity", and
	    	// "x:y:z" becomes "y:z". A value without a colon is returned unchanged.
	    	if (value.indexOf(":") != -1)
	    		return value.substring(value.indexOf(":") + 1);
	    	return value;
	    }
	    
	    protected static String buildServiceUrl(String url)
	    {
	    	// The URL is concatenated as given, so a trailing slash on url produces
	    	// "//XRMServices".
	    	return url + "/XRMServices/2011/Organization.svc";
	    }

}

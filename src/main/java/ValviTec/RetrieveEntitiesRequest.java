/*
 * Sends a fixed SOAP Execute request for RetrieveAllEntities and turns the response into one
 * output row per entity whose logical name is not on either exclusion list. execute stores the
 * request, sets up authentication, sends the request and passes the response text to the XML
 * parser, whose start and end callbacks drive the extraction. The callbacks share state across
 * elements: a flag for whether the entity list was seen, a flag for being inside an EntityMetadata
 * pair, and the schema and logical names collected for the current entity. Parse errors are stored
 * in errorMessage rather than thrown, and are checked after the request completes.
 */
package ValviTec;

public class RetrieveEntitiesRequest extends SoapRequestBuilder implements ResponseHandler { 

/**
 * Contains the Body and the closing Envelope tag but no opening tag; on the postEnvelope path, the
 * opening part built by buildSoapEnvelope is prepended. The request sets EntityFilters to Entity
 * and RetrieveAsIfPublished to true.
 */
private static String soapRequestBody =
  "\n  <soap:Body>"+
  "\n    <Execute"+
  "\n    xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\""+
  "\n    xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"+
  "\n      <request i:type=\"a:RetrieveAllEntitiesRequest\" xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\">"+
  "\n        <a:Parameters xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">"+
  "\n          <a:KeyValuePairOfstringanyType>"+
  "\n            <b:key>EntityFilters</b:key>"+
  "\n            <b:value i:type=\"c:EntityFilters\" xmlns:c=\"http://schemas.microsoft.com/xrm/2011/Metadata\">Entity</b:value>"+
  "\n          </a:KeyValuePairOfstringanyType>"+
  "\n          <a:KeyValuePairOfstringanyType>"+
  "\n            <b:key>RetrieveAsIfPublished</b:key>"+
  "\n            <b:value i:type=\"c:boolean\" xmlns:c=\"http://www.w3.org/2001/XMLSchema\">true</b:value>"+
  "\n          </a:KeyValuePairOfstringanyType>"+
  "\n        </a:Parameters>"+
  "\n        <a:RequestId i:nil=\"true\"/>"+
  "\n        <a:RequestName>RetrieveAllEntities</a:RequestName>"+
  "\n      </request>"+
  "\n    </Execute>"+
  "\n  </soap:Body>"+
  "\n</soap:Envelope>";

/**
 * These paths must stay lowercase, because processElement lowercases the parser path before
 * comparing. Each result key/value pair in the response is one element at this path.
 */
private static String
  entityListPath = "/envelope/body/executeresponse/executeresult/results/keyvaluepairofstringanytype";

private static String
  keyPath = entityListPath + "/key";
private static String
  entityMetadataPath = entityListPath + "/value/entitymetadata";
private static String
schemaNamePath = entityMetadataPath + "/schemaname"; 
private static String
logicalNamePath = entityMetadataPath + "/logicalname";

// To retrieve DisplayName and LogicalName's
private static String metadataPath = "/envelope/body/executeresponse/response/crmmetadata/crmmetadata";
private static String metadataSchemaNamePath = metadataPath + "/schemaname";
private static String metadataLogicalNamePath = metadataPath + "/logicalname";
/**
 * Checked only while inEntityMetadata is true; a match writes the value straight to the
 * DISPLAY_NAME output of the current row.
 */
private static String displayNamePath = metadataPath + "/displayname/loclabels/loclabel/label";

/**
 * Receives the entity rows. It is assigned by execute before anything is sent, and processElement
 * writes to it, so execute must run first.
 */
private ConnectorRequest callback;

public String describe()
  {
  // Builds the XML metadata: connection inputs, timeout, proxy, firewall and log-file inputs, and
  // the single entityset output.
  StringBuffer info = new StringBuffer();

  info.append("<rsb:info " +
    "                   desc='Returns the names of all entities in MSCRM.'>");

  info.append(connectionInputDefs);

  // timeout
  info.append("<input name='timeout'           " +
    "desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' " +
    "default='60' />");

  // proxy
  info.append("<input name='proxy_server'      " +
      "desc='IP Address or host name of the proxy server used for the request.' " +
    "source='proxy_server' />" +
    "<input name='proxy_auto'        " + 
      "desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' " + 
    "source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" + 
    "<input name='proxy_port'        " +
      "desc='Port number of the proxy server.' " + 
    "source='proxy_port' />" +
    "<input name='proxy_user'        " +
      "desc='User ID used to authenticate with the proxy server.' " + 
    "source='proxy_user' />" +
    "<input name='proxy_password'    " +
      "desc='Password used to authenticate with the proxy server.' " +
    "source='proxy_password' />" + 
    "<input name='proxy_authscheme'  " +
      "desc='The proxy server&apos;s authentication scheme.'  "
      + "values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />" + 
    "<input name='proxy_authtoken'   " +
      "desc='The proxy authentication token.' />" + 
    "<input name='proxy_ssltype'     " +
      "desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>"   
    );

  // firewall 
  info.append("<input name='firewall_server'   " +
      "desc='IP Address or host name of the firewall.' " +
    "source='firewall_host' />" +
    "<input name='firewall_port'     " +
      "desc='Port number of the firewall.' " +
    "source='firewall_port' />" +
    "<input name='firewall_user'     " +
      "desc='User ID used to authenticate with the firewall.' " +
    "source='firewall_user' />" +
    "<input name='firewall_password' " +
      "desc='Password used to authenticate with the firewall.' " +
    "source='firewall_password' />" +
    "<input name='firewall_type'     " +
      "desc='The type of the firewall.' " +
        "values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");

  info.append(
    // logging
    "<input name='logfile'           " +
      "desc='The connector will log the exchange/transferred data to this file.'/>");

  info.append(
    "");
  info.append("<output name=entityset "+
    "       desc='The entity set that contains the entity.' />");

  info.append("</rsb:info>");
  return info.toString();
  }

/**
 * Retrieves all entities and adds one output row per entity.
 */
public void execute(ConnectorRequest req) throws ConnectorException {
    // callback is set first because processElement, reached from the parser callbacks, writes its
    // outputs to it.
    callback = req;
    initAuthentication(callback);
  sendRetrieveAllRequest(callback);
    // The parser callbacks record problems in errorMessage instead of throwing, and this check
    // runs after sending and parsing.
    throwIfError("ListTablesException");
}
private void sendRetrieveAllRequest( ConnectorRequest cr ) throws ConnectorException {
  // There are two transport paths. With useSoapAction, the bare body goes to executeRequest with
  // an Execute SOAP action. Otherwise, an envelope is built from the request's credentials
  // attribute and prefixed to the body before posting.
  String
      crmSoapUrl   = buildServiceUrl   (authRealm),
      soapRequest  = soapRequestBody,
      soapResponse = useSoapAction
            ? executeRequest(connectionProperties,crmSoapUrl,buildSoapAction("Execute",false),soapRequest)
            : postEnvelope(connectionProperties,null,crmSoapUrl,buildSoapEnvelope(cr.getAttribute(CrmConstants.CREDENTIALS),"Execute",crmSoapUrl,false)+soapRequest);

  initXmlParser(soapResponse);
  }

/**
 * Names collected from the current entity's metadata. They are reset to empty only after a row is
 * emitted.
 */
private String currentSchemaName  = "";
private String currentLogicalName = "";

@Override
public void processEnd(
    String fullNameList,
    String name,
    String qName,
    boolean isAttribute
    ) {
  try {
      // The path is read before super.processEnd here, but after super.processStart in
      // processStart, so both handlers compare against a path that ends with the current element.
      String tableList = pathBuffer.toString();
      String table = currentElementName;
      onElement(tableList, table, textBuffer.toString());
    super.processEnd(fullNameList, name, qName, isAttribute);
  } catch (Exception e) {
    // Exceptions are swallowed. Only the first one is kept, so later failures cannot overwrite its
    // message.
    if (StringUtil.isNullOrEmpty(errorMessage)) {
      errorMessage = StringUtil.format("The XML could not be parsed: {0}", 
        new String[] { StringUtil.describeException(e) });
    }
  }
}

@Override
public void processStart(
    String fullNameList,
    String name,
    String qName,
    boolean isAttribute
    ) {
  try {
    super.processStart(fullNameList, name, qName, isAttribute);
    String tableList = pathBuffer.toString();
    String table = currentElementName;
    checkEntityListStart(tableList, table);
  } catch (Exception e) {
    if (StringUtil.isNullOrEmpty(errorMessage)) {
      errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(e) });
    }
  }
}

/**
 * Hook that subclasses can override; by default it only delegates to processElement.
 */
protected void onElement(String tableList, String table, String value) throws ConnectorException {
  processElement(tableList, table, value);
}

/**
 * Set once the entity list path is seen at an element start and never reset; used to detect
 * responses that never reached the entity list.
 */
boolean entityListStarted = false;
/**
 * True from the end of a pair key whose value is EntityMetadata until the end of that pair
 * element.
 */
boolean inEntityMetadata = false;

private void processElement(String tableList, String table, String value) throws ConnectorException {
  // Lowercasing makes the path match case-insensitive, but the element value is still compared
  // case-sensitively, so the key must be exactly "EntityMetadata".
  String tableListToCompare = tableList.toLowerCase();

  if ((tableListToCompare.equals(keyPath)) && (value.equals("EntityMetadata"))) {
    inEntityMetadata = true;
    }
  else if (tableListToCompare.equals(entityListPath)) {
    inEntityMetadata = false;
    }
  else if (inEntityMetadata) {
    if(tableListToCompare.equals(schemaNamePath)) {
      currentSchemaName = value;
    }
    else if(tableListToCompare.equals(logicalNamePath)) {
      currentLogicalName = value;
    }
    else if (tableListToCompare.equals(displayNamePath)) {
        callback.setOutput( CrmConstants.DISPLAY_NAME, value );
    }
    else if (tableListToCompare.equals(entityMetadataPath)) {
      if (isCustomEntity(currentLogicalName)) {
        // Add the schema name if it equals the logical name ignoring case.
        // Otherwise, add the logical name.
        if (currentSchemaName.toLowerCase().equals(currentLogicalName.toLowerCase()))
          callback.setOutput( CrmConstants.ENTITY_NAME, currentSchemaName );
        else
          callback.setOutput( CrmConstants.ENTITY_NAME, currentLogicalName );

        callback.pushOutput();

        // Reset the entity name strings for the next entity.
        currentSchemaName = "";
        currentLogicalName = "";
        }
      }
    }

  // Reaching this element before the entity list was seen means the response could not be parsed.
  if (tableListToCompare.equals(CrmConstants.RESULT_PATH)) {
    if (!entityListStarted) {
      errorMessage = "Parse XML failed.";
    }
  }
}
/**
 * Runs at element start, so entityListStarted is already true before any element inside the list
 * ends and the result-path check in processElement runs.
 */
protected void checkEntityListStart(String tableList, String table) throws ConnectorException {
  if (tableList.toLowerCase().equals(entityListPath)) { 
      entityListStarted = true;
  }
}

// System entity names to be ignored.

private static String[] systemEntityNames = {
  "authorizationserver",
  "businessprocessflowinstance",
  "calendarrule",
  "complexcontrol",
  "imagedescriptor",
  "integrationstatus",
  "multientitysearch",
  "multientitysearchentities",
  "partnerapplication",
  "postregarding",
  "postrole",
  "sqlencryptionaudit",
  "systemapplicationmetadata",
  "traceassociation",
  "traceregarding",
  "userapplicationmetadata"
  };

/**
 * Second list of logical names that are never output, matched case-insensitively in the same way
 * as the first.
 */
private static String[] excludedEntityNames = {
  "lookupmapping",
  "organizationui",
  "principalattributeaccessmap",
  "principalentitymap",
  "principalobjectaccessreadsnapshot",
  "recordcountsnapshot",
  "rollupjob",
  "subscription",
  "subscriptionclients",
  "subscriptionmanuallytrackedobject",
  "subscriptionsyncinfo",
  "subscriptiontrackingdeletedobject",
  "teamtemplate",
  "workflowwaitsubscription"
  };

/**
 * Scans both lists linearly and case-insensitively, returning false on the first match and true
 * for a name found in neither. For example, "TeamTemplate" matches "teamtemplate" and is skipped.
 */
private boolean isCustomEntity(String entityName) {
  for( int i = 0; i < systemEntityNames.length; i++ ) {
    if( entityName.equalsIgnoreCase(systemEntityNames[i]) ) {
      return false;
      }
    }
  for( int i = 0; i < excludedEntityNames.length; i++ ) {
    if( entityName.equalsIgnoreCase(excludedEntityNames[i]) ) {
      return false; 
      }
    }
  return true;
  }

}

/*
 * Adds a batch of entities through one SOAP Execute call and reports each result as an output row.
 * execute stores the request, initialises authentication and calls addEntities. addEntities builds
 * one create request per request name in the index window, wraps them in a multiple-request body
 * and posts it. The response then goes to the XML parser, and processStart and processEnd feed
 * startElement and handleElement. Those two track ExecuteMultipleResponseItem and Fault elements
 * through three shared flags and push one success row per response item.
 */
package ValviTec;

/**
 * Creates entities 
 *
 */
public class AddEntities extends SoapRequestBuilder implements ResponseHandler
{
  /**
   * Set when a value element ends inside the current response item, so the item's end knows a
   * success row was already pushed; cleared at each item end.
   */
  private boolean valueWritten = false;

  /**
   * True between the start and end of an ExecuteMultipleResponseItem; handleElement only produces
   * rows while it is set.
   */
  private boolean inResponseItem = false;

  /**
   * True from a Fault start until a Fault end seen inside a response item; while set, ErrorCode
   * and Message values go to the error outputs.
   */
  private boolean inFault = false;

  /**
   * Request saved by execute so the parse callbacks, which receive no request, can write outputs
   * to it.
   */
  ConnectorRequest request;

  public String describe()
  {
    StringBuffer info = new StringBuffer();
    info
        .append("<rsb:info                          desc='Adds given entities.'>");
    info.append(connectionInputDefs);
    info.append("<input name='multiplerequestname#' desc='The name of each request in a multiple request.' required='true' />");
    info.append("<input name='entityset:*'          desc='The entity set to add to, the attribute value must match to requestname,' required='true' />");
    info.append("<input name='newid:*'              desc='The new key id of record.' />");
    info.append("<input name='propertyname:*'       desc='The name of a property to insert, the attribute value must match to requestname.' />");
    info
        .append("<input name='propertyvalue:*'      desc='The value of the property to insert. Use the index# to match the name and data, the attribute value must match to requestname.' />");
    info.append("<input name='propertytype:*'       desc='The type of property you are inserting. For example, Edm.String, the attribute value must match to requestname.' />");
    info.append("<input name='entitycount'          desc='The number of entity to add' required='true' />");
    info.append("<input name='entitystartIndex'     desc='The start index of entity to add' required='true' />");
    info.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
    info.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' />"
        + "<input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />"
        + "<input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' />"
        + "<input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' />"
        + "<input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' />"
        + "<input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' />"
        + "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" + "<input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
    info.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' />"
        + "<input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' />"
        + "<input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' />"
        + "<input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' />"
        + "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");

    info.append("");

    info.append("<output name='success'             desc='Whether or not the entity was added.' />");
    info.append("<output name='id'                  desc='Id of the new entity.' />");
    info.append("</rsb:info>");

    return info.toString();
  }

  public void execute(ConnectorRequest context) throws ConnectorException
  {
    this.request = context;
    initAuthentication(context);
    addEntities(context);
  }

  protected void addEntities(ConnectorRequest context) throws ConnectorException
  {
    // Retrieve SOAP endpoint URL.
    String crmServiceUrl = buildServiceUrl(authRealm);

    // Both bounds default to 0 through toInt's second argument. With entitystartIndex 2 and
    // entitycount 3, endIndex is 5 and indices 2, 3 and 4 are processed; a count of 0 skips the
    // loop but still sends an empty batch.
    int entityCount = StringUtil.toInt(context.getAttribute("entitycount"), 0);
    int startIndex = StringUtil.toInt(context.getAttribute("entitystartIndex"), 0);
    int endIndex = startIndex + entityCount;

    String requests = "";
    for (int index = startIndex; index < endIndex; index++)
    {
      // The request name selects which suffixed attributes belong to this entity: the entity set
      // is read from the constant followed by ':' and this name.
      String requestName = context.getValue(CrmConstants.REQUEST_NAME_INPUT, index);
      // Get EntitySet input.
      String entityset = context.getAttribute(CrmConstants.ENTITY_SET_INPUT + ":" + requestName);
      // One missing entity set aborts the whole batch before anything is sent.
      if (StringUtil.isNullOrEmpty(entityset))
      {
        throw CrmFaultFactory.formatTagged("CoreException", "The EntitySet attribute is null or empty", new Object[0]);
      }
      // Composes the entity from the input properties of this request.
      String entity = buildAttributesWithSuffix(context, requestName);

      // Each create request gets an id from createGuid for this request name, and requests are
      // concatenated in index order.
      String requestXml = buildCreateRequest(entityset, entity, SoapRequestBuilder.createGuid(context, requestName));
      requests = requests + requestXml;
    }

    String entitiesXml = buildExecuteMultipleBody(requests);

    String soapResponse = "";
    // Live ID authentication posts the body with a SOAP action through executeRequest; otherwise a
    // header envelope built from the header input is prefixed to the body and posted with
    // postEnvelope.
    if (usesLiveIdAuth)
    {
      // Get the SOAP Action URL.
      String soapAction = buildSoapAction("Execute", false);
      // Get the SOAP response.
      soapResponse = executeRequest(connectionProperties, crmServiceUrl, soapAction, entitiesXml);
    } else
    {
      String soapBody = buildSoapEnvelope(context.getAttribute(CrmConstants.HEADER_INPUT), "Execute", crmServiceUrl, false);
      // Get the SOAP response.
      soapResponse = postEnvelope(connectionProperties, null, crmServiceUrl, soapBody + entitiesXml);
    }

    // No outputs are set here; they come from the parse callbacks handling this response.
    initXmlParser(soapResponse);

    return;
  }

  private String buildCreateRequest(String entityset, String entityXml, String id)
  {
    // The five arguments fill organizationRequestTemplate's format slots in order, marking the
    // request as a CreateRequest for the Create message.
    return String.format(organizationRequestTemplate, entityset, entityXml, id, "CreateRequest", "Create");
  }

  // Parsing XML response
  @Override
  public void processEnd(String xml, String nsUri, String element, boolean hasChildElements)
  {
    try
    {
      // handleElement runs before the superclass sees the end, so it reads pathBuffer and
      // textBuffer as they stand for this element.
      handleElement(pathBuffer.toString(), nsUri, textBuffer.toString());
      super.processEnd(xml, nsUri, element, hasChildElements);
    } catch (Exception e)
    {
      // Exceptions never escape the callback; only the first failure is kept in errorMessage and
      // later ones are dropped.
      if (StringUtil.isNullOrEmpty(errorMessage))
      {
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(e) });
      }
    }
  }

  // Parsing XML response
  @Override
  public void processStart(String xml, String nsUri, String element, boolean hasChildElements)
  {
    try
    {
      // The superclass handles the start first, then startElement sees the updated pathBuffer and
      // currentElementName.
      super.processStart(xml, nsUri, element, hasChildElements);
      startElement(pathBuffer.toString(), currentElementName);
    } catch (Exception e)
    {
      if (StringUtil.isNullOrEmpty(errorMessage))
      {
        this.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[] { StringUtil.describeException(e) });
      }
    }
  }

  protected void startElement(String xml, String nsUri) throws ConnectorException
  {
    // Names are compared after removing the namespace prefix, and the comparison is
    // case-sensitive.
    String name = removeNamespacePrefix(nsUri);
    if (name.equals("ExecuteMultipleResponseItem"))
    {
      inResponseItem = true;
    }

    if (name.equals("Fault"))
    {
      inFault = true;
    }
  }

  protected void handleElement(String xml, String nsUri, String value) throws ConnectorException
  {
    String name = removeNamespacePrefix(nsUri);

    if (inResponseItem)
    {
      // Each value element ending inside an item pushes a row with success true and the element
      // text as id.
      if (name.equals("value"))
      {
        valueWritten = true;
        request.setOutput("success", "true");
        request.setOutput(CrmConstants.ID_OUTPUT, value);
        request.pushOutput();
      } else if (name.equals("ExecuteMultipleResponseItem"))
      {
        // An item that ends without a value yields a row with only success false, so every
        // response item produces at least one row. Example: items returning abc and then a fault
        // give rows (true, abc) and (false).
        if (!valueWritten)
        {
          request.setOutput("success", "false");
          request.pushOutput();
        }
        inResponseItem = false;
        valueWritten = false;
      }

      else if (name.equals("Fault"))
      {
        // A Fault only clears inFault when it ends inside a response item.
        inFault = false;
      }
    }

    // Error outputs are only set here, with no pushOutput call.
    if (inFault)
    {
      if (name.equals("ErrorCode"))
      {
        request.setOutput("errors_statuscode", value);
      }
      if (name.equals("Message"))
      {
        request.setOutput("errors_message", value);
      }
    }
  }
}

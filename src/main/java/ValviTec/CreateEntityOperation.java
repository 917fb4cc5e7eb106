/*
 * Creates a record through a SOAP Create call and reports the result. execute must run first: it
 * keeps the request, sets up authentication on the base class, and then createEntity fills the
 * template, sends it, and passes the response to initXmlParser. During parsing, each element end
 * reaches processEnd and then handleElement, which writes output rows to the kept request. The
 * created flag carries state between those callbacks so that the request gets only one result row.
 */
package ValviTec;

public class CreateEntityOperation extends SoapRequestBuilder implements ResponseHandler {
   private ConnectorRequest request;
   private boolean created = false;
   /**
    * Positional slots: %1$s is the logical name, %2$s the attribute XML and %3$s the record id.
    * The template holds only the body and the closing Envelope tag. In the postEnvelope branch,
    * the envelope opening from buildSoapEnvelope is prepended to it.
    */
   private static String CREATE_TEMPLATE = "\n  <soap:Body>\n      <Create xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n         <entity xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\">\n            <b:Attributes xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\n%2$s\n            </b:Attributes>\n            <b:EntityState i:nil=\"true\"/>\n            <b:FormattedValues xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>\n            <b:Id>%3$s</b:Id>\n            <b:LogicalName>%1$s</b:LogicalName>\n            <b:RelatedEntities xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"/>\n         </entity>\n      </Create>\n   </soap:Body>\n</soap:Envelope>";

   /**
    * Returns the operation's metadata as rsb:info XML, with the shared connection inputs from
    * connectionInputDefs placed first. Indexed inputs share a # suffix, so propertyname1 pairs
    * with propertyvalue1 and propertytype1.
    */
   public String describe() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<rsb:info                     desc='Adds a given entity.'>");
      buffer.append(connectionInputDefs);
      buffer.append("<input name='entityset'       desc='The entity set to add to.' required='true' />");
      buffer.append("<input name='newid'           desc='The new key id of record.' />");
      buffer.append("<input name='propertyname#'   desc='The name of a property to insert.' />");
      buffer.append("<input name='propertyvalue#'  desc='The value of the property to insert. Use the index# to match the name and data.' />");
      buffer.append("<input name='propertytype#'   desc='The type of property you are inserting. For example, Edm.String.' />");
      buffer.append("<input name='timeout'           desc='Timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
      buffer.append("<input name='proxy_server'      desc='IP Address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not Proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='Port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='User ID used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='Password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The proxy server&apos;s authentication scheme.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The proxy server&apos;s SSL type.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
      buffer.append("<input name='firewall_server'   desc='IP Address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='Port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='User ID used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='Password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
      buffer.append("");
      buffer.append("<output name='success'  desc='Whether or not the entity was deleted.' />");
      buffer.append("<output name='id'       desc='Id of the new entity.' />");
      buffer.append("</rsb:info>");
      return buffer.toString();
   }

   /**
    * Order matters: authentication must be initialised before createEntity, because createEntity
    * reads authRealm, connectionProperties and useSoapAction from the base class.
    */
   public void execute(ConnectorRequest request) throws ConnectorException {
      this.request = request;
      super.initAuthentication(request);
      this.createEntity(request);
   }

   private void createEntity(ConnectorRequest request) throws ConnectorException {
      // The endpoint is the authenticated realm plus the fixed organization service path.
      String url = super.authRealm + "/XRMServices/2011/Organization.svc";
      // The argument order matches the template slots: first the normalised entity set, then the
      // attribute XML built from the request, then the GUID from createGuid.
      String body = String.format(CREATE_TEMPLATE, super.normalizeEntitySet(request.getAttribute(CrmConstants.ENTITY_SET)), super.buildDefaultAttributes(request), super.createGuid(request, ""));
      // There are two transport paths. With a SOAP action, the bare body goes to executeRequest.
      // Otherwise, a full envelope is built and posted, and the header input is taken from the
      // request.
      if (super.useSoapAction) {
         this.initXmlParser(super.executeRequest(super.connectionProperties, url, super.buildSoapAction("Create", false), body));
      } else {
         this.initXmlParser(super.postEnvelope(super.connectionProperties, null, url, super.buildSoapEnvelope(request.getAttribute(CrmConstants.HEADER_INPUT), "Create", url, false) + body));
      }
   }

   @Override
   public void processEnd(String namespace, String localName, String qualifiedName, boolean empty) {
      try {
         this.handleElement(super.pathBuffer.toString(), super.currentElementName, super.textBuffer.toString());
         super.processEnd(namespace, localName, qualifiedName, empty);
      } catch (Exception e) {
         if (StringUtil.isNullOrEmpty(super.errorMessage)) {
            super.errorMessage = StringUtil.format("The XML could not be parsed: {0}", new String[]{StringUtil.describeException(e)});
         }
      }

   }

   /**
    * Paths are compared in lower case. A CreateResult element yields success=true and its text as
    * the id. Reaching the response end path without that element yields success=false. Because the
    * end check tests created, a normal response produces exactly one row, not two.
    */
   protected void handleElement(String path, String element, String text) throws ConnectorException {
      if (path.toLowerCase().equals("/envelope/body/createresponse/createresult")) {
         this.created = true;
         this.request.addOutput("success", "true");
         this.request.addOutput(CrmConstants.ID, text);
         this.request.pushOutput();
      } else if (path.toLowerCase().equals(CrmConstants.RESPONSE_END_PATH) && !this.created) {
         this.request.addOutput("success", "false");
         this.request.pushOutput();
      }
   }
}

/*
 * Builds and runs a request that links one target record to one or more related records, then
 * emits one output row per result. execute checks that the related-id and related-logical-name
 * lists have the same non-zero length. It then fills the inherited requestParams with numbered
 * ParamName/ParamType/ParamValue triples, whose shape depends on onPremise. Next it passes
 * requestParams and itself, as the ResponseHandler, to the request's ExecutorContext. While that
 * call runs, storeSecurityData collects each result item into pendingRelations; after it returns,
 * execute copies every collected item into the output row and pushes it.
 */
package ValviTec;

import java.util.Vector;

public class AssociateRequestHandler
    extends CrmRequestOperation
    implements ExecutableProcedure, ResponseHandler
{
  // result items collected from the response while the request runs
  private Vector pendingRelations = new Vector();

  /**
   * Performs the AssociateRequest operation.
   *
   * @param request
   *          the request holding the inputs of the operation.
   * @exception ConnectorException
   *              if an error occurs within this method.
   */
  public void execute(ConnectorRequest request) throws ConnectorException
  {
    initialize(request);
    // The factory chosen for deploymentType serves two purposes: ensureAuthenticated uses it, and
    // getService on it supplies the service the finished parameters are sent to.
    OperationFactory factory = OperationFactory.create(deploymentType);
    ensureAuthenticated(factory);

    // Index i of one list pairs with index i of the other. For example, two ids with one name, or
    // zero of each, throws before any parameter is written.
    int relCount = request.getCount("relatedentityid");
    if (relCount != request.getCount("relatedentitylogicalname") || relCount == 0)
    {
      throw CrmFaultFactory.formatTagged("AssociateRequestException",
          "The number of inputs for RelatedEntityId and RelatedEntityLogicalName must " +
          "match and must be greater than 0.", new Object[0]);
    }

    // Both branches fill the same slots #1 to #3 and EntityPath, but with different request names,
    // parameter shapes and element paths.
    if (!onPremise)
    {
      // CRM 2011
      requestParams.addOrReplaceEntry("requestname", "AssociateRequest");
      requestParams.addOrReplaceEntry("crmsdk", "CRM 2011");

      String targetId = request.getAttribute("targetid");
      // Surrounding braces are stripped only when both are present, so "{a1}" becomes "a1" while
      // "{a1" is kept as it is.
      if (targetId.startsWith("{") && targetId.endsWith("}"))
      {
        targetId = targetId.substring(1, targetId.length() - 1);
      }

      requestParams.addOrReplaceEntry("ParamName#1", "Target");
      requestParams.addOrReplaceEntry("ParamType#1", "Lookup");
      requestParams.addOrReplaceEntry("ParamValue#1", targetId);
      requestParams.addOrReplaceEntry("ParamLogicalName#1", request.getAttribute("targetlogicalname"));

      requestParams.addOrReplaceEntry("ParamName#2", "Relationship");
      requestParams.addOrReplaceEntry("ParamType#2", "Relationship");
      requestParams.addOrReplaceEntry("ParamValue#2", request.getAttribute("relationshipname"));

      // The prefixes must match the xmlns:b and xmlns:c declarations written on the value element
      // below, because every child element is written with them.
      String CRM_PREFIX = "b:";
      String CRM_TRM_PREFIX = "c:";
      String CRM_NS = "http://schemas.microsoft.com/xrm/2011/Contracts";
      String CRM_TRM_NS = "http://schemas.datacontract.org/2004/07/System.Collections.Generic";
      String entityReference = "              <" + CRM_PREFIX + "EntityReference>";

      // build the ParamValue#3 for the RelatedEntities name value pair.
      String paramValue = "            <" + CRM_TRM_PREFIX + "value i:type=\"" + CRM_PREFIX +
          "EntityReferenceCollection\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" " +
          "xmlns:b=\"" + CRM_NS + "\" xmlns:c=\"" + CRM_TRM_NS + "\">\r\n";

      // Each pair adds one EntityReference block holding the id, the lowercased logical name and a
      // nil Name. With relCount 2 the value element holds two blocks, in input order.
      for (int i = 0; i < relCount; i++)
      {
        String relatedEntityId = request.getValue("relatedentityid", i);
        if (relatedEntityId.startsWith("{") && relatedEntityId.endsWith("}"))
        {
          relatedEntityId = relatedEntityId.substring(1, relatedEntityId.length() - 1);
        }

        String relatedEntityName = request.getValue("relatedentitylogicalname", i).toLowerCase();

        paramValue += entityReference + "\r\n";
        // Values are XML-escaped because the whole string is passed as raw XML, and a stray '<' or
        // '&' in an id would otherwise break the element.
        paramValue += "                <" + CRM_PREFIX + "Id>" + StringUtil.escapeXml(relatedEntityId) + "</" +
            CRM_PREFIX + "Id>\r\n";
        paramValue += "                <" + CRM_PREFIX + "LogicalName>" +
            StringUtil.escapeXml(relatedEntityName) + "</" + CRM_PREFIX + "LogicalName>\r\n";
        paramValue += "                <" + CRM_PREFIX + "Name i:nil=\"true\"/>\r\n";
        paramValue += "              </" + CRM_PREFIX + "EntityReference>\r\n";
      }

      // The closing tag is added only after the loop, so the string is well formed only once all
      // relCount blocks are written.
      paramValue += "            </" + CRM_TRM_PREFIX + "value>\r\n";

      requestParams.addOrReplaceEntry("ParamName#3", "RelatedEntities");
      requestParams.addOrReplaceEntry("ParamType#3", "Rawxml");
      requestParams.addOrReplaceEntry("ParamValue#3", paramValue);
      requestParams.addOrReplaceEntry("EntityPath",
          "/Envelope/Body/ExecuteResponse/ExecuteResult");
    }
    else
    {
      // relCount is already known to be above zero, so this branch accepts exactly one related
      // entity.
      if (relCount > 1)
      {
        throw CrmFaultFactory.formatTagged("AssociateRequestException",
            "Only one entity may be related at a time in the CRM 4.0 SDK.", new Object[0]);
      }

      requestParams.addOrReplaceEntry("requestname", "AssociateEntitiesRequest");
      requestParams.addOrReplaceEntry("crmsdk", "CRM 4.0");

      String targetId = request.getAttribute("targetid");
      if (targetId.startsWith("{") && targetId.endsWith("}"))
      {
        targetId = targetId.substring(1, targetId.length() - 1);
      }

      requestParams.addOrReplaceEntry("ParamName#1", "Moniker1");
      requestParams.addOrReplaceEntry("ParamType#1", "Rawxml");

      String paramValue = "\r\n          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">";
      paramValue += StringUtil.escapeXml(targetId) + "</Id>\r\n";
      paramValue +=
          "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">";

      String targetName = request.getAttribute("targetlogicalname");
      paramValue += StringUtil.escapeXml(targetName) + "</Name>\r\n";

      requestParams.addOrReplaceEntry("ParamValue#1", paramValue);

      // The single related id is read as a plain attribute, while its logical name is read as item
      // 0 of the list.
      String relatedEntityId = request.getAttribute("relatedentityid");
      if (relatedEntityId.startsWith("{") && relatedEntityId.endsWith("}"))
      {
        relatedEntityId = relatedEntityId.substring(1, relatedEntityId.length() - 1);
      }

      requestParams.addOrReplaceEntry("ParamName#2", "Moniker2");
      requestParams.addOrReplaceEntry("ParamType#2", "Rawxml");

      paramValue = "\r\n          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">";
      paramValue += StringUtil.escapeXml(relatedEntityId) + "</Id>\r\n";
      paramValue +=
          "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">";

      String relatedName = request.getValue("relatedentitylogicalname", 0);
      paramValue += StringUtil.escapeXml(relatedName) + "</Name>\r\n";

      requestParams.addOrReplaceEntry("ParamValue#2", paramValue);

      requestParams.addOrReplaceEntry("ParamName#3", "RelationshipName");
      requestParams.addOrReplaceEntry("ParamType#3", "Relationship");

      requestParams.addOrReplaceEntry("ParamValue#3", request.getAttribute("relationshipname"));
      requestParams.addOrReplaceEntry("EntityPath",
          "/Envelope/Body/ExecuteResponse/Response");
    }

    ((ExecutorContext) request).execute(factory.getService(), this.requestParams, this);

    // copy each collected result into the current row and emit it
    for (int i = 0; i < this.pendingRelations.size(); i++)
    {
      // Each collected item is copied into the same output row, which is pushed before the next
      // copy overwrites it. If the response produced no items, no row is emitted.
      FormatItem item = (FormatItem) this.pendingRelations.get(i);
      ( (DataRow) request.getOutput()).getItem().copyFrom(item);
      request.pushOutput();
    }
  }

  /**
   * Returns the info block that describes the inputs and outputs of this
   * operation.
   */
  public String describe()
  {
    // Inputs whose names end in '#' are the list inputs that execute reads by index and counts
    // with getCount.
    StringBuffer sb = new StringBuffer();

    sb.append(
        "<rsb:info                     desc='Executes an associate request.'>");

    sb.append(
        "<input name='relationshipname'       desc='Name of the relationship to be used for the association.'   required='true' />");
    sb.append(
        "<input name='targetid'               desc='Id of the target to add associations to.'                   required='true'/>");
    sb.append(
        "<input name='targetlogicalname'      desc='The logical name of the target to add associations to.'     required='true' />");
    sb.append("<input name='relatedentityid#'              desc='Id of an entity to relate to the target.'            required='true' />");
    sb.append("<input name='relatedentitylogicalname#'     desc='Logical name of the entity to relate to the target.' required='true' />");

    sb.append(
        "<input name='*'               desc='Inputs may vary for various operations.' />");
    sb.append(
        "<output name='id'             desc='Id of the returned entity.' />");
    sb.append(
        "<output name='*'              desc='Entities may be returned with many values.' />");

    sb.append("</rsb:info>");

    return sb.toString();
  }

  /**
   * Keeps the result item of a response so that execute can emit it.
   *
   * @param values
   *          AttributeMetadata
   * @exception ConnectorException
   *              Thrown if an unexpected error occurs.
   */
  public void storeSecurityData(AttributeMetadata values) throws ConnectorException
  {
    // values must be a DataRow or the cast throws. Items are only stored here; execute emits them
    // after the service call returns.
    FormatItem item = ( (DataRow) values).getItem();
    this.pendingRelations.add(item);
  }
}

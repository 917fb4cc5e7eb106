package ValviTec;

import java.util.Vector;

/**
 * This class is responsible for disassociating records in the CRM.
 **/

public class DisassociateAction extends CrmRequestOperation implements ExecutableProcedure, ResponseHandler {
	
	/**@desc The entity values will be set in this collection.
	 */
	private Vector entities = new Vector();

	/**
	 * Builds and executes the disassociate request.
	 */
	public void execute (ConnectorRequest e) throws ConnectorException {
		// Setup the connection.
		initialize(e);
		
        // Retrieve the proper operation factory.
        OperationFactory factory = OperationFactory.create(this.deploymentType);
        
        // Be certain the user has been authenticated.
        this.ensureAuthenticated(factory);
        
        // The related entity ids and logical names must match in number and must not be empty.
        if (e.getCount("relatedentityid") != e.getCount("relatedentitylogicalname") || e.getCount("relatedentityid") == 0)
            throw CrmFaultFactory.formatTagged("DisassociateRequestException", "The number of inputs for RelatedEntityId and RelatedEntityLogicalName must match and must be greater than 0.");
		
        // When onPremise is false this branch builds the 2011-style DisassociateRequest, which
        // takes any number of related entities. The else branch builds the 4.0 request, which
        // takes exactly one.
        if (!this.onPremise) {

            // Create the request parameters which are needed.
            this.requestParams.set("requestname", "DisassociateRequest");
            this.requestParams.set("crmsdk", "CRM 2011");

            // Adjust the target ID which was input.  It should not be
            // enclosed by any curly braces.
            String targetID = e.getAttribute("targetid");
            // Braces are stripped only when both are present. "{abc}" becomes "abc", but "{abc" is
            // sent unchanged.
            if (targetID.startsWith("{") && targetID.endsWith("}"))
                targetID = targetID.substring(1,targetID.length()-1);

            // Set the first parameters information.  This is the target
            // request parameter.
            this.requestParams.set("ParamName#1", "Target");
            // Each parameter is a ParamName/ParamType/ParamValue set sharing one "#n" suffix, so
            // all lines of a parameter must use the same number.
            this.requestParams.set("ParamType#1", "Lookup");
            this.requestParams.set("ParamValue#1", targetID);
            this.requestParams.set("ParamLogicalName#1", e.getAttribute("targetlogicalname"));

            // Set the second parameters information.  This is the Relationship.
            this.requestParams.set("ParamName#2", "Relationship");
            this.requestParams.set("ParamType#2", "Relationship");
            this.requestParams.set("ParamValue#2", e.getAttribute("relationshipname"));
            
            // Build up the third parameter, which is a list of EntityReferences
            // to disassociate.
            String toReturn = "            <c:value i:type=\"b:EntityReferenceCollection\" " +
            			"xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            			"xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" " +
            			"xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\r\n";
            // Both counts were checked equal above, so index i is in range for the logical names
            // too.
            String relatedEntityId, relatedEntityLogicalType;
            for (int i = 0; i < e.getCount("relatedentityid"); i++) {
            	relatedEntityId = e.getValue("relatedentityid", i);
            	if (relatedEntityId.startsWith("{") && relatedEntityId.endsWith("}"))
            		relatedEntityId = relatedEntityId.substring(1,relatedEntityId.length()-1);
            	// Logical names are lower-cased but ids keep their case.
            	relatedEntityLogicalType = e.getValue("relatedentitylogicalname", i).toLowerCase();
            
            	// Ids and names are XML-escaped because they are spliced into a hand-built XML
            	// fragment.
            	toReturn += "              <b:EntityReference>\r\n" +
            		"                <b:Id>" + StringUtil.escapeXml(relatedEntityId) + "</b:Id>\r\n" +
					"                <b:LogicalName>" + StringUtil.escapeXml(relatedEntityLogicalType) + "</b:LogicalName>\r\n" +
					"                <b:Name i:nil=\"true\"/>\r\n" +
					"              </b:EntityReference>\r\n";
            }
            toReturn += "            </c:value>\r\n";
            
            this.requestParams.set("ParamName#3", "RelatedEntities");
            // ParamValue#3 is a literal XML fragment, so the closing c:value tag appended above
            // must stay paired with the opening one.
            this.requestParams.set("ParamType#3", "Rawxml");
            this.requestParams.set("ParamValue#3", toReturn);

            // This is the response path for this branch; the 4.0 branch uses
            // ExecuteResponse/Response instead.
            this.requestParams.set("EntityPath", "/Envelope/Body/ExecuteResponse/ExecuteResult");
            
        } else {
        	
        	// The CRM 4.0 SDK accepts only a single related entity.
        	if (e.getCount("relatedentityid") > 1)
        		throw CrmFaultFactory.formatTagged("DisassociateRequestException", "Only one entity may be related at a time in the CRM 4.0 SDK.");
        	
            // By this point the related entity count is exactly 1, since it was checked above to
            // be more than 0 and no more than 1.
            this.requestParams.set("requestname", "DisassociateEntitiesRequest");
            this.requestParams.set("crmsdk", "CRM 4.0");
            
            String targetID = e.getAttribute("targetid");
            if (targetID.startsWith("{") && targetID.endsWith("}"))
                targetID = targetID.substring(1,targetID.length()-1);

            // Add the values to the request.
            this.requestParams.set("ParamName#1", "Moniker1");
            this.requestParams.set("ParamType#1", "Rawxml");
            String toReturn = "\r\n          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtil.escapeXml(targetID) + "</Id>\r\n";
            toReturn += "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtil.escapeXml(e.getAttribute("targetlogicalname")) + "</Name>\r\n";
            
            this.requestParams.set("ParamValue#1", toReturn);
            
            // targetID is reused here to hold the single related entity id.
            targetID = e.getAttribute("relatedentityid");
            if (targetID.startsWith("{") && targetID.endsWith("}"))
                targetID = targetID.substring(1,targetID.length()-1);
            
            // Add the values to the request.
            this.requestParams.set("ParamName#2", "Moniker2");
            this.requestParams.set("ParamType#2", "Rawxml");
            toReturn = "\r\n          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtil.escapeXml(targetID) + "</Id>\r\n";
            // Index 0 is always valid here because the count is exactly 1.
            toReturn += "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtil.escapeXml(e.getValue("relatedentitylogicalname", 0)) + "</Name>\r\n";
            
            this.requestParams.set("ParamValue#2", toReturn);
            
            this.requestParams.set("ParamName#3", "RelationshipName");
            this.requestParams.set("ParamType#3", "Relationship");
            this.requestParams.set("ParamValue#3", e.getAttribute("relationshipname"));
            
            this.requestParams.set("EntityPath", "/Envelope/Body/ExecuteResponse/Response");
        }
           
        // Execute the request.
		((ExecutorContext)e).execute(factory.getService(), this.requestParams, this);
        
        // Return the results.
        FormatItem entity;
        // The entities list is filled by storeSecurityData, since this object is passed to
        // sendRequest as its response handler. Each stored entity becomes one output row.
        for (int i = 0; i < this.entities.size(); i++) {
        	entity = (FormatItem)this.entities.get(i);
            ((DataRow)e.getOutput()).getItem().copyFrom(entity);
            e.pushOutput();
        }
		
	}
	
	/**
	 * Describes the inputs and outputs of this operation.
	 */
	
	public String describe() {

	    StringBuffer buffer = new StringBuffer();
	    buffer.append( "<rsb:info                            desc='Executes a disassociate request.'>" );
	    buffer.append( "<input name='relationshipname'       desc='Name of the relationship to be used for the disassociation.'        required='true' />" );
	    buffer.append( "<input name='targetid'               desc='Id of the target to remove associations from.'                      required='true'/>" );
	    buffer.append( "<input name='targetlogicalname'      desc='The logical name of the target to remove associations from.'        required='true' />" );

	    // These two input names carry a "#" suffix, and execute reads them by count and index.
	    buffer.append( "<input name='relatedentityid#'              desc='Id of an entity to disassociate from the target.'            required='true' />" );
	    buffer.append( "<input name='relatedentitylogicalname#'     desc='Logical name of the entity to disassociate from the target.' required='true' />" );
	    buffer.append( "<input name='*'                      desc='Inputs may vary for various operations.' />" );

	    buffer.append( "<output name='id'                    desc='Id of the returned entity.' />" );
	    buffer.append( "<output name='*'                     desc='Entities may be returned with many values.' />" );

	    buffer.append( "</rsb:info>" );

	    return buffer.toString();
	}
	
	/**
	 * @desc Stores an entity returned by the request.
	 */
	public void storeSecurityData(AttributeMetadata attrData) throws ConnectorException {
    	// The cast means any argument that is not a DataRow throws ClassCastException.
    	FormatItem entity = ((DataRow)attrData).getItem();
		entities.add(entity);
	}
}

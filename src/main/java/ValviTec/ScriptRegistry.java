/*
 * Holds a fixed, in-memory catalogue of script documents, grouped by service name, and hands out
 * per-service views of it. A static initializer builds a single repository under the key
 * DYNAMICSCRM, mapping uppercase file names (.RSD for table-like scripts, .RSB for operation
 * scripts) to the full script text. getRegistry and getDefault create an instance whose scripts
 * field points at one of these repository tables; getScript, hasScript and getScriptNames then
 * read from it. All lookups, of both service names and script names, are case-insensitive because
 * keys are stored uppercase and queries are uppercased before use.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * You can get the default repository of scripts for Dynamics CRM by using ScriptRegistry.getDefault().
 */
public class ScriptRegistry {

	/**
	 * Static map from uppercase service name to that service's name-to-script table; filled once
	 * by the static block and read by getRegistry.
	 */
	private static Hashtable<String, Hashtable<String, String>> repositories = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * Starts as an empty table for each new instance, so a registry for an unknown service answers
	 * every lookup with null; getRegistry replaces it with a shared repository table when the
	 * service is known.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();

	static {  
		// Builds the only repository defined here; its table is registered before being filled,
		// which is fine because the map holds the same table object that the following puts
		// extend.
		Hashtable<String, String> dynamicscrm = new Hashtable<String, String>();
		// The key is uppercased here, so it matches getRegistry, which uppercases its argument:
		// "DynamicsCRM" is stored as "DYNAMICSCRM".
		repositories.put("DynamicsCRM".toUpperCase(), dynamicscrm);
		// OptionSetInfo requires _input.TableName: when present it is copied to _input.Table for
		// the picklist-mapping call, otherwise the script throws code 500, and each returned
		// mapping row is pushed.
		dynamicscrm.put("OPTIONSETINFO.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"\t  <rsb:info title=\"OptionSetInfo\" description=\"Gets basic information about the OptionSet values available for a given table and displays the mapping of OptionSet string values to OptionSet int values.\">" +
		"\t    <attr name=\"TableName\"                xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"The table to retrieve information about. This must be specified as an input.\"/>" +
		"    <attr name=\"ColumnName\"               xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"The column name.\"/>" +
		"    <attr name=\"OptionSetString\"          xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"A string value for the OptionSet column.\"/>" +
		"    <attr name=\"OptionSetInt\"             xs:type=\"integer\"      readonly=\"true\"      key=\"true\"                description=\"A int value for the OptionSet column.\"/>" +
		"    <attr name=\"APIColumnName\"            xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The internal name of the column.\"/>" +
		"    <attr name=\"DataType\"                 xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The system data type for the column.\"/>" +
		"    <attr name=\"DataSourceDataType\"       xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The Dynamics CRM data type for the column before conversion to the system data type.\"/>" +
		"    <attr name=\"Description\"              xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"A description for the column if available.\"/>" +
		"    <attr name=\"IsReadOnly\"               xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"          description=\"Boolean determining if the column is read-only or not.\"/>" +
		"    " +
		"    <output name=\"*\" desc=\"\"/>" +
		"   </rsb:info>" +
		"    <rsb:check attr=\"_input.TableName\">" + 
		"    <rsb:set attr=\"_input.Table\" value=\"[_input.TableName]\"/>" +
		"    <rsb:else>" +
		"      <rsb:throw code=\"500\" desc=\"OptionSetInfo is a special view. The TableName column must be specified in order to retrieve data from OptionSetInfo.\"/>" +
		"    </rsb:else>" +
		"  </rsb:check>" +
		"    " +
		"  <rsb:call op=\"dynamicscrmadoGetPicklistMapping\" in=\"_input\">" +
		"    <rsb:push />" +
		"  </rsb:call>" +
		"  " +
		"</rsb:script>");
		// Connection test: sets a prefix and a fixed crmversion value, then runs the table-listing
		// operation with the global and input attributes, so success means a round trip to the
		// service worked.
		dynamicscrm.put("SYS_CONNECT.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">" +
		"  </rsb:info>" +
		"  " +
		"  <rsb:set attr=\"_input.prefix\" value=\"crm\"/>" +
		"  <rsb:set attr=\"global.crmversion\" value=\"CRM2011\"/>" +
		"  <rsb:call op=\"dynamicscrmadoListTables\" in=\"global, _input\"/>" +
		"   " +
		"</rsb:script>");
		// Sets global.table from the required Table input, then the nested rsb:script blocks pick
		// one operation by request method: GET runs the select, MERGE the merge, POST the post and
		// DELETE the delete, each pushing its results.
		dynamicscrm.put("SYS_DATA.RSD","<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified MSCRM. Normally you do not use this table directly. It is used when you access data from custom lists.\">" +
		"    <attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" />" +
		"    <input name=\"*\" desc=\"Input varies depending on the table.\" />" +
		"    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />" +
		"     <input name=\"query\" desc=\"The SQL query.\" />" +
		"     <input name=\"FetchXML\" desc=\"The full value for the fetch XML. If this is specified in a SELECT query, the remainder of the WHERE clause will be ignored.\" />" +
		"    <input name=\"CallerId\" desc=\"Set this field to impersonate another user when making calls to Dynamics CRM. The specified user must have sufficient security privileges to make the request.\" />" +
		"  </rsb:info>" +  
		"  <rsb:set attr=\"global.table\" value=\"[_input.Table]\"/>" +
		"  " +
		"  <rsb:script method=\"GET\">" +
		"     <rsb:call op=\"dynamicscrmadoExecuteSelect\" in=\"global,_input\">" +
		"      <rsb:push />" +
		"    </rsb:call>" +
		"  </rsb:script>" +
		"  <rsb:script method=\"MERGE\">" +
		"    <rsb:call op=\"dynamicscrmadoExecuteMerge\" in=\"global,_input\">" +
		"      <rsb:push />" +
		"    </rsb:call>" +
		"  </rsb:script>" +
		"  <rsb:script method=\"POST\">" +
		"    <rsb:call op=\"dynamicscrmadoExecutePost\" in=\"global,_input\">" +
		"      <rsb:push />" +
		"    </rsb:call>" +
		"  </rsb:script>" +
		"  <rsb:script method=\"DELETE\">" +
		"    <rsb:call op=\"dynamicscrmadoExecuteDelete\" in=\"global,_input\">" +
		"      <rsb:push />" +
		"    </rsb:call>" +
		"  </rsb:script>" +
		"</rsb:script>");
		// Copies TableName into global.table and fixes crmversion before listing columns; each
		// result arrives as item "column" and is pushed as one row of the declared attributes.
		dynamicscrm.put("SYS_TABLECOLUMNS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"\t  <rsb:info title=\"sys_tablecolumns\" description=\"This scripts lists the table columns.\">" +
		"\t    <attr name=\"ColumnName\" desc=\"The name of the column.\" />" +
		"    <attr name=\"ColumnSize\" desc=\"The size of the column.\" />" +
		"    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />" +
		"    <attr name=\"SystemDataType\" desc=\"The data type of the column.\"/>" +
		"    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />" +
		"    <attr name=\"IsOwnedByDB\" desc=\"Whether or not the column is marked as primary for Entity Framework.\" xs:type=\"boolean\" />" +
		"    <attr name=\"IsDbGenerated\" desc=\"Whether or not the column is marked as a database generated field for Entity Framework.\" xs:type=\"boolean\" />" +
		"    <attr name=\"Description\" desc=\"The description of the column.\" />" +
		"    " +
		"    <input name=\"TableName\" desc=\"The name of the table to describe.\" />" +
		"  </rsb:info>" +
		"  <rsb:set attr=\"global.table\" value=\"[_input.TableName]\"/>" +
		"  <rsb:set attr=\"global.crmversion\" value=\"CRM2011\"/>" +
		"  " +
		"  <rsb:call op=\"dynamicscrmadoListColumns\" in=\"global\" out=column >" +
		"    <rsb:push item=column />" +
		"  </rsb:call>" +
		"  </rsb:script>");
		// For each table item from the listing operation, fills the declared columns: Id and
		// TableName both take entityname, CatalogName takes the connection's organizationname,
		// SchemaName is left empty and Type is always TABLE.
		dynamicscrm.put("SYS_TABLES.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"  <rsb:info title=\"sys_tables\" description=\"Lists the available tables.\">" +
		"  <attr name=\"Id\" />" +
		"  <attr name=\"SchemaName\" />" +
		"  <attr name=\"CatalogName\" />" +
		"  <attr name=\"Type\" />" +
		"  <attr name=\"TableName\" desc=\"The name of the table.\" />" +
		"  </rsb:info>" +
		"  <rsb:set attr=\"global.crmversion\" value=\"CRM2011\"/>" +
		"        <rsb:call op=\"dynamicscrmadoListTables\"  in=\"_input,global\" output=\"table\">" +
		// each row takes the columns declared above, from the listed entity and the connection
		"    <rsb:set attr=\"table.Id\" value=\"[table.entityname]\"/>" +
		"    <rsb:set attr=\"table.SchemaName\" value=\"\"/>" +
		"    <rsb:set attr=\"table.CatalogName\" value=\"[_connection.organizationname]\"/>" +
		"    <rsb:set attr=\"table.Type\" value=\"TABLE\"/>" +
		"    <rsb:set attr=\"table.TableName\" value=\"[table.entityname]\"/>" +
		"    <rsb:push item=\"table\" />" +
		"  </rsb:call>" +
		"</rsb:script>");
		// Holds only an info block declaring a TableName column, with no call or push after it.
		dynamicscrm.put("SYS_VIEWS.RSD", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" + 
		"    <rsb:info title=\"sys_views\" description=\"Lists the available views (called TableName).\">" +
		"      <attr name=\"TableName\" desc=\"The name of the table.\" />" +
		"  </rsb:info>" +
		"</rsb:script>");
		// Copies the four required inputs into global attributes, and only when the connection
		// defines crmversion copies it lowercased into global.crmversion; the assign operation
		// then reads everything from global alone.
		dynamicscrm.put("ASSIGN.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"\t  <rsb:info title=\"Assign\" description=\"Assigns an item to the specified user.\">" +
		"\t    <input name=\"Table\" description=\"The table that has the item being assigned.\" required='true'/>" +
		"    <input name=\"Id\" description=\"The GUID of the item that is being assigned.\" required='true'/>" +
		"    <input name=\"AssigneeType\" description=\"The type of the assignee.  Accepted types are User or Team.\"  values='User, Team' required='true'/>" +
		"    <input name=\"AssigneeID\" description=\"The GUID of the assignee.\" required='true'/>" +
		"    " +
		"    <output name=\"Success\" desc=\"This field is true if the object was assigned to the new assignee, false otherwise.\"/>" +
		"   </rsb:info>" +
		"" +
		"  <rsb:set attr=\"global.table\" value=\"[_input.Table]\"/>" +
		"  <rsb:set attr=\"global.id\" value=\"[_input.Id]\"/>" +
		"  <rsb:set attr=\"global.assigneetype\" value=\"[_input.AssigneeType]\"/>" +
		"  <rsb:set attr=\"global.assigneeid\" value=\"[_input.AssigneeID]\"/>" +
		"  <rsb:check attr=\"_connection.crmversion\">" +
		"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>" +
		"  </rsb:check>" +
		"  <rsb:push op=\"dynamicscrmadoAssign\" in=\"global\"/>" +
		"</rsb:script>");
		// Passes the whole input set unchanged to the associate operation, so the input names
		// declared above are the ones that operation receives.
		dynamicscrm.put("ASSOCIATEREQUEST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"    <rsb:info title=\"AssociateRequest\" description=\"Executes an associate request.\">" +
		"    <input name=\"RelationshipName\"              desc=\"Name of the relationship to be used for the association.\"   required=\"true\" />" +
		"    <input name=\"TargetId\"                      desc=\"Id of the target to add associations to.\"                   required=\"true\"/>" +
		"    <input name=\"TargetLogicalName\"             desc=\"The logical name of the target to add associations to.\"     required=\"true\" />" +
		"    <input name=\"RelatedEntityId#\"              desc=\"Id of an entity to relate to the target.\"                   required=\"true\" />" +
		"    <input name=\"RelatedEntityLogicalName#\"     desc=\"Logical name of the entity to relate to the target.\"        required=\"true\" />" +
		"    " +
		"  </rsb:info>" +
		"    <rsb:push op=\"dynamicscrmadoAssociateRequest\" in=\"_input\"/>" +
		"</rsb:script>");
		// Mirrors the associate script but calls the disassociate operation and names its output
		// item outquery.
		dynamicscrm.put("DISASSOCIATEREQUEST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"    <rsb:info title=\"DisassociateRequest\" description=\"Executes a disassociate request.\">" +
		"    <input name=\"RelationshipName\"              desc=\"Name of the relationship to be used for the disassociation.\"   required=\"true\" />" +
		"    <input name=\"TargetId\"                      desc=\"Id of the target to remove associations from.\"                 required=\"true\"/>" +
		"    <input name=\"TargetLogicalName\"             desc=\"The logical name of the target to remove associations from.\"   required=\"true\" />" +
		"    <input name=\"RelatedEntityId#\"              desc=\"Id of an entity to disassociate from the target.\"              required=\"true\" />" +
		"    <input name=\"RelatedEntityLogicalName#\"     desc=\"Logical name of the entity to disassociate from the target.\"   required=\"true\" />" +
		"    " +
		"  </rsb:info>" +
		"  <rsb:push op=\"dynamicscrmadoDisassociateRequest\" in=\"_input\" output=\"outquery\"/>" +
		"</rsb:script>");
		// All inputs go straight through to the stored-procedure operation; CrmSdk defaults to
		// "CRM 4.0" when not supplied.
		dynamicscrm.put("EXECUTEREQUEST.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"    <rsb:info title=\"ExecuteRequest\" description=\"Executes a custom SOAP request based on user inputs.\">" +
		"    <input name=\"CrmSdk\"              desc=\"The Dynamics CRM version.\" default=\"CRM 4.0\" values=\"CRM 4.0, CRM 2011\" required=\"true\"/>" +
		"    <input name=\"SoapBody\"            desc=\"The body of the SOAP request. Do not include the soap:body tags.\" required=\"true\"/>" +
		"    <input name=\"RequestName\"         desc=\"The name of the request. For instance, AssociateRequest. Required if SoapBody is not specified.\" required=\"true\" />" + 
		"     <input name=\"EntityPath\"          desc=\"A path to individual entities in the response. For example, using the CanManyToManyRequest in CRM 2011 API, the xpath would be: /Envelope/Body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType.\" required=\"true\"/>" +
		"    <input name=\"ParamName#\"          desc=\"The name of the specified input parameter.\" required=\"true\"/>" + 
		"     <input name=\"ParamType#\"          desc=\"A type of the specified input parameter.\"   values=\"BigInt,Boolean,CalendarRules,DateTime,Decimal,Double,EntityName,Integer,Lookup,Owner,Customer,ManagedProperty,Memo,Money,PartyList,Picklist,State,Status,String,Uniqueidentifier,Virtual,Rawxml,Relationship\" required=\"true\"/>" + 
		"     <input name=\"ParamValue#\"         desc=\"The value of the parameter.\" required=\"true\"/>" + 
		"     <input name=\"ParamLogicalName#\"   desc=\"The logical name for the entity. This is required for entity reference types such as Lookup. For instance, Account, Contact, and Lead.\" required=\"true\"/>" +
		"     " +
		"  </rsb:info>" +
		"  <rsb:push op=\"dynamicscrmadoExecuteStoredProcedure\" in=\"_input\"/>" +
		"</rsb:script>");
		// Calls the device-credential operation without an in attribute, and the declared outputs
		// describe what that operation pushes.
		dynamicscrm.put("GENERATEDEVICECREDENTIAL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"\t  <rsb:info title=\"GenerateDeviceCredential\" description=\"Generates the device name and password, which are used for Dynamics CRM Online authentication.\">" +
		"    <input name='DeviceCredentialLocation'       desc='The file path to store the device name and device password. This attribute is used in only Windows Live Id authentication in Dynamic CRM Online.' required=\"true\"/>" +
		"    <input name='DeviceCredentialPassword'       desc='The password to encrypt the device password. If the password is empty, the device password will not be encrypted. This attribute is used in only Windows Live Id authentication in Dynamic CRM Online.' required=\"true\"/>" +
		"    " +
		"    <output name=\"DeviceName\"      desc=\"The user-defined Windows Live Services device Id. \"/>" +
		"    <output name=\"DevicePassword\"  desc=\"The user-defined Windows Live Services device password.\"/>" +
		"    <output name=\"Success\"         desc=\"Indicates whether the stored procedure was successful.\"/>" +        
		"   </rsb:info>" +        
		"    <rsb:push op=\"dynamicscrmadoGenerateDeviceCredential\"/>" +
		"</rsb:script>");
		// Conditionally sets a lowercased global.crmversion, calls the STS lookup with the
		// connection attributes, then copies outquery.stsurl into a new item toout and pushes that
		// item as the single output.
		dynamicscrm.put("GETSTSURL.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"\t  <rsb:info title=\"GetSTSUrl\" description=\"Gets the address for the security token service.\">" +
		"\t    <output name=\"STSUrl\" desc=\"The address for the security token service.\"/>   </rsb:info>" +
		"  <rsb:check attr=\"_connection.crmversion\">" +
		"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>" +
		"  </rsb:check>" +
		"  <rsb:call op=\"dynamicscrmadoGetSTSUrl\" in=\"_connection\" output=\"outquery\">" +
		"    <rsb:set attr='toout.stsurl' value='[outquery.stsurl]' />" +
		"    <rsb:push item=toout />" +
		"  </rsb:call>" +
		"  </rsb:script>");
		// Conditionally lowercases crmversion into global, as Assign does, then passes global and
		// the raw inputs (Table, Id, StateCode, StatusCode) to the set-state operation.
		dynamicscrm.put("SETSTATE.RSB", "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">" +
		"\t  <rsb:info title=\"SetState\" description=\"Sets the state and the status of the specified item.\">" +
		"\t    <input name=\"Table\"         desc=\"The name of the table.\" required=\"true\" />" + 
		"     <input name=\"Id\"            desc=\"The Id of the item to change the state for.\" required=\"true\" />" +
		"    <input name=\"StateCode\"     desc=\"The new state code for the item. Value must be a valid state code for the object in Dynamics CRM.\" required=\"true\"/>" +
		"    <input name=\"StatusCode\"    desc=\"The new status code for the item. Value must be a valid status code for the object in Dynamics CRM.\" required=\"true\"/>" +
		"    " +
		"    <output name=\"Success\" desc=\"This field is true if the object's state code and status code were updated, false otherwise.\"/>" +
		"  </rsb:info>" +
		"  <rsb:check attr=\"_connection.crmversion\">" +
		"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>" +
		"  </rsb:check>" +
		"  <rsb:push op=\"dynamicscrmadoSetState\" in=\"global,_input\"/>" +
		"</rsb:script>");
	}

	/**
	 * Private, so instances come only from getRegistry or getDefault, which decide what table the
	 * scripts field points at.
	 */
	private ScriptRegistry() {
	}

	/**
	* Returns the script for a given name.
	*/
	public String getScript(String name) {
		// Null is the "not found" result, and hasScript depends on it.
		String retScript = null;
		// A null or empty name skips the lookup and returns null instead of failing.
		if(name != null && name.length() > 0) {
			// Uppercasing makes lookups case-insensitive: "sys_data.rsd" becomes "SYS_DATA.RSD",
			// which matches the stored key.
			String tname = name.toUpperCase();
			// A Hashtable cannot hold null values, so a key that is present always yields a
			// non-null script.
			if(this.scripts.containsKey(tname)) {
				retScript = this.scripts.get(tname);
			}
		}
		return retScript;
	}

	/**
	* Whether or not a script with the given name exists.
	*/
	public boolean hasScript(String name) {
		// True exactly when getScript finds a stored script; a null or empty name, or a registry
		// for an unknown service, gives false.
		return this.getScript(name) != null;
	}

	/**
	* Returns the names of all the available scripts.
	*/
	public String[] getScriptNames() {
		// Keys are the uppercase names as stored, so the returned names are uppercase, and
		// Hashtable enumeration gives no particular order.
		Enumeration enumeration = scripts.keys();
		// Sized from the current table; for an unknown service this is a zero-length array.
		String[] retVals = new String[scripts.size()];

		// i counts filled slots; since the enumeration yields one key per entry it stops at
		// scripts.size() and does not run past the array.
		int i = 0;
		while(enumeration.hasMoreElements()) {
			retVals[i++] = (String)enumeration.nextElement();
		}

		return retVals;
	}

	/**
	* The default set of scripts for Dynamics CRM.
	*/
	public static ScriptRegistry getDefault() throws ConnectorException {
		// Same as getRegistry("DynamicsCRM"); the name is uppercased there to "DYNAMICSCRM", the
		// key the static block used.
		return getRegistry("DynamicsCRM");
	}

	/**
	* Returns the scripts for a given service. An unknown service gives an empty registry.
	*/
	public static ScriptRegistry getRegistry(String service) throws ConnectorException {
		// The service must be non-null, because it is uppercased before lookup; uppercasing lets
		// "dynamicscrm" or "DYNAMICSCRM" resolve to the same repository.
		String tservice = service.toUpperCase();
		// Each call creates a new instance, so callers never share a ScriptRegistry object, though
		// they can share its table.
		ScriptRegistry registry = new ScriptRegistry();
		if(repositories.containsKey(tservice)) {
			// The reference to the static repository table is assigned as it is, so every registry
			// for the same service reads the same Hashtable that repositories holds.
			registry.scripts = repositories.get(tservice);
		}
		// For an unknown service this returns a registry whose table is still empty, so getScript
		// returns null, hasScript returns false and getScriptNames returns an empty array, rather
		// than an exception being thrown.
		return registry;
	}
}

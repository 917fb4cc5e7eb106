/*
 * Updates CRM entities for a merge request. execute first rejects the list-member and
 * campaign-item tables, then runs the entity handler to map the table name to its internal name.
 * After that it either hands an UPDATESELECT query to executeBulkUpdate or builds one update from
 * the key input and the set: inputs. Every response row, from the name lookup and from the
 * updates, reaches storeSecurityData and lands in rows, so rows is cleared before each phase and
 * its size later counts the updated records. buildBulkRequests turns columns into properties by
 * reading the record0 parameters that execute writes just before calling it.
 */
package ValviTec;

import java.util.Vector;

/**
 * Merge procedure (UPDATE): resolves the table's internal name, then updates the entity whose key
 * column's input is given through the version's update operation, or, when an UPDATESELECT query
 * exists, updates the records of a temporary table in bulk with per-record results in
 * LastResultInfo.
 */
public class MergeCommand extends CrmRequestOperation implements ExecutableProcedure, ResponseHandler
{
	/** Separates the column names and values of the record, as collectEntities does. */
	private static final String SEPARATOR = "%SEP%";

	/**
	 * Items collected by storeSecurityData; the table lookup and the update responses share this
	 * list, one phase at a time.
	 */
	Vector rows = new Vector();

	public String describe() {
		return "<rsb:info       desc='Executes the merge method.'><input name='*' desc='Inputs may vary for various operations.' /></rsb:info>";
	}

	public void execute(ConnectorRequest request) throws ConnectorException {
		initialize(request);
		OperationFactory factory = OperationFactory.create(this.deploymentType);
		ensureAuthenticated(factory);
		String table = request.getAttribute("Table");
		if (table.equalsIgnoreCase("listmember"))
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", CrmFaultFactory.ListMemberUpdateUnsupported, new Object[0]);
		if (table.equalsIgnoreCase("campaignitem"))
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", CrmFaultFactory.CampaignItemUpdateUnsupported, new Object[0]);

		// Cleared so only the rows returned by this lookup are searched for the table.
		this.rows.clear();
		this.requestParams.set("tablename", table);
		((ExecutorContext) request).execute(new EntityHandler(), this.requestParams, this);
		String internalName = table;
		for (int i = 0; i < this.rows.size(); i++) {
			FormatItem item = (FormatItem) this.rows.get(i);
			// The first case-insensitive match wins; with no match the table name is used as
			// given.
			if (item.get("tablename").equalsIgnoreCase(table)) {
				internalName = matchTableName(item.get("internaltablename"));
				break;
			}
		}
		this.requestParams.set("query:table", internalName);
		// Emptied again so that rows afterwards holds only update responses.
		this.rows.clear();

		String updateSql = ((MetadataService) request.getService("language.service")).getMetadata("_query").get("UPDATESELECT");
		// A non-empty UPDATESELECT query selects the bulk path, and none of the single-record
		// steps below run.
		if (!StringUtil.isNullOrEmpty(updateSql)) {
			executeBulkUpdate(updateSql, request, factory, internalName);
			return;
		}

		// The key column's input is the id; the set: inputs are the columns written.
		String id = null;
		String keyColumn = null;
		java.util.List<AttributeMetadata> cleared = new java.util.ArrayList<AttributeMetadata>();
		for (AttributeMetadata column : ((ExecutorContext) request).executeQuery(new EntityColumnMetadata(), this.requestParams)) {
			// a column set to NULL has no value to check or resolve; it is sent empty, which clears it
			if (this.requestParams.findNames("set:" + column.get("columnname")).length > 0 && this.requestParams.get("set:" + column.get("columnname")) == null) cleared.add(column);
			// If several columns are marked as key, the last one seen sets keyColumn, id and
			// primarykey.
			if (StringUtil.toBoolean(column.get("IsKey"), false)) {
				keyColumn = column.get("columnname");
				id = this.requestParams.get(keyColumn);
				this.requestParams.set("primarykey", column.get("internalcolumnname"));
			}
		}
		// Without a key column or with an empty key input, the fault is raised before any request
		// is sent.
		if (StringUtil.isNullOrEmpty(id))
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", CrmFaultFactory.IdRequiredForUpdate, new Object[0]);
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		for (String name : this.requestParams.findNames("set:*")) {
			// Null set: inputs are skipped here; those columns reach the request through the
			// cleared list instead.
			if (this.requestParams.get(name) == null) continue;
			// substring(4) drops "set:", so set:name=Acme and set:city=Oslo give names
			// "name%SEP%city" and values "Acme%SEP%Oslo".
			names.append(names.length() > 0 ? SEPARATOR : "").append(name.substring(4));
			values.append(values.length() > 0 ? SEPARATOR : "").append(this.requestParams.get(name));
		}
		// the columns are checked and named, and option labels turned into values, as for request 1 of a batch
		this.requestParams.set("table:record0", internalName);
		this.requestParams.set("separator:record0", SEPARATOR);
		this.requestParams.set("columnName:record0", names.toString());
		this.requestParams.set("columnValue:record0", values.toString());
		// Reads the record0 parameters and writes
		// propertyname/propertyvalue/propertytype:request1#1, #2 and so on.
		buildBulkRequests();
		int n = 1;
		// Copies entries until the first missing index, moving them down to zero-based indexes;
		// with two properties, indexes 0 and 1 are filled and n ends at 3.
		for (; this.requestParams.get("propertyname:request1#" + n) != null; n++) {
			this.requestParams.setIndexedValue("propertyname", this.requestParams.get("propertyname:request1#" + n), n - 1);
			this.requestParams.setIndexedValue("propertyvalue", this.requestParams.get("propertyvalue:request1#" + n), n - 1);
			this.requestParams.setIndexedValue("propertytype", this.requestParams.get("propertytype:request1#" + n), n - 1);
		}
		// Cleared columns follow the copied properties with an empty value; n is bumped only on
		// the third line, so all three values share one index (2, then 3, and so on).
		for (AttributeMetadata column : cleared) {
			this.requestParams.setIndexedValue("propertyname", column.get("originalname"), n - 1);
			this.requestParams.setIndexedValue("propertyvalue", "", n - 1);
			this.requestParams.setIndexedValue("propertytype", column.get("datasourcedatatype"), n++ - 1);
		}
		this.requestParams.set("id", id);
		this.requestParams.set("entityset", internalName);
		((ExecutorContext) request).execute(factory.updateOperation(), this.requestParams, this);
		// Pushes one output row per update response, each carrying the key column and the id.
		for (int i = 0; i < this.rows.size(); i++) {
			request.setOutput(keyColumn, id);
			request.pushOutput();
		}
	}

	private void executeBulkUpdate(String updateSql, ConnectorRequest request, OperationFactory factory, String table) throws ConnectorException {
		// Only online deployments accept the bulk form; otherwise a fault is raised before
		// anything is read.
		if (!this.isOnline)
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", "Batch UPDATE queries (UPDATE-SELECT) are not supported in CRM 4.0 and 2011.", new Object[0]);
		// The temporary table is the text after the first " FROM ", e.g. "... FROM tmp_rows" gives
		// "tmp_rows"; with no " FROM ", or one at position 0, it is empty and a fault follows.
		String tempTable = updateSql.indexOf(" FROM ") > 0 ? updateSql.substring(updateSql.indexOf(" FROM ") + 6) : "";
		if (StringUtil.isNullOrEmpty(tempTable))
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);
		AttributeMetadata[] records = queryRecords(request, tempTable);
		Vector ids = new Vector();
		int batchSize = getBatchSize();
		// Records are sent in batches, e.g. batchSize 100 and 250 records give ranges 0-99,
		// 100-199 and 200-299, the last end lying past the final record.
		for (int start = 0; start < records.length; start += batchSize) {
			collectEntities(records, true, start, start + batchSize - 1, table, ids);
			buildBulkRequests();
			((ExecutorContext) request).execute(factory.getUpdateOperation(), this.requestParams, this);
		}
		// The result-info types are read once and reused for every record written below.
		TypeMetadata[] types = readLastResultInfo(request);
		for (int i = 0; i < records.length; i++) {
			// Responses pile up in rows in record order; a record with no response of its own is
			// reported failed with status "0".
			if (i < this.rows.size()) {
				FormatItem item = (FormatItem) this.rows.get(i);
				writeLastResultInfo(request, (String) ids.get(i), StringUtil.toBoolean(item.get("success"), false),
					StringUtil.valueOrDefault(item.get("errors_statuscode"), ""), StringUtil.valueOrDefault(item.get("errors_message"), ""), types);
			} else {
				// records after a failed batch get no response
				writeLastResultInfo(request, (String) ids.get(i), false, "0",
					CrmFaultFactory.format("Dynamics CRM did not {0} this record due to a previous error.", new Object[] { "UPDATE" }), types);
			}
		}
		// One success row is pushed for the whole bulk run, and the temporary table's records are
		// then cleared.
		request.setOutput("success", "true");
		request.pushOutput();
		clearRecords(request, tempTable);
	}

	/**
	 * Handler callback for every response row of both phases; it stores the row's item for execute
	 * and executeBulkUpdate to read.
	 */
	public void storeSecurityData(AttributeMetadata row) throws ConnectorException {
		this.rows.add(((DataRow) row).getItem());
	}
}

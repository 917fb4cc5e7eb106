/*
 * Deletes records from a CRM table. `execute` first looks up the internal table name from entity
 * metadata, then deletes in one of two ways. Without a DELETESELECT query it deletes a single
 * entity by its key column. With one, it deletes in batches the ids read from a temporary table.
 * Each executed operation returns its responses through `storeSecurityData`, which appends them to
 * the shared `rows`. `rows` is cleared between phases, so each phase reads only its own responses.
 */
package ValviTec;

import java.util.Vector;

public class DeleteCommand extends CrmRequestOperation
  implements ExecutableProcedure, ResponseHandler
{
	/**
	 * Response items from the latest executed operation; `storeSecurityData` adds to it and each
	 * phase clears it before reuse.
	 */
	Vector rows = new Vector();

	public String describe() {
		StringBuffer sb = new StringBuffer();

		sb.append("<rsb:info       desc='Executes the delete method.'>");
		sb.append("<input name='*' desc='Inputs may vary for various operations.' />");
		sb.append("</rsb:info>");

		return sb.toString();
	}

	public void execute(ConnectorRequest request)
		throws ConnectorException
	{
		initialize(request);
		OperationFactory factory = OperationFactory.create(this.deploymentType);
		ensureAuthenticated(factory);
		// Clears `rows` so the table lookup sees only the entity metadata returned by the next
		// call.
		this.rows.clear();

		this.requestParams.set("tablename", request.getAttribute("Table"));
		((ExecutorContext)request).execute(new EntityHandler(), this.requestParams, this);

		// The first entry whose `tablename` equals the Table attribute, ignoring case, sets both
		// `table` and `query:table`. If none matches, both stay unset.
		for (int i = 0; i < this.rows.size(); i++)
		{
			FormatItem item = (FormatItem)this.rows.get(i);
			if (item.get("tablename").toLowerCase().equals(request.getAttribute("Table").toLowerCase()))
			{
				this.requestParams.set("table", matchTableName(item.get("internaltablename")));
				this.requestParams.set("query:table", matchTableName(item.get("internaltablename")));
				break;
			}
		}
		this.rows.clear();

		// An empty or missing DELETESELECT query means a single delete by key; otherwise a bulk
		// delete is run.
		String deleteSql = ((MetadataService)request.getService("language.service")).getMetadata("_query").get("DELETESELECT");
		if (StringUtil.isNullOrEmpty(deleteSql))
			deleteEntities(request, factory);
		else
			executeBulkDelete(deleteSql, request, factory);
	}

	private void fillEntityIds(AttributeMetadata[] table, int startIdx, int endIdx, Vector entityIds)
		throws ConnectorException
	{
		// Covers indexes startIdx..endIdx, cut at the array end. Records with an empty id are
		// skipped, so entitycount can be below the chunk size. Keys are numbered on from startIdx
		// without gaps, e.g. "entityid:request12".
		if (table.length == 0) return;
		int k = 0;
		for (int i = startIdx; (i <= endIdx) && (i < table.length); i++)
		{
			AttributeMetadata rec = table[i];
			String entityId = rec.get("id");
			if (!StringUtil.isNullOrEmpty(entityId))
			{
				this.requestParams.set("entityid:request" + (startIdx + k), entityId);
				entityIds.add(entityId);
				k++;
			}
		}
		// Each batch overwrites `entitycount` and `entitystartIndex`, so the bulk operation sees
		// only the current chunk.
		this.requestParams.set("entitycount", k + "");
		this.requestParams.set("entitystartIndex", startIdx + "");
	}

	private void executeBulkDelete(String deleteSql, ConnectorRequest request, OperationFactory factory)
		throws ConnectorException
	{
		// Bulk deletes are refused unless `isOnline` is true.
		if (!this.isOnline) {
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", "Batch UPDATE queries (UPDATE-SELECT) are not supported in CRM 4.0 and 2011.", new Object[0]);
		}
		String table = request.getAttribute("Table").toLowerCase();
		// The listmember and campaignitem tables are rejected for bulk operations.
		if ((StringUtil.isEqualIgnoreCase("listmember", table)) || 
			(StringUtil.isEqualIgnoreCase("campaignitem", table)))
		{
			throw CrmFaultFactory.formatTagged("ExecuteDeleteException", "The table '{0}' does not support BULK operations.", new Object[] { table });
		}
		String tempTable = "";
		// The temporary table is the text after the first " FROM ". For example, "SELECT id FROM
		// tmp_del" gives "tmp_del". It stays empty when " FROM " is absent or at position 0, and
		// then the next check throws.
		if (deleteSql.indexOf(" FROM ") > 0) tempTable = deleteSql.substring(deleteSql.indexOf(" FROM ") + 6);
		if (StringUtil.isNullOrEmpty(tempTable)) {
			throw CrmFaultFactory.formatTagged("ExecuteDeleteException", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);
		}
		AttributeMetadata[] records = queryRecords(request, tempTable);

		int chunkSize = getBatchSize();
		Vector entityIds = new Vector();

		int divResult = records.length;
		int mod = records.length % chunkSize;
		// Ceiling division: 250 records with a chunk size of 100 give 2 full chunks plus a
		// remainder of 50, so 3 iterations. 0 records give none.
		int iterations = mod != 0 ? divResult / chunkSize + 1 : divResult / chunkSize;
		// Uses the resolved internal table name when one was found, or else the lower-cased Table
		// attribute.
		this.requestParams.set("entityset", StringUtil.valueOrDefault(this.requestParams.get("table"), table));
		for (int i = 0; i < iterations; i++)
		{
			// Chunk i covers indexes i*chunkSize to (i+1)*chunkSize-1. For example, i=1 with size
			// 100 covers 100 to 199.
			fillEntityIds(records, i * chunkSize, (i + 1) * chunkSize - 1, entityIds);

			((ExecutorContext)request).execute(factory.getBulkOperation(), this.requestParams, this);
		}
		TypeMetadata[] types = readLastResultInfo(request);
		// Pairs response i with collected id i, so the responses must arrive in the same order as
		// the ids were sent.
		for (int i = 0; i < this.rows.size(); i++)
		{
			FormatItem item = (FormatItem)this.rows.get(i);
			writeLastResultInfo(request, entityIds.get(i).toString(), StringUtil.toBoolean(item.get("success"), false), StringUtil.valueOrDefault(item.get("errors_statuscode"), ""), StringUtil.valueOrDefault(item.get("errors_message"), ""), types);
		}

		// records after a failed batch get no response; report them as not processed
		if (records.length > this.rows.size())
		{
			// Every id from the first unanswered one to the last gets a failure result with status
			// "0".
			for (int i = this.rows.size(); i < entityIds.size(); i++)
			{
				writeLastResultInfo(request, entityIds.get(i).toString(), false, "0", CrmFaultFactory.format("Dynamics CRM did not {0} this record due to a previous error.", new Object[] { "DELETE" }), types);
			}

		}

		// The overall success row is pushed after all per-record results. The temporary table is
		// cleared last.
		request.setOutput("success", "true");
		request.pushOutput();

		clearRecords(request, tempTable);
	}

	/**
	 * Reads column metadata; each key column's request value becomes `id`, and its internal column
	 * name becomes `primarykey`. A missing key value throws, and with several key columns the last
	 * one processed wins.
	 */
	private void deleteEntities(ConnectorRequest request, OperationFactory factory)
		throws ConnectorException
	{
		((ExecutorContext)request).execute(new EntityColumnMetadata(), this.requestParams, this);
		for (int i = 0; i < this.rows.size(); i++)
		{
			FormatItem item = (FormatItem)this.rows.get(i);
			if (item.get("IsKey").toLowerCase().equals("true"))
			{
				if (StringUtil.isNullOrEmpty(this.requestParams.get(item.get("columnname")))) {
					throw CrmFaultFactory.formatTagged("ExecuteDeleteException", "The Id must be specified to delete an entity in Dynamics CRM.", new Object[0]);
				}
				this.requestParams.set("id", this.requestParams.get(item.get("columnname")));

				this.requestParams.set("primarykey", item.get("internalcolumnname"));
			}
		}
		this.rows.clear();

		// After the delete runs, each response item is pushed as an output row carrying the
		// requested id.
		prepareEntitySet(factory);
		for (int i = 0; i < this.rows.size(); i++)
		{
			request.setOutput("id", this.requestParams.get("id"));

			FormatItem item = (FormatItem)this.rows.get(i);
			((DataRow)request.getOutput()).getItem().copyFrom(item);
			request.pushOutput();
		}
	}

	/**
	 * Chooses the operation by table name: listmember and campaignitem use their own operations
	 * and first split the primary key ids; any other table uses the entity operation. It throws
	 * when no table name is available.
	 */
	private void prepareEntitySet(OperationFactory factory) throws ConnectorException {
		ResponseHandler execute = factory.getEntityOperation();

		String table = this.serviceContext.getAttribute("table");
		if (StringUtil.isNullOrEmpty(table)) throw CrmFaultFactory.formatTagged("ExecuteOperationException", "The table name was not specified.", new Object[0]);

		if (table.toLowerCase().equals("listmember"))
		{
			execute = factory.getListMemberOperation();
			splitPrimaryKeyIds(this.requestParams);
		}
		else if (table.toLowerCase().equals("campaignitem"))
		{
			execute = factory.getCampaignItemOperation();
			splitPrimaryKeyIds(this.requestParams);
		}

		// `entityset` is set after the ids are split, right before the chosen operation runs.
		this.requestParams.set("entityset", matchTableName(table));
		((ExecutorContext)this.serviceContext).execute(execute, this.requestParams, this);
	}

	/**
	 * Called for each response record from an executed operation; appends its item to `rows` for
	 * the current phase.
	 */
	public void storeSecurityData(AttributeMetadata rec) throws ConnectorException {
		FormatItem record = ((DataRow)rec).getItem();
		this.rows.add(record);
	}
}

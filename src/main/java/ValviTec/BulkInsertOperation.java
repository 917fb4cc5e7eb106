/*
 * Inserts records into a CRM table: one record built from the request inputs or, when the query
 * metadata holds an INSERTSELECT statement, many rows read from a temporary table and sent in
 * batches. Each executed operation reports its rows back through storeSecurityData, which appends
 * them to the shared results vector. Every step therefore clears or reads that vector around its
 * execute call. The single-record path resolves the table's internal name and column metadata
 * before building indexed property lists, while the bulk path writes one outcome per record and
 * then clears the temporary table.
 */
package ValviTec;

import java.util.Vector;

public class BulkInsertOperation extends CrmRequestOperation implements ExecutableProcedure, ResponseHandler {
	/**
	 * Rows collected by storeSecurityData. In the bulk path it is not cleared between batches, so
	 * its size is the number of records the service answered for.
	 */
	Vector results = new Vector();
	MetadataService languageService;
	AttributeMetadata query;

	/**
	 * Returns the script info block, with a wildcard input because the accepted inputs depend on
	 * the operation.
	 */
	public String describe() {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<rsb:info       desc='Executes the post method.'>");
		stringBuffer.append("<input name='*' desc='Inputs may vary for various operations.' />");
		stringBuffer.append("</rsb:info>");
		return stringBuffer.toString();
	}

	public void execute(ConnectorRequest connectorConnextion) throws ConnectorException {
		initialize(connectorConnextion);
		OperationFactory factory = OperationFactory.create(deploymentType);
		ensureAuthenticated(factory);
		languageService = (MetadataService) connectorConnextion.getService("language.service");
		query = languageService.getMetadata("_query");
		// A missing or empty INSERTSELECT selects the single-record path, and any other value is
		// treated as an INSERT-SELECT query.
		String batchOps = query.get("INSERTSELECT");

		if (StringUtil.isNullOrEmpty(batchOps)) {
			populateInsertFields(connectorConnextion, factory);
		} else {
			executeBulkInsert(batchOps, connectorConnextion, factory);
		}
	}

	private void executeBulkInsert(String insertSelect, ConnectorRequest serviceContext, OperationFactory factory)
			throws ConnectorException {

		// Bulk insert is allowed only when isOnline is set.
		if (!isOnline) {
			throw CrmFaultFactory.formatTagged("ExecutePostExceptions",
					"Batch INSERT queries (INSERT-SELECT) aren't supported in CRM 4.0 and 2011.", new Object[0]);
		}
		String tableName = serviceContext.getAttribute("Table").toLowerCase();
		// listmember and campaignitem need their own operations (see executeTableQuery), so they
		// are rejected here.
		if ((!StringUtil.isEqual("listmember", tableName))
				&& (!StringUtil.isEqual("campaignitem", tableName))) {
			// The temporary table name follows " FROM " in the INSERT-SELECT query
			String tempTable = "";
			// A match at index 0 is ignored, and everything after " FROM " is taken as the table:
			// "INSERT INTO account SELECT * FROM tmp1" gives "tmp1".
			if (insertSelect.indexOf(" FROM ") > 0) {
				tempTable = insertSelect.substring(insertSelect.indexOf(" FROM ") + 6);
			}
			if (StringUtil.isNullOrEmpty(tempTable)) {
				throw CrmFaultFactory.formatTagged("ExecutePostExceptions",
						"Unable to determine the name of the temporary table used to perform the bulk operation.",
						new Object[0]);
			}
			AttributeMetadata[] connectorErrorResponse = queryRecords(serviceContext, tempTable);

			int batchSize = getBatchSize();
			int count = connectorErrorResponse.length;
			// Ceiling division: 250 records with a batch size of 100 give two full batches plus
			// one, so 3.
			int batchCount = count % batchSize != 0 ? count / batchSize + 1 : count / batchSize;
			for (int batch = 0; batch < batchCount; batch++) {
				// The end index is inclusive, so batch 2 of size 100 passes 200 and 299 even when
				// only 250 records exist.
				collectEntities(connectorErrorResponse, false, batch * batchSize, (batch + 1) * batchSize - 1,
						tableName, null);

				// Each batch is sent right after its entities are collected, and its responses
				// land in results.
				executeBatch(factory);
			}
			TypeMetadata[] resultInfo = readLastResultInfo(serviceContext);
			// Writes one outcome per response row. A missing status code or message becomes empty,
			// and a missing success flag becomes false.
			for (int i = 0; i < results.size(); i++) {
				FormatItem record = (FormatItem) results.get(i);
				writeLastResultInfo(serviceContext, record.get("id"),
						StringUtil.toBoolean(record.get("success"), false),
						StringUtil.valueOrDefault(record.get("errors_statuscode"), ""),

						StringUtil.valueOrDefault(record.get("errors_message"), ""),
						resultInfo);
			}

			// Records without a response row get failure rows: 250 sent and 180 answered yields 70
			// rows saying the record was not added.
			if (connectorErrorResponse.length > results.size()) {
				int index = results.size();
				while (index < connectorErrorResponse.length) {

					writeLastResultInfo(serviceContext, "", false, "0", CrmFaultFactory.format(
							"Dynamics CRM did not {0} this record due to a previous error.",
							new Object[] { "ADD" }), resultInfo);
					++index;
				}
			}

			serviceContext.setOutput("success", "true");
			serviceContext.pushOutput();
			// The temporary table is cleared only after the outputs are pushed, so an exception on
			// any earlier step leaves it in place.
			clearRecords(serviceContext, tempTable);
		} else {
			throw CrmFaultFactory.formatTagged("ExecutePostExceptions",
					"The table '{0}' does not support BULK operations.", new Object[] { tableName });
		}
	}

	/**
	 * Builds and runs a single insert from the request parameters, then pushes the Id of each
	 * returned row.
	 */
	private void populateInsertFields(ConnectorRequest connection, OperationFactory factory) throws ConnectorException {
		String[] arrfields = requestParams.getNames();
		AttributeMetadata connectionAttrs = languageService.getMetadata("_connection");
		boolean usingDisplayNames = StringUtil.toBoolean(connectionAttrs.get("usedisplaynames"), false);
		boolean includeRecord;
		String columnName;
		for (int i = 0; i < arrfields.length; ++i) {
			includeRecord = true;
			String attr = requestParams.get(arrfields[i]);
			// These control parameters are not column values, so they get no "new:" prefixed copy.
			if (arrfields[i].equalsIgnoreCase("table") || arrfields[i].equalsIgnoreCase("@x-http-method")
					|| arrfields[i].equalsIgnoreCase("querylocator") || arrfields[i].equalsIgnoreCase("externalidcolumn")
					|| arrfields[i].equalsIgnoreCase("callerid")) {
				includeRecord = false;
			}
			if (includeRecord) {
				requestParams.set("new:" + arrfields[i], attr);
			}
		}

		// Cleared before each execute so that results holds only that call's rows.
		results.clear();
		requestParams.set("tablename", connection.getAttribute("Table"));
		requestParams.set("entityset", connection.getAttribute("Table"));
		((ExecutorContext) connection).execute(new EntityHandler(), requestParams, this);
		
		// Table names are compared case-insensitively, and only the first match sets the internal
		// name.
		for (int j=0; j<results.size(); j++) {
			FormatItem fi = (FormatItem)results.get(j);
			if (fi.get("tablename").toLowerCase().equals(connection.getAttribute("Table").toLowerCase())) {
				requestParams.set("internaltablename", matchTableName(fi.get("internaltablename")));
				requestParams.set("query:table", matchTableName(fi.get("internaltablename")));
				break;
			}
		}

		results.clear();
		int propertyIndex = 0;
		((ExecutorContext) connection).execute(new EntityColumnMetadata(), requestParams, this);
		for (int currentRetry = 0; currentRetry < results.size(); ++currentRetry) {
			FormatItem fi = (FormatItem) results.get(currentRetry);
			if (usingDisplayNames) {
				columnName = StringUtil.normalizeName(fi.get("columnname")).toLowerCase();
			} else {
				columnName = fi.get("columnname").toLowerCase();
			}
			// A column is written only when a non-empty "new:" value exists under its lowercased
			// name.
			String strDatatype = requestParams.get("new:" + columnName);
			if (!StringUtil.isNullOrEmpty(strDatatype)) {
				// A key value is rejected when onPremise is set. Otherwise it is passed as newid
				// rather than as a property.
				if (fi.get("IsKey").toLowerCase().equals("true")) {
					if (onPremise) {
						throw CrmFaultFactory.formatTagged("ExecutePostException",
								"The Id cannot be specified when inserting an entity in Dynamics CRM.",
								new Object[0]);
					}

					requestParams.set("newid", strDatatype);
				} else {
					if (fi.get("IsReadOnly").toLowerCase().equals("true")) {
						throw CrmFaultFactory.formatTagged("ExecutePostException",
								"Could not update the read-only column {0}.",
								new Object[] { fi.get("ColumnName") });
					}

					if (fi.get("internalcolumnname").toLowerCase().equals("statuscode")) {
						throw CrmFaultFactory.formatTagged("ExecutePostException",
								"The data could not be inserted: The StatusCode was specified. Update the StatusCode after the insert.",
								new Object[0]);
					}

					if (fi.get("internalcolumnname").toLowerCase().equals("statecode")) {
						throw CrmFaultFactory.formatTagged("ExecutePostException",
								"The data could not be inserted: The StateCode was specified. Update the StateCode after the insert.",
								new Object[0]);
					}
					// The three indexed lists share propertyIndex, which grows only for written
					// columns, so their entries stay aligned with no gaps.
					requestParams.setIndexedValue("propertytype", fi.get("DataSourceDataType"), propertyIndex);
					requestParams.setIndexedValue("propertyname", fi.get("OriginalName"), propertyIndex);
					// Defaults to true, so a value given by name is resolved whenever the column
					// has a Values list.
					boolean useNameForPicklist = StringUtil.toBoolean(connectionAttrs.get("UseNameForPickListValue"), true);

					if (StringUtil.isNullOrEmpty(fi.get("Values")) || !useNameForPicklist) {
						requestParams.setIndexedValue("propertyvalue", strDatatype, propertyIndex);
					} else
						requestParams.setIndexedValue("propertyvalue", resolvePicklistValue(fi.get("OriginalName"),
								fi.get("DataSourceDataType"), strDatatype, fi.get("Values"), null), propertyIndex);
					++propertyIndex;
				}
			}
		}

		// Switches table to the internal name when the lookup above found one, and
		// executeTableQuery then reads it.
		if (!StringUtil.isNullOrEmpty(requestParams.get("internaltablename"))) {
			requestParams.set("table", requestParams.get("internaltablename"));
		}
		results.clear();
		executeTableQuery(factory);
		for (int i2 = 0; i2 < results.size(); i2++) {
			FormatItem fi = (FormatItem) results.get(i2);
			// One Id output is pushed per returned row.
			connection.setOutput("Id", fi.get("Id"));
			connection.pushOutput();
		}
	}

	/**
	 * Runs the insert on the table attribute, using a generic create operation or the dedicated
	 * list member and campaign item operations, which take related ids from the "new:" inputs.
	 */
	private void executeTableQuery(OperationFactory factory) throws ConnectorException {
		String tableName = serviceContext.getAttribute("table");
		ResponseHandler connectorResponse = factory.createOperation();
		if (StringUtil.isNullOrEmpty(tableName)) {
			throw CrmFaultFactory.formatTagged("ExecuteOperationException",
					"The table name was not specified.", new Object[0]);
		}

		if (tableName.toLowerCase().equals("listmember")) {
			connectorResponse = factory.listMemberOperation();
			// Display-name mode (default true) reads "new:entity" and "new:marketing_list", and
			// otherwise the "_id" attribute names.
			if (StringUtil.toBoolean(connection.get("usedisplaynames"), true)) {
				requestParams.set("entityid", serviceContext.getAttribute("new:entity"));
				requestParams.set("listid", serviceContext.getAttribute("new:marketing_list"));
			} else {
				requestParams.set("entityid", serviceContext.getAttribute("new:entityid_id"));
				requestParams.set("listid", serviceContext.getAttribute("new:listid_id"));
			}
			initialize(serviceContext);
		} else if (tableName.toLowerCase().equals("campaignitem")) {
			connectorResponse = factory.campaignItemOperation();
			requestParams.set("entityid", serviceContext.getAttribute("new:entityid_id"));

			requestParams.set("campaignid", serviceContext.getAttribute("new:campaignid_id"));
			initialize(serviceContext);
		}
		requestParams.set("entityset", matchTableName(tableName));
		((ExecutorContext) serviceContext).execute(connectorResponse, requestParams, this);
	}

	/**
	 * Builds the bulk requests from the entities just collected, then sends them in one bulk
	 * operation.
	 */
	private void executeBatch(OperationFactory factory) throws ConnectorException {
		buildBulkRequests();
		((ExecutorContext) serviceContext).execute(factory.bulkOperation(), requestParams, this);
	}

	/**
	 * Response callback for every execute in this class: each row's item is appended to results,
	 * which the callers read afterwards.
	 */
	public void storeSecurityData(AttributeMetadata attributes) throws ConnectorException {
		FormatItem fi = ((DataRow) attributes).getItem();
		results.add(fi);
	}
}

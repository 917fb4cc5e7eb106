package ValviTec;

import java.util.HashMap;
import java.util.Vector;

/**
 * Prepares and processes CRM requests.
 */

public class CrmRequestOperation {
	// The value separator.
	public static String valueSeparator = ",";

	// The id separator.
	public static String idSeparator = "|";

	// The service context.
	protected ConnectorRequest serviceContext = null;
	/**
	 * The request data of the service context. Initialize fills it with parameters, connection
	 * properties and paging state, and later steps add security data and entity keys to it.
	 */
	protected AttributeMetadata requestParams = null;
	/**
	 * Resolved from the connection in initialize. It must be set before onPremise or isOnline are
	 * derived from it.
	 */
	protected String deploymentType = null;

	// Selects the type mapping used by resolveDataType.
	protected boolean onPremise = false;

	// Stores if the deployment is CRM Online or CRM 2013.
	protected boolean isOnline = false;

	// Stores the table names whose capitalization must be preserved.
	protected String[] caseSensitiveTables = null;
	/**
	 * The connection object. It keeps the security data between requests under keys prefixed with
	 * an underscore.
	 */
	protected AttributeMetadata connection;

	/**
	 * Authenticates only when the context has no session for this connection, then always copies
	 * the cached security data into the request and sets the pricing precision. Needs initialize
	 * to have run first, since it reads serviceContext, requestParams and connection.
	 */
	void ensureAuthenticated(OperationFactory context) throws ConnectorException {
		// Authenticate when the context has no session for this connection.
		if (!context.hasSession(connection)) {
			// Filled by authenticate, then copied onto the connection so later requests in the
			// same session reuse it without authenticating again.
			SecurityDataHolder providerData = new SecurityDataHolder();

			// Authenticate and get the security data.
			((ExecutorContext) serviceContext).authenticate(context.getAuthenticationRequest(), requestParams, providerData);

			// Store the security data on the connection object.
			this.storeSecurityData(providerData.data);
		}

		// Initialize the parameter list.
		this.restoreSecurityData(requestParams, connection);

		// Apply decimal precision, if needed.
		this.applyPricingPrecision(context, serviceContext, requestParams, connection);
	}

	/**
	 * Copies the security values onto the connection under underscore-prefixed keys, which
	 * restoreSecurityData reads back.
	 */
	private void storeSecurityData(AttributeMetadata securityMetadata) throws ConnectorException {
		connection.set("_securitydata", securityMetadata.get("securitydata"));
		connection.set("_assertionid", securityMetadata.get("assertionid"));
		connection.set("_expiredtime", securityMetadata.get("expiredtime"));
		connection.set("_crmticket", securityMetadata.get("crmticket"));
		connection.set("_proofToken", securityMetadata.get("prooftoken"));

		// Forward this connection value to the request, if set.
		String warningString = connection.get(ConnectionInfo.SHARED_PROPERTY);
		// Forwarded only when non-empty, so an empty connection value leaves the request
		// untouched.
		if (!StringUtil.isNullOrEmpty(warningString)) {
			requestParams.set(ConnectionInfo.SHARED_PROPERTY, warningString);
		}
	}

	/**
	 * Runs on every call, whether or not authentication just happened, so each request carries the
	 * security values cached on the connection.
	 */
	private void restoreSecurityData(AttributeMetadata parameterList, AttributeMetadata connection) throws ConnectorException {
		String securityData = StringUtil.firstNonEmpty(connection.get("_securitydata"), connection.get("securitydata"));
		String assertionId = connection.get("_assertionid");
		String crmTicket = connection.get("_crmticket");
		String expiredTime = connection.get("_expiredtime");
		String proofToken = connection.get("_prooftoken");

		parameterList.set("securitydata", securityData);
		parameterList.set("assertionid", assertionId);
		parameterList.set("crmticket", crmTicket);
		parameterList.set("expiredtime", expiredTime);
		parameterList.set("prooftoken", proofToken);
	}


	/**
	 * Binds this operation to one request. It merges parameters, reads the connection, derives the
	 * deployment flags, loads case-sensitive table names and restores paging state when a
	 * next-page marker is present. Call it before any method that reads requestParams or
	 * connection.
	 */
	protected void initialize(ConnectorRequest context) throws ConnectorException {
		// Set the service context.
		this.serviceContext = context;
		this.requestParams = context.getRequestData();

		// Apply the request parameters to the request data.
		StringUtil.applyParameters(context.getRequestData(), requestParams, false);

		// The connection and the query are read from this service under the names _connection and
		// _query.
		MetadataService le = (MetadataService) context.getService("language.service");

		// Get the connection.
		connection = le.getMetadata("_connection");

		// Get the deployment type for the specified connection.
		this.deploymentType = UrlUtils.resolveServiceType(connection);

		// copy connection parameters into the request object
		CrmConnectionConfig.copyConnectionProperties(this.serviceContext, connection, requestParams, this.deploymentType);

		// Set for on-premise.
		onPremise = !(this.deploymentType.equals("CRMOnline") || this.deploymentType.equals("CRMOnlineWLID")
				|| this.deploymentType.equals("CRMOnlineOffice365") || this.deploymentType.equals("CRM2011IFD")
				|| this.deploymentType.equals("CRM2011") || this.deploymentType.equals("CRM2013")
				|| this.deploymentType.equals("CRM2013IFD"));

		// If deploymentType is CRM2011, check if the user wants to use V4 or
		// CRM2011 services.
		if (this.deploymentType.equals("CRM2011")
				&& StringUtil.toBoolean(this.connection.get("usev4services"), false) == true) {
			// The deployment type should still be CRM2011. Just override the
			// check.
			onPremise = true;
		}

		// Set for CRM Online.
		isOnline = this.deploymentType.equals("CRMOnline")
				|| this.deploymentType.equals("CRMOnlineWLID")
				|| this.deploymentType.equals("CRMOnlineOffice365")
				|| this.deploymentType.equals("CRM2013")
				|| this.deploymentType.equals("CRM2013IFD");

		// Load the table names that have case-sensitive names.
		this.loadCaseSensitiveTables();

		// Persist the cursor state.
		if (!StringUtil.isNullOrEmpty(context.getAttribute("rows@next")))
		{
			// Get the query.
			AttributeMetadata query = le.getMetadata("_query");

			// Get the batch size.
			int batchSize = -1;
			int maximumSize = -1;
			if (!StringUtil.isNullOrEmpty(this.connection.get("pagesize"))) {
				// User supplied batch size.
				batchSize = StringUtil.toInt(this.connection.get("pagesize"));
			}
			if (!StringUtil.isNullOrEmpty(query.get("limit"))) {
				// Query supplied limit.
				maximumSize = StringUtil.toInt(query.get("limit"));
			}

			// The rows@next property holds CRLF-separated lines: rows returned so far, page count
			// and an optional cookie string. The first two lines are read unconditionally.
			String[] resultInfo = StringUtil.split(context.getAttribute("rows@next"), "\r\n");
			int resultsReturned = StringUtil.toInt(resultInfo[0]);
			// Shrinks only the final page. Example: limit 250, pagesize 100 and 200 returned give
			// remaining 50, so pagesize becomes 50. With 100 returned, 150 is not below 100 and
			// pagesize stays. An unset setting stays -1 and disables the check.
			if (maximumSize > 0 && batchSize > 0) {
				int remaining = maximumSize - resultsReturned;
				if (remaining > 0 && remaining < batchSize) {
					// We want to use a batch size that reaches the limit
					// exactly.
					this.requestParams.set("pagesize", remaining + "");
				}
			}

			// Store the paging state in the request.
			this.requestParams.set("resultsreturned", resultsReturned + "");
			this.requestParams.set("pagecount", "" + resultInfo[1]);
			// The cookie line is optional; an empty string is stored when it is absent.
			this.requestParams.set("cookiestring", "" + ((resultInfo.length > 2) ? resultInfo[2] : ""));
		}
	}

	/**
	 * Resolves the original data type to the connector's data type.
	 */
	protected String resolveDataType(String originalDataType) throws ConnectorException {
		String dataType = null;

		// The two tables differ. Only mapLegacyType accepts bigint, entityname, managedproperty
		// and double; only mapOnlineType accepts calendarrules and internal. Both throw for any
		// type they do not list.
		if (onPremise == true) {
			dataType = this.mapOnlineType(originalDataType);
		} else {
			dataType = this.mapLegacyType(originalDataType);
		}

		return dataType;
	}

	/**
	 * Returns the configured capitalization of the given table name, or the
	 * name in lower case if it is not configured.
	 */
	protected String matchTableName(String lowerCaseTableName) {
		// Compares ignoring case. Example: with Account configured, both account and ACCOUNT
		// return Account, while an unlisted MyTable returns mytable.
		if (caseSensitiveTables != null) {
			for (int t = 0; t < caseSensitiveTables.length; t++) {
				if (StringUtil.isEqualIgnoreCase(caseSensitiveTables[t], lowerCaseTableName)) {
					return caseSensitiveTables[t];
				}
			}
		}

		return lowerCaseTableName.toLowerCase();
	}

	/**
	 * Loads the table names whose capitalization must be preserved.
	 */
	private void loadCaseSensitiveTables() throws ConnectorException {
		// Reads the comma-separated CaseSensitiveTableNames parameter. Entries are trimmed so
		// spaces after commas do not stop matchTableName from finding them.
		this.caseSensitiveTables = StringUtil.split(this.requestParams.get("CaseSensitiveTableNames"), ",");

		int i = 0;
		while (i < this.caseSensitiveTables.length) {
			this.caseSensitiveTables[i] = this.caseSensitiveTables[i].trim();

			i++;
		}
	}


	/**
	 * Maps a CRM data type name to the connector's data type name.
	 */
	private String mapOnlineType(String crmDataType) throws ConnectorException {
		String mappedType = null;
		String originalDataType = crmDataType;

		crmDataType = crmDataType.toLowerCase();

		// The input is lower-cased only for matching; the error reports the type as given. Unknown
		// types throw rather than defaulting to string.
		if (crmDataType.equals("boolean")) {
			mappedType = "bool";
		} else if (crmDataType.equals("calendarrules")) {
			mappedType = "string";
		} else if (crmDataType.equals("customer")) {
			mappedType = "string";
		} else if (crmDataType.equals("datetime")) {
			mappedType = "datetime";
		} else if (crmDataType.equals("decimal")) {
			mappedType = "decimal";
		} else if (crmDataType.equals("float")) {
			mappedType = "double";
		} else if (crmDataType.equals("integer")) {
			mappedType = "int";
		} else if (crmDataType.equals("internal")) {
			mappedType = "string";
		} else if (crmDataType.equals("lookup")) {
			mappedType = "string";
		} else if (crmDataType.equals("memo")) {
			mappedType = "string";
		} else if (crmDataType.equals("money")) {
			mappedType = "decimal";
		} else if (crmDataType.equals("owner")) {
			mappedType = "string";
		} else if (crmDataType.equals("partylist")) {
			mappedType = "string";
		} else if (crmDataType.equals("picklist")) {
			mappedType = "string";
		} else if (crmDataType.equals("primarykey")) {
			mappedType = "string";
		} else if (crmDataType.equals("state")) {
			mappedType = "string";
		} else if (crmDataType.equals("status")) {
			mappedType = "string";
		} else if (crmDataType.equals("string")) {
			mappedType = "string";
		} else if (crmDataType.equals("uniqueidentifier")) {
			mappedType = "string";
		} else if (crmDataType.equals("virtual")) {
			mappedType = "string";
		} else {
			// Could not resolve the type, fail.
			throw CrmFaultFactory.formatTagged("ADOCoreException", "The type {0} could not be resolved.", new Object[] { originalDataType });
		}

		return mappedType;
	}


	/**
	 * Maps a CRM data type name to the connector's data type name.
	 */
	private String mapLegacyType(String crmDataType) throws ConnectorException {
		String mappedType = null;
		String originalDataType = crmDataType;
		crmDataType = crmDataType.toLowerCase();

		if (crmDataType.equals("uniqueidentifier")) {
			mappedType = "string";
		} else if (crmDataType.equals("picklist")) {
			mappedType = "string";
		} else if (crmDataType.equals("primarykey")) {
			mappedType = "string";
		} else if (crmDataType.equals("bigint")) {
			mappedType = "long";
		} else if (crmDataType.equals("money")) {
			mappedType = "decimal";
		} else if (crmDataType.equals("memo")) {
			mappedType = "string";
		} else if (crmDataType.equals("virtual")) {
			mappedType = "string";
		} else if (crmDataType.equals("decimal")) {
			mappedType = "decimal";
		} else if (crmDataType.equals("float")) {
			mappedType = "double";
		} else if (crmDataType.equals("boolean")) {
			mappedType = "bool";
		} else if (crmDataType.equals("string")) {
			mappedType = "string";
		} else if (crmDataType.equals("lookup")) {
			mappedType = "string";
		} else if (crmDataType.equals("entityname")) {
			mappedType = "string";
		} else if (crmDataType.equals("state")) {
			mappedType = "string";
		} else if (crmDataType.equals("datetime")) {
			mappedType = "datetime";
		} else if (crmDataType.equals("integer")) {
			mappedType = "int";
		} else if (crmDataType.equals("owner")) {
			mappedType = "string";
		} else if (crmDataType.equals("status")) {
			mappedType = "string";
		} else if (crmDataType.equals("managedproperty")) {
			mappedType = "string";
		} else if (crmDataType.equals("customer")) {
			mappedType = "string";
		} else if (crmDataType.equals("partylist")) {
			mappedType = "string";
		} else if (crmDataType.equals("double")) {
			mappedType = "double";
		} else {
			// Could not resolve the type, fail.
			throw CrmFaultFactory.formatTagged("ADOCoreException", "The type {0} could not be resolved.", new Object[] { originalDataType });
		}

		return mappedType;
	}

	/**
	 * Converts a user value into the stored value of a dropdown column. dropdownValues holds one
	 * record per line. For picklist, status and state, each record is name TAB value, optionally
	 * followed by TAB entity name. The input comes back unchanged when either input is empty or
	 * the type is not handled.
	 */
	public static String resolvePicklistValue(String columnName, String datasourceDataType, String interestedValue, String dropdownValues, String entityName)
			throws ConnectorException {
		String picklistValue = interestedValue;
		if (StringUtil.isNullOrEmpty(dropdownValues) || StringUtil.isNullOrEmpty(interestedValue)) {
			// Dropdown values are empty, return the interestedValue.
			picklistValue = interestedValue;
		} else {
			// Dropdown values contain query records.
			String[] records = dropdownValues.split("\n");
			if (records == null || records.length <= 0) {
				// There are no records, return the interested value.
				picklistValue = interestedValue;
			} else {
				datasourceDataType = datasourceDataType.toLowerCase();
				if (datasourceDataType.equals("lookup") || datasourceDataType.equals("owner")
						|| datasourceDataType.equals("customer")) {
					// Lookups cannot do picklist operations.
					boolean isValid = false;
					picklistValue = interestedValue;

					for (int i = 0; i < records.length; i++) {
						// Lookup records are compared to the lower-cased input, so only records
						// written in lower case can match. The record is returned.
						if (interestedValue.toLowerCase().equals(records[i])) {
							// We found the interested value.
							picklistValue = records[i];
							isValid = true;
							break;
						}
					}

					if (!isValid) {
						// The interested value does not match one of the groups
						// in the dropdown.
						String validValues = dropdownValues.replace('\n', ',');
						throw CrmFaultFactory.formatTagged("ADOCoreException",
								"The value of {0} must be one of the values present in the following list: {1}",
								new Object[] { columnName, validValues });
					}
				} else if (datasourceDataType.equals("picklist") || datasourceDataType.equals("status")
						|| datasourceDataType.equals("state")) {
					// Implement some pick-list operations.
					boolean isValid = false;
					picklistValue = interestedValue;
					String validValues = "";
					for (int i = 0; i < records.length; i++) {
						if (!StringUtil.isNullOrEmpty(records[i])) {
							String[] fields = records[i].split("\t");
							// With a null entityName every record is read as name and value, and
							// any third field is ignored. Example: records Open\t1 and Closed\t2;
							// input closed returns 2, while Pending throws listing Open,Closed.
							if (fields.length == 2 || entityName == null) {
								validValues += fields[0] + ",";
								if (interestedValue.toLowerCase().equals(fields[0].toLowerCase())) {
									picklistValue = fields[1];
									isValid = true;
									break;
								}
							} else if (fields.length == 3) {
								validValues += fields[0] + ",";
								// A three-field record matches only when its lower-cased third
								// field equals entityName, so entityName must be given in lower
								// case.
								if (interestedValue.toLowerCase().equals(fields[0].toLowerCase()) && entityName.equals(fields[2].toLowerCase())) {
									picklistValue = fields[1];
									isValid = true;
									break;
								}
							}
						}
					}

					if (!isValid) {
						// The interested value does not match one of the groups
						// in the dropdown.
						validValues = validValues.substring(0, validValues.length() - 1);
						throw CrmFaultFactory.formatTagged("ADOCoreException",
								"The value of {0} must be one of the values present in the following list: {1}",
								new Object[] { columnName, validValues });
					}
				}
			}
		}

		return picklistValue;
	}

	/**
	 * Reverse of resolvePicklistValue: maps a stored value back to its name by comparing the
	 * second field ignoring case. Example: with record Open\t1, content 1 returns Open. Unmatched
	 * content and other data types return content unchanged.
	 */
	public static String lookupPicklistCode(String datasourceDataType, String content, String dropdownValues) throws ConnectorException {
		if (StringUtil.isNullOrEmpty(dropdownValues)) {
			return content;
		}

		String[] records = dropdownValues.split("\n");
		if (records == null || records.length <= 0) {
			// There are no records, return the interested value.
			return content;
		}

		datasourceDataType = datasourceDataType.toLowerCase();
		if (datasourceDataType.equals("picklist") || datasourceDataType.equals("status")
				|| datasourceDataType.equals("state")) {
			for (int i = 0; i < records.length; i++) {
				if (!StringUtil.isNullOrEmpty(records[i])) {
					String[] fields = records[i].split("\t");
					if (fields.length == 2 || fields.length == 3) {
						if (content.toLowerCase().equals(fields[1].toLowerCase())) {
							return fields[0];
						}
					}
				}
			}
		}

		return content;
	}

	/**
	 * Returns the columns of the LastResultInfo table.
	 */
	protected TypeMetadata[] readLastResultInfo(ConnectorRequest context) throws ConnectorException {
		// First, get the request data.
		context.getRequestData();
		// Check if the DataStore object has been instantiated.
		if (this.dataStore == null) {
			// Create the data store.
			this.dataStore = new DataStore(context);
		}

		// Only the Id column (VARCHAR, 30) is requested; the array is replaced by what readColumns
		// returns.
		TypeMetadata[] results = new TypeMetadata[1];
		results[0] = new TypeMetadata("Id", "VARCHAR", 30);

		// The table is reset on every read so earlier results do not carry over. Any failure to
		// reset is ignored.
		try {
			this.dataStore.resetTable("LastResultInfo");
		} catch (Exception ex) {
			// Failures here are ignored.
		}

		// Get the data.
		results = this.dataStore.readColumns(results);

		// Return the column definitions.
		return results;
	}

	/**
	 * Writes the id to LastResultInfo table.
	 */
	protected void writeLastResultInfo(ConnectorRequest context, String id, boolean success, String errorStatusCode, String errorMessage,
			TypeMetadata[] resultInfoColumnDefinitions) throws ConnectorException {
		// First, get the request data.
		context.getRequestData();

		// Check if the DataStore object has been instantiated.
		if (this.dataStore == null) {
			// Create the data store.
			this.dataStore = new DataStore(context);
		}

		// Column positions are found once and cached for the life of this object. Every later call
		// must therefore pass definitions in the same order.
		if (resultColumnIndexes == null) {
			resultColumnIndexes = new HashMap<String, Integer>();

			int indexOfSuccess = -1, indexOfStatusCode = -1, indexOfErrorMessage = -1, indexOfDescription = -1, indexOfId = -1;

			// Now, need to find the columns to reference.
			for (int colI = 0; colI < resultInfoColumnDefinitions.length; colI++) {
				if (resultInfoColumnDefinitions[colI].getName().equals("Success")) {
					indexOfSuccess = colI;
				} else if (resultInfoColumnDefinitions[colI].getName().equals("ErrorStatusCode")) {
					indexOfStatusCode = colI;
				} else if (resultInfoColumnDefinitions[colI].getName().equals("ErrorMessage")) {
					indexOfErrorMessage = colI;
				} else if (resultInfoColumnDefinitions[colI].getName().equals("ErrorDescription")) {
					indexOfDescription = colI;
				} else if (resultInfoColumnDefinitions[colI].getName().equals("Id")) {
					indexOfId = colI;
				}
			}

			resultColumnIndexes.put("Success", indexOfSuccess);
			resultColumnIndexes.put("ErrorStatusCode", indexOfStatusCode);
			resultColumnIndexes.put("ErrorMessage", indexOfErrorMessage);
			resultColumnIndexes.put("ErrorDescription", indexOfDescription);
			// The Id position is stored under the lower-case key id, which the lookup below uses.
			resultColumnIndexes.put("id", indexOfId);
		}

		// Build the results.
		String[] columnValues = new String[5];
		// Values are placed by column position, so they follow the order of
		// resultInfoColumnDefinitions. An empty status code is written as 0, and the description
		// is always empty.
		columnValues[resultColumnIndexes.get("Success")] = success ? "true" : "false";
		columnValues[resultColumnIndexes.get("ErrorStatusCode")] = StringUtil.isNullOrEmpty(errorStatusCode) ? "0" : errorStatusCode;
		columnValues[resultColumnIndexes.get("ErrorMessage")] = errorMessage;
		columnValues[resultColumnIndexes.get("ErrorDescription")] = "";
		columnValues[resultColumnIndexes.get("id")] = id;

		this.dataStore.insertRow("LastResultInfo", resultInfoColumnDefinitions, columnValues);
	}


	// This is used to transport results to and from LastResultInfo.
	private HashMap<String, Integer> resultColumnIndexes = null;

	// The DataStore for the aggregate data.
	private DataStore dataStore = null;

	/**
	 * Returns the batch size configured by the user. The default batch size is
	 * 100. If the batch size is greater than 100, the batch size is adjusted to
	 * 100.
	 */
	protected int getBatchSize() throws ConnectorException {
		// Only values from 1 to 99 override the default. Zero, negatives and anything 100 or above
		// give 100.
		int batchSize = 100;

		String batchSizeString = this.connection.get("batchsize");

		if (!StringUtil.isNullOrEmpty(batchSizeString)) {
			int batchSizeNumber = StringUtil.toInt(batchSizeString);

			if (batchSizeNumber > 0 && batchSizeNumber < 100) {
				batchSize = batchSizeNumber;
			}
		}

		return batchSize;
	}

	/**
	 * Returns the list of records that result from the table name specified by
	 * the tableName parameter.
	 */
	protected AttributeMetadata[] queryRecords(ConnectorRequest context, String tableName) throws ConnectorException {
		// Get the request data.
		context.getRequestData();

		if (dataStore == null) {
			// Create the data store.
			dataStore = new DataStore(context);
		}

		// Get the data.
		AttributeMetadata[] records = dataStore.getRecords(tableName);

		// Return the records.
		return records;
	}

	/**
	 * Clears the collected records.
	 */
	protected void clearRecords(ConnectorRequest context, String tableName) throws ConnectorException {
		// Get the request data.
		context.getRequestData();

		// Check if the DataStore object has been instantiated.
		if (this.dataStore == null) {
			// Create the data store.
			this.dataStore = new DataStore(context);
		}

		// Clear the table.
		this.dataStore.resetTable(tableName);
	}

	/**
	 * We run the batch, but we have to split into multiple request objects that
	 * all have the same table name. We must populate each request with a
	 * pseudo-Id if the operation is batch-update.
	 */
	protected void collectEntities(AttributeMetadata[] records, boolean isUpdate, int startIndex, int endIndex, String tableName, Vector ids)
			throws ConnectorException {
		// Writes records startIndex through endIndex inclusive, stopping early at the end of the
		// array. Keys are suffixed with record plus the absolute record index. For updates each
		// record must have an id column, which goes to ids and Id:record keys instead of the
		// column lists.
		if (records.length == 0) {
			// Nothing to do here.
			return;
		}

		// Loop through the records and execute our entities.
		int currentBatchSize = 0;
		for (int r = startIndex; (r <= endIndex) && (r < records.length); r++) {
			// Prepare the store.
			StringBuffer updateColumnNamesBuff = new StringBuffer(), updateColumnValuesBuff = new StringBuffer();

			// Add fields.
			AttributeMetadata interestedRecord = records[r];
			String[] interestedHeaders = interestedRecord.getNames();

			boolean recordHasId = false;
			for (int h = 0; h < interestedHeaders.length; h++) {
				String header = interestedHeaders[h];
				String value = interestedRecord.get(header);

				// Handle batch updates.
				if (isUpdate && header.equalsIgnoreCase("id")) {
					// Store this Id.
					ids.add(value);
					recordHasId = true;

					// Add to request paramlist.
					requestParams.set("Id:record" + r, value);
				} else {
					// Add to the update string.
					updateColumnNamesBuff.append(header);
					updateColumnValuesBuff.append(value);
					// Each name and value is followed by %SEP% and a space, and that six-character
					// trailer is cut off below. Example: columns name and city give name%SEP%
					// city.
					updateColumnNamesBuff.append("%SEP%" + ' ');
					updateColumnValuesBuff.append("%SEP%" + ' ');
				}
			}


			if (isUpdate && !recordHasId) {
				throw CrmFaultFactory.formatTagged("ADOCoreException", "The Id must be specified in an update.", new Object[0]);
			}

			// Add the entities.
			this.requestParams.set("table:record" + r, tableName);
			this.requestParams.set("ColumnName:record" + r, updateColumnNamesBuff.substring(0, updateColumnNamesBuff.length() - 6));
			this.requestParams.set("ColumnValue:record" + r, updateColumnValuesBuff.substring(0, updateColumnValuesBuff.length() - 6));
			// Lets buildBulkRequests split these lists on this marker instead of its default
			// comma.
			this.requestParams.set("Separator:record" + r, "%SEP%");

			// Increment the batch size count.
			currentBatchSize++;
		}

		// Counts only records actually written, which can be fewer than endIndex - startIndex + 1
		// near the end of the array.
		this.requestParams.set("entitycount", currentBatchSize + "");
		this.requestParams.set("entitystartIndex", startIndex + "");

		return;
	}

	/**
	 * Splits PrimaryKey and Id by number of parameters for primary key entries
	 * that contain multiple primary keys/ids delimited by a |
	 */
	protected void splitPrimaryKeyIds(AttributeMetadata requestData) throws ConnectorException {
		// Pairs comma-separated key names with |-separated ids by position. Example: primarykey
		// a,b and id 1|2 give names a and b and values 1 and 2 at indexes 0 and 1. Does nothing
		// unless both are set.
		String primaryKey = requestData.get("primarykey");
		String id = requestData.get("id");
		if (!StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(primaryKey)) {
			String[] primaryKeyNames = StringUtil.split(primaryKey, CrmRequestOperation.valueSeparator);
			String[] primaryKeyValues = StringUtil.split(id, CrmRequestOperation.idSeparator);

			if (primaryKeyNames.length != primaryKeyValues.length) {
				throw CrmFaultFactory.formatTagged("ExecuteOperationException", "The number of inputs for Id and PrimaryKey must match.",
						new Object[0]);
			}

			for (int i = 0; i < primaryKeyNames.length; i++) {
				requestData.setIndexedValue("propertyname", primaryKeyNames[i], i);
				requestData.setIndexedValue("propertyvalue", primaryKeyValues[i], i);
			}
		}
	}

	/**
	 * Turns the record-indexed table, column and value entries into numbered requests. Request N
	 * carries entityset, an optional entityid, an optional newid and properties numbered from 1. N
	 * is one more than the record offset.
	 */
	protected void buildBulkRequests() throws ConnectorException {
		// Keep track of the property
		// count. In effect, we are
		// flattening the request. The
		// hierarchy levels are:
		// Request -> MultipleRequest
		// -> Property.
		boolean UseNameForPickListValue = StringUtil.toBoolean(connection.get("UseNameForPickListValue"), true);

		// Step 1: loop through the top
		// level against multiple
		// requests and get the column
		// names and values. We will
		// replace these with the internal
		// names.
		String[] multipleRequestKeys = requestParams.findNames("table:*");

		if (multipleRequestKeys.length == 0) {
			throw CrmFaultFactory.formatTagged("ExecuteOperationException", "No table found in this operation.", new Object[0]);
		}

		// Offsets run from record0 up to the number of table keys, so the table keys must be
		// numbered from 0 without gaps.
		for (int mR = 0; mR < multipleRequestKeys.length; mR++) {
			// Get the table name.
			String multipleRequestOffset = "record" + mR;
			String tableName = requestParams.get("table:" + multipleRequestOffset);
			String entityId = requestParams.get("id:" + multipleRequestOffset);
			String separator = requestParams.get("separator:" + multipleRequestOffset);
			// Requests without a separator are split on commas.
			if (StringUtil.isNullOrEmpty(separator)) {
				separator = ",";
			}

			// List of columns and values specified by the user.
			String[] columnNames = StringUtil.split(requestParams.get("columnName:" + multipleRequestOffset), separator);
			String[] columnValues = StringUtil.split(requestParams.get("columnValue:" + multipleRequestOffset), separator);

			// Validate the inputs.
			if (columnNames.length != columnValues.length) {
				throw CrmFaultFactory.formatTagged("ExecuteOperationException", "The values do not match to the columns.", new Object[0]);
			}

			// Datatypes of the columns that will be inserted / updated.
			String[] datasourceDataTypes = new String[columnNames.length];

			// Get all the columns.
			requestParams.set("query:table", tableName);
			// Column metadata is queried separately for every request, even when consecutive
			// requests use the same table.
			AttributeMetadata[] columns = ((ExecutorContext) serviceContext).executeQuery(new EntityColumnMetadata(), requestParams);

			if (columns.length == 0) {
				throw CrmFaultFactory.formatTagged("ExecuteOperationException", "The columns in the table {0} could not be found.",
						new Object[] { tableName });
			}

			// Add the multipleRequest, this means that there is still one table
			// present here.
			requestParams.set("multiplerequestname#" + (mR + 1), "request" + (mR + 1));

			// Specify the table name.
			requestParams.set("entityset:request" + (mR + 1), tableName);

			// Specify the table entityID, if supplied by the user.
			if (!StringUtil.isNullOrEmpty(entityId)) {
				requestParams.set("entityid:request" + (mR + 1), entityId);
			}

			// Now, loop our table columnNames and columnValues.
			int propCount = 0;
			for (int cV = 0; cV < columnNames.length; cV++) {
				// Empty values are skipped entirely. They do not clear the field and do not use up
				// a property number.
				if (StringUtil.isNullOrEmpty(columnValues[cV])) {
					// This column does not need to be inserted.
					continue;
				}

				// Run through all the known columns to find this one.
				boolean foundColumn = false, isKey = false;
				for (int rP = 0; rP < columns.length; rP++) {
					// Check if this our column.
					String internalColumnName = columns[rP].get("columnname");
					if (internalColumnName.equalsIgnoreCase(columnNames[cV])) {
						// Read-only columns cannot be written.
						if (columns[rP].get("IsReadOnly").toLowerCase().equals("true")) {
							throw CrmFaultFactory.formatTagged("ExecuteOperationException",
									"The insert/update could not be executed: The column {0} is read-only.",
									new Object[] { internalColumnName });
						}

						// Field validation.
						if (columns[rP].get("InternalColumnName").toLowerCase().equals("statuscode")) {
							throw new ConnectorException("ExecuteOperationException",
									"The bulk operation could not be executed: The StatusCode was specified. Update the StatusCode after you insert/update the data.");
						} else if (columns[rP].get("InternalColumnName").toLowerCase().equals("statecode")) {
							throw new ConnectorException("ExecuteOperationException",
									"The bulk operation could not be executed: The StatusCode was specified. Update the StateCode after you insert/update the data.");
						}


						// This is our column, get original
						// name+values+types+metadata.
						isKey = StringUtil.toBoolean(columns[rP].get("iskey"), false);
						// From here the table's original column name replaces the user's spelling,
						// so later errors and property entries use it.
						columnNames[cV] = columns[rP].get("originalname");
						datasourceDataTypes[cV] = columns[rP].get("datasourcedatatype");
						// Names become stored values only when the column has a Values list and
						// UseNameForPickListValue is set; the setting defaults to true. No entity
						// name is passed, so three-field records are read as name and value.
						if (!StringUtil.isNullOrEmpty(columns[rP].get("Values")) && UseNameForPickListValue) {
							// Try to resolve the picklist/status or any other dropdown.
							columnValues[cV] = CrmRequestOperation.resolvePicklistValue(columns[rP].get("OriginalName"),
									columns[rP].get("DataSourceDataType"), columnValues[cV], columns[rP].get("Values"),
									null);
						}

						foundColumn = true;
						break;
					}
				}

				if (!foundColumn) {
					throw CrmFaultFactory.formatTagged("ExecuteOperationException", "The column {0} does not belong to the table {1}.",
							new Object[] { columnNames[cV], tableName });
				}

				// If this was the primary key,
				// set it as the newid.
				if (isKey) {
					requestParams.set("newid:request" + (mR + 1), columnValues[cV]);
					continue;
				}

				// Set the property name in the
				// hash map.
				requestParams.set("propertyname:request" + (mR + 1) + "#" + (propCount + 1), columnNames[cV]);
				requestParams.set("propertyvalue:request" + (mR + 1) + "#" + (propCount + 1), columnValues[cV]);
				requestParams.set("propertytype:request" + (mR + 1) + "#" + (propCount + 1),
						datasourceDataTypes[cV]);

				propCount++;
			} // for columns.
		} // for multiple requests.

		return;
	}

	/**
	 * Precision comes from the cached _defaultprecision, then the connection's defaultprecision,
	 * then 2. Only the value resolved from auto is cached on the connection, so later calls skip
	 * the pricing query.
	 */
	private void applyPricingPrecision(OperationFactory context, ConnectorRequest serviceContext, AttributeMetadata requestParams,
			AttributeMetadata connection) throws ConnectorException {
		// Get the precision from the connection, defaulting to 2.
		final String DefaultPrecision = "2";
		String defaultPrecision = connection.get("_defaultprecision");
		if (StringUtil.isNullOrEmpty(defaultPrecision)) {
			defaultPrecision = connection.get("defaultprecision");
			if (StringUtil.isNullOrEmpty(defaultPrecision)) {
				defaultPrecision = DefaultPrecision;
			}
		}

		if (defaultPrecision.toLowerCase().equals("auto")) {
			// Query the pricing precision.
			AttributeMetadata[] pricingEntity = ((ExecutorContext) serviceContext).executeQuery(context.getPricingQuery(), requestParams);

			// Get the precision.
			if (pricingEntity != null) {
				defaultPrecision = StringUtil.valueOrDefault(pricingEntity[0].get("pricingdecimalprecision"), DefaultPrecision);
			}

			// Store it in the request and the connection.
			requestParams.set("pricingdecimalprecision", defaultPrecision);
			connection.set("_defaultprecision", defaultPrecision);
		} else {
			// We must already have the precision. Just set it.
			requestParams.set("pricingdecimalprecision", defaultPrecision);
		}
	}
}

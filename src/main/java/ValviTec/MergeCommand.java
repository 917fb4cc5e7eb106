package ValviTec;

import java.util.Vector;

/**
 * Merge procedure (UPDATE): resolves the table's internal name and columns, takes the key
 * column's input as the id, and updates the other given columns of that one entity through the
 * multiple-update operation.
 */
public class MergeCommand extends CrmRequestOperation implements ExecutableProcedure, ResponseHandler
{
	/** Separates the column names and values of the record, as collectEntities does. */
	private static final String SEPARATOR = "%SEP%";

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

		this.rows.clear();
		this.requestParams.set("tablename", table);
		((ExecutorContext) request).execute(new EntityHandler(), this.requestParams, this);
		String internalName = table;
		for (int i = 0; i < this.rows.size(); i++) {
			FormatItem item = (FormatItem) this.rows.get(i);
			if (item.get("tablename").equalsIgnoreCase(table)) {
				internalName = matchTableName(item.get("internaltablename"));
				break;
			}
		}
		this.requestParams.set("query:table", internalName);

		// The key column's input is the id; every other input naming a column is written.
		StringBuilder names = new StringBuilder();
		StringBuilder values = new StringBuilder();
		String id = null;
		String keyColumn = null;
		for (AttributeMetadata column : ((ExecutorContext) request).executeQuery(new EntityColumnMetadata(), this.requestParams)) {
			String name = column.get("columnname");
			if (StringUtil.toBoolean(column.get("IsKey"), false)) {
				keyColumn = name;
				id = this.requestParams.get(name);
			}
		}
		if (StringUtil.isNullOrEmpty(id))
			throw CrmFaultFactory.formatTagged("ExecuteMergeException", CrmFaultFactory.IdRequiredForUpdate, new Object[0]);
		for (String name : this.requestParams.findNames("set:*")) {
			names.append(names.length() > 0 ? SEPARATOR : "").append(name.substring(4));
			values.append(values.length() > 0 ? SEPARATOR : "").append(this.requestParams.get(name));
		}
		this.requestParams.set("table:record0", internalName);
		this.requestParams.set("id:record0", id);
		this.requestParams.set("separator:record0", SEPARATOR);
		this.requestParams.set("columnName:record0", names.toString());
		this.requestParams.set("columnValue:record0", values.toString());
		buildBulkRequests();
		this.requestParams.set("entitycount", "1");
		this.requestParams.set("entitystartIndex", "0");

		this.rows.clear();
		((ExecutorContext) request).execute(factory.getUpdateOperation(), this.requestParams, this);
		for (int i = 0; i < this.rows.size(); i++) {
			FormatItem item = (FormatItem) this.rows.get(i);
			if (!StringUtil.toBoolean(item.get("success"), false))
				throw CrmFaultFactory.formatTagged("ExecuteMergeException", item.get("errors_message"), new Object[0]);
			request.setOutput(keyColumn, id);
			request.pushOutput();
		}
	}

	public void storeSecurityData(AttributeMetadata row) throws ConnectorException {
		this.rows.add(((DataRow) row).getItem());
	}
}

/*
 * Lists the options of a table's picklist, status and state columns as output rows, reading each
 * column's attribute metadata after a request for the table's columns.
 */
package ValviTec;

/**
 * The GetPicklistMapping operation (the OptionSetInfo view): the table's columns as ListColumns
 * reads them, one row per option of each picklist, status or state column, giving the option's
 * name and value.
 */
public class PicklistMapping extends EntityColumnMetadata
{
   public void execute(ConnectorRequest request) throws ConnectorException
   {
      initialize(request);
      OperationFactory factory = OperationFactory.create(deploymentType);
      ensureAuthenticated(factory);
      requestParams.set("entityset", matchTableName(request.getAttribute("table")));
      // columns is emptied before the request runs with this object as its handler; the loop then
      // reads whatever it holds.
      columns.clear();
      ((ExecutorContext) request).execute(factory.createRequest(), requestParams, this);
      for (int i = 0; i < columns.size(); i++)
      {
         AttributeMetadata field = (AttributeMetadata) columns.get(i);
         String type = field.get("type");
         // A column with no option text, or of any other type, gives no rows.
         if (StringUtil.isNullOrEmpty(field.get("values")) || !(type.equals("Picklist") || type.equals("Status") || type.equals("State")))
            continue;
         // values holds one option per line, with the name and number split by a tab:
         // "Active\t0\nInactive\t1" gives two rows, OptionSetString "Active" with OptionSetInt
         // "0", then "Inactive" with "1".
         String[] records = field.get("values").split("\n");
         for (int r = 0; r < records.length; r++)
         {
            String[] option = records[r].split("\t");
            request.setOutput("TableName", request.getAttribute("table"));
            request.setOutput("ColumnName", field.get("schemaname"));
            request.setOutput("OptionSetString", option[0]);
            request.setOutput("OptionSetInt", option[1]);
            request.setOutput("APIColumnName", field.get("logicalname"));
            request.setOutput("DataType", resolveDataType(type));
            request.setOutput("DataSourceDataType", type);
            request.setOutput("Description", field.get("description"));
            request.setOutput("IsReadOnly", field.get("readonly"));
            request.pushOutput();
         }
      }
   }
}

/*
 * Returns column metadata for one table as output rows. execute reads connection flags,
 * authenticates, runs an entity request to resolve the table's entity set, then runs the attribute
 * request; before each, the shared columns vector is cleared, and it is read afterwards, with
 * storeSecurityData appending to it. Each kept attribute becomes a ColumnInfo2 with a unique name,
 * size, scale and read-only flag, the list is sorted with the key first, a composite Id is
 * prepended for listmember and campaignitem, and one row per column is pushed, optionally followed
 * by FetchXML and CallerId pseudo columns.
 */
package ValviTec;

import java.util.Hashtable;
import java.util.Vector;

public class EntityColumnMetadata extends CrmRequestOperation
   implements ExecutableProcedure, ResponseHandler
{

   /**
    * Attributes gathered during a request; cleared before each request in execute, with key
    * attributes kept at the front.
    */
   protected Vector columns = new Vector();
   private boolean useDisplayNames = false;
   private boolean useSimpleNames = false;
   private boolean includeLookupFields = true;
   private boolean normalizeSchema = false;

   /**
    * Returns the rsb:info block declaring one required input, table, and a wildcard output.
    */
   public String describe()
   {
      StringBuffer buffer = new StringBuffer();

      buffer.append("<rsb:info                     desc='Executes a stored procedure.'>");
      buffer.append("<input name='table'           desc='The name of the table.' required='true' />");
      buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
      buffer.append("</rsb:info>");

      return buffer.toString();
   }

   public void execute( ConnectorRequest request )
   throws ConnectorException
   {
      initialize( request );

      // Missing connection values take these defaults, and only getlookupfields defaults to true.
      useDisplayNames = StringUtil.toBoolean( connection.get( "usedisplaynames" ), false );
      useSimpleNames = StringUtil.toBoolean( connection.get( "usesimplenames" ), false );
      includeLookupFields = StringUtil.toBoolean( connection.get( "getlookupfields" ), true );
      normalizeSchema =  StringUtil.toBoolean( connection.get( "normalizeschema" ), false );
      // Normalizing the schema wins over getlookupfields, so lookup name columns are dropped
      // below.
      if (this.normalizeSchema)
         this.includeLookupFields = false;
      
      OperationFactory factory = OperationFactory.create( deploymentType );
      ensureAuthenticated( factory );

      String logicalName = null;
      columns.clear();
      // First request: the EntityHandler lookup for the named table, used only to find its
      // internal entity set name.
      requestParams.set( "tablename", request.getAttribute( "Table" ) );
      ((ExecutorContext)request).execute( new EntityHandler(), requestParams, this );

      // Takes the first collected row whose tablename equals the requested table ignoring case,
      // and maps its internaltablename through matchTableName.
      for(int i=0; i<columns.size(); i++)
      {
         AttributeMetadata attribute = (AttributeMetadata)columns.get(i);
         if(attribute.get("tablename").toLowerCase().equals(request.getAttribute("Table").toLowerCase()))
         {
            requestParams.set("entityset",matchTableName(attribute.get("internaltablename")));
            break;
         }
      }
      // Falls back to mapping the requested table name itself when no row matched.
      if(StringUtil.isNullOrEmpty(requestParams.get("entityset")))
         requestParams.set( "entityset", matchTableName( request.getAttribute( "table" ) ) );

      // These two entities get a synthetic composite Id column instead of their own key column.
      boolean isListMember = requestParams.get("entityset").equals("listmember");
      boolean isCampaignItem = requestParams.get("entityset").equals("campaignitem");


      // Cleared again so rows from the entity lookup don't mix with the attributes returned by the
      // second request.
      columns.clear();
      ((ExecutorContext)request).execute( factory.createRequest(), requestParams, this );

      Vector newColumns = new Vector();
      int colindx = 0;
      ColumnInfo2 info;
      AttributeMetadata field;
      String columnName;
      String logName;
      String oDataType;
      // This is to keep track of multiple duplicates
      Hashtable similarColumns = new Hashtable();

      for(colindx=0; colindx<columns.size(); colindx++)
      {
         info = new ColumnInfo2();
         field = (AttributeMetadata)columns.elementAt( colindx );

         oDataType = field.get("type");
         // Because && binds tighter than ||, an attribute is skipped only when lookup fields are
         // off, its type is lookup, owner or customer in any case, and its schema name ends with
         // _Name; for example, a Lookup named parentid_Name is dropped while parentid is kept.
         if (this.includeLookupFields || (!oDataType.equalsIgnoreCase("lookup") && !oDataType.equalsIgnoreCase("owner") && !oDataType.equalsIgnoreCase("customer") || !field.get("schemaname").endsWith("_Name")))
         {
            info.isKey = "false";

            columnName = StringUtil.toIdentifier( field.get( "displayname" ) );

            // If the display name is empty, or the useDisplayNames flag is false,
            // then use the schema name.
            if (StringUtil.isNullOrEmpty(columnName) || !useDisplayNames)
               columnName = field.get( "schemaname" );

            // Key columns, except for list members and campaign items.
            if (field.get("key").toLowerCase().equals("true")
                  && !isListMember
                  && !isCampaignItem)
            {
               // NormalizeId defaults to true and renames the key to Id; key columns are always
               // marked writable.
               if (StringUtil.toBoolean( this.connection.get( "NormalizeId" ), true ))
                  columnName = "Id";

               info.isKey = "true";
               info.isReadOnly = "false";

            }
            else
            {
               // Allow status columns to be edited.
               if (!(oDataType.equals( "Status" ) || oDataType.equals( "State" )))
                  info.isReadOnly = field.get("readonly");
               else
                  info.isReadOnly = "false";

            }

            // Ensure no duplicate column names are present.
            if ( similarColumns.containsKey( columnName.toLowerCase() ) )
            {
               // Counts are kept per lower-cased base name: the first Name stores 1, a second Name
               // or name becomes Name2 and stores 2, and a third becomes Name3. Only the base name
               // is tracked, not the suffixed one.
               logicalName = columnName;
               Integer temp = (Integer) similarColumns.get( logicalName.toLowerCase() );
               int sim = temp.intValue();
               sim++;
               columnName = columnName + (sim);
               similarColumns.remove( logicalName.toLowerCase() );
               similarColumns.put( logicalName.toLowerCase(), new Integer( sim ) );
            }
            else
            {
               similarColumns.put( columnName.toLowerCase(), new Integer( 1 ) );
            }


            // The naming style is applied after deduplication, to the possibly suffixed name.
            if(this.useSimpleNames)
               info.columnName = StringUtil.toSimpleName(columnName);
            else
               info.columnName = StringUtil.toDisplayName(columnName);

            // The internal name keeps the raw schema name, whatever display or Id name was chosen.
            info.internalColumnName = field.get("schemaname");

            info.originalName = field.get( "logicalname" );

            info.systemDataType = resolveDataType(oDataType);
            info.dataSourceDataType = oDataType;
            info.description = field.get("description");
            info.values = field.get("values");
            info.scale = field.get("scale");

            // Numeric types take their size from precision and default a missing scale to 2.
            if( oDataType.equals("Money")
                || oDataType.equals("Decimal")
                || oDataType.equals("Float")
                || oDataType.equals("Integer")
                || oDataType.equals("Double")
                || oDataType.equals("BigInt"))
            {
                info.columnSize = field.get("precision");
                if(StringUtil.isNullOrEmpty(info.scale)) info.scale = "2";

            }
            else if(!(oDataType.equals("Picklist") || oDataType.equals("Status") || oDataType.equals("State")))
            {
                // This tests the converted column name, not the schema name; such lookup name
                // columns get a fixed size of 255.
                if((oDataType.equals("Lookup") || oDataType.equals("Owner") || oDataType.equals("Customer"))
                   && info.columnName.endsWith("_Name"))
                {
                   info.columnSize = "255";

                }
                else
                {
                   // Other types copy size only when it is present, leaving columnSize null
                   // otherwise, which is output as an empty string.
                   if(!StringUtil.isNullOrEmpty(field.get("size")))
                      info.columnSize = field.get("size");
                }
            }

            newColumns.addElement( info );
         }
      }

      // Sort the columns by name. The key column is always first.
      newColumns = sortColumns( newColumns );

      // Inserted after sorting so it stays first; the entity's own key column was not marked as a
      // key above.
      if(isListMember)
      {
         info = new ColumnInfo2();
         info.isKey = "true";
         info.columnName = "Id";
         // The original and internal names join the two ids with valueSeparator.
         info.originalName = "listid_id" + valueSeparator + "entityid_id";
         info.systemDataType = "string";
         info.dataSourceDataType = "Lookup" + valueSeparator + "Lookup";
         info.internalColumnName = "listid_id" + valueSeparator + "entityid_id";
         info.description = "This is the combined primary key. The format is listid_id|entityid_id. For instance, \"A6BFB396-25C8-E211-B712-000C29CEC65F|0C5BA23B-EDDE-E211-9C53-000C29CE15AD\"";

         info.isReadOnly = "true";
         info.columnSize = "76";

         newColumns.insertElementAt( info, 0 );

      } // IsListMember

      // The same composite key pattern for campaign items, pairing a lookup id with a string
      // entity id.
      if(isCampaignItem)
      {
         info = new ColumnInfo2();
         info.isKey = "true";
         info.columnName = "Id";
         info.originalName = "campaignid_id" + valueSeparator + "entityid";
         info.systemDataType = "string";
         info.dataSourceDataType = "Lookup" + valueSeparator + "string";
         info.internalColumnName = "campaignid_id" + valueSeparator + "entityid";
         info.description = "This is the combined primary key. The format is campaignid_id|entityid. For instance, \"A6BFB396-25C8-E211-B712-000C29CEC65F|0C5BA23B-EDDE-E211-9C53-000C29CE15AD\"";

         info.isReadOnly = "true";
         info.columnSize = "76";

         newColumns.insertElementAt( info, 0 );

      } // IsCampaignItem

      // One output row per column; nulls become empty strings, IsOwnedByDB repeats isKey and
      // IsDbGenerated repeats isReadOnly.
      for(colindx=0; colindx<newColumns.size(); colindx++)
      {
         info = (ColumnInfo2)newColumns.elementAt( colindx );

         serviceContext.setOutput( "ColumnName", info.columnName == null ? "" : info.columnName );
         serviceContext.setOutput( "InternalColumnName", info.internalColumnName == null ? "" : info.internalColumnName );
         serviceContext.setOutput( "OriginalName", info.originalName == null ? "" : info.originalName );
         serviceContext.setOutput( "SystemDataType", info.systemDataType == null ? "" : info.systemDataType );
         serviceContext.setOutput( "DataSourceDataType", info.dataSourceDataType == null ? "" : info.dataSourceDataType );
         serviceContext.setOutput( "Description", info.description == null ? "" : info.description );
         serviceContext.setOutput( "IsReadOnly", info.isReadOnly == null ? "" : info.isReadOnly );
         serviceContext.setOutput( "IsOwnedByDB", info.isKey == null ? "" : info.isKey );
         serviceContext.setOutput( "IsDbGenerated", info.isReadOnly == null ? "" : info.isReadOnly );
         serviceContext.setOutput( "Values", info.values == null ? "" : info.values );
         serviceContext.setOutput( "Scale", info.scale == null ? "" : info.scale );
         serviceContext.setOutput( "ColumnSize", info.columnSize == null ? "" : info.columnSize );
         serviceContext.setOutput( "IsKey", info.isKey == null ? "" : info.isKey );

         serviceContext.pushOutput();
      }

      // Create the FetchXML and CallerId pseudo columns.
      String pseudoCols = this.connection.get( "pseudocolumns" );
      // Pseudo columns are emitted only when pseudocolumns is exactly *=*, matched
      // case-sensitively.
      if(pseudoCols != null && pseudoCols.equals("*=*"))
      {
         logName = "FetchXML";

            serviceContext.setOutput( "ColumnName", logName == null ? "" : logName );
            serviceContext.setOutput( "InternalColumnName", logName == null ? "" : logName );
            serviceContext.setOutput( "OriginalName", logName == null ? "" : logName );
            serviceContext.setOutput( "IsKey", "false" );
            serviceContext.setOutput( "SystemDataType", "String" );
            serviceContext.setOutput( "DataSourceDataType", "String" );
            serviceContext.setOutput( "IsReadOnly", "false" );
            serviceContext.setOutput( "Description", "The full value for the FetchXML. If this is specified in a SELECT query, the remainder of the WHERE clause will be ignored." );
            serviceContext.setOutput( "Normalized", "false" );

            // Each pseudo column row also carries an output named after itself.
            serviceContext.setOutput("FetchXML", "FetchXML"); serviceContext.pushOutput();

         logName = "CallerId";

            serviceContext.setOutput( "ColumnName", logName == null ? "" : logName );
            serviceContext.setOutput( "InternalColumnName", logName == null ? "" : logName );
            serviceContext.setOutput( "OriginalName", logName == null ? "" : logName );
            serviceContext.setOutput( "IsKey", "false" );
            serviceContext.setOutput( "SystemDataType", "String" );
            serviceContext.setOutput( "DataSourceDataType", "String" );
            serviceContext.setOutput( "IsReadOnly", "false" );
            serviceContext.setOutput( "Normalized", "false" );
            serviceContext.setOutput( "Description", "Set the Caller Id to impersonate another user when making calls to Dynamics CRM. The specified user must have sufficient security privileges to make the request." );

            serviceContext.setOutput("CallerId", "CallerId"); serviceContext.pushOutput();

      }  // end FetchXML

   }  // end fetchColumns


   // Sorts the non-key columns by name and puts the key column first.
   private Vector sortColumns( Vector columnList )
   {
      // Insertion sort by case-sensitive compareTo: each non-key column goes before the first
      // entry that compares greater, so uppercase names precede lowercase and ties keep input
      // order; for example, b, A, a sorts to A, a, b.
      Vector sorted = new Vector();
      ColumnInfo2 keyColumn = null;

      for (int i=0; i<columnList.size(); i++)
      {
         ColumnInfo2 info = (ColumnInfo2)columnList.elementAt( i );
         if (!info.isKey.equals("true"))
         {
            boolean inserted = false;
            for (int m=0; m<sorted.size(); m++)
            {
               ColumnInfo2 tmpInfo = (ColumnInfo2)sorted.elementAt( m );
               if (info.columnName.compareTo(tmpInfo.columnName) < 0)
               {
                  sorted.insertElementAt( info, m );
                  inserted = true;
                  break;
               }
            }

            if (!inserted) sorted.add( info );
         }
         else
         {
            // Only the last key column seen is kept.
            keyColumn = info;
         }
      }

      // The key is added after sorting so it always comes first.
      if (keyColumn != null) sorted.insertElementAt( keyColumn, 0 );

      return sorted;
   }


   /**
    * Appends each attribute to columns, inserting key attributes at index 0, so the last key
    * received ends up first; a missing key value counts as not a key.
    */
   public void storeSecurityData( AttributeMetadata attribute )
   throws ConnectorException
   {
      // Move Primary Keys to the first column.
      if(attribute.get("key") != null && attribute.get("key").toLowerCase().equals("true"))
         columns.insertElementAt( attribute, 0 );
      else
         columns.add( attribute );
   }
}

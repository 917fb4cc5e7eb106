/*
 * Holds everything one operation run sees and produces. Inputs are fixed at construction, while
 * connection settings and named services are set before the run. During the run, the operation
 * fills output with setOutput or addOutput and closes each row with pushOutput. A closed row goes
 * to rowCallback when one is set, otherwise it is kept in rows for getRows.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The request an operation runs with: its inputs, read by name and by 0-based index, the output row
 * it is building (a DataRow), the rows it has pushed, the connection string and properties, and the services the
 * host offers by name. A pushed row goes to the row callback when one is set, else it is kept.
 */
public class ConnectorRequest
{
   protected final AttributeMetadata inputs;
   /**
    * Starts as an empty DataRow and is replaced with a fresh one each time a row is pushed.
    */
   protected AttributeMetadata output = new DataRow();
   protected final List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
   protected final Hashtable<String, Object> services = new Hashtable<String, Object>();
   protected AttributeMetadata connectionProperties = new AttributeMetadata();
   protected String connectionString = "";
   /**
    * While this stays null, pushed rows build up in rows.
    */
   protected ExecutableProcedure rowCallback = null;

   public ConnectorRequest() {
      this(new AttributeMetadata());
   }

   public ConnectorRequest(AttributeMetadata inputs) {
      this.inputs = inputs;
   }

   public void setConnectionString(String connectionString) {
      this.connectionString = connectionString;
   }

   public void setService(String name, Object service) {
      // Keys are lowercased here and in getService, so service lookup ignores case.
      this.services.put(name.toLowerCase(), service);
   }

   /** Rows pushed so far and not handed to a row callback. */
   public AttributeMetadata[] getRows() {
      // Returns a new array, so changing it leaves the kept rows untouched.
      return rows.toArray(new AttributeMetadata[0]);
   }

   // inputs

   public String getAttribute(String name) { return inputs.get(name); }

   /**
    * The index picks one of the several values a name may carry; it counts from 0 up to
    * getCount(name) - 1.
    */
   public String getValue(String name, int index) { return inputs.getAt(name, index); }

   public int getCount(String name) { return inputs.count(name); }

   public AttributeMetadata getRequestData() { return inputs; }

   public AttributeMetadata getConnectionProperties() { return connectionProperties; }

   public String getConnectionString() { return connectionString; }

   public Object getService(String name) { return services.get(name.toLowerCase()); }

   // the output row

   public void setOutput(String name, String value) { output.set(name, value); }

   /** Appends a value to the output, so a name can carry several values in one row. */
   public void addOutput(String name, String value) { output.addEntry(name, value); }

   public AttributeMetadata getOutput() { return output; }

   /** Ends the output row: hands it on and starts an empty one. An empty row is not pushed. */
   public void pushOutput() throws ConnectorException {
      // A row with nothing set is dropped, so calling pushOutput twice in a row pushes only one
      // row.
      if (output.isEmpty()) {
         return;
      }
      AttributeMetadata row = output;
      // The fresh row is installed before the old one is handed on, so later output goes to a new
      // row. If storeSecurityData throws, the pushed row is neither kept nor restored.
      output = new DataRow();
      if (rowCallback != null) {
         rowCallback.storeSecurityData(row);
      }
      else {
         rows.add(row);
      }
   }
}

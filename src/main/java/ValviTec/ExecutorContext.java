package ValviTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A request that can run another operation with inputs of its own: the operation sees the same
 * connection and services, and its output rows go to the given callback (or are returned).
 */
public class ExecutorContext extends ConnectorRequest
{
   public ExecutorContext() {
      super();
   }

   public ExecutorContext(AttributeMetadata inputs) {
      super(inputs);
   }

   /** The script run this request belongs to, when a script called the operation. */
   FormatContext formatContext;

   public FormatContext getFormatContext() {
      return formatContext;
   }

   private ConnectorRequest child(AttributeMetadata params, ExecutableProcedure callback) {
      ExecutorContext request = new ExecutorContext(params == null ? new AttributeMetadata() : params);
      request.connectionString = this.connectionString;
      // its connection properties: the connection's, with the inputs given to it over them
      request.connectionProperties = new AttributeMetadata();
      for (AttributeMetadata from : new AttributeMetadata[] { this.connectionProperties, request.inputs }) {
         for (String name : from.getNames()) {
            request.connectionProperties.set(name, from.get(name));
         }
      }
      request.services.putAll(this.services);
      request.rowCallback = callback;
      request.formatContext = this.formatContext;
      return request;
   }

   /** Runs the operation; each row it pushes is passed to callback. */
   public void execute(ResponseHandler operation, AttributeMetadata params, ExecutableProcedure callback) throws ConnectorException {
      ConnectorRequest request = child(params, callback);
      operation.execute(request);
   }

   /** Runs the operation; its rows become rows of this request. */
   public void execute(ResponseHandler operation, AttributeMetadata params) throws ConnectorException {
      execute(operation, params, new ExecutableProcedure() {
         public void storeSecurityData(AttributeMetadata row) throws ConnectorException {
            output = row;
            pushOutput();
         }
      });
   }

   /** Runs the operation and returns the rows it pushed. */
   public AttributeMetadata[] executeQuery(ResponseHandler operation, AttributeMetadata params) throws ConnectorException {
      final List<AttributeMetadata> result = new ArrayList<AttributeMetadata>();
      execute(operation, params, new ExecutableProcedure() {
         public void storeSecurityData(AttributeMetadata row) {
            result.add(row);
         }
      });
      return result.toArray(new AttributeMetadata[0]);
   }

   public void executeQuery(ResponseHandler operation, AttributeMetadata params, ExecutableProcedure callback) throws ConnectorException {
      execute(operation, params, callback);
   }

   /** Runs a sign-in operation; the last row it pushes becomes the holder's security data. */
   public void authenticate(ResponseHandler operation, AttributeMetadata params, SecurityDataHolder holder) throws ConnectorException {
      AttributeMetadata[] rows = executeQuery(operation, params);
      if (rows.length > 0) {
         holder.data = rows[rows.length - 1];
      }
   }
}

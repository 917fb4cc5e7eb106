/*
 * Walks the registry's operations in order and emits one output row for each. With listsource set,
 * it builds a fresh instance of each operation to read its describe text and collects the source
 * attribute of every declared input. The request must be an ExecutorContext, because the registry
 * is reached through its format context.
 */
package ValviTec;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * rsbListOperations: one row per registered operation, with its name and connector and, with
 * listsource=true, the profile settings its inputs take their values from (source='...').
 */
public class OperationLister implements ResponseHandler {
  public String describe() {
    return "<rsb:info desc='Lists the registered operations.'>"
        + "<input name='listsource' desc='Whether to list the profile settings each operation takes.' default='false'/>"
        + "<output name='rsb:shortname' desc='The name of the operation.'/>"
        + "<output name='rsb:connector' desc='The connector of the operation.'/>"
        + "<output name='rsb:source' desc='The profile settings the inputs of the operation take.'/>"
        + "</rsb:info>";
  }

  public void execute(ConnectorRequest request) throws ConnectorException {
    // A request that is not an ExecutorContext fails here with ClassCastException.
    FormatContext context = ((ExecutorContext) request).getFormatContext();
    // Only "true", in any case, enables sources; a missing or other value leaves them off.
    boolean listSource = "true".equalsIgnoreCase(request.getAttribute("listsource"));
    // The LinkedHashSet keeps registry order and drops repeats of the same OperationInfo object;
    // OperationInfo defines no equals, so sameness is by identity.
    for (OperationInfo info : new LinkedHashSet<OperationInfo>(Arrays.asList(context.getRegistry().getOperations()))) {
      request.addOutput("rsb:shortname", info.getName());
      request.addOutput("rsb:connector", ConnectorInfo.nameFromClass(info.getClassName()));
      if (listSource) {
        StringBuilder sources = new StringBuilder();
        try {
          String text = ((ResponseHandler) info.newInstance()).describe();
          for (AttributeMetadata declared : ScriptTag.declarations(SourceLocation.parse(text, info.getName()))) {
            // Sources are joined with commas in declaration order, for example "a,b".
            if (declared.get("source") != null) sources.append(sources.length() > 0 ? "," : "").append(declared.get("source"));
          }
        } catch (ConnectorException e) {
          // an operation whose info cannot be read is listed without its sources
        }
        if (sources.length() > 0) request.addOutput("rsb:source", sources.toString());
      }
      // Every operation gets its row, whether or not any sources were found.
      request.pushOutput();
    }
  }
}

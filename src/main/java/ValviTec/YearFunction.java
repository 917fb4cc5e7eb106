/*
 * Implements the YEAR scalar function: evaluate() accepts exactly one argument and returns what
 * the shared YearFormatter produces for it with an empty option array, and describe() supplies its
 * metadata.
 */
package ValviTec;

public class YearFunction extends ScalarFunctionBase implements RssFunction {
  /**
   * A single static instance serves every call.
   */
  private final static YearFormatter formatter = new YearFormatter();

  public String describe() {
    return "<rsb:info title='YEAR(date)' desc='Returns the integer that specifies the year of the specified date.'>" +
           "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
           "<input name='date' desc='The datetime string.' req=true/>" +
           "<output desc='The integer that specifies the year of the specified date.' xs:type='int'/>" +
           "</rsb:info>";
  }
  
  @Override
  public String evaluate(String[] args) throws ConnectorException {
    // Unlike COT, extra arguments are rejected as well as a missing one.
    if (args.length != 1)
      throw ErrorFactory.create("YEAR","You must set one parameter.", new Object[0]); //$NON-NLS-1$
    
    return formatter.format(args[0], new String[] {});
  }
}

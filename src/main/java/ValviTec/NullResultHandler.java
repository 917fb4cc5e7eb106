/*
 * An ItemBuilder whose build returns null, ignoring its context and source.
 */
package ValviTec;

class NullResultHandler implements ItemBuilder
{

   public FormatItem build(FormatContext context, RecordSource source) throws ConnectorException
   {
      return null;
   }

}

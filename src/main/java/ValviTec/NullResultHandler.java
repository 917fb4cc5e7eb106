package ValviTec;

class NullResultHandler implements FormatItemFactory
{

   /**
    * Always returns null, so no format item is produced.
    */
   public FormatItem create(FormatContext context, RecordSource source) throws ConnectorException
   {
      return null;
   }

}

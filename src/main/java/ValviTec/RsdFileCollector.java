/*
 * Builds a map from normalized base name to file name, keeping one ".rsd" file per name. For each
 * row, storeSecurityData reads the "file:name" field, skips names equal to lastFile or lacking an
 * ".rsd" extension (checked case-insensitively after the last '.', code 46), and keys the map by
 * HtmlUtil.normalizeName of the part before the dot. When two files normalize to the same key, the
 * first one seen is kept.
 */
package ValviTec;

import java.util.Hashtable;

class RsdFileCollector implements ExecutableProcedure {
   public Hashtable fileMap = new Hashtable();
   public String lastFile = "";

   public void storeSecurityData(AttributeMetadata item) throws ConnectorException {
         DataRow row = (DataRow)item;
         String fileName = row.getItem().get("file:name");
         if(!fileName.equals(this.lastFile)) {
               int dotIndex = fileName.lastIndexOf(46);
               if(dotIndex != -1) {
                  if(fileName.substring(dotIndex).toLowerCase().equals(".rsd")) {
                     String key = HtmlUtil.normalizeName(fileName.substring(0, dotIndex));
                     if(!this.fileMap.containsKey(key)) {
                        this.fileMap.put(key, fileName);
                     }
                  }
               }
         }

   }
}

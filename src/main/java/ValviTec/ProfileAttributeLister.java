/*
 * Lists profile attributes as output rows, each with its value and the connectors and operations
 * that refer to it. execute first loads every profile name and value into attributes. It then runs
 * the operation listing with this object as handler, so that each storeSecurityData callback
 * attaches its connector and operation to the named entries. Names that are referenced but absent
 * from the profile collect in pendingAttributes. With source "missing" only those pending entries
 * are listed, and rows come out in name order, filtered by the mask.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Instance state is shared between execute and the storeSecurityData callbacks made during the
 * listing call.
 */
public class ProfileAttributeLister implements ExecutableProcedure, ResponseHandler {
   /**
    * Keyed by attribute name, so iteration is alphabetical.
    */
   SortedMap attributes = new TreeMap();
   /**
    * Holds names that operations reference but the profile lacks, so their value stays "".
    */
   SortedMap pendingAttributes = new TreeMap();

   public String describe() {
      return "<rsb:info desc='Shows the attributes held in the profile.'><ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/><input name=mask desc='The pattern to use to filter profile attributes.' default='*'/><input name=source desc='The profile to be listed.' values='set, missing' default='set'/><output name=name desc='The name of the profile attribute.'/><output name=value desc='The current value of the profile attribute.'/><output name=connector# desc='The connectors that use this profile entry.'/><output name=operation# desc='The operations that use this profile entry.'/></rsb:info>";
   }

   public void execute(ConnectorRequest request) throws ConnectorException {
      // The request must also be an ExecutorContext, since the profile is reached through its
      // format context.
      FormatContext context = ((ExecutorContext)request).getFormatContext();
      String mask = request.getAttribute("mask");
      String source = request.getAttribute("source");
      FormatItem profile = context.getItem("_profile");
      Vector names = profile.getNames("*");

      for(int i = 0; i < names.size(); ++i) {
         ProfileAttributeLister.ProfileEntry entry = new ProfileAttributeLister.ProfileEntry();
         String name = (String)names.get(i);
         entry.name = name;
         entry.value = profile.get(name);
         this.attributes.put(name, entry);
      }

      // Collects the profile entries referenced by operations through storeSecurityData.
      context.invokeOperation("rsbListOperations?listsource=true", null, this, null);
      // Only the exact value "missing" switches the listing. Any other value, including the
      // default "set", lists the loaded profile entries.
      if (source.equals("missing")) {
         this.attributes = new TreeMap(this.pendingAttributes);
      }

      Iterator iterator = this.attributes.values().iterator();

      while(true) {
         ProfileAttributeLister.ProfileEntry entry;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            entry = (ProfileAttributeLister.ProfileEntry)iterator.next();
         } while(!HtmlUtil.matches(entry.name, mask));

         request.addOutput("name", entry.name);
         request.addOutput("value", entry.value);

         // connector# and operation# are filled in step, one pair per reference, so the same
         // connector can appear several times.
         for(int i = 0; i < entry.connectors.size(); ++i) {
            request.addOutput("connector#", (String)entry.connectors.get(i));
         }

         for(int i = 0; i < entry.operations.size(); ++i) {
            request.addOutput("operation#", (String)entry.operations.get(i));
         }

         request.pushOutput();
      }
   }

   /**
    * The rsb:source value may name several entries, split by HtmlUtil.split. Each name is looked
    * up in attributes first and then in pendingAttributes, and a new pending entry is made only
    * when both lookups fail.
    */
   public void storeSecurityData(AttributeMetadata attribute) throws ConnectorException {
      String source = attribute.get("rsb:source");
      if (source != null) {
         Vector names = HtmlUtil.split(source, null);

         for(int i = 0; i < names.size(); ++i) {
            ProfileAttributeLister.ProfileEntry entry;
            if ((entry = (ProfileAttributeLister.ProfileEntry)this.attributes.get((String)names.get(i))) == null && (entry = (ProfileAttributeLister.ProfileEntry)this.pendingAttributes.get((String)names.get(i))) == null) {
               entry = new ProfileAttributeLister.ProfileEntry();
               this.pendingAttributes.put((String)names.get(i), entry);
            }

            entry.name = (String)names.get(i);
            entry.connectors.add(attribute.get("rsb:connector"));
            entry.operations.add(attribute.get("rsb:shortname"));
         }

      }
   }

   /**
    * One row of output. value and name default to "", so an entry made by a callback alone still
    * has a value string.
    */
   class ProfileEntry {
      public ArrayList connectors = new ArrayList();
      public ArrayList operations = new ArrayList();
      public String value = "";
      public String name = "";
   }
}

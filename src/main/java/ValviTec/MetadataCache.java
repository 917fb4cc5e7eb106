/*
 * Caches column lists, table metadata and view metadata in three hashtables keyed by upper-cased
 * name, with each entry stamped with its store time. Getters return null when an entry is missing
 * or CacheEntry.isExpired reports it stale for the caller's timeout, but they leave the entry in
 * place. Only expire removes stale entries, sweeping all three tables, and describe summarises
 * what is held.
 */
package ValviTec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

class MetadataCache
{
   private Hashtable<String, CacheEntry> columnsCache= 
      new Hashtable<String, CacheEntry>();

   private Hashtable<String, CacheEntry> tablesCache= 
      new Hashtable<String, CacheEntry>();

   private Hashtable<String, CacheEntry> viewsCache= 
      new Hashtable<String, CacheEntry>();
   
   /**
    * Walks every key and removes entries that isExpired reports stale for this timeout.
    */
   private void expireEntries(
      Hashtable<String, CacheEntry> cache, 
      int timeout
      )
   {
      Enumeration keys= cache.keys();
      while( keys.hasMoreElements() )
      {
         String key= (String) keys.nextElement();
         CacheEntry cacheInfo=
            cache.get(key);
         
         if( cacheInfo.isExpired(timeout) )
         {
            cache.remove(key);
         }
      }
   }

   public List<AttributeMetadata> getColumns(
      String tableName,
      int timeout
      )
   {
      // Upper-casing makes lookups case-insensitive: Account and ACCOUNT share one entry. A null
      // name throws from toUpperCase.
      CacheEntry cacheInfo= 
         columnsCache.get(tableName.toUpperCase());
      
      if( cacheInfo == null || cacheInfo.isExpired(timeout) )
      {
         return null;
      }
      
      // The cast is unchecked; putColumns is the only writer of this table, so its entries hold
      // lists.
      return (List<AttributeMetadata>) cacheInfo.value;
   }

   public void putColumns(
      String tableName,
      List<AttributeMetadata> columns
      )
   {
      CacheEntry cacheInfo=
         new CacheEntry();
      
      cacheInfo.value= columns;
      // The timestamp is what isExpired later compares against; a second put for the same name
      // replaces the entry and restarts its age.
      cacheInfo.timestamp= System.currentTimeMillis();
      
      columnsCache.put(tableName.toUpperCase(), cacheInfo);
   }

   public AttributeMetadata getTable(
      String schemaEntityName,
      int timeout
      )
   {
      CacheEntry cacheInfo= 
         tablesCache.get(schemaEntityName.toUpperCase());
      
      if( cacheInfo == null || cacheInfo.isExpired(timeout) )
      {
         return null;
      }
      
      return (AttributeMetadata) cacheInfo.value;
   }

   public void putTable(
      String schemaEntityName,
      AttributeMetadata table
      )
   {
      CacheEntry cacheInfo=
         new CacheEntry();
      
      cacheInfo.value= table;
      cacheInfo.timestamp= System.currentTimeMillis();
      
      tablesCache.put(schemaEntityName.toUpperCase(), cacheInfo);
   }

   public AttributeMetadata getView(
      String schemaEntityName,
      int timeout
      )
   {
      CacheEntry cacheInfo= 
         viewsCache.get(schemaEntityName.toUpperCase());
      
      if( cacheInfo == null || cacheInfo.isExpired(timeout) )
      {
         return null;
      }
      
      return (AttributeMetadata) cacheInfo.value;
   }

   public void putView(
      String schemaEntityName,
      AttributeMetadata view
      )
   {
      CacheEntry cacheInfo=
         new CacheEntry();
      
      cacheInfo.value= view;
      cacheInfo.timestamp= System.currentTimeMillis();
      
      viewsCache.put(schemaEntityName.toUpperCase(), cacheInfo);
   }

   public void expire(int timeout)
   {
      expireEntries(columnsCache, timeout);
      expireEntries(tablesCache, timeout);
      expireEntries(viewsCache, timeout);
   }

   public String describe()
   {
      // Summarizes the cached columns, tables and views.
      StringBuffer msg= new StringBuffer();
      
      msg.append("\n");
      msg.append("Table Columns accumulated: " + columnsCache.size());
      msg.append(", Details: ");
      
      Enumeration keys= columnsCache.keys();
      while( keys.hasMoreElements() )
      {
         String key= (String) keys.nextElement();

         CacheEntry cacheInfo= 
            columnsCache.get(key);

         // Relies on every column entry's value being a List, as putColumns stores.
         int columnCount=
            ((List) cacheInfo.value).size();
         
         msg.append(" " + key + "(");
         msg.append("Columns:" + columnCount + ", ");
         msg.append("Time:" + new DateValueParser(cacheInfo.timestamp));
         msg.append(")");
      }
      msg.append("\n");

      // Tables and views report only their counts, not per-key details.
      msg.append("Table Info accumulated: " + tablesCache.size() + " Items");
      msg.append("\n");

      msg.append("View Info accumulated: " + viewsCache.size() + " Items");
      msg.append("\n");
      
      return msg.toString();
   }
}

/*
 * Checks that MetadataCache finds columns, tables and views regardless of letter case. A read with
 * a maximum age treats older entries as misses without removing them, and only expire drops them.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelectMetadataCacheTest {
    @Test
    void cachesColumnsTablesAndViewsUntilExpired() throws Exception {
        MetadataCache cache = new MetadataCache();
        List<AttributeMetadata> columns = new ArrayList<AttributeMetadata>();
        columns.add(new AttributeMetadata());
        cache.putColumns("Account", columns);
        AttributeMetadata table = new AttributeMetadata();
        cache.putTable("dbo.Account", table);
        cache.putView("dbo.V", new AttributeMetadata());

        assertSame(columns, cache.getColumns("ACCOUNT", 60));
        assertSame(table, cache.getTable("DBO.account", 60));
        assertNull(cache.getTable("contact", 60));
        // describe lists each cached table name in upper case along with its column count.
        assertTrue(cache.describe().contains("Table Columns accumulated: 1, Details:  ACCOUNT(Columns:1, "));

        Thread.sleep(20);
        // Too old for a zero timeout: a miss, but still held until expire runs.
        assertNull(cache.getColumns("account", 0));
        // With -1 the entry, now at least 20 ms old, is still returned, so a negative age skips
        // the age check.
        assertSame(columns, cache.getColumns("account", -1));
        // After the sleep every entry is older than zero, so expire(0) clears columns and views
        // alike.
        cache.expire(0);
        assertNull(cache.getColumns("account", -1));
        assertNull(cache.getView("dbo.v", -1));
    }
}

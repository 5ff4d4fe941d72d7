/*
 * Drives BtsContentProvider through the application's ContentResolver under Robolectric. One test
 * inserts, queries, updates and deletes rows of the btcs collection and checks that ids restart
 * after the whole table is deleted. The other checks that URIs outside the collection and its
 * numeric rows are refused with an IllegalArgumentException whose message starts with "Unknown
 * URI".
 */
package com.synono.bts.database;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtsContentProviderTest {

    /**
     * The id assertions below rely on each test starting with an empty table.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Column names come from DevicesTable.Columns, so the keys match the schema; the values other
     * than address and name are fixed and are not read back.
     */
    private static ContentValues device(String address, String name) {
        ContentValues values = new ContentValues();
        values.put(DevicesTable.Columns.ADDRESS.getName(), address);
        values.put(DevicesTable.Columns.NAME.getName(), name);
        values.put(DevicesTable.Columns.EQUIPMENT_ID.getName(), 12);
        values.put(DevicesTable.Columns.EQUIPMENT_VERSION.getName(), 12);
        values.put(DevicesTable.Columns.FW_VERSION.getName(), 2);
        values.put(DevicesTable.Columns.LAST_AD.getName(), 1L);
        return values;
    }

    /**
     * Null means the URI matched no row. The literal "Name", like "Address" in the selections
     * below, must equal the DevicesTable column names. The cursor is closed on every path.
     */
    private String nameAt(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("Name")) : null;
        }
    }

    @Test
    public void storesQueriesUpdatesAndDeletesDevices() {
        // In an empty table the ids start at 1, so the second insert comes back as /btcs/2.
        Uri first = resolver.insert(BtsContentProvider.CONTENT_URI_BTCS, device("00:00:00:00:00:01", "Hall"));
        Uri second = resolver.insert(BtsContentProvider.CONTENT_URI_BTCS, device("00:00:00:00:00:02", "Porch"));
        assertEquals(Uri.withAppendedPath(BtsContentProvider.CONTENT_URI_BTCS, "2"), second);
        assertEquals("Hall", nameAt(first));

        ContentValues rename = new ContentValues();
        rename.put(DevicesTable.Columns.NAME.getName(), "Garden");
        // A row update ANDs the caller's selection with the id from the path.
        assertEquals(0, resolver.update(second, rename, "Address=?", new String[]{"00:00:00:00:00:01"}));
        // The same update with the row's own address now matches, and exactly one row changes.
        assertEquals(1, resolver.update(second, rename, "Address=?", new String[]{"00:00:00:00:00:02"}));
        assertEquals("Garden", nameAt(second));

        // After the delete, querying the row URI gives an empty cursor, so nameAt returns null.
        assertEquals(1, resolver.delete(first, null, null));
        assertNull(nameAt(first));
        try (Cursor all = resolver.query(BtsContentProvider.CONTENT_URI_BTCS, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
        // Deleting the whole table also restarts the ids.
        assertEquals(1, resolver.delete(BtsContentProvider.CONTENT_URI_BTCS, null, null));
        // Only one row remained, so the count is 1, and the next insert gets id 1 again rather
        // than 3.
        assertEquals(Uri.withAppendedPath(BtsContentProvider.CONTENT_URI_BTCS, "1"),
                resolver.insert(BtsContentProvider.CONTENT_URI_BTCS, device("00:00:00:00:00:03", "Shed")));
    }

    @Test
    public void refusesOtherUris() {
        // The colors URI is refused for every operation, as is a row path whose id is "x".
        Uri colors = BtsContentProvider.CONTENT_URI_COLORS;
        Uri[] refused = {colors, Uri.withAppendedPath(BtsContentProvider.CONTENT_URI_BTCS, "x")};
        for (Uri uri : refused) {
            assertRefused(() -> resolver.query(uri, null, null, null, null));
            assertRefused(() -> resolver.update(uri, device("a", "b"), null, null));
            assertRefused(() -> resolver.delete(uri, null, null));
        }
        // Rows are only added to the collection.
        assertRefused(() -> resolver.insert(Uri.withAppendedPath(BtsContentProvider.CONTENT_URI_BTCS, "1"), device("a", "b")));
    }

    /**
     * Passes only when the call throws IllegalArgumentException with the expected message prefix;
     * a normal return fails, and any other exception escapes and errors the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().startsWith("Unknown URI"));
        }
    }
}

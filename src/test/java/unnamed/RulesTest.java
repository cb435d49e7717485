/*
 * Checks the storage layer directly, without screens: token splitting, record layout, the keyed
 * settings store, buddy deletion, and the settings load that floors the poll intervals and wipes
 * stores written under another schema. The app is started once for all of these tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The storage rules the jobs rest on, run inside the emulator (RMS needs its device). */
public class RulesTest {
    @BeforeClass
    public static void emulator() throws Exception {
        AppDriver.fresh();
        // Waits for the first-start screen so the app is up before any store is opened.
        AppDriver.waitTag(43);
    }

    @Test
    public void tokenizerEndsATokenAtEveryDelimiter() {
        // Two delimiters in a row yield an empty token; null marks the end, and even an empty
        // input gives one empty token.
        FieldTokenizer t = new FieldTokenizer("a||b", '|');
        assertEquals("a", t.nextToken());
        assertEquals("", t.nextToken());
        assertEquals("b", t.nextToken());
        assertNull(t.nextToken());
        t = new FieldTokenizer("", '|');
        assertEquals("", t.nextToken());
        assertNull(t.nextToken());
    }

    @Test
    public void recordsCarryTheirIdAndAFixedFieldCount() {
        RmsStore store = new RmsStore("RULES", 3);
        store.openStore();
        // Field 0 is the record id; fields 1 to 3 come from the text split on U+001F, and a field
        // the text lacks reads as empty.
        int id = store.appendRecord("a\u001fb\u001fc");
        store.loadRecord(Integer.toString(id));
        assertEquals(Integer.toString(id), store.getField(0));
        assertEquals("a", store.getField(1));
        assertEquals("b", store.getField(2));
        assertEquals("", store.getField(3));
        id = store.appendRecord("x");
        store.loadRecord(Integer.toString(id));
        assertEquals("", store.getField(2));
        // A newline in a field comes back as a space after save and reload.
        store.setField(2, "new\nline");
        assertTrue(store.saveFields());
        store.loadRecord(Integer.toString(id));
        assertEquals("new line", store.getField(2));
        // These calls on a deleted store are only required not to throw.
        store.deleteStore();
        store.deleteMatching(1, "a");
        store.replaceFieldInAll(1, "a");

        RmsStore settings = RmsStore.openSettingsStore();
        int count = settings.getRecordCount();
        // putEntry on an existing key replaces its value, so two puts add only one record.
        settings.putEntry("77", "one");
        settings.putEntry("77", "two");
        assertEquals("two", settings.getFieldOr("77", null));
        assertEquals(count + 1, settings.getRecordCount());
        settings.closeStore();
    }

    @Test
    public void deletingALocalBuddyDropsItAndAServerBuddyLeavesAMark() {
        RmsStore buddies = RmsStore.openBuddyStore();
        // Without a server key, a buddy gets a local key starting with "-".
        String local = buddies.addBuddyRecord(null, "0", "", "", "Local", "+1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        assertTrue(local.startsWith("-"));
        buddies.addBuddyRecord("4711", "0", "", "", "Remote", "+1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        // The local buddy is gone, while the server one stays with field 1 set to "2" and an empty
        // nickname field.
        assertTrue(buddies.deleteBuddy(local, false));
        assertFalse(buddies.containsValue(2, local));
        assertTrue(buddies.deleteBuddy("4711", false));
        assertTrue(buddies.containsValue(2, "4711"));
        assertEquals("2", buddies.getField(1));
        assertEquals("", buddies.getField(6));
        buddies.closeStore();
        // Settings entry "3" ends up holding the local key.
        RmsStore settings = RmsStore.openSettingsStore();
        assertEquals(local, settings.getFieldOr("3", null));
        settings.closeStore();
    }

    @Test
    public void settingsReloadWithIntervalFloorsAndAnOtherSchemaWipesTheStores() {
        // Loading floors the intervals: 1 s of refresh gives 2000 ms and 0 min of sync gives 10000
        // ms.
        Settings.refreshSeconds = "1";
        Settings.syncMinutes = "0";
        Settings.saveSettings();
        Settings.loadSettings();
        assertEquals(2000L, Settings.refreshMillis);
        assertEquals(10000L, Settings.syncMillis);
        RmsStore buddies = RmsStore.openBuddyStore();
        buddies.addBuddyRecord("12", "0", "", "", "Kept", "+1", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        buddies.closeStore();
        RmsStore settings = RmsStore.openSettingsStore();
        // Entry "4" set to "3.6" makes the next load empty the buddy store and write "3.7" back.
        settings.putEntry("4", "3.6");
        settings.closeStore();
        Settings.loadSettings();
        buddies = RmsStore.openBuddyStore();
        assertEquals(0, buddies.getRecordCount());
        buddies.closeStore();
        settings = RmsStore.openSettingsStore();
        assertEquals("3.7", settings.getFieldOr("4", null));
        settings.closeStore();
    }
}

package unnamed;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/*
 * App settings holder - persists and loads user preferences via RMS,
 * Also provides shared in-memory queues and group counts
 */
public class Settings
{
    // User preferences with defaults
    public static String loggedOut = "true";
    public static String phone = "+1";
    public static String password = "";
    private static int sequence = -1;              // Local counter for generating negative IDs (decrements from -1).
    public static String serial = "";
    public static String score = "0";
    public static String notes = "";
    public static String lastUpdate = "2004/01/01 00:00:00";
    public static boolean debugOn = false;
    public static boolean imAutorefresh = true;
    public static String refreshSeconds = "30";         // Refresh interval in seconds (as string)
    public static long refreshMillis = 30000L;         // Refresh interval in milliseconds
    public static boolean messagesAutorefresh = true;
    public static String syncMinutes = "5";             // Sync interval in minutes (as string)
    public static long syncMillis = 300000L;           // Sync interval in milliseconds
    public static boolean storageFull = false;         // True if RMS full error occurred.

    public static String serverHost = "203.0.113.10";     // Server host

    public static String lastImId = "";

    // Shared in-memory data structures
    public static Integer lock = new Integer(0);   // Synchronization lock for queue access

    public static Vector keys = new Vector(25);
    public static Vector values = new Vector(25);
    public static Vector tags = new Vector(25);
    public static Vector counts = new Vector(25);       // Per-key count of unread entries (as string)
    public static Vector entries = new Vector(20);      // Contact objects
    public static Vector divertIds = new Vector(3);
    public static Vector divertEmails = new Vector(3);

    public static Date lastSync = null;

    // Load settings from RMS; on version mismatch wipe all stores and save defaults
    public static void loadSettings()
    {
        loggedOut = "true";
        RmsStore store = RmsStore.openSettingsStore();
        // Key "4" holds the schema version. Anything but "3.7" wipes every store and rewrites the
        // settings, including a missing key or the "CORRUPTED" marker.
        String version = store.getFieldOr("4", "not founded!");
        if (version.equals("3.7") == false) {
            // Version mismatch - clear all data and store defaults
            store.closeStore();
            // Closed first because MIDP refuses to delete an open record store, and
            // deleteAllStores ignores such failures.
            deleteAllStores();
            store.openStore();
            // Writes the in-memory values, which are the field initialisers unless something
            // assigned them earlier.
            saveSettings();
            store.closeStore();
            return;
        }
        else {
            // Each getFieldOr call enumerates the whole settings store.
            loggedOut = store.getFieldOr("6", loggedOut);
            phone = store.getFieldOr("1", phone);
            password = store.getFieldOr("2", password);
            // Stored numbers must parse; parseInt and parseLong otherwise throw out of this
            // method.
            sequence = Integer.parseInt(store.getFieldOr("3", "-1"));
            serial = store.getFieldOr("5", serial);
            score = store.getFieldOr("8", score);
            notes = store.getFieldOr("15", notes);
            debugOn = store.getFieldOr("10", debugOn ? "true" : "false").equals("true");
            imAutorefresh = store.getFieldOr("11", imAutorefresh ? "true" : "false").equals("true");

            refreshSeconds = store.getFieldOr("12", refreshSeconds);
            // Seconds to milliseconds with a 2 s floor: "30" gives 30000, while "1" or "0" gives
            // 2000.
            refreshMillis = Math.max(2000L, Long.parseLong(refreshSeconds) * 1000L);

            messagesAutorefresh = store.getFieldOr("13", messagesAutorefresh ? "true" : "false").equals("true");

            syncMinutes = store.getFieldOr("14", syncMinutes);
            // Minutes to milliseconds with a 10 s floor: "5" gives 300000, "0" gives 10000.
            syncMillis = Math.max(10*1000L, Long.parseLong(syncMinutes) * 60*1000L);

            serverHost = store.getFieldOr("16", serverHost);
            lastImId = store.getFieldOr("9", lastImId);

            store.closeStore();
            return;
        }
    }

    // Persist all settings to RMS
    public static boolean saveSettings()
    {
        RmsStore store = RmsStore.openSettingsStore();
        // Keys must match loadSettings. The millisecond values are not stored; load recomputes
        // them from the strings.
        store.putEntry("4", "3.7");
        store.putEntry("6", loggedOut);
        store.putEntry("1", phone);
        store.putEntry("2", password);
        store.putEntry("3", Integer.toString(sequence));
        store.putEntry("5", serial);
        store.putEntry("8", score);
        store.putEntry("15", notes);
        store.putEntry("10", debugOn ? "true" : "false");
        store.putEntry("11", imAutorefresh ? "true" : "false");

        store.putEntry("12", refreshSeconds);

        store.putEntry("13", messagesAutorefresh ? "true" : "false");

        store.putEntry("14", syncMinutes);

        store.putEntry("16", serverHost);
        store.putEntry("9", lastImId);

        store.closeStore();
        return true;
    }

    // Generate next sequence number for new records (local negative IDs)
    public static String nextSequence()
    {
        // The first call after the initial -1 returns "-2". It is persisted at once so local IDs
        // are not reused after a restart. The leading '-' is what RmsStore.deleteBuddy treats as
        // local.
        String next = Integer.toString(--sequence);
        RmsStore store = RmsStore.openSettingsStore();
        store.putEntry("3", next);
        store.closeStore();
        return next;
    }

    // Wipe all RMS stores
    public static void deleteAllStores()
    {
        // listRecordStores returns null when the suite owns no stores. Stores that are still open
        // fail to delete and are skipped silently.
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                try {
                    RecordStore.deleteRecordStore(names[i]);
                } catch (Exception x) { }
            }
        }
    }

    /**
     * Counts, per group key, the entries whose buddyKey matches and whose read is false. counts
     * must be as long as keys, or setElementAt throws, the exception is swallowed and later counts
     * stay stale.
     */
    public static void updateCounts()
    {
        try {
            synchronized(lock) {
                int groupCount = keys.size();
                for (int g = 0; g < groupCount; g++) {
                    String groupName = (String)keys.elementAt(g);
                    int unreadCount = 0;
                    int entryCount = entries.size();
                    for (int e = entryCount-1; e >= 0; e--) {
                        Contact contact = (Contact)entries.elementAt(e);
                        if (contact.buddyKey.equals(groupName) && !contact.read)
                            unreadCount++;
                    }
                    counts.setElementAt(Integer.toString(unreadCount), g);
                }
            }
        } catch (Exception x) { }
    }

    public static void clearQueues()
    {
        synchronized(lock)
        {
            // Only these five vectors are cleared under lock; lastSync and the two queues below
            // are reset outside it.
            keys.removeAllElements();
            values.removeAllElements();
            tags.removeAllElements();
            counts.removeAllElements();
            entries.removeAllElements();
        }
        lastSync = null;
        divertIds.removeAllElements();
        divertEmails.removeAllElements();
    }

    // Called when a store's record enumeration fails.
    public static void onCorrupted(RmsStore store)
    {
        // The store argument is ignored; recovery always covers every store.
        handleCorrupted();
    }

    // Writes CORRUPTED marker, clears all stores, triggers exit command.
    public static void handleCorrupted()
    {
        try {
            RmsStore store = RmsStore.openSettingsStore();
            // If deleting the settings store below fails, this marker still fails the version
            // check, so the next load wipes again.
            store.putEntry("4", "CORRUPTED");
            store.closeStore();
        } catch (Exception x) { }
        deleteAllStores();
        // currentScreen must be a Displayable for this cast.
        Berg.controller.commandAction(Berg.exitCommand, (Displayable)Berg.currentScreen);
    }

}

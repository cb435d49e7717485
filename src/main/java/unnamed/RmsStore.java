package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/*
 * RMS record store wrapper - field-based storage with RMS persistence
 */
public class RmsStore
{
    /**
     * Per-instance lock: two RmsStore objects on the same store name do not exclude each other.
     */
    private Integer lock = new Integer(0);

    private String storeName = null;
    private int fieldCount = 0;
    private RecordStore store = null;
    private boolean open = false;

    private RecordEnumeration enumerator = null;

    public int currentId = -1;
    public String currentValue = null;

    /**
     * Holds the record last loaded, split on U+001F. Field 0 is always that record's own RMS id,
     * which appendRecord writes.
     */
    private String[] fields;
 
    // Initialize with store name and expected field count
    public RmsStore(String storeName, int fieldCount) 
    {
        this.storeName = storeName;
        this.fieldCount = fieldCount;
        this.fields = new String[fieldCount];
    }

    // Open or create the underlying RMS store
    public boolean openStore()
    {
        boolean opened = false;
        try {
            synchronized(this.lock) {
                store = RecordStore.openRecordStore(storeName, true);
            }
            // Set only if openRecordStore returned. On failure store stays null and false is
            // returned.
            open = opened = true;
        } catch (Exception x) { }
        return opened;
    }

    // Close the RMS store
    public void closeStore()
    {
        try {
            if(store != null) {
                synchronized(this.lock) {
                    store.closeRecordStore();
                }
            }
            open = false;
        } catch (Exception x) { }
    }

    // Add a new record to the store
    public int addRecord(byte[] rec)
    {
        int id = -1;
        try {
            synchronized(this.lock) {
                // Any failure returns -1, and a full store also sets Settings.storageFull.
                id = store.addRecord(rec, 0, rec.length);
            }
        } catch (RecordStoreFullException x) {
            Settings.storageFull = true;
        } catch (Exception x) {
        }
        return id;
    }

    // Add a new record prefixed with its record ID
    public int appendRecord(String value)
    {
        int nextId = -1;
        int recordId = -1;
        synchronized(this.lock) {
            try {
                // The id is predicted so it can go into field 0 with a single add.
                nextId = store.getNextRecordID();
            } catch (Exception x) { return -1; }

            String recordData = Integer.toString(nextId)+"\u001F"+value;
            recordId = addRecord(recordData.getBytes());
        }
        // If the record landed under another id, for example because another RmsStore instance
        // added one in between, the prefix is rewritten. If the add failed, recordId is -1, both
        // update and delete fail, and -1 is returned.
        if (nextId != recordId) {
            String updatedData = Integer.toString(recordId)+"\u001F"+value;
            boolean updated = updateRecord(recordId, updatedData);
            if (!updated) {
                deleteRecord(recordId);
                return -1;
            }
        }
        return recordId;
    }

    // Overwrite a record's data
    public boolean updateRecord(int id, String value)
    {
        byte[] data = value.getBytes();
        try {
            synchronized(this.lock) {
                // Any RecordStoreException, including a missing id or a closed store, returns
                // false.
                store.setRecord(id, data, 0, data.length);
            }
        } catch (RecordStoreFullException x) {
            Settings.storageFull = true;
            return false;
        } catch (RecordStoreException x) {
            return false;
        }
        return true;
    }

    // Serialize current fields and save to RMS using currentId
    public boolean saveFields()
    {
        // Concatenate all fields with US separator
        StringBuffer buf = new StringBuffer(5000);
        // fields[0] must hold the numeric record id: {"5","4","3.7"} is joined with U+001F and
        // written to record 5.
        buf.append(fields[0]);
        for (int f = 1; f < this.fieldCount; f++) {
            buf.append("\u001F").append(this.fields[f]);
        }
        String content = buf.toString();

        int id = -1;
        try {
            id = Integer.parseInt(fields[0]);
        } catch (NumberFormatException x) {
            // Fields corrupted
            return false;
        }
        // currentId follows field 0, so changing field 0 redirects the write to another record.
        if (currentId != id)
            currentId = id;
        // Update record in RMS
        return updateRecord(currentId, content);
    }

    // Split currentValue by separator into individual fields
    private void splitFields()
    {
        FieldTokenizer tokenizer = new FieldTokenizer(currentValue, (char)31);
        String token = null;
        int index = 0;
        while( (token = tokenizer.nextToken()) != null)
        {
            // Extra tokens are dropped and missing ones become "", so fields always has
            // fieldCount entries. "7", "a" with three fields gives {"7","a",""}.
            if (index < this.fieldCount) {
                fields[index] = token;
            }
            index++;
        }
        while (index < this.fieldCount) {
            fields[index++] = "";
        }
        try {
            // A non-numeric id, as from an empty record, becomes -99. Real RMS ids start at 1.
            currentId = Integer.parseInt(fields[0]);
        } catch (NumberFormatException x) {
            fields[0] = "-99";
            currentId = -99;
        }
    }

    // Load a record by ID and parse into fields
    public String loadRecord(String idStr)
    {
        int id = -1;
        try {
            // Any failure returns null, including a non-numeric idStr or a missing record, and
            // fields keep the previous record.
            id = Integer.parseInt(idStr);

            byte[] data = null;
            synchronized(this.lock) {
                data = store.getRecord(id);
            }
            this.currentValue = new String(data);
            splitFields();
            return this.currentValue;
        } catch (Exception x) {
        }
        this.currentValue = null;
        return null;
    }

    // Start enumerating all records in the store
    public boolean openEnumeration()
    {
        try {
            synchronized(this.lock) {
                // With keepUpdated false the enumeration is a fixed snapshot in unspecified order.
                // Deleting the current record while iterating does not disturb it.
                enumerator = store.enumerateRecords(null, null, false);
            }
        } catch (RecordStoreNotOpenException x) {
            return false;
        } catch (Exception x) { //Recordstore is corrupted...
            if (open)
                closeStore();
            Settings.onCorrupted(this);
            return false;
        }
        return true;
    }

    // Release enumerator resources
    public void closeEnumeration()
    {
        try {
            synchronized(this.lock) {
                enumerator.destroy();
            }
       } catch (Exception x) { }
    }

    // Advance to next record in enumeration and parse fields
    public String nextRecord()
    {
        // openEnumeration must have succeeded first. A read error ends the iteration as if no
        // records were left.
        if (enumerator.hasNextElement()) {
            try {
                byte[] data = null;
                data = enumerator.nextRecord();
                if (data != null) {
                    this.currentValue = new String(data);
                } else {
                    this.currentValue = "-99"; // empty record gets the invalid id
                }
                splitFields();

                return this.currentValue;
            } catch (RecordStoreException x) {
            }
        }
        this.currentValue = null;
        return null;
    }

    // Iterates all records; replaces field[index] with newValue if it differs.
    public void replaceFieldInAll(int index, String newValue)
    {
        if (!(index >=0 && index < fieldCount))
            return;

        if(openEnumeration() == false) return;
        while (nextRecord() != null) {
            // setField sanitizes, so a newValue containing a newline or tab never compares equal
            // and is rewritten on every call.
            if (newValue.equals(fields[index])) continue;
            setField(index, newValue);
            saveFields();
        }
        closeEnumeration();
    }

    // Check if any record has value at index
    public boolean containsValue(int index, String value)
    {
        if (!(index >=0 && index < fieldCount))
            return false;

        // Stops at the first match and leaves that record in fields and currentId; getFieldOr,
        // putEntry and deleteBuddy rely on this.
        if(openEnumeration() == false) return false;
        while (nextRecord() != null) {
            try {
                if (value.equals(fields[index])) {
                    closeEnumeration();
                    return true;
                }
            } catch (Exception x) {
            }
        }
        closeEnumeration();
        return false;
    }

    // Check if any record has value at index1 AND value2 at index2
    public boolean containsPair(int index1, String value1, int index2, String value2)
    {
        if (!(index1 >=0 && index1 < fieldCount && index2 >=0 && index2 < fieldCount))
            return false;

        if(openEnumeration() == false) return false;
        while (nextRecord() != null) {
            if (value1.equals(fields[index1]) && value2.equals(fields[index2])) {
                closeEnumeration();
                return true;
            }
        }
        closeEnumeration();
        return false;
    }

    // Get field value by index from current record
    public String getField(int index)
    {
        // Out-of-range indexes read as "" instead of throwing.
        if (index >= 0 && index < fieldCount)
            return fields[index];
        return "";
    }

    // Set field value by index (will be sanitized)
    public boolean setField(int index, String value)
    {
        if (index >= 0 && index < fieldCount) {
            value = sanitize(value);
            fields[index] = value;
            return true;
        }
        return false;
    }

    public boolean setRawField(int index, String value)
    {
        if (index >= 0 && index < fieldCount) {
            // Unlike setField, newlines and tabs are kept.
            fields[index] = value;
            return true;
        }
        return false;
    }

    // Delete the currently loaded record
    public boolean deleteCurrent()
    {
        // Acts on the record last loaded, which after a failed search is the last one enumerated.
        return deleteRecord(this.currentId);
    }

    // Delete a record by ID
    public boolean deleteRecord(int id)
    {
        synchronized(this.lock) {
            try {
                store.deleteRecord(id);
                return true;
            } catch (RecordStoreNotOpenException x) {
            } catch (InvalidRecordIDException x) {
            } catch (RecordStoreException x) {
            } catch (Exception x) {
            }
            return false;
        }
    }

    // Delete all records where field[index] equals value
    public void deleteMatching(int index, String value)
    {
        if (!(index >=0 && index < fieldCount))
            return;

        if(openEnumeration() == false) return;
        while (nextRecord() != null) {
            if (value.equals(fields[index])) {
                deleteCurrent();
            }
        }
        closeEnumeration();
    }

    // Delete records where field1==value1 AND field2==value2
    public void deleteMatchingPair(int index1, String value1,
                                    int index2, String value2)
    {
        if (!(index1 >=0 && index1 < fieldCount && index2 >=0 && index2 < fieldCount))
            return;

        if(openEnumeration() == false) return;
        while (nextRecord() != null) {
            if (value1.equals(fields[index1]) && value2.equals(fields[index2])) {
                deleteCurrent();
            }
        }
        closeEnumeration();
    }

    // Delete the entire store
    public void deleteStore()
    {
        if (this.open)
            closeStore();

        try {
            synchronized(this.lock) {
                RecordStore.deleteRecordStore(this.storeName);
            }
        } catch (RecordStoreException x) { }
    }

    // Return total number of records in store
    public int getRecordCount()
    {
        int cnt = 0;
        try {
            synchronized(this.lock) {
                // Returns 0 when the store is not open.
                cnt = store.getNumRecords();
            }
        } catch (RecordStoreNotOpenException x) { }
        return cnt;
    }

    // Static Utility functions and Schema constructors


    // Replace newlines and tabs with spaces for safe storage
    public static String sanitize(String value)
    {
        // Only newline and tab are replaced. A U+001F inside a value still splits into an extra
        // field on reload.
        value = value.replace('\n',' ');
        value = value.replace('\t',' ');
        return value;
    }

    // Open settings RMS store
    public static RmsStore openSettingsStore()
    {
        // Settings records have three fields: record id, key, value.
        RmsStore s = new RmsStore("CNF2", 3);
        s.openStore();
        return s;
    }

    // Get setting value by key, returns msg if not found
    public String getFieldOr(String key, String msg)
    {
        // Returns field 2 of the first record whose field 1 equals key, and leaves that record
        // loaded.
        return ((!containsValue(1, key)) ? msg : getField(2));
    }

    // Save setting to RMS (update existing or insert new)
    public boolean putEntry(String key, String value)
    {
        value = sanitize(value);
        // appendRecord prepends the id, so a new entry becomes id, key, value. Otherwise field 2
        // of the record the lookup just loaded is overwritten.
        if (getFieldOr(key, null) == null) {
            StringBuffer record = new StringBuffer(value.length() + 16);
            record.append(key).append("\u001F").append(value);
            return appendRecord(record.toString()) != -1;
        } else {
            setField(2, value);
            return saveFields();
        }
    }

    // Open the message store
    public static RmsStore openMessageStore()
    {
        // 21 fields: writeRecordFields supplies 20 and appendRecord prepends the id.
        RmsStore s = new RmsStore("MS2", 21);
        s.openStore();
        return s;
    }

    // Append a record built from the given values to the main store
    public void writeRecordFields(String f0,  String f1,  String f2,
                                   String f3,  String f4,  String f5,
                                   String f6,  String f7,  String f8,
                                   String f9,  String f10, String f11,
                                   String f12, String f13, String f14,
                                   String f15, String f16)
    {
        StringBuffer buf = new StringBuffer(f6.length()+500);
        // Stored out of parameter order. With the id at 0: 1 is "0", 2 f0, 3 f12, 4 f13, 5 f15, 6
        // to 8 f1 to f3, 9 f16, 10 and 11 empty, 12 to 19 f4 to f11, 20 f14. Values are not
        // sanitized.
        buf.append("0").append("\u001F").append(f0).append("\u001F")
           .append(f12).append("\u001F").append(f13).append("\u001F")
           .append(f15).append("\u001F").append(f1).append("\u001F")
           .append(f2).append("\u001F").append(f3).append("\u001F")
           .append(f16).append("\u001F").append("").append("\u001F")
           .append("").append("\u001F")
           .append(f4).append("\u001F").append(f5).append("\u001F")
           .append(f6).append("\u001F").append(f7).append("\u001F")
           .append(f8).append("\u001F").append(f9).append("\u001F")
           .append(f10).append("\u001F").append(f11).append("\u001F")
           .append(f14);

        appendRecord(buf.toString());
    }

    // Open the buddy store
    public static RmsStore openBuddyStore()
    {
        RmsStore store = new RmsStore("CNT2", 29);
        store.openStore();
        return store;
    }

    // Append a flag-1 record; a null id takes the next local sequence number
    public String addBuddyRecord(String id,
            String f1, String f2, String f3, String f4, String f5, String f6, String f7, String f8, String f9,
            String f10, String f11, String f12, String f13, String f14, String f15, String f16, String f17, 
            String f18, String f19, String f20, String f21, String f22, String f23, String f24, String f25, 
            String f26)
    {
        if (id == null) id = Settings.nextSequence();

        StringBuffer buf = new StringBuffer(500);
        // Field 1 is the flag "1" and field 2 the id, then f1 to f26 in fields 3 to 28; the
        // prepended record id makes 29.
        buf.append("1").append("\u001F").append(id).append("\u001F")
           .append(f1).append("\u001F").append(f2).append("\u001F")
           .append(f3).append("\u001F").append(f4).append("\u001F")
           .append(f5).append("\u001F").append(f6).append("\u001F")
           .append(f7).append("\u001F").append(f8).append("\u001F")
           .append(f9).append("\u001F").append(f10).append("\u001F")
           .append(f11).append("\u001F").append(f12).append("\u001F")
           .append(f13).append("\u001F").append(f14).append("\u001F")
           .append(f15).append("\u001F").append(f16).append("\u001F")
           .append(f17).append("\u001F").append(f18).append("\u001F")
           .append(f19).append("\u001F").append(f20).append("\u001F")
           .append(f21).append("\u001F").append(f22).append("\u001F")
           .append(f23).append("\u001F").append(f24).append("\u001F")
           .append(f25).append("\u001F").append(f26);

        appendRecord(buf.toString());
        return id;
    }

    // For a record whose field 2 is id: delete it if id is local (starts with '-') or del is set,
    // otherwise overwrite it with a flag-2 record holding only the id
    public boolean deleteBuddy(String id, boolean del)
    {
        // Only the first record whose field 2 equals id is handled; the search leaves it loaded,
        // so currentId names it.
        if (containsValue(2, id)) {
            if (id.startsWith("-") || del) {
                deleteCurrent();
            } else {
                StringBuffer buf = new StringBuffer(15);
                // Keeps the record id in field 0, sets flag "2", keeps the id and blanks every
                // later field.
                buf.append(this.currentId).append("\u001F")
                   .append("2").append("\u001F")
                   .append(id).append("\u001F")
                   .append("\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f\u001f");

                updateRecord(this.currentId, buf.toString());
            }
            return true;
        }
        return false;
    }

}

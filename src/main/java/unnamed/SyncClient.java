package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class SyncClient {
    /**
     * Static monitor shared by every SyncClient; each request method synchronizes on it, so only
     * one request and one response parse run at a time across all instances.
     */
    public static Integer lock = new Integer(0);

    /**
     * Performs each request; its responseText is read after login returns, and describeFailure
     * inspects the text of whichever request ran last.
     */
    public HttpRequester connection = null;
    /**
     * Replaced by openResponseReader or openRecordReader after every login, so tokens always come
     * from the latest response.
     */
    private FieldTokenizer responseReader = null;
    /**
     * Set only by syncMail from the status line that follows the message list; syncMail never
     * clears it, so it keeps the last warning across later syncs.
     */
    public String errorMessage = null;

    /**
     * Reset to zero at the start of each syncMail; counts records stored from folder "2" in that
     * sync.
     */
    public int newEmailCount = 0;
    /**
     * Reset at each syncMail; counts records stored from folder "1".
     */
    public int newTextCount = 0;
    /**
     * Reset at each syncMail; counts folder "4" messages whose sender key is in Settings.keys.
     */
    public int newImCount = 0;

    /**
     * Recomputed by describeFailure from the prefix of the last response each time it runs.
     */
    public boolean passwordWrong = false;

    /**
     * Results of createAutoDivert and createFullDivert; each call assigns only some of these
     * fields, so the others keep values from earlier calls.
     */
    public String divertAutoId = null;
    public String divertAutoStatus = null;
    public String failureMessage = null;
    public String divertFullId = null;
    public String divertFullStatus = null;

    public SyncClient() {
        this.connection = new HttpRequester();
    }

    /**
     * Splits the whole response into newline-separated lines; used by search, syncMail,
     * sendMessage, refreshPresence and fetchRecipients.
     */
    private void openResponseReader() {
        this.responseReader = new FieldTokenizer(this.connection.responseText, '\n');
    }

    private void openRecordReader() {
        this.responseReader = new FieldTokenizer(this.connection.responseText, '\u001e');
    }

    /**
     * Request lines are version, credentials, search type, the five criteria and a blank
     * terminator; a null argument is concatenated as the text "null". Returns a Vector of
     * SearchResult, or null when cancelled, when the first record is "NOT FOUND", or when the
     * status check fails.
     */
    public Vector search(int searchType, String company, String lastName, String firstName, String phone, String email) {
        synchronized(lock) {
            String loginText = "1.0\n"
                            + Settings.phone + "\n"
                            + Settings.password + "\n"
                            + Integer.toString(searchType) + "\n"
                            + company + "\n"
                            + lastName + "\n"
                            + firstName + "\n"
                            + phone + "\n"
                            + email + "\n"
                            + "" + "\n";

            // Checked once, after the request is built and before it is sent; a cancellation set
            // after this point does not stop the request.
            if (Berg.controller.cancelled) {
                return null;
            }
            this.connection.login("search", loginText);
            openResponseReader();

            String resultCode = this.responseReader.nextToken();
            if (!resultCode.startsWith("")) {
                return null;
            }

            Vector results = new Vector();
            String record = this.responseReader.nextToken();
            // "NOT FOUND" is recognised only as the first record and gives null rather than an
            // empty Vector, so callers see null as well as an empty Vector for no results.
            if (record.equals("NOT FOUND")) {
                return null;
            }
            // Records run until the response ends or an empty line appears; each record is
            // tab-separated with its own tokenizer.
            while (record != null && !record.equals("")) {
                FieldTokenizer reader = new FieldTokenizer(record, '\t');

                SearchResult row = new SearchResult();
                row.firstName = reader.nextToken();
                row.lastName = reader.nextToken();
                row.nickname = reader.nextToken();
                row.mobilePhone = reader.nextToken();
                // The six remaining columns are read and discarded; since each record has its own
                // tokenizer, these calls only consume values that are never kept.
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();
                reader.nextToken();

                results.addElement(row);
                record = this.responseReader.nextToken();
            }
            return results;
        }
    }

    /**
     * Builds the change list sent with syncMail from every message-store record whose field 2
     * (folder) is "1" or "2". Field 1 chooses the operation: "2" gives "2", "1" gives "0",
     * anything else "1"; field 6 is the server id, and fields 3 and 4 give flag bits 1 and 2.
     * Example: field 1 "1", folder "2", id "77", field 3 "1", field 4 "1" gives the line
     * "0\t2\t77\t3".
     */
    private String encodeSettings() {
        final String recordSep = "\t";
        String flags = "";
        // The store is opened and closed inside this method; syncMail opens it again separately
        // afterwards.
        RmsStore store = RmsStore.openMessageStore();
        store.openEnumeration();
        String data = store.nextRecord();
        while (data != null) {
            String parts = store.getField(2);
            if (parts.equals("1") || parts.equals("2")) {
                int featureFlags = 0;
                String messageId = store.getField(6);
                String syncState = store.getField(1);
                String opened = store.getField(3);
                String saved = store.getField(4);
                // Example: opened "1" and saved "0" give 1; both "1" give 3. syncMail decodes the
                // same two bits when the server echoes them back.
                featureFlags = (opened.equals("1") ? 1 : 0)
                                + (saved.equals("1") ? 2 : 0);
                String operation;
                if (syncState.equals("2")) {
                    operation = "2";
                } else if (syncState.equals("1")) {
                    operation = "0";
                } else {
                    operation = "1";
                }
                // one line per message: operation, folder, server id, flag bits
                flags = flags + operation + recordSep + parts + recordSep
                      + messageId + recordSep + featureFlags + "\n";
            }
            data = store.nextRecord();
        }
        store.closeEnumeration();
        store.closeStore();
        return flags;
    }

    /**
     * Adds one line reporting Settings.lastImId with operation "2", folder "4" and flags "1", in
     * the same layout as the encodeSettings lines; with no stored id it adds nothing. Example: id
     * "abc" gives "2\t4\tabc\t1\n".
     */
    private String encodeHeartbeat() {
        String settings = "";
        if (Settings.lastImId.length() > 0) {
            settings = "2\t4\t" + Settings.lastImId + "\t" + "1" + "\n";
        }
        return settings;
    }

    /**
     * With a null requestId this is an incremental sync of the given requestType; with an id it
     * fetches one full message and forces requestType to 8. Returns false when cancelled or when
     * the status check fails, true after the response is fully applied.
     */
    public boolean syncMail(int requestType, String requestId) {
        synchronized(lock) {
            // The counters are reset before the cancel check, so a cancelled or failed call leaves
            // them at zero.
            this.newEmailCount = 0;
            this.newTextCount = 0;
            this.newImCount = 0;

            // hasLastImId marks that a folder "4" message arrived; lastImId then holds the server
            // id of the last such message in the response.
            int hasLastImId = 0;
            String lastImId = null;

            String loginText = "1.0\tMidlet Example IM " + Berg.versionTag
                            + " en-US-GameJump" + "\n"
                            + Settings.phone + "\n"
                            + Settings.password + "\n";
            if (requestId == null) {
                String flags = "";
                String heartbeat = "";
                // With requestType 82 no local change list is sent, and the cleanup near the end
                // that clears field 1 markers is skipped too, so those local changes stay pending
                // for a later sync.
                if (requestType != 82) {
                    flags = encodeSettings();
                }
                // The last-IM line is included for every incremental request type, including 82.
                heartbeat = encodeHeartbeat();

                // Body after the credentials: action and type, current score, a fixed "1536\t0"
                // line, the change lines and a blank terminator.
                loginText = loginText
                            + "receive_st2\t"
                            + Integer.toString(requestType) + "\n"
                            + Settings.score + "\n"
                            + "1536" + "\t" + "0" + "\n"
                            + flags + heartbeat + "" + "\n"
                            + "" + "\n";
            } else {
                // Forcing 8 decides the optional reads below: 8 & 0x20 is 0, so no notes line is
                // read, and 8 & 8 is 8, so one status line is consumed.
                requestType = 8;
                loginText = loginText
                            + "recv_full_msg\n"
                            + requestId + "\n"
                            + "" + "\n"
                            + "" + "\n";
            }

            if (Berg.controller.cancelled) {
                return false;
            }
            this.connection.login("syncmail", loginText);
            openResponseReader();

            String responseCode = this.responseReader.nextToken();
            if (!responseCode.startsWith("")) {
                return false;
            }

            String newUserNotes = Settings.notes;
            // The optional lines depend on requestType bits and must be read in this order.
            // Example: type 82 (0x52) has neither bit 0x20 nor bit 8, so neither line is read;
            // type 40 (0x28) reads both. Tabs in the notes line become commas.
            if ((requestType & 0x20) == 32) {
                newUserNotes = this.responseReader.nextToken().replace('\t', ',');
            }

            String newScore = Settings.score;
            String statusData = null;
            if ((requestType & 8) == 8) {
                statusData = this.responseReader.nextToken();
                // Only the first tab field of that line becomes the new score; its other fields
                // are dropped.
                newScore = new FieldTokenizer(statusData, '\t').nextToken();
            }

            // The store is closed in the finally block even if parsing throws.
            RmsStore store = RmsStore.openMessageStore();
            try {
                if (requestId != null) {
                    // For a full-message fetch the existing folder "2" copy with this server id is
                    // deleted first, so the operation "1" entry in the response replaces it rather
                    // than adding a duplicate.
                    store.deleteMatchingPair(6, requestId, 2, "2");
                }
                statusData = this.responseReader.nextToken();
                // Entries run until the stream ends, an empty line, or a line beginning with a
                // tab; that ending line is parsed as the status line after the loop.
                while (statusData != null && !statusData.startsWith("\t") && !statusData.equals("")) {
                    int flags = 0;
                    String fromAddress = "";
                    String time = "";
                    String senderKey = "";
                    String sentTo = "";
                    String firstName = "";
                    String lastName = "";
                    String company = "";
                    String nickname = "";
                    String subject = "";
                    String content = "";
                    String imFlags = "0";
                    String alias = "";
                    String toDelivery = "";
                    String senderName = "";
                    String date = "";
                    String displayName = null;
                    String shortName = null;
                    String otherRecipients = "0";

                    // Header fields are operation, folder, server id, flag bits, and an optional
                    // partial marker that defaults to "0" when absent.
                    FieldTokenizer reader = new FieldTokenizer(statusData, '\t');
                    String operation = reader.nextToken();
                    String folder = reader.nextToken();
                    String serverId = reader.nextToken();
                    String flagStr = reader.nextToken();
                    String partial = reader.nextToken();
                    if (partial == null) {
                        partial = "0";
                    }
                    // Non-numeric flags count as 0; bit 1 becomes opened and bit 2 saved, the
                    // inverse of the encoding in encodeSettings. Example: "3" gives opened "1" and
                    // saved "1".
                    try {
                        flags = Integer.parseInt(flagStr);
                    } catch (NumberFormatException ex) {
                        flags = 0;
                    }
                    String opened = (flags & 1) == 0 ? "0" : "1";
                    String saved = (flags & 2) == 0 ? "0" : "1";

                    // The operation codes match those encodeSettings sends: "2" removes, "0"
                    // updates flags, "1" brings a full message; any other value consumes only this
                    // header line.
                    if (operation.equals("2")) {
                        // delete this msg, if any
                        store.deleteMatchingPair(6, serverId, 2, folder);
                    } else if (operation.equals("0")) {
                        // just update the flags, if it's there
                        if (store.containsPair(6, serverId, 2, folder)) {
                            // Field 1 is set to "0", the same value replaceFieldInAll writes to
                            // every record at the end of an incremental sync.
                            store.setField(3, opened);
                            store.setField(4, saved);
                            store.setField(1, "0");
                            store.saveFields();
                        }
                    } else if (operation.equals("1")) {
                        // For operation "1" the next line holds tab-separated tag/value pairs; a
                        // non-numeric tag parses as -1 and, like any unknown tag, is skipped
                        // together with its value.
                        statusData = this.responseReader.nextToken();
                        reader = new FieldTokenizer(statusData, '\t');
                        String tag = reader.nextToken();
                        while (tag != null) {
                            int num;
                            try {
                                num = Integer.parseInt(tag);
                            } catch (NumberFormatException ex) {
                                num = -1;
                            }
                            String value = reader.nextToken();

                            switch (num) {
                            case 1024:
                                firstName = value;
                                break;
                            case 1025:
                                lastName = value;
                                break;
                            case 1026:
                                company = value;
                                break;
                            case 1040:
                                nickname = value;
                                break;
                            case 1056:
                                fromAddress = value;
                                break;
                            case 1057:
                                sentTo = value;
                                break;
                            case 1536:
                                senderKey = value;
                                break;
                            case 1537:
                                time = value;
                                break;
                            case 1540:
                                date = value;
                                break;
                            case 1543:
                                otherRecipients = value;
                                break;
                            case 1850:
                                imFlags = value;
                                break;
                            case 1851:
                                alias = value;
                                break;
                            case 1852:
                                toDelivery = value;
                                break;
                            case 1853:
                                senderName = value;
                                break;
                            default:
                                break;
                            }
                            tag = reader.nextToken();
                        }

                        // Folder "4" entries are instant messages: they are not written to the
                        // message store, and their server id is kept for Settings.lastImId.
                        if (folder.equals("4")) {
                            hasLastImId = 1;
                            lastImId = serverId;
                            int featureFlags;
                            try {
                                featureFlags = Integer.parseInt(imFlags);
                            } catch (NumberFormatException ex) {
                                featureFlags = 0;
                            }
                            // When bit 1 of tag 1850 is set, the notice is placed first in
                            // content, and the body block read below is appended after it.
                            if ((featureFlags & 1) == 1) {
                                content = "The next IM could not be delivered:\n";
                            }
                        } else {
                            // For folder "2" the name used as the last fallback is the from
                            // address (tag 1056) instead of tag 1853.
                            if (folder.equals("2")) {
                                senderName = fromAddress;
                            }
                            // Both names give "Last, First", which a company then wraps: company
                            // "Acme", last "Lee", first "Sam" gives "Acme (Lee, Sam)", and no
                            // company gives "Lee, Sam". With no company and no names, alias, then
                            // nickname, then senderName are used.
                            String userNames;
                            if (lastName.length() > 0 && firstName.length() > 0) {
                                userNames = lastName + ", " + firstName;
                            } else if (company.length() <= 0 && firstName.length() <= 0) {
                                userNames = "";
                            } else {
                                userNames = lastName + firstName;
                            }
                            if (company.length() > 0 && userNames.length() > 0) {
                                displayName = company + " (" + userNames + ")";
                            } else if (company.length() <= 0 && userNames.length() <= 0) {
                                if (alias.length() > 0) {
                                    displayName = alias;
                                } else if (nickname.length() > 0) {
                                    displayName = nickname;
                                } else {
                                    displayName = senderName;
                                }
                            } else {
                                displayName = company + userNames;
                            }
                            // The short name prefers the company, then "First Last" (for example
                            // "Sam Lee"), then the same alias, nickname and senderName fallback.
                            if (company.length() > 0) {
                                shortName = company;
                            } else if (lastName.length() > 0 && firstName.length() > 0) {
                                shortName = firstName + " " + lastName;
                            } else if (company.length() <= 0 && firstName.length() <= 0) {
                                if (alias.length() > 0) {
                                    shortName = alias;
                                } else if (nickname.length() > 0) {
                                    shortName = nickname;
                                } else {
                                    shortName = senderName;
                                }
                            } else {
                                shortName = firstName + lastName;
                            }
                        }

                        // two multi-line blocks, each terminated by a "." line
                        statusData = this.responseReader.nextToken();
                        // Subject lines are joined with newlines; a null token ends the block just
                        // as a "." line does, so a truncated response leaves the rest empty.
                        while (statusData != null && !statusData.equals(".")) {
                            if (subject.length() > 0) {
                                subject += "\n";
                            }
                            subject += statusData;
                            statusData = this.responseReader.nextToken();
                        }

                        // The body block is read the same way and must come straight after the
                        // subject's "." line.
                        statusData = this.responseReader.nextToken();
                        while (statusData != null && !statusData.equals(".")) {
                            if (content.length() > 0) {
                                content += "\n";
                            }
                            content += statusData;
                            statusData = this.responseReader.nextToken();
                        }

                        // An IM becomes an unsent, unread Contact added under Settings.lock;
                        // newImCount rises only when its senderKey is among the keys loaded by
                        // refreshPresence.
                        if (folder.equals("4")) {
                            Contact contact = new Contact();
                            contact.buddyKey = senderKey;
                            contact.text = content;
                            contact.sent = false;
                            contact.read = false;

                            synchronized(Settings.lock) {
                                Settings.entries.addElement(contact);
                                if (Settings.keys.contains(senderKey)) {
                                    this.newImCount += 1;
                                }
                            }
                        } else {
                            // Every other folder is written as a new store record; only folders
                            // "2" and "1" raise a counter, and other folders are stored without
                            // being counted.
                            store.writeRecordFields(
                                folder, serverId, senderKey, sentTo, time,
                                subject, content, shortName, displayName, senderName, toDelivery,
                                nickname, opened, saved, date, partial, otherRecipients
                            );
                            if (folder.equals("2")) {
                                this.newEmailCount += 1;
                            } else if (folder.equals("1")) {
                                this.newTextCount += 1;
                            }
                        }
                    }
                    // Reads the next entry header, or the status line that ends the loop.
                    statusData = this.responseReader.nextToken();
                }

                // The line that ended the loop is the status line; a second field of "2" or "3"
                // selects the warning kept in errorMessage.
                FieldTokenizer reader = new FieldTokenizer(statusData, '\t');
                String statusCode = reader.nextToken();
                if (statusCode.equals("")) {
                    String statusLevel = reader.nextToken();
                    if (statusLevel != null) {
                        if (statusLevel.equals("2")) {
                            this.errorMessage = "Not all diverted accounts have been synchronized this time.";
                        } else if (statusLevel.equals("3")) {
                            this.errorMessage = "Email quota exceeded: delete messages to continue receiving";
                        }
                    }
                }

                // After a normal incremental sync, records marked "2" in field 1 (sent to the
                // server as operation "2") are removed and every record's field 1 goes back to
                // "0", so the same changes are not reported again.
                if (requestType != 82 && requestId == null) {
                    store.deleteMatching(1, "2");
                    store.replaceFieldInAll(1, "0");
                }
            } finally {
                if (store != null) {
                    store.closeStore();
                    store = null;
                }
            }

            // string identity tells whether the values were replaced above
            if ((Settings.score != newScore)
                || (Settings.notes != newUserNotes)
                || (hasLastImId != 0)) {
                // The settings store is opened only when something changed; keys "8", "15" and "9"
                // hold score, notes and last IM id. A replaced value equal in content to the old
                // one is still written.
                RmsStore settings = RmsStore.openSettingsStore();
                if (Settings.score != newScore) {
                    settings.putEntry("8", newScore);
                    Settings.score = newScore;
                }
                if (Settings.notes != newUserNotes) {
                    settings.putEntry("15", newUserNotes);
                    Settings.notes = newUserNotes;
                }
                if (hasLastImId != 0) {
                    Settings.lastImId = lastImId;
                    settings.putEntry("9", lastImId);
                    Settings.updateCounts();
                }
                settings.closeStore();
                settings = null;
            }

            return true;
       }
    }

    /**
     * For destType "11" every non-empty line of msisdnPrepend becomes "5\t<addr>" and every line
     * of toName "6\t<addr>", all tab-joined into one line. Example: msisdnPrepend "111\n222" and
     * toName "x" give "5\t111\t5\t222\t6\tx". Returns false when cancelled, otherwise the result
     * of the status check.
     */
    public boolean sendMessage(String destType, String msisdnPrepend, String toName, String subject, String body, String fromAddress) {
        final String recordSep = "\t";
        synchronized(lock) {
            String firstline = "";
            if (destType.equals("11")) {
                if (msisdnPrepend != null && msisdnPrepend.length() > 0) {
                    FieldTokenizer reader = new FieldTokenizer(msisdnPrepend, '\n');
                    String address = reader.nextToken();
                    while (address != null) {
                        if (address.length() > 0) {
                            if (firstline.length() > 0) {
                                firstline += recordSep;
                            }
                            firstline += "5" + recordSep + address;
                        }
                        address = reader.nextToken();
                    }
                }
                if (toName != null && toName.length() > 0) {
                    FieldTokenizer reader = new FieldTokenizer(toName, '\n');
                    String address = reader.nextToken();
                    while (address != null) {
                        if (address.length() > 0) {
                            if (firstline.length() > 0) {
                                firstline += recordSep;
                            }
                            firstline += "6" + recordSep + address;
                        }
                        address = reader.nextToken();
                    }
                }
            } else {
                // Other types send msisdnPrepend, a tab, then toName passed through
                // RmsStore.sanitize; a null msisdnPrepend is written as "null".
                firstline = RmsStore.sanitize(toName);
                firstline = msisdnPrepend + recordSep + firstline;
            }
            String fromField = "";
            // The from address is appended after "0" on its request line only for destType "2" or
            // "11" and only when non-empty, e.g. "0\tme".
            if (fromAddress != null && fromAddress.length() > 0 && (destType.equals("2") || destType.equals("11"))) {
                fromField = recordSep + fromAddress;
            }

            // Subject and body are each followed by a "." line, the same block terminator syncMail
            // reads in responses.
            String loginText = "1.0\n"
                            + Settings.phone + "\n"
                            + Settings.password + "\n"
                            + "send" + "\n"
                            + "0" + fromField + "\n"
                            + destType + "\n"
                            + firstline + "\n"
                            + "" + "\n"
                            + subject + "\n"
                            + "." + "\n"
                            + body + "\n"
                            + "." + "\n"
                            + "" + "\n"
                            + "" + "\n";
            if (Berg.controller.cancelled) {
                return false;
            }
            this.connection.login("syncmail", loginText);
            openResponseReader();
            String responseCode = this.responseReader.nextToken();
            return (responseCode.indexOf("") != -1);
        }
    }

    /**
     * Rebuilds the presence tables from the response; each tab record gives key, a skipped column,
     * presence type, presence, and a replacement used when presence is empty. Returns false when
     * cancelled or on a failed status check.
     */
    public boolean refreshPresence() {
        synchronized(lock) {
            String loginText = "1.0\n"
                            + Settings.phone + "\n"
                            + Settings.password + "\n"
                            + "false" + "\n"
                            + "" + "\n"
                            + "" + "\n";

            if (Berg.controller.cancelled) {
                return false;
            }
            this.connection.login("presence", loginText);
            openResponseReader();

            String resultCode = this.responseReader.nextToken();
            if (!resultCode.startsWith("")) {
                return false;
            }

            Vector newKeys = new Vector(25);
            Vector newPresence = new Vector(25);
            Vector newPresenceTypes  = new Vector(25);
            Vector newReappearance = new Vector(25);

            String record = this.responseReader.nextToken();
            while (record != null && !record.equals("")) {
                FieldTokenizer reader = new FieldTokenizer(record, '\t');
                String key = reader.nextToken();
                reader.nextToken();
                String presenceType = reader.nextToken();
                String presence = reader.nextToken();
                String replacementPresence = reader.nextToken();
                if (presence.length() == 0) {
                    presence = replacementPresence;
                }
                // The count is carried over from Settings.counts at the key's old position, or
                // stays "0" for a key not seen before; any exception while reading the old tables
                // also leaves "0".
                String count = "0";
                try {
                    int exists = Settings.keys.indexOf(key);
                    if (exists != -1) {
                        count = (String)Settings.counts.elementAt(exists);
                    }
                } catch (Exception ex) {}
                newKeys.addElement(key);
                newPresence.addElement(presence);
                newPresenceTypes.addElement(presenceType);
                newReappearance.addElement(count);

                record = this.responseReader.nextToken();
            }

            // All four vectors are swapped together under Settings.lock, so code holding that lock
            // sees tables of equal length from one response; updateCounts and lastSync then run
            // outside that lock.
            synchronized(Settings.lock) {
                Settings.keys = newKeys;
                Settings.values = newPresence;
                Settings.tags = newPresenceTypes;
                Settings.counts = newReappearance;
            }
            Settings.updateCounts();
            Settings.lastSync = new Date();
            return true;
        }
    }

    /**
     * Requests the To and Cc lists of one message; each arrives as a tab-separated line and is
     * turned into newline-separated text, the form sendMessage splits for destType "11".
     */
    public boolean fetchRecipients(String msgId) {
        synchronized(lock) {
            String to = null;
            String cc = null;

            String loginText = "1.0\n"
                            + Settings.phone + "\n"
                            + Settings.password + "\n"
                            + "recv_recipients" + "\n"
                            + msgId + "\n"
                            + "" + "\n";

            if (Berg.controller.cancelled) {
                return false;
            }
            this.connection.login("syncmail", loginText);
            openResponseReader();

            String actionCode = this.responseReader.nextToken();
            if (!actionCode.startsWith("")) {
                return false;
            }

            to = this.responseReader.nextToken().replace('\t', '\n');
            cc = this.responseReader.nextToken().replace('\t', '\n');

            if (to.equals("") || to.equals("")) {
                to = "";
            }
            if (cc.equals("") || cc.equals("")) {
                cc = "";
            }

            // Results go to MainController.otherTo and otherCc, and into fields 10 and 11 of the
            // folder "2" store record whose field 6 equals msgId, when such a record exists.
            MainController controller = Berg.controller;
            controller.otherTo = to;
            controller.otherCc = cc;

            RmsStore store = RmsStore.openMessageStore();
            if (store.containsPair(6, msgId, 2, "2")) {
                store.setRawField(10, to);
                store.setRawField(11, cc);
                store.saveFields();
            }
            store.closeStore();
            return true;
        }
    }

    /**
     * Reads the raw text of the last response rather than responseReader, so it works after any
     * parse; a response starting with "ERROR\t-2\t" sets passwordWrong and selects the password
     * message, otherwise the connection message.
     */
    public String describeFailure() {
        this.passwordWrong =
            (this.connection.responseText.startsWith("ERROR\t-2\t") || this.connection.responseText.startsWith(""));
        if (this.passwordWrong) {
            return "Your password is wrong. You can change it in the menu 'My personal info'";
        }
        return "Connection not available, please try later";
    }

    /**
     * Sends local buddy-store changes together with the stored serial and applies the server's
     * reply to the same store. Only when the whole exchange completes are the returned serial and
     * the debug flag saved to settings; otherwise false is returned and settings are unchanged.
     */
    public boolean syncContacts() {
        synchronized(lock) {
            String record = null;
            String fam = null;
            String key = null;

            boolean debugOn = Settings.debugOn;
            String newSerial = Settings.serial;

            boolean syncSuccess = false;

            // The buddy store stays open for the whole exchange and is closed in finally,
            // including on cancel or a failed status.
            RmsStore countStore = RmsStore.openBuddyStore();
            try {
                StringBuffer recentRecs = new StringBuffer(200);
                StringBuffer permRecs = new StringBuffer(200);
                StringBuffer toKeep = new StringBuffer(1500);
                String tempRecs = "";
                Hashtable familyCache = new Hashtable(47);

                countStore.openEnumeration();
                record = countStore.nextRecord();

                // State "2" records (field 1): the key in field 2 is listed for the server unless
                // it starts with "-", and field 0 is queued in recentRecs for deletion. Other
                // states cache key to field 0 in familyCache; state "1" records are also sent
                // whole in toKeep and queued in tempRecs.
                while (record != null) {
                    fam = countStore.getField(1);
                    key = countStore.getField(2);
                    if (fam.equals("2")) {
                        if (!key.startsWith("-")) {
                            if (permRecs.length() != 0) {
                                permRecs.append(",");
                            }
                            permRecs.append(key);
                        }

                        recentRecs.append(countStore.getField(0)).append(",");
                    } else {
                        familyCache.put(countStore.getField(2),
                                        countStore.getField(0));
                        if (key.equals("0")) {
                            if (fam.equals("1")) {
                                toKeep.append(countStore.currentValue).append("\036");
                                tempRecs = tempRecs + countStore.getField(0) + ",";
                            }
                        } else {
                            if (fam.equals("1")) {
                                toKeep.append(countStore.currentValue).append("\036");
                                tempRecs = tempRecs + countStore.getField(0) + ",";
                            }
                        }
                    }

                    record = countStore.nextRecord();
                }

                countStore.closeEnumeration();

                // Request fields joined by \036: version tag, locale, credentials, current serial,
                // "1", the comma list of keys, then each state "1" record followed by \036.
                StringBuffer loginText = new StringBuffer(2000);
                loginText.append(Berg.versionTag).append("\036")
                         .append("en-US-GameJump").append("\036")
                         .append(Settings.phone).append("\036")
                         .append(Settings.password).append("\036")
                         .append(newSerial).append("\036")
                         .append("1").append("\036")
                         .append(permRecs).append("\036")
                         .append(toKeep).append("");
                String tempId = null;

                // Returning here still closes the store through finally and leaves syncSuccess
                // false, so serial and debug settings stay as they were.
                if (Berg.controller.cancelled) {
                    return false;
                }
                this.connection.login("scontacts", loginText.toString());
                loginText = null;

                openRecordReader();
                record = this.responseReader.nextToken();
                if (!record.startsWith("")) {
                    return false;
                }

                // After the status the response holds the new serial, a comma list of removed
                // keys, a comma list of key/value/value triples, then full records until an empty
                // one.
                newSerial = this.responseReader.nextToken();

                // Local state "2" records are deleted only after a successful status, so a failed
                // request keeps them for the next sync; empty or non-numeric ids are skipped.
                if (recentRecs.length() != 0) {
                    FieldTokenizer reader = new FieldTokenizer(recentRecs.toString(), ',');
                    String replaceTempIndex = reader.nextToken();
                    while (replaceTempIndex != null) {
                        if (replaceTempIndex.length() != 0) {
                            try {
                                countStore.deleteRecord(Integer.parseInt(replaceTempIndex));
                            } catch (NumberFormatException ex) {
                            }
                        }
                        replaceTempIndex = reader.nextToken();
                    }
                }

                // records removed on the server, listed by key
                record = this.responseReader.nextToken();
                if (record.length() != 0) {
                    FieldTokenizer reader = new FieldTokenizer(record, ',');
                    record = reader.nextToken();
                    while (record != null) {
                        // Server keys are mapped to local ids through familyCache; keys with no
                        // local record are ignored.
                        tempId = (String)familyCache.get(record);
                        if (tempId != null && tempId.length() != 0) {
                            try {
                                countStore.deleteRecord(Integer.parseInt(tempId));
                            } catch (NumberFormatException ex) {
                            }
                        }
                        record = reader.nextToken();
                    }
                }

                // triples of key, field 2 and field 3
                record = this.responseReader.nextToken();
                if (record.length() != 0) {
                    FieldTokenizer reader = new FieldTokenizer(record, ',');
                    key = reader.nextToken();
                    while (key != null) {
                        String value = reader.nextToken();
                        String blank = reader.nextToken();
                        // Each triple loads the record for its key, sets fields 2 and 3 from the
                        // two values and marks field 1 as "0".
                        countStore.loadRecord(key);
                        countStore.setRawField(2, value);
                        countStore.setRawField(3, blank);
                        countStore.setRawField(1, "0");
                        countStore.saveFields();
                        key = reader.nextToken();
                    }
                }

                record = this.responseReader.nextToken();
                while (record != null && !record.equals("")) {
                    FieldTokenizer reader = new FieldTokenizer(record, '\u001f');
                    fam = reader.nextToken();
                    tempId = (String)familyCache.get(fam);
                    if (tempId == null) {
                        countStore.appendRecord("0\u001f" + record);
                    } else {
                        StringBuffer modRec = new StringBuffer();
                        modRec.append(tempId).append("\u001f").append("0").append("\u001f");
                        modRec.append(record);
                        try {
                            countStore.updateRecord(Integer.parseInt(tempId), modRec.toString());
                        } catch (NumberFormatException ex) {
                        }
                        // For key "0", debugOn follows whether the rewritten record contains
                        // "DEBUG" in any letter case.
                        if (fam.equals("0")) {
                            debugOn = (modRec.toString().toUpperCase().indexOf("DEBUG") != -1);
                        }
                    }
                    record = this.responseReader.nextToken();
                }

                // Records sent as state "1" have field 1 reset to "0" last, after the server's own
                // changes are applied.
                if (tempRecs.length() != 0) {
                    FieldTokenizer reader = new FieldTokenizer(tempRecs, ',');
                    String rev = reader.nextToken();
                    while (rev != null) {
                        if (rev.length() != 0) {
                            countStore.loadRecord(rev);
                            countStore.setRawField(1, "0");
                            countStore.saveFields();
                        }
                        rev = reader.nextToken();
                    }
                }

                syncSuccess = true;
            } finally {
                if (countStore != null) {
                    countStore.closeStore();
                    countStore = null;
                }
            }
            // Keys "5" and "10" hold serial and debug flag; the debug entry is written only when
            // its value changed.
            if (syncSuccess) {
                Settings.serial = newSerial;

                RmsStore settings = RmsStore.openSettingsStore();
                settings.putEntry("5", newSerial);
                if (Settings.debugOn != debugOn) {
                    Settings.debugOn = debugOn;
                    settings.putEntry("10", (debugOn ? "true" : "false"));
                }
                settings.closeStore();
                settings = null;
            }
            return syncSuccess;
        }
    }

    /**
     * Reads the registration form from MainController, sends it with the snewuser action and, on
     * success, saves the registration locally. No cancel check runs before this request, unlike
     * the sync methods.
     */
    public String createNewUser() {
        synchronized(lock) {
            String userPhoneNum = "";
            String password = "";
            String nickname = "";

            password = Berg.controller.passwordField.getString().trim();
            nickname = Berg.controller.nicknameField.getString().trim();

            // For local saving the phone field is kept as is when it contains '+', else the
            // country code is prepended: "44" and "7700" give "447700". The request itself always
            // sends both fields separately.
            if (Berg.controller.phoneField.getString().indexOf('+') != -1) {
                userPhoneNum = Berg.controller.phoneField.getString().trim();
            } else {
                userPhoneNum = Berg.controller.countryCodeField.getString().trim() + Berg.controller.phoneField.getString().trim();
            }

            StringBuffer loginText = new StringBuffer(200);
            loginText.append(Berg.versionTag).append("\036")
                     .append("en-US-GameJump").append("\036")
                     .append(Berg.controller.countryCodeField.getString().trim()).append("\036")
                     .append(Berg.controller.phoneField.getString().trim()).append("\036")
                     .append(password).append("\036")
                     .append(nickname).append("\036")
                     .append("");

            this.connection.login("snewuser", loginText.toString());
            openRecordReader();
            String record = this.responseReader.nextToken();
            if (record.startsWith("ERROR")) {
                // the third field carries the server's message
                FieldTokenizer reader = new FieldTokenizer(record, '\u001f');
                reader.nextToken();
                reader.nextToken();
                record = reader.nextToken();
                // A record with fewer than three fields leaves record null, and describeFailure's
                // generic text is returned instead.
                if (record != null) {
                    return record;
                }
                return describeFailure();
            }

            if (!record.startsWith("")) {
                return describeFailure();
            }

            // loggedOut is stored as the string "false" and the registration saved only after the
            // status check passes.
            Settings.loggedOut = "false";
            Berg.controller.saveRegistration(userPhoneNum, password, nickname);
            return "";
        }
    }

    public boolean loadDiverts() {
        synchronized(lock) {
            StringBuffer loginText = new StringBuffer(200);
            loginText.append(Berg.versionTag).append("\036")
                     .append("en-US-GameJump").append("\036")
                     .append(Settings.phone).append("\036")
                     .append(Settings.password).append("\036")
                     .append("");

            this.connection.login("sdivertslist", loginText.toString());

            openRecordReader();
            String status = this.responseReader.nextToken();
            if (!status.startsWith("")) {
                return false;
            }

            Settings.divertIds.removeAllElements();
            Settings.divertEmails.removeAllElements();

            String record = this.responseReader.nextToken();
            while (record != null && !record.equals("")) {
                FieldTokenizer reader = new FieldTokenizer(record, '\u001f');
                Settings.divertIds.addElement(reader.nextToken());
                Settings.divertEmails.addElement(reader.nextToken());
                record = this.responseReader.nextToken();
            }

            return true;
        }
    }

    /**
     * Sends one divert id for removal and returns the status check; Settings.divertIds and
     * divertEmails are not changed here.
     */
    public boolean deleteDivert(String divertId) {
        synchronized(lock) {
            StringBuffer loginText = new StringBuffer(200);
            loginText.append(Berg.versionTag).append("\036")
                     .append("en-US-GameJump").append("\036")
                     .append(Settings.phone).append("\036")
                     .append(Settings.password).append("\036")
                     .append(divertId).append("\036")
                     .append("");

            this.connection.login("sdeletedivert", loginText.toString());

            openRecordReader();
            String status = this.responseReader.nextToken();
            if (!status.startsWith("")) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sends the divert email and password typed into the MainController fields; on success
     * divertAutoId holds the new id, otherwise failureMessage and divertAutoStatus describe why.
     */
    public boolean createAutoDivert() {
        synchronized(lock) {
            StringBuffer loginText = new StringBuffer(200);
            MainController controller = Berg.controller;
            loginText.append(Berg.versionTag).append("\036")
                     .append("en-US-GameJump").append("\036")
                     .append(Settings.phone).append("\036")
                     .append(Settings.password).append("\036")
                     .append(controller.divertEmailField.getString().trim()).append("\036")
                     .append(controller.divertPasswordField.getString().trim()).append("\036")
                     .append("");

            this.connection.login("snewdivertauto", loginText.toString());

            openRecordReader();
            String status = this.responseReader.nextToken();
            if (!status.startsWith("")) {
                // A failed status sets divertAutoStatus to "0" and the describeFailure text before
                // returning.
                this.divertAutoStatus = "0";
                this.failureMessage = describeFailure();
                return false;
            }

            // "1" is followed by the new id, anything else by a message and a status
            boolean newEntryCreated = this.responseReader.nextToken().equals("1");
            if (newEntryCreated) {
                this.divertAutoId = this.responseReader.nextToken();
            } else {
                this.failureMessage = this.responseReader.nextToken();
                this.divertAutoStatus = this.responseReader.nextToken();
            }

            // The trailing token is checked as well; failure there overrides a created entry,
            // resets divertAutoStatus to "0" and stores the describeFailure text.
            status = this.responseReader.nextToken();
            if (!status.equals("")) {
                newEntryCreated = false;
                this.divertAutoStatus = "0";
                this.failureMessage = describeFailure();
            }
            return newEntryCreated;
        }
    }

    /**
     * Sends email, password, lower-cased protocol, port, server and user from the MainController
     * fields; on success divertFullId holds the new id, otherwise divertFullStatus holds the
     * server's reply.
     */
    public boolean createFullDivert() {
        synchronized(lock) {
            StringBuffer loginText = new StringBuffer(200);
            MainController controller = Berg.controller;
            loginText.append(Berg.versionTag).append("\036")
                     .append("en-US-GameJump").append("\036")
                     .append(Settings.phone).append("\036")
                     .append(Settings.password).append("\036")
                     .append(controller.divertEmailCopyField.getString().trim()).append("\036")
                     .append(controller.divertPasswordCopyField.getString().trim()).append("\036")
                     .append(controller.selectedProtocol.toLowerCase()).append("\036")
                     .append(controller.divertPortField.getString().trim()).append("\036")
                     .append(controller.divertServerField.getString().trim()).append("\036")
                     .append(controller.divertUserField.getString().trim()).append("\036")
                     .append("");

            this.connection.login("snewdivertfull", loginText.toString());

            openRecordReader();
            String status = this.responseReader.nextToken();
            if (!status.startsWith("")) {
                // A failed status sets only failureMessage, unlike createAutoDivert, which also
                // resets its status field.
                this.failureMessage = describeFailure();
                return false;
            }

            boolean newEntryCreated = this.responseReader.nextToken().equals("1");
            if (newEntryCreated) {
                this.divertFullId = this.responseReader.nextToken();
            } else {
                this.divertFullStatus = this.responseReader.nextToken();
            }

            status = this.responseReader.nextToken();
            if (!status.equals("")) {
                newEntryCreated = false;
                // A trailing failure puts the describeFailure text into divertFullStatus rather
                // than into failureMessage.
                this.divertFullStatus = describeFailure();
            }
            return newEntryCreated;
        }
    }
}

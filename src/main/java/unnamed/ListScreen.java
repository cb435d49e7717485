/*
 * Shows an implicit-choice list and keeps parallel Vectors beside it: items holds the key behind
 * each visible row, and itemDetails holds extra data such as email addresses. Both are aligned
 * with the rows by index, and getSelectedItem and getSelectedDetail depend on that alignment. The
 * loaders fill the list from RMS stores or from Settings' in-memory vectors, and some of them
 * insert rows in sorted order. The command helpers then add menu commands to match the content.
 * Navigation follows the Navigable scheme: the parent is the screen current at construction, show
 * records a tag and listener and makes this screen current, and redisplay uses the tag to decide
 * whether to rebuild the screen through the controller.
 */
package unnamed;

import java.util.Vector;

import ui.AlertHelper;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ListScreen extends List implements Navigable {
   /**
    * Stays -1 until show or showAlertWithCommand sets it. redisplay reads it.
    */
   private int commandId = -1;
   /**
    * A null value means this is a top-level screen, so updateBackCommand offers Exit instead of
    * Back.
    */
   private Navigable returnTo = null;
   private Vector items = null;
   private Vector itemDetails = null;

   /**
    * Records which filter the last loadMessages call used.
    */
   public boolean unreadOnly = false;

   public ListScreen(String title) {
      super(title, List.IMPLICIT);
      returnTo = Berg.currentScreen;
   }

   public int getTag() {
      return commandId;
   }

   public Navigable getParent() {
      return returnTo;
   }

   public void setReturnTo(Navigable returnTo) {
      this.returnTo = returnTo;
   }

   public void show(int tag, CommandListener listener) {
      this.commandId = tag;
      setCommandListener(listener);

      Berg.currentScreen = this;
      AlertHelper.showOn(Display.getDisplay(Berg.instance), this);
   }

   /**
    * Tags 28, 29, 4 and 6 are rebuilt through the controller with the same parent, so their
    * content is reloaded. Any other tag reshows this instance unchanged.
    */
   public void redisplay() {
      if (commandId == 28) {
         Berg.controller.showInbox(returnTo);
      } else if (commandId == 29) {
         Berg.controller.showImBuddies(returnTo, Berg.controller.imListMode);
      } else if (commandId == 4) {
         Berg.controller.showBuddies(returnTo);
      } else if (commandId == 6) {
         Berg.controller.showPersonalInfo(returnTo);
      } else {
         Berg.currentScreen = this;
         AlertHelper.showOn(Display.getDisplay(Berg.instance), this);
      }
   }

   /**
    * Shows this screen first and pauses briefly, then shows the alert over it, so that dismissing
    * the alert returns here.
    */
   public void showAlertWithCommand(
      Alert alert,
      int tag,
      CommandListener listener)
   {
      this.commandId = tag;
      setCommandListener(listener);

      Berg.currentScreen = this;
      AlertHelper.showOn(Display.getDisplay(Berg.instance), this);

      MainController.pauseBriefly();
      AlertHelper.showAlertOn(Display.getDisplay(Berg.instance), alert, this);
   }

   public void showAlert(Alert alert) {
      Berg.currentScreen = this;
      AlertHelper.showOn(Display.getDisplay(Berg.instance), this);

      MainController.pauseBriefly();
      AlertHelper.showAlertOn(Display.getDisplay(Berg.instance), alert, this);
   }

   public void updateBackCommand() {
      if (returnTo == null) {
         addCommand(Berg.exitCommand);
      } else {
         addCommand(Berg.backCommand);
      }
   }

   /**
    * Message commands are added only when the first row has a real key. In loadMessages the only
    * null entry is the trailing separator, so an empty box gets only Back.
    */
   public void addMessageCommands() {
      if (items.size() > 0) {
         Object o = null;
         o = items.firstElement();
         if (o != null) {
            addCommand(Berg.readCommand);
            addCommand(Berg.deleteCommand);
            addCommand(Berg.deleteAllCommand);
            addCommand(Berg.markReadCommand);
         }
      }
      addCommand(Berg.backCommand);
   }

   public void addListCommands() {
      if (items.size() > 0) {
         Object o = null;
         o = items.firstElement();
         if (o != null) {
            addCommand(Berg.deleteCommand);
         }
      }
      addCommand(Berg.newCommand);
      addCommand(Berg.backCommand);
   }

   /**
    * Returns null for an empty list, for the separator row (whose key is null), and for any index
    * with no matching key, because the lookup exception is swallowed.
    */
   public String getSelectedItem() {
      String item = null;
      if (this.size() < 1) {
         return null;
      }
      try {
         item = (String)items.elementAt(getSelectedIndex());
      } catch (Exception e) {
      }
      return item;
   }

   /**
    * Needs itemDetails, which only loadBuddies, loadOnlineBuddies and loadDiverts create.
    */
   public String getSelectedDetail() {
      if (this.size() < 1) {
         return null;
      }
      return (String)itemDetails.elementAt(getSelectedIndex());
   }

   public void loadItems(String data) {
      items = new Vector(4);
      // items are separated by the unit separator
      FieldTokenizer ft = new FieldTokenizer(data, '\u001f');
      String item = null;
      while ((item = ft.nextToken()) != null) {
         items.addElement(item);
         append(item, null);
      }
   }

   private String appendEmail(String emails, String candidate) {
      candidate = candidate.trim();
      if ((candidate.length() > 5) &&
         (candidate.indexOf('@') != -1) &&
         (candidate.indexOf('.') != -1)) {
         if (emails == null) {
            emails = candidate;
         } else {
            emails += "\u001f" + candidate;
         }
      }
      return emails;
   }

   /**
    * Rows are inserted in case-insensitive order of display name. In newBuddy mode, only buddies
    * with at least one usable email address are listed.
    */
   public void loadBuddies(boolean imMode, boolean newBuddy) {
      items = new Vector();
      itemDetails = new Vector();

      RmsStore buddyStore = RmsStore.openBuddyStore();
      buddyStore.openEnumeration();
      while (buddyStore.nextRecord() != null) {
         String flag = buddyStore.getField(1);
         String key = buddyStore.getField(2);
         String reachable = buddyStore.getField(3);
         // Records are skipped when field 1 is "2", when the key in field 2 is "0", or, in IM
         // mode, when field 3 is "0".
         if (flag.equals("2")) {
            continue;
         }
         if (key.equals("0")) {
            continue;
         }
         if (imMode && reachable.equals("0")) {
            continue;
         }
         // The display name falls back through several fields: field 6; then fields 4 and 5 joined
         // by a space; then field 7 trimmed; and, when that is empty or "+1", the first non-empty
         // field from 8 to 28; finally the phone or "?". For example, an empty field 6 with field
         // 4 "Ann" and an empty field 5 gives "Ann " with a trailing space.
         String displayName = buddyStore.getField(6);
         if (displayName.length() == 0) {
            String firstName = buddyStore.getField(4);
            if (firstName.length() != 0)
               firstName += " ";
            displayName = firstName + buddyStore.getField(5);
            if (displayName.length() == 0) {
               String phone = buddyStore.getField(7).trim();
               displayName = phone;
               if ((displayName.length() == 0) || displayName.equals("+1")) {
                  displayName = "";
                  for (int i = 8; i <= 28; i++) {
                     displayName = buddyStore.getField(i);
                     displayName = displayName.trim();
                     if (displayName.length() != 0)
                        break;
                  }
                  if (displayName.length() == 0) {
                     displayName = (phone.length() == 0) ? "?" : phone;
                  }
               }
            }
         }
         // In IM mode the row key is field 3; otherwise it is field 2.
         String itemData = imMode ? reachable : key;
         if (!newBuddy) {
            int index = findInsertIndex(displayName);
            items.insertElementAt(itemData, index);
            insert(index, truncateLabel(displayName), null);
         } else {
            // Fields 10, 11, 12, 16 and 14 are checked in that order. Their valid addresses go
            // into itemDetails at the same index as the row.
            String emails = null;
            emails = appendEmail(emails, buddyStore.getField(10));
            emails = appendEmail(emails, buddyStore.getField(11));
            emails = appendEmail(emails, buddyStore.getField(12));
            emails = appendEmail(emails, buddyStore.getField(16));
            emails = appendEmail(emails, buddyStore.getField(14));
            if ((emails != null) && (emails.length() != 0)) {
               int index = findInsertIndex(displayName);
               items.insertElementAt(itemData, index);
               itemDetails.insertElementAt(emails, index);
               insert(index, truncateLabel(displayName), null);
            }
         }
      }
      buddyStore.closeEnumeration();
      buddyStore.closeStore();
      if (this.size() > 0) {
         setSelectedIndex(0, true);
      }
   }

   /**
    * Scans backwards from the last row while the shown label compares greater, ignoring case, and
    * returns the slot after the last label that is not greater. With rows "amy", "Carl", "zed" and
    * the value "bob", "zed" and "carl" are passed and "amy" stops the scan, so the result is 1.
    * Equal names go after existing ones, and the comparison uses the shown labels, which may be
    * truncated.
    */
   public int findInsertIndex(String value) {
      int index = this.size()-1;
      value = value.toLowerCase();
      while ((index >= 0) && (this.getString(index).toLowerCase().compareTo(value) > 0)) {
         index--;
      }
      return index+1;
   }

   /**
    * Removes the row from both Vectors and from the list at the key's position. Delete All goes
    * once one row or none is left, and Read and Delete go when the list is empty.
    */
   public void removeItem(String item) {
      int index = items.indexOf(item);
      if (index < items.size()) {
         items.removeElementAt(index);
      }
      if (itemDetails != null) {
         if (index < itemDetails.size()) {
            itemDetails.removeElementAt(index);
         }
      }
      delete(index);
      if (this.size() <= 1) {
         this.removeCommand(Berg.deleteAllCommand);
      }
      if (this.size() == 0) {
         this.removeCommand(Berg.readCommand);
         this.removeCommand(Berg.deleteCommand);
      }
   }

   public void clearItems() {
      this.removeCommand(Berg.readCommand);
      this.removeCommand(Berg.deleteCommand);
      this.removeCommand(Berg.deleteAllCommand);
      this.removeCommand(Berg.markReadCommand);
      // Starts at size-2, so the last row (the separator that loadMessages appends) survives. With
      // 4 rows, rows 2, 1 and 0 are deleted.
      for (int i = this.size() - 2; i >= 0; i--) {
         delete(i);
      }
      if (items != null) {
         items.removeAllElements();
      }
      if (itemDetails != null) {
         itemDetails.removeAllElements();
      }
   }

   /**
    * Lists messages in the given box, optionally only unread ones or only those whose field 8
    * matches buddyId. Records marked "2" in field 1 are skipped.
    */
   public void loadMessages(String box, boolean unreadOnly, String buddyId) {
      this.unreadOnly = unreadOnly;
      items = new Vector();
      Vector reverseDateSort = new Vector();

      RmsStore messageStore = RmsStore.openMessageStore();
      messageStore.openEnumeration();
      while (messageStore.nextRecord() != null) {
         if (messageStore.getField(1).equals("2")) {
            continue;
         }
         if (!messageStore.getField(2).equals(box)) {
            continue;
         }
         if ((buddyId != null) && !messageStore.getField(8).equals(buddyId)) {
            continue;
         }
         boolean unread = messageStore.getField(3).equals("0");
         if (unreadOnly && !unread) {
            continue;
         }
         String recordId = messageStore.getField(6);
         String date = messageStore.getField(12);
         String sortField = null;
         // The row label comes from field 13 for box "2" and from field 14 for every other box.
         if (box.equals("2")) {
            sortField = messageStore.getField(13);
         } else {
            sortField = messageStore.getField(14);
         }
         Image icon = (unread) ? Berg.unreadImage : Berg.readImage;
         int size = reverseDateSort.size();
         int index = 0;
         // Keeps field 12 in descending string order. With existing values "20" and "10", a new
         // "15" moves past "20" but stops at "10", so the order becomes "20", "15", "10".
         while ((index < size) && (date.compareTo((String)reverseDateSort.elementAt(index)) < 0)) {
            index++;
         }
         reverseDateSort.insertElementAt(date, index);
         items.insertElementAt(recordId, index);
         insert(
            index,
            truncateLabel(sortField),
            icon
         );
      }
      messageStore.closeEnumeration();
      messageStore.closeStore();

      // The separator row gets a null key so items stays aligned with the rows.
      items.addElement(null);
      this.append("  -----  ", null);
      if (this.size() > 0) {
         setSelectedIndex(0, true);
      }
   }

   /**
    * Reads Settings' parallel vectors while holding Settings.lock, so they cannot change size
    * mid-loop. A buddy is listed when it has unread messages, or, if unreadOnly is false, when it
    * is online ("1"). Rows are keyed by Settings.keys and detailed by Settings.values.
    */
   public void loadOnlineBuddies(boolean unreadOnly) {
      items = new Vector();
      itemDetails = new Vector();

      String item = null;
      String count = null;
      Image icon = null;
      int unreadIndex = -1;
      int buddies = 0;
      try {
         synchronized (Settings.lock) {
            int size = Settings.keys.size();
            for (int i = 0; i < size; i++) {
               item = (String)Settings.values.elementAt(i);
               String online = (String)Settings.tags.elementAt(i);
               count = (String)Settings.counts.elementAt(i);
               if (count.equals("0")
                  && (unreadOnly || !online.equals("1"))) {
                  continue;
               }

               if (count.equals("0")) {
                  icon = Berg.offlineImage;
               } else {
                  icon = Berg.unreadImage;
                  // For example, a count of "3" gives "Name (3 new messages)", while "1" uses the
                  // singular wording.
                  if (count.equals("1")) {
                     item = item + " (1 new message)";
                  } else {
                     item = item + " (" + count + " " + "new messages" + ")";
                  }
                  if (unreadIndex == -1) {
                     // Records the row index of the first buddy with unread messages, before the
                     // append, so that this row is selected at the end.
                     unreadIndex = size();
                  }
               }
               append(item, icon);
               items.addElement(Settings.keys.elementAt(i));
               itemDetails.addElement(Settings.values.elementAt(i));
               buddies++;
            }
         }
      } catch (Exception e) {
      }
      if (buddies == 0) {
         // The placeholder row has no key, so getSelectedItem returns null for it.
         append(unreadOnly ? "No unread IMs" : "No buddies online", null);
      }
      if (unreadIndex != -1) {
         setSelectedIndex(unreadIndex, true);
      }
   }

   public void loadDiverts() {
      items = new Vector();
      itemDetails = new Vector();

      int diverts = 0;
      int index = -1;
      int size = Settings.divertIds.size();
      for (int i = 0; i < size; i++) {
         // Each row shows the divert email. Its key is the matching entry of divertIds, and its
         // detail repeats the email.
         append((String)Settings.divertEmails.elementAt(i), null);
         items.addElement(Settings.divertIds.elementAt(i));
         itemDetails.addElement(Settings.divertEmails.elementAt(i));
         diverts++;
      }
      if (diverts == 0) {
         append("No diverts configured", null);
      }
      if (this.size() > 1) {
         setSelectedIndex(0, true);
      }
   }

   /**
    * Labels longer than 25 characters become their first 23 plus "...", which is 26 characters; a
    * 30-character name also ends up 26 characters long. Newlines become spaces so each label stays
    * on one line.
    */
   private String truncateLabel(String s) {
      if (s.length() > 25) {
         s = s.substring(0, 23) + "...";
      }
      return s.replace('\n', ' ');
   }
}

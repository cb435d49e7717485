/*
 * Builds and switches the screens of a MIDP messaging client for text messages, emails, instant
 * messages, buddies and email diverts, and reacts to the commands raised on them. Each screen is
 * shown with a numeric tag, and commandAction routes a command by its MIDP type to a handler that
 * branches on the current screen's tag, so a screen's tag and the case that handles it must change
 * together. Long server operations go through runWithProgress, which shows a progress form and
 * runs the request on a worker thread while a second thread animates the gauge. PollTask runs a
 * background loop that fetches messages, IMs and contacts whenever its flags or timers say so, and
 * rebuilds the visible list when new items arrive. The draft being composed, the refresh flags and
 * the timers live in fields shared by the UI thread, the workers and the poll loop, and
 * Settings.lock guards the IM entry list.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import ui.AlertHelper;

/**
 * Registered as the listener of every screen it opens through show(tag, this), so all commands
 * come back here. The compose flow keeps its draft in fields (type, recipient, address, subject,
 * body) that the screens fill one step at a time, and the send run reads them at the end.
 */
public class MainController implements CommandListener {
   /**
    * The running poll loop, created by the first showMainMenu. Exit raises its stopRequested flag
    * and drops the reference, and the loop ends at its next check.
    */
   public PollTask pollTask = null;
   /**
    * Chosen on the login choice list: index 0 sets it. When true, the registration form adds a
    * nickname field and OK starts registration (kind 2) instead of a login sync (kind 1).
    */
   private boolean newUserMode = false;
   public TextField countryCodeField = null;
   public TextField phoneField = null;
   public TextField passwordField = null;
   public TextField nicknameField = null;
   /**
    * Parent given to showInbox, kept so the poll loop can rebuild the inbox with the same back
    * target when new items arrive while the inbox is on top.
    */
   private Navigable inboxParent = null;
   /**
    * Screen to come back to after a send: the message list for replies and forwards, the
    * conversation for IMs, the text box for debug mails. The send worker shows its success alert
    * on it, or on the main menu when it is null.
    */
   public Navigable currentScreen = null;
   /**
    * The reply, reply-all or forward command that started the current draft. The send worker tests
    * it for reply-all and clears it when the run ends; opening the text or email menu clears it
    * too.
    */
   private Command pendingCommand = null;
   /**
    * Draft type handed to sendMessage: "1" for texts, "2" for emails, "4" for IMs and "11" for a
    * reply-all email, as set by the compose paths.
    */
   private String mailType = null;
   /**
    * Recipient buddy id of the draft. "-1" marks an email typed by address; for reply-all the send
    * worker replaces it with the sender and the other To addresses joined by a newline.
    */
   private String selectedBuddyId = null;
   /**
    * For emails the address written to; for text replies the id of the message answered; "-1" for
    * new texts and IMs. An empty or null value makes OK on the body box open the To form instead
    * of sending.
    */
   private String fromAddress = null;
   private String toAddress = null;
   private String subject = null;
   private String body = null;
   /**
    * Text of the info alert shown after a successful send, chosen by sendReply from mailType.
    */
   private String statusNotice = null;
   private TextField searchPhoneField = null;
   private TextField passwordSetupField = null;
   private TextField firstNameField = null;
   private TextField lastNameField = null;
   private TextField searchNicknameField = null;
   /**
    * Results of the last search, in the order they were listed, so the selected list index picks
    * the matching entry.
    */
   private Vector buddyResults = null;
   private ChoiceGroup imRefreshChoice = null;
   private TextField imRefreshSecondsField = null;
   private ChoiceGroup messagesRefreshChoice = null;
   private TextField messagesRefreshMinutesField = null;
   private TextField emailsToStoreField = null;
   /**
    * True during the guided flow after registration: buddy forms offer only Continue, and saving
    * leads to the next step of the flow instead of back to the parent screen.
    */
   private boolean buddyAddMode = false;
   /**
    * Makes the next new-buddy form the short one (nickname, phone and IM ids). It is cleared once
    * that buddy is stored.
    */
   private boolean buddyAddPending = false;
   /**
    * Id of the buddy record the form edits: "0" for the user's own record and null for a new
    * buddy. After a new buddy is stored it holds the id returned by addBuddyRecord.
    */
   private String editedBuddyId = null;
   private boolean newBuddy = false;
   private boolean isOwnRecord = false;
   private boolean isIMSetup = false;
   private TextField buddyFirstNameField = null;
   private TextField buddyLastNameField = null;
   private TextField buddyNicknameField = null;
   private TextField buddyMobileField = null;
   private TextField buddySecondPhoneField = null;
   private TextField buddyEmailField = null;
   private TextField buddySecondEmailField = null;
   private TextField msnIdField = null;
   private TextField icqIdField = null;
   private TextField gtalkIdField = null;
   private TextField aimIdField = null;
   private TextField yahooIdField = null;
   private TextField msnPasswordField = null;
   private TextField icqPasswordField = null;
   private TextField gtalkPasswordField = null;
   private TextField aimPasswordField = null;
   private TextField yahooPasswordField = null;
   private TextField companyField = null;
   private TextField jobTitleField = null;
   private TextField faxField = null;
   private TextField internetUrlField = null;
   private TextField streetField = null;
   private TextField postCodeField = null;
   private TextField cityField = null;
   private TextField countryField = null;
   private TextField phoneTypeField = null;
   private TextField mainInterestField = null;
   private TextField favouriteMusicField = null;
   private TextField favouriteBooksField = null;
   private TextField favouriteTvShowsField = null;
   private TextField toField = null;
   public String buddyId = null;
   private String buddyIdToDelete = null;
   /**
    * List to redisplay after the confirmed delete of buddyIdToDelete.
    */
   private ListScreen deleteCallback = null;
   private Navigable imBuddy = null;
   /**
    * Flag last passed to showImBuddies, kept with imBuddy so the poll loop can rebuild the same IM
    * list.
    */
   public boolean imListMode = false;
   private String imBuddyId = null;
   private String imBuddyName = null;
   private Navigable imScreen = null;
   private Navigable emailScreen = null;
   private boolean showMoreInfo = false;
   private Navigable emailParent = null;
   private boolean emailAllRecipients = false;
   private String emailFrom = null;
   private Navigable smsParent = null;
   private boolean smsAllRecipients = false;
   /**
    * Id (message-store field 6) of the message being shown, completed, deleted or answered.
    */
   private String currentMessageId = null;
   /**
    * Type of the message list last opened, "1" or "2". Store lookups match it against field 2
    * together with the id, so both must agree for a record to be found.
    */
   private String messageType = null;
   /**
    * True while the More info view of a message is on top. Back from it then only redisplays the
    * message and leaves the list untouched.
    */
   private boolean moreInfoMode = false;
   /**
    * Other To and CC recipients of the email shown, read from message fields 10 and 11 when the
    * email lists any. When either is null or both are empty, reply-all and Other recipients first
    * fetch them from the server.
    */
   public String otherTo = null;
   public String otherCc = null;
   /**
    * The divert list on screen, kept so the delete and create runs can update it and rebuild it
    * with its parent.
    */
   private ListScreen emailDivertList = null;
   public String divertAddress = null;
   /**
    * Position of the divert chosen for deletion; after a successful delete the same index is
    * removed from Settings.divertIds and Settings.divertEmails.
    */
   public int selectedDivertIndex = -1;
   /**
    * True when the divert forms serve as the first email account setup: their titles change and a
    * successful create goes to the main menu instead of the divert list. Back from tags 47 and 48
    * clears it.
    */
   public boolean accountSetupMode = false;
   public TextField divertEmailField = null;
   public TextField divertPasswordField = null;
   public String selectedProtocol = null;
   public TextField divertEmailCopyField = null;
   public TextField divertPasswordCopyField = null;
   public TextField divertUserField = null;
   public TextField divertServerField = null;
   public TextField divertPortField = null;
   /**
    * True while a PollTask loop runs; both showMainMenu and PollTask.run check it, so only one
    * loop runs at a time.
    */
   private boolean synchronizing = false;
   /**
    * True until the poll loop's first pass, which runs syncMail(106) before the normal passes.
    * Registration clears it so that pass is skipped.
    */
   private boolean firstPass = true;
   /**
    * Set when the user's own record is saved. The next message pass clears it and arms the contact
    * timer for 30 s and the message timer for 35 s later.
    */
   private boolean followUpPending = false;
   /**
    * Asks the poll loop for a message pass. Starting as true makes the loop's first wait end at
    * once; list deletes and refresh runs raise it again.
    */
   private boolean needsRefresh = true;
   /**
    * Asks the poll loop for an IM-only fetch; raised when the IM timer expires while a
    * conversation is on top.
    */
   private boolean imRefreshDue = false;
   /**
    * Asks the poll loop for a contact sync. It starts as true, so contacts sync on the first pass,
    * and buddy saves and deletes raise it again.
    */
   private boolean contactsSyncDue = true;
   /**
    * Time from which a message pass is due. Zero makes it due on the first check, as long as
    * messagesAutorefresh is on.
    */
   private long nextMessagesRefreshTime = 0L;
   private long nextImRefreshTime = 0L;
   /**
    * Long.MAX_VALUE keeps the contact timer off until followUpPending arms it.
    */
   private long nextContactsSyncTime = Long.MAX_VALUE;
   /**
    * Gauge of the delete-all worker; set back to null when that worker ends.
    */
   private Gauge deleteGauge = null;
   private Gauge progressGauge = null;
   /**
    * Set by the runWithProgress worker on each way out, including the exception handlers; the
    * gauge animator keeps running until it sees true.
    */
   public boolean synchronizeDone = false;
   /**
    * Kind of the current runWithProgress request, which is also the tag of its progress form; the
    * worker branches on it.
    */
   private int screenKind = -1;
   /**
    * Third argument of runWithProgress. The send run reads it as the syncMail argument after an IM
    * is sent.
    */
   private int savedListIndex = 0;
   private Command cancelCommand = null;
   private StringItem waitingItem = null;
   /**
    * Raised by Cancel on a progress form and cleared when the worker ends. Workers check it after
    * their server call to choose between showing the result and just redisplaying the previous
    * screen.
    */
   public boolean cancelled = false;

   // Formats as MM/DD/YYYY HH:MM:SS followed by the time zone ID.
   public static String formatDate(long millis) {
      // Month is zero-based, hence the +1. Every part except the year is padded to two
      // digits, so month index 2, day 5 and 9:07:03 give "03/05/<year> 09:07:03".
      Calendar timeComponent = Calendar.getInstance();
      // Calendar.getInstance uses the device's default time zone, so the same instant can print
      // differently on two devices, and the zone ID at the end tells which one was used.
      timeComponent.setTime(new Date(millis));
      String year = "" + timeComponent.get(Calendar.YEAR);
      String formatted = (timeComponent.get(Calendar.MONTH) + 1 < 10 ? "0" : "") + (timeComponent.get(Calendar.MONTH) + 1) + "/" + (timeComponent.get(Calendar.DAY_OF_MONTH) < 10 ? "0" : "") + timeComponent.get(Calendar.DAY_OF_MONTH) + "/" + year;
      formatted = formatted + " " + (timeComponent.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + timeComponent.get(Calendar.HOUR_OF_DAY) + ":" + (timeComponent.get(Calendar.MINUTE) < 10 ? "0" : "") + timeComponent.get(Calendar.MINUTE) + ":" + (timeComponent.get(Calendar.SECOND) < 10 ? "0" : "") + timeComponent.get(Calendar.SECOND);
      return formatted + " " + timeComponent.getTimeZone().getID();
   }

   // Decodes hex pairs read from the end of the string, XOR-ing each byte with 0x0B.
   public String hexToText(String textKey) {
      // The input needs an even length, two hex digits per byte. An odd length makes the last step
      // call substring with a negative start and throw, and a pair that is not hex makes parseInt
      // throw. An empty input gives an empty string.
      String textClear = "";
      byte[] textBytes = new byte[textKey.length() / 2];
      int byteCounter = 0;

      // Pairs are read from the end, which reverses the byte order. Example: "4A41" reads "41"
      // first, 0x41 ^ 0x0B = 0x4A, then "4A", 0x4A ^ 0x0B = 0x41, so the bytes are 4A 41 and the
      // text is "JA".
      for(int i = textKey.length(); i > 0; i -= 2) {
         int decimalChar = Integer.parseInt(textKey.substring(i - 2, i), 16);
         textBytes[byteCounter++] = (byte)(decimalChar ^ 11);
      }

      try {
         textClear = new String(textBytes, "UTF-8");
         return textClear;
      } catch (UnsupportedEncodingException e) {
         // When UTF-8 is not supported the same bytes are decoded with the platform's default
         // charset.
         return new String(textBytes);
      }
   }

   /**
    * Stores the login phone in Settings.phone and the password in Settings.password. It then
    * copies phone and nickname into the user's own record, the one whose field 2 is "0".
    */
   public void saveRegistration(String phone, String password, String nickname) {
      // Both values pass through sanitize and are saved in Settings before the buddy store is
      // opened, so the login data survives even if the store write fails.
      Settings.phone = RmsStore.sanitize(phone);
      Settings.password = RmsStore.sanitize(password);
      Settings.saveSettings();
      String cleanNickname = "";
      if (nickname != null) {
         cleanNickname = RmsStore.sanitize(nickname);
      }

      // The setField, getField and saveFields calls that follow containsValue act on the record it
      // found, here the one whose field 2 is "0".
      RmsStore settingsStore = RmsStore.openBuddyStore();
      if (settingsStore.containsValue(2, "0")) {
         settingsStore.setField(7, Settings.phone);
         if (nickname != null) {
            settingsStore.setField(6, cleanNickname);
         }

         settingsStore.saveFields();
      } else {
         // A new own record gets id "0" and flag "0", the nickname in field 6, the phone in field
         // 7, and "25" in field 11, which showOtherOptions reads as the number of emails to store.
         settingsStore.addBuddyRecord("0", "0", "", "", cleanNickname, Settings.phone, "", "", "", "25", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
         // A login's record is only a placeholder: not marked as changed, so the first sync
         // replaces it with the server's profile instead of sending it up.
         if (nickname == null && settingsStore.containsValue(2, "0")) {
            settingsStore.setRawField(1, "0");
            settingsStore.saveFields();
         }
      }

      settingsStore.closeStore();
   }

   /**
    * A 50 ms pause used around thread starts so the new screen or thread can get going first.
    */
   public static void pauseBriefly() {
      sleepMillis(50L);
   }

   /**
    * InterruptedException and any other exception are swallowed, so the sleep can end early
    * without the caller noticing.
    */
   public static void sleepMillis(long millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   /**
    * Tag 43 is the first screen after start for a user who is not logged in. Index 0 sets
    * newUserMode and index 1 clears it before the registration form opens. It has no return
    * target.
    */
   public void showLoginChoice() {
      ListScreen loginScreen = new ListScreen(Berg.appTitle);
      loginScreen.setReturnTo(null);
      loginScreen.append("New Mobichat User", null);
      loginScreen.append("Existing Mobichat User", null);
      loginScreen.updateBackCommand();
      loginScreen.show(43, this);
   }

   /**
    * The fields are rebuilt on every call, so text typed before is lost. The phone field is
    * numeric with at most 14 characters, the country code is a phone-number field prefilled with
    * "+1", and handleOkCommand case 1 checks the minimum lengths.
    */
   public void showRegistrationForm() {
      if (this.newUserMode) {
         this.phoneField = new TextField("Your phone number (e.g. 7137900000):", "", 14, 2);
         this.countryCodeField = new TextField("Your country code (USA=+1):", "+1", 6, 3);
         this.passwordField = new TextField("Create your password (min 3 letters):", "", 15, 0);
         this.nicknameField = new TextField("Create your nickname (min 3 letters):", "", 15, 0);
      } else {
         this.phoneField = new TextField("Phone (e.g.7137900000):", "", 14, 2);
         this.countryCodeField = new TextField("Country code (USA=+1):", "+1", 6, 3);
         this.passwordField = new TextField("Password (min 3 letters):", "", 15, 0);
      }

      NavForm registerScreen = new NavForm(Berg.appTitle);
      if (this.newUserMode) {
         registerScreen.append(new StringItem("", "Enter your Mobichat registration information:"));
         registerScreen.append(this.phoneField);
         registerScreen.append(this.countryCodeField);
         registerScreen.append(this.passwordField);
         registerScreen.append(this.nicknameField);
      } else {
         registerScreen.append(this.phoneField);
         registerScreen.append(this.countryCodeField);
         registerScreen.append(this.passwordField);
      }

      registerScreen.addCommand(Berg.continueCommand);
      registerScreen.addCommand(Berg.backCommand);
      registerScreen.show(1, this);
   }

   /**
    * Tag 50, a step of the guided add flow: index 0 opens another short new-buddy form, index 1
    * ends the flow with a contact sync (kind 1).
    */
   private void showAddBuddies() {
      ListScreen buddyScreen = new ListScreen("Add Buddies");
      buddyScreen.append("Add a new buddy", null);
      buddyScreen.append("Continue", null);
      buddyScreen.show(50, this);
   }

   /**
    * The menu is built once and kept in Berg.currentListScreen; later calls only redisplay it,
    * which is why the poll loop is started only with the first build.
    */
   public void showMainMenu() {
      if (Berg.currentListScreen != null) {
         Berg.currentListScreen.redisplay();
      } else {
         Alert notice = null;
         ListScreen mainScreen = new ListScreen(Berg.appTitle);
         Berg.currentListScreen = mainScreen;
         mainScreen.setReturnTo(null);
         mainScreen.append("Inbox", null);
         mainScreen.append("Text Messages", null);
         mainScreen.append("Emails", null);
         mainScreen.append("Instant Messages", null);
         mainScreen.append("Buddies", null);
         mainScreen.append("My personal info", null);
         mainScreen.updateBackCommand();
         if (notice == null) {
            mainScreen.show(3, this);
         } else {
            mainScreen.showAlertWithCommand(notice, 3, this);
         }

         pauseBriefly();
         // synchronizing stays true while a loop runs, so a second loop is not started from here.
         if (!this.synchronizing) {
            this.pollTask = new PollTask(this);
            (new Thread(this.pollTask)).start();
         }

         pauseBriefly();
      }
   }

   /**
    * Counts are taken at build time from the message store and the IM entry list. The labels do
    * not update by themselves: the inbox shows new numbers only when it is rebuilt, as the poll
    * loop does when new items arrive while it is on top.
    */
   public void showInbox(Navigable source) {
      this.inboxParent = source;
      int unreadMessageCount = 0;
      int unreadEmailCount = 0;
      int unreadImCount = 0;
      RmsStore mailStore = RmsStore.openMessageStore();
      mailStore.openEnumeration();

      String unreadLabelCount;
      while(mailStore.nextRecord() != null) {
         // Field 1 "2" marks a deleted record, field 3 "0" an unread one, and field 2 holds the
         // type, "1" for texts and "2" for emails.
         if (!mailStore.getField(1).equals("2") && mailStore.getField(3).equals("0")) {
            unreadLabelCount = mailStore.getField(2);
            if (unreadLabelCount.equals("1")) {
               ++unreadMessageCount;
            } else if (unreadLabelCount.equals("2")) {
               ++unreadEmailCount;
            }
         }
      }

      mailStore.closeEnumeration();
      mailStore.closeStore();
      synchronized(Settings.lock) {
         // Unread IMs are entries not yet read whose buddyKey is in Settings.keys. The list is
         // read under Settings.lock because other threads change it.
         for(int i = Settings.entries.size() - 1; i >= 0; --i) {
            Contact contact = (Contact)Settings.entries.elementAt(i);
            if (!contact.read && Settings.keys.contains(contact.buddyKey)) {
               ++unreadImCount;
            }
         }
      }

      // Tag 28 indices: 0 opens the text list, 1 the email list and 2 the IM buddy list, each with
      // its flag set to true; 3 is a refresh run and 4 marks everything read.
      ListScreen inboxScreen = new ListScreen("Inbox");
      inboxScreen.setReturnTo(source);
      unreadLabelCount = Integer.toString(unreadMessageCount) + " new messages";
      inboxScreen.append(unreadLabelCount, null);
      unreadLabelCount = Integer.toString(unreadEmailCount) + " new emails";
      inboxScreen.append(unreadLabelCount, null);
      unreadLabelCount = Integer.toString(unreadImCount) + " new IMs";
      inboxScreen.append(unreadLabelCount, null);
      inboxScreen.append("Refresh", null);
      inboxScreen.append("Mark all as read", null);
      inboxScreen.updateBackCommand();
      inboxScreen.show(28, this);
   }

   /**
    * Tag 16: index 0 picks a buddy to write to, 1 lists the messages, 2 is a refresh run. Clearing
    * pendingCommand ends a reply or forward that was left unfinished.
    */
   private void showTextMessages() {
      ListScreen textScreen = new ListScreen("Text Messages");
      textScreen.append("Send message", null);
      textScreen.append("Read messages", null);
      textScreen.append("Refresh", null);
      textScreen.updateBackCommand();
      this.currentScreen = textScreen;
      this.pendingCommand = null;
      textScreen.show(16, this);
   }

   /**
    * Tag 17: index 0 starts a new email with an empty draft, 1 lists the emails, 2 is a refresh
    * run. pendingCommand is cleared as for the text menu.
    */
   private void showEmails() {
      ListScreen emailScreen = new ListScreen("Emails");
      emailScreen.append("Send email", null);
      emailScreen.append("Read email", null);
      emailScreen.append("Refresh", null);
      emailScreen.updateBackCommand();
      this.currentScreen = emailScreen;
      this.pendingCommand = null;
      emailScreen.show(17, this);
   }

   /**
    * Tag 4. SELECT opens the buddy's info, New and Edit open the buddy form, Delete asks for
    * confirmation, and the search command opens the search choice. A HELP-type command here starts
    * a contact sync (kind 4) whose worker rebuilds this list with the same parent.
    */
   public void showBuddies(Navigable source) {
      ListScreen buddiesScreen = new ListScreen("Buddies");
      buddiesScreen.setReturnTo(source);
      buddiesScreen.loadBuddies(false, false);
      buddiesScreen.addCommand(Berg.backCommand);
      buddiesScreen.addCommand(Berg.newCommand);
      buddiesScreen.addCommand(Berg.editCommand);
      buddiesScreen.addCommand(Berg.deleteCommand);
      buddiesScreen.addCommand(Berg.searchMailCommand);
      buddiesScreen.addCommand(Berg.refreshCommand);
      buddiesScreen.show(4, this);
   }

   /**
    * Tag 5: index 0 searches the local buddy store, index 1 searches on the server.
    */
   private void showSearchBuddy() {
      ListScreen searchScreen = new ListScreen("Search a buddy");
      searchScreen.append("My Buddies Mobichat Users", null);
      searchScreen.append("From anybody", null);
      searchScreen.updateBackCommand();
      searchScreen.show(5, this);
   }

   /**
    * Tag 6 indices: 0 profile, 1 diverts loaded from the server (kind 45), 2 password, 3 other
    * options, 4 contact sync (kind 6), and 5 the developer menu when it is listed.
    */
   public void showPersonalInfo(Navigable source) {
      ListScreen personalScreen = new ListScreen("My personal info");
      personalScreen.setReturnTo(source);
      personalScreen.append("My Profile", null);
      personalScreen.append("Email Diverts", null);
      personalScreen.append("Setup - Password", null);
      personalScreen.append("Other Options Setup", null);
      personalScreen.append("Refresh", null);
      // The Developers Menu appears, as index 5, only when debugOn is set.
      if (Settings.debugOn) {
         personalScreen.append("Developers Menu ;)", null);
      }

      personalScreen.updateBackCommand();
      personalScreen.show(6, this);
   }

   /**
    * Tag 39: 0 shows the HTTP debug log, 1 device information, 2 drops the "MS2" store, 3 calls
    * Settings.handleCorrupted. The About command is created with type HELP, so handleHelpCommand
    * answers it.
    */
   private void showDevelopersMenu() {
      ListScreen developerScreen = new ListScreen("Developers Menu");
      developerScreen.append("Last HTTP call info", null);
      developerScreen.append("Mobile info", null);
      developerScreen.append("Drop table Messages", null);
      developerScreen.append("Reset RMS", null);
      developerScreen.addCommand(new Command("About", Command.HELP, 9));
      developerScreen.updateBackCommand();
      developerScreen.show(39, this);
   }

   /**
    * Tag 35: both entries open the own record ("0"), index 0 as the profile and index 1 as the IM
    * account setup.
    */
   private void showMyProfile() {
      ListScreen profileScreen = new ListScreen("My Profile");
      profileScreen.append("User Profile", null);
      profileScreen.append("IM Setup", null);
      profileScreen.updateBackCommand();
      profileScreen.show(35, this);
   }

   // Shows a progress screen and performs the requested server operation on a worker thread.
   public void runWithProgress(int requestKind, String statusText, int listIndex) {
      // Kinds 16, 17 and 28 to 31 step their own gauge inside the worker, so they get no animator
      // thread.
      boolean progressNeeded = true;
      switch(requestKind) {
      case 16:
      case 17:
      case 28:
      case 29:
      case 30:
      case 31:
         progressNeeded = false;
      }

      // New items and flags for each call. The Cancel handler later edits waitingItem and deletes
      // the form's item 1, which is the gauge because it is appended second.
      this.waitingItem = new StringItem("", "Please wait...");
      this.cancelCommand = Berg.cancelAlertCommand;
      this.progressGauge = new Gauge("", false, 100, 0);
      this.cancelled = false;
      this.synchronizeDone = false;
      this.screenKind = requestKind;
      this.savedListIndex = listIndex;
      // The progress form's tag is the request kind, which is how handleCancelCommand recognises
      // it and how the worker finds its branch.
      NavForm progressScreen = new NavForm(statusText);
      progressScreen.append(this.waitingItem);
      progressScreen.addCommand(this.cancelCommand);
      progressScreen.append(this.progressGauge);
      progressScreen.show(requestKind, this);
      (new Thread(new Runnable() {
         private final MainController owner;

         {
            this.owner = MainController.this;
         }

         // Everything the worker needs comes from the owner's fields, set just before the thread
         // starts; a second request started before this one ends would overwrite them.
         public void run() {
            String popupTitle = null;
            NavForm progressScreen = null;
            Navigable owningScreen = null;
            boolean operationOk = false;
            SyncClient syncClient = null;
            long debugStarted = 0L;

            try {
               debugStarted = System.currentTimeMillis();
               syncClient = new SyncClient();
               // The worker expects the progress form to still be the current screen when it
               // starts; the form's parent is the screen that made the request, and the form's
               // title becomes the title of any alert.
               progressScreen = (NavForm)Berg.currentScreen;
               owningScreen = progressScreen.getParent();
               popupTitle = progressScreen.getTitle();
               switch(this.owner.screenKind) {
               case 1:
               case 4:
               case 6:
                  String errorText = null;
                  boolean passwordWrong = false;
                  // Kinds 1 (login), 4 (buddies refresh) and 6 (personal info refresh) all run
                  // syncContacts and differ only in where they go afterwards.
                  operationOk = syncClient.syncContacts();
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // A cancel counts as a failure even when the sync finished, so the next screen
                  // is chosen as for a failed run.
                  if (this.owner.cancelled) {
                     operationOk = false;
                  } else if (!operationOk) {
                     errorText = syncClient.describeFailure();
                     passwordWrong = syncClient.passwordWrong;
                  }

                  // Kind 4 rebuilds the buddy list in place of the old one and keeps its back
                  // target; kind 6 redisplays the personal info list; kind 1 goes to the main menu
                  // and records that the user is logged in.
                  if (this.owner.screenKind == 4) {
                     this.owner.showBuddies(owningScreen.getParent());
                  } else if (this.owner.screenKind == 6) {
                     owningScreen.redisplay();
                  } else if (operationOk) {
                     Settings.loggedOut = "false";
                     Settings.saveSettings();
                     this.owner.showMainMenu();
                  } else {
                     // A wrong password replaces the server's failure text with a fixed message,
                     // and a cancel with another; otherwise describeFailure's text is shown over
                     // the login form.
                     if (passwordWrong) {
                        errorText = "Your login phone and/or password are wrong. Please correct it and try again.";
                     } else if (this.owner.cancelled) {
                        errorText = "Synchronization interrupted";
                     }

                     Alert notice = new Alert(popupTitle, errorText, null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  }
                  break;
               case 2:
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // An empty string means the account was created; any other text is shown as the
                  // error. Cancel is removed before the call, so registration cannot be
                  // interrupted.
                  String createError = syncClient.createNewUser();
                  this.owner.synchronizeDone = true;
                  if (createError.length() == 0) {
                     // After registration the guided flow opens the user's own IM account form,
                     // and clearing firstPass makes the poll loop skip its syncMail(106) pass.
                     this.owner.firstPass = false;
                     this.owner.buddyAddMode = true;
                     this.owner.buddyAddPending = true;
                     this.owner.showBuddyForm("0", true);
                  } else {
                     Alert notice = new Alert(popupTitle, createError, null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  }
                  break;
               case 16:
               case 17:
               case 28:
               case 29:
               case 30:
               case 31:
                  // These refresh kinds leave the fetch to the poll loop by raising needsRefresh;
                  // the gauge below only steps to 50 and then 100, about 200 ms in all.
                  this.owner.needsRefresh = true;
                  int demoProgress = 0;

                  for(int i = 0; i < 2; ++i) {
                     demoProgress += 50;
                     this.owner.progressGauge.setValue(demoProgress);
                     MainController.sleepMillis(100L);
                  }

                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // When the worker's SyncClient holds an errorMessage, it is shown as a warning
                  // for about 2 s before the screen is rebuilt.
                  if (!this.owner.cancelled && syncClient.errorMessage != null) {
                     Alert warning = new Alert(popupTitle, syncClient.errorMessage, null, AlertType.WARNING);
                     warning.setTimeout(Alert.FOREVER);
                     AlertHelper.showAlert(Display.getDisplay(Berg.instance), warning);
                     MainController.sleepMillis(2000L);
                  }

                  // Rebuilds the screen that asked for the refresh. For 28, 29 and 31 the old
                  // screen is replaced, so the new one takes its parent; for 30 the main menu
                  // itself becomes the IM list's parent; for 16 and 17 the menu becomes the
                  // message list's parent.
                  switch(this.owner.screenKind) {
                  case 16:
                     this.owner.showSmsForm(owningScreen, false);
                     break;
                  case 17:
                     this.owner.showEmailForm(owningScreen, false, null);
                     break;
                  case 28:
                     this.owner.showInbox(owningScreen.getParent());
                     break;
                  case 29:
                     this.owner.showImBuddies(owningScreen.getParent(), false);
                     break;
                  case 30:
                     this.owner.showImBuddies(owningScreen, false);
                     break;
                  case 31:
                     this.owner.showImConversation(owningScreen.getParent());
                  }
                  break;
               case 24:
                  // Kind 24 fetches the rest of a partial message with syncMail(-1, id) and then
                  // reopens the detail in place of the old one, with the old one's parent.
                  operationOk = syncClient.syncMail(-1, this.owner.currentMessageId);
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // A cancelled run also reopens the detail, which then shows whatever the store
                  // holds.
                  if (!this.owner.cancelled && !operationOk) {
                     Alert notice = new Alert(popupTitle, syncClient.describeFailure(), null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  } else {
                     this.owner.showMessageDetail(owningScreen.getParent(), false);
                  }
                  break;
               case 27:
                  operationOk = true;
                  // For reply-all the recipients are fetched when either cached list is null or
                  // both are empty. Then the sender and the other To addresses, joined by a
                  // newline, become the recipient and the CC addresses take fromAddress.
                  if (this.owner.pendingCommand == Berg.replyAllCommand) {
                     if (this.owner.otherTo == null || this.owner.otherCc == null || this.owner.otherTo.equals("") && this.owner.otherCc.equals("")) {
                        operationOk = syncClient.fetchRecipients(this.owner.currentMessageId);
                     }

                     if (operationOk && !this.owner.cancelled) {
                        this.owner.selectedBuddyId = this.owner.fromAddress + "\n" + this.owner.otherTo;
                        this.owner.fromAddress = this.owner.otherCc;
                     }
                  }

                  if (operationOk && !this.owner.cancelled) {
                     // sendMessage gets the draft as the compose path built it: type, recipient
                     // id, address, subject, body and the original email's To address from field
                     // 8.
                     operationOk = syncClient.sendMessage(this.owner.mailType, this.owner.selectedBuddyId, this.owner.fromAddress, this.owner.subject, this.owner.body, this.owner.toAddress);
                  }

                  if (operationOk && !this.owner.cancelled && this.owner.mailType.equals("4")) {
                     if (this.owner.mailType.equals("4")) {
                        // A sent IM is stored locally as sent (shown as "I: ") and read
                        // (already read), so it appears in the conversation before the next fetch.
                        Contact newContact = new Contact();
                        newContact.buddyKey = this.owner.selectedBuddyId;
                        newContact.text = this.owner.body;
                        newContact.read = true;
                        newContact.sent = true;
                        Settings.entries.addElement(newContact);
                     }

                     // After an IM is sent the worker syncs with savedListIndex, 82 when sendReply
                     // started the run, before the conversation is rebuilt.
                     operationOk = syncClient.syncMail(this.owner.savedListIndex, null);
                  }

                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // On cancel the screen under the progress form is redisplayed. On success an IM
                  // rebuilds the conversation with its old parent, and other sends show
                  // statusNotice over currentScreen, or over the main menu when it is null.
                  // Failures show describeFailure's text.
                  if (this.owner.cancelled) {
                     owningScreen.redisplay();
                  } else if (operationOk) {
                     Alert notice = new Alert(popupTitle, this.owner.statusNotice, null, AlertType.INFO);
                     notice.setTimeout(Alert.FOREVER);
                     if (this.owner.mailType.equals("4")) {
                        this.owner.showImConversation(this.owner.currentScreen.getParent());
                     } else {
                        Navigable targetScreen = this.owner.currentScreen != null ? this.owner.currentScreen : Berg.currentListScreen;
                        targetScreen.showAlert(notice);
                     }
                  } else {
                     Alert notice = new Alert(popupTitle, syncClient.describeFailure(), null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  }

                  this.owner.pendingCommand = null;
                  break;
               case 37:
                  // Kind 37 fetches the other recipients when they were not cached; a cancelled
                  // run still opens the recipients view with whatever otherTo and otherCc hold.
                  operationOk = syncClient.fetchRecipients(this.owner.currentMessageId);
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  if (!this.owner.cancelled && !operationOk) {
                     Alert notice = new Alert(popupTitle, syncClient.describeFailure(), null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  } else {
                     this.owner.showOtherRecipients(owningScreen);
                  }
                  break;
               case 45:
                  // Kind 45 loads the diverts from the server; only a successful load opens the
                  // divert list, with the personal info menu as its parent.
                  operationOk = syncClient.loadDiverts();
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  if (this.owner.cancelled) {
                     owningScreen.redisplay();
                  } else if (!operationOk) {
                     String failureText = syncClient.describeFailure();
                     Alert notice = new Alert(popupTitle, failureText, null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  } else {
                     this.owner.showEmailDiverts(owningScreen);
                  }
                  break;
               case 46:
                  operationOk = syncClient.deleteDivert(this.owner.divertAddress);
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // Unless a cancel came together with a failed delete, the result is applied:
                  // success removes the entry from both vectors and the list, failure shows the
                  // error over the list.
                  if (!this.owner.cancelled || operationOk) {
                     if (operationOk) {
                        // divertIds and divertEmails are parallel vectors (id and email address)
                        // in the same order as the divert list. One selected index therefore
                        // removes the matching entry from each.
                        Settings.divertIds.removeElementAt(this.owner.selectedDivertIndex);
                        Settings.divertEmails.removeElementAt(this.owner.selectedDivertIndex);
                        this.owner.emailDivertList.removeItem(this.owner.divertAddress);
                        this.owner.emailDivertList.redisplay();
                     } else {
                        String failureText = syncClient.describeFailure();
                        Alert notice = new Alert(popupTitle, failureText, null, AlertType.ERROR);
                        notice.setTimeout(Alert.FOREVER);
                        this.owner.emailDivertList.showAlert(notice);
                     }
                  } else {
                     this.owner.emailDivertList.redisplay();
                  }
                  break;
               case 47:
                  // Kind 47 tries to create the divert from email and password alone; on success
                  // syncClient.divertAutoId holds the new divert's id.
                  operationOk = syncClient.createAutoDivert();
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  // Only a cancel with a failure counts as cancelled; a create that succeeded
                  // despite a cancel is still recorded.
                  if (this.owner.cancelled && !operationOk) {
                     owningScreen.redisplay();
                  } else if (operationOk) {
                     if (this.owner.accountSetupMode) {
                        this.owner.accountSetupMode = false;
                        this.owner.showMainMenu();
                     } else {
                        // The id is added only if absent, keeping divertIds and divertEmails the
                        // same length and order; the email comes from the first divert form.
                        if (Settings.divertIds.indexOf(syncClient.divertAutoId) == -1) {
                           Settings.divertIds.addElement(syncClient.divertAutoId);
                           Settings.divertEmails.addElement(this.owner.divertEmailField.getString().trim());
                        }

                        // Rebuilds the divert list with the old list's parent so Back still leads
                        // to the personal info menu.
                        this.owner.showEmailDiverts(this.owner.emailDivertList.getParent());
                     }
                  } else {
                     String failureText = syncClient.failureMessage;
                     Alert notice = new Alert(popupTitle, failureText, null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     // divertAutoStatus "0" keeps the user on the form with the error; any other
                     // value moves on to the protocol choice so server details can be entered,
                     // with the error shown over that screen.
                     if (syncClient.divertAutoStatus.equals("0")) {
                        owningScreen.showAlert(notice);
                     } else {
                        this.owner.showProtocolChoice(owningScreen);
                        MainController.pauseBriefly();
                        AlertHelper.showAlert(Display.getDisplay(Berg.instance), notice, (Displayable)Berg.currentScreen);
                     }
                  }
                  break;
               case 49:
                  // Kind 49 creates the divert from the full server details; on failure
                  // divertFullStatus becomes the error text.
                  operationOk = syncClient.createFullDivert();
                  this.owner.synchronizeDone = true;
                  progressScreen.removeCommand(this.owner.cancelCommand);
                  if (this.owner.cancelled && !operationOk) {
                     owningScreen.redisplay();
                  } else if (operationOk) {
                     if (this.owner.accountSetupMode) {
                        this.owner.accountSetupMode = false;
                        this.owner.showMainMenu();
                     } else {
                        if (Settings.divertIds.indexOf(syncClient.divertFullId) == -1) {
                           Settings.divertIds.addElement(syncClient.divertFullId);
                           Settings.divertEmails.addElement(this.owner.divertEmailField.getString().trim());
                        }

                        this.owner.showEmailDiverts(this.owner.emailDivertList.getParent());
                     }
                  } else {
                     String failureText = syncClient.divertFullStatus;
                     Alert notice = new Alert(popupTitle, failureText, null, AlertType.ERROR);
                     notice.setTimeout(Alert.FOREVER);
                     owningScreen.showAlert(notice);
                  }
                  break;
               default:
                  break;
               }
            } catch (OutOfMemoryError e) {
               // Out of memory ends the run with an alert over the main menu; any other exception
               // just redisplays the main menu. Both set synchronizeDone so the animator stops.
               this.owner.synchronizeDone = true;
               Alert memoryAlert = new Alert(popupTitle, "Not enough memory available to complete this operation.", null, AlertType.ERROR);
               memoryAlert.setTimeout(Alert.FOREVER);
               Berg.currentListScreen.showAlert(memoryAlert);
            } catch (Exception e) {
               this.owner.synchronizeDone = true;
               Berg.currentListScreen.redisplay();
            }

            // Reset after every branch, so the next request starts uncancelled.
            this.owner.cancelled = false;
            // A storage-full condition is reported once over the main menu and the flag is
            // cleared.
            if (Settings.storageFull) {
               Settings.storageFull = false;
               this.owner.synchronizeDone = true;
               Alert storageAlert = new Alert(popupTitle, "Not enough memory available on your phone's local database to complete this operation. To allow further receipt or storage of data (emails, buddies, etc.), please delete some data.", null, AlertType.ERROR);
               storageAlert.setTimeout(Alert.FOREVER);
               Berg.currentListScreen.showAlert(storageAlert);
            }

            this.owner.synchronizeDone = true;
            // debugOn acts as the developer switch. It is set when the user's own last name
            // contains "DEBUG".
            if (Settings.debugOn) {
               HttpRequester.debugLog.append("\nSynchronizer TOTAL Time in Millis: ").append(System.currentTimeMillis() - debugStarted);
               HttpRequester.debugLog.append("\nEND\n");
            }

         }
      })).start();
      // The animator checks synchronizeDone every 500 ms and adds 10 each time, so the gauge fills
      // in about 5 s and then wraps: 90, 100, and the next step of 110 becomes 0.
      if (progressNeeded) {
         (new Thread(new Runnable() {
            private final MainController owner;

            {
               this.owner = MainController.this;
            }

            public void run() {
               int progressValue = 0;

               while(!this.owner.synchronizeDone) {
                  progressValue += 10;
                  if (progressValue > 100) {
                     progressValue = 0;
                  }

                  this.owner.progressGauge.setValue(progressValue);
                  MainController.sleepMillis(500L);
               }

               // The gauge ends at 100 whatever the last step was.
               this.owner.progressGauge.setValue(100);
            }
         })).start();
      }

   }

   /**
    * Chooses the success text and progress title from mailType, then starts the send run (kind 27)
    * with 82, the value the IM path later passes to syncMail.
    */
   private void sendReply() {
      String title;
      if (this.mailType.equals("2")) {
         this.statusNotice = "Email sent";
         title = "Send email";
      } else if (this.mailType.equals("4")) {
         this.statusNotice = "IM sent";
         title = "Send IM";
      } else {
         this.statusNotice = "Message sent";
         title = "Send message";
      }

      this.runWithProgress(27, title, 82);
   }

   /**
    * The main menu's IM entry goes through kind 30, whose worker raises needsRefresh and then
    * opens the IM buddy list with the main menu as parent.
    */
   private void showImCompose() {
      this.runWithProgress(30, "", 82);
   }

   /**
    * Tag 7. OK needs at least 3 characters, then stores the password in Settings and saves the
    * settings; no server run is started.
    */
   private void showSetupPassword() {
      NavForm setupScreen = new NavForm("Setup - Password");
      this.passwordSetupField = new TextField("Password (min 3 letters):", "", 15, 0);
      setupScreen.append(this.passwordSetupField);
      setupScreen.addCommand(Berg.saveCommand);
      setupScreen.addCommand(Berg.cancelCommand);
      setupScreen.show(7, this);
   }

   /**
    * Used by both search forms; the three fields are recreated each time, so every search starts
    * with empty fields.
    */
   private void addNameFields(NavForm targetForm) {
      targetForm.append(this.firstNameField = new TextField("First name (min 3 letters)", "", 32, 0));
      targetForm.append(this.lastNameField = new TextField("Last name (min 3 letters)", "", 32, 0));
      targetForm.append(this.searchNicknameField = new TextField("Nickname (min 3 letters)", "", 15, 0));
   }

   /**
    * Tag 10; OK sends the terms to the server through SyncClient.search.
    */
   private void showSearchFromAnybody() {
      NavForm searchScreen = new NavForm("Search from anybody");
      this.addNameFields(searchScreen);
      searchScreen.addCommand(Berg.searchCommand);
      searchScreen.addCommand(Berg.backCommand);
      searchScreen.show(10, this);
   }

   /**
    * Tag 11; OK searches the local buddy store with searchBuddies.
    */
   private void showSearchInBuddies() {
      NavForm searchScreen = new NavForm("Search in buddies");
      this.addNameFields(searchScreen);
      searchScreen.addCommand(Berg.searchCommand);
      searchScreen.addCommand(Berg.backCommand);
      searchScreen.show(11, this);
   }

   /**
    * A case-insensitive substring match on first name, last name and nickname, all three required;
    * "ann" finds "Joanne". Every record of the buddy store is scanned, the user's own record
    * included.
    */
   private Vector searchBuddies(String searchFirstName, String searchLastName, String searchNickname) {
      Vector searchResults = new Vector();
      // An empty term matches every value, because indexOf("") is 0. So first name "ann" with the
      // other fields empty returns every buddy whose first name contains "ANN" in any case.
      searchFirstName = searchFirstName.toUpperCase();
      searchLastName = searchLastName.toUpperCase();
      searchNickname = searchNickname.toUpperCase();
      RmsStore settingsStore = RmsStore.openBuddyStore();
      settingsStore.openEnumeration();

      while(settingsStore.nextRecord() != null) {
         String firstName = settingsStore.getField(4);
         String lastName = settingsStore.getField(5);
         String nickname = settingsStore.getField(6);
         if (firstName.toUpperCase().indexOf(searchFirstName) != -1 && lastName.toUpperCase().indexOf(searchLastName) != -1 && nickname.toUpperCase().indexOf(searchNickname) != -1) {
            SearchResult result = new SearchResult();
            result.firstName = firstName;
            result.lastName = lastName;
            result.nickname = nickname;
            result.mobilePhone = settingsStore.getField(7);
            searchResults.addElement(result);
         }
      }

      settingsStore.closeEnumeration();
      settingsStore.closeStore();
      return searchResults;
   }

   /**
    * Tag 12. Each item reads "nickname (last, first)", and selecting one opens showBuddyDetails
    * for the result at the same index.
    */
   private void showSearchResults(Vector results) {
      ListScreen resultScreen = new ListScreen("Buddies");
      this.buddyResults = results;

      for(int i = 0; i < results.size(); ++i) {
         SearchResult result = (SearchResult)results.elementAt(i);
         resultScreen.append(result.nickname + " (" + result.lastName + ", " + result.firstName + ")", null);
      }

      resultScreen.updateBackCommand();
      resultScreen.show(12, this);
   }

   /**
    * Tag 13, a read-only view of one search result; OK and Back both return to the result list.
    */
   private void showBuddyDetails(SearchResult result) {
      NavForm detailsScreen = new NavForm("Show buddies");
      detailsScreen.append(new StringItem("First name:  ", result.firstName + " \n"));
      detailsScreen.append(new StringItem("", " \n"));
      detailsScreen.append(new StringItem("Last name:  ", result.lastName + " \n"));
      detailsScreen.append(new StringItem("", " \n"));
      detailsScreen.append(new StringItem("Nickname:  ", result.nickname + " \n"));
      detailsScreen.append(new StringItem("", " \n"));
      detailsScreen.append(new StringItem("Mobile phone:  ", result.mobilePhone + " \n"));
      detailsScreen.append(new StringItem("", " \n"));
      detailsScreen.addCommand(Berg.okCommand);
      detailsScreen.addCommand(Berg.backCommand);
      detailsScreen.show(13, this);
   }

   /**
    * Tag 36. The emails-to-store count comes from field 11 of the own record, "25" when missing or
    * empty; the refresh settings come from Settings.
    */
   private void showOtherOptions() {
      this.emailsToStoreField = new TextField("Emails to be stored(*)", "", 3, 2);
      String[] options1Choices = new String[]{"IMs Autorefresh"};
      this.imRefreshChoice = new ChoiceGroup(null, Choice.MULTIPLE, options1Choices, null);
      this.imRefreshSecondsField = new TextField("IMs - Seconds between each refresh", "", 4, 2);
      String[] options2Choices = new String[]{"Messages Autorefresh"};
      this.messagesRefreshChoice = new ChoiceGroup(null, Choice.MULTIPLE, options2Choices, null);
      this.messagesRefreshMinutesField = new TextField("Messages - Minutes between each refresh", "", 2, 2);
      NavForm optionsScreen = new NavForm("Other Options Setup");
      optionsScreen.append(this.emailsToStoreField);
      optionsScreen.append(this.imRefreshChoice);
      optionsScreen.append(this.imRefreshSecondsField);
      optionsScreen.append(this.messagesRefreshChoice);
      optionsScreen.append(this.messagesRefreshMinutesField);
      String emailsToStore = null;
      RmsStore settingsStore = RmsStore.openBuddyStore();
      if (settingsStore.containsValue(2, "0")) {
         emailsToStore = settingsStore.getField(11);
      }

      if (emailsToStore == null || emailsToStore.length() == 0) {
         emailsToStore = "25";
      }

      settingsStore.closeStore();
      // The field holds at most 3 digits, so a longer stored value is shown as "999".
      if (emailsToStore.length() > 3) {
         emailsToStore = "999";
      }

      // setString throws IllegalArgumentException for text the field rejects, such as non-digits;
      // the field then stays empty and OK asks for it.
      try {
         this.emailsToStoreField.setString(emailsToStore);
      } catch (Exception e) {
      }

      this.imRefreshChoice.setSelectedIndex(0, Settings.imAutorefresh);

      try {
         this.imRefreshSecondsField.setString(Settings.refreshSeconds);
      } catch (Exception e) {
      }

      this.messagesRefreshChoice.setSelectedIndex(0, Settings.messagesAutorefresh);

      try {
         this.messagesRefreshMinutesField.setString(Settings.syncMinutes);
      } catch (Exception e) {
      }

      optionsScreen.addCommand(Berg.saveCommand);
      optionsScreen.addCommand(Berg.cancelCommand);
      optionsScreen.show(36, this);
   }

   /**
    * Writes the count to field 11 of the own record and marks the record changed with field 1 "1",
    * then updates the refresh settings.
    */
   private void saveOtherOptions() {
      RmsStore settingsStore = RmsStore.openBuddyStore();
      if (settingsStore.containsValue(2, "0")) {
         settingsStore.setField(1, "1");
         settingsStore.setField(11, this.emailsToStoreField.getString());
         settingsStore.saveFields();
      }

      settingsStore.closeStore();
      Settings.imAutorefresh = this.imRefreshChoice.isSelected(0);
      Settings.refreshSeconds = this.imRefreshSecondsField.getString();
      // Lower bounds: "1" second gives 2000 ms and "5" gives 5000; "0" minutes gives 10000 ms and
      // "5" gives 300000. parseLong relies on case 36 of handleOkCommand having refused empty
      // fields.
      Settings.refreshMillis = Math.max(2000L, Long.parseLong(Settings.refreshSeconds) * 1000L);
      boolean notifyEnabled = this.messagesRefreshChoice.isSelected(0);
      Settings.syncMinutes = this.messagesRefreshMinutesField.getString();
      Settings.syncMillis = Math.max(10000L, Long.parseLong(Settings.syncMinutes) * 60000L);
      // Persisted under keys "11" to "14". messagesAutorefresh is assigned only after the store is written.
      RmsStore settingsStore2 = RmsStore.openSettingsStore();
      settingsStore2.putEntry("11", Settings.imAutorefresh ? "true" : "false");
      settingsStore2.putEntry("12", Settings.refreshSeconds);
      settingsStore2.putEntry("13", notifyEnabled ? "true" : "false");
      settingsStore2.putEntry("14", Settings.syncMinutes);
      settingsStore2.closeStore();
      Settings.messagesAutorefresh = notifyEnabled;
   }

   private void showBuddyForm(String buddyReference, boolean imSetupMode) {
      // The argument picks the mode: null is a new buddy, "0" the user's own record (profile or IM
      // setup, by imSetupMode), any other value an existing buddy.
      this.editedBuddyId = buddyReference;
      this.newBuddy = buddyReference == null;
      this.isOwnRecord = !this.newBuddy && this.editedBuddyId.equals("0");
      this.isIMSetup = imSetupMode;
      String formTitle;
      if (this.isOwnRecord) {
         if (imSetupMode) {
            if (this.buddyAddPending) {
               formTitle = "Enter your IM Accounts";
            } else {
               formTitle = "IM Setup";
            }
         } else {
            formTitle = "My Profile";
         }
      } else if (this.newBuddy) {
         if (this.buddyAddPending) {
            formTitle = "Add your buddies";
         } else {
            formTitle = "Define new buddy";
         }
      } else {
         formTitle = "Edit buddy";
      }

      NavForm buddyForm = new NavForm(formTitle);
      // The short form of the guided flow and of Add buddy: nickname, phone and the five IM ids
      // only.
      if (this.newBuddy && this.buddyAddPending) {
         this.buddyNicknameField = new TextField("Create nickname for your buddy", "", 15, 0);
         this.buddyMobileField = new TextField("His/Her phone (optional)", "+1", 30, 3);
         this.aimIdField = new TextField("AIM buddy ID", "", 80, 0);
         this.yahooIdField = new TextField("Yahoo buddy ID", "", 80, 0);
         this.msnIdField = new TextField("MSN buddy ID", "", 80, 0);
         this.gtalkIdField = new TextField("GTalk buddy ID", "", 80, 0);
         this.icqIdField = new TextField("ICQ buddy ID", "", 80, 0);
      } else {
         // Name, nickname and phone fields exist for every form except the own IM setup, but only
         // the nickname and, for buddies, the phone are appended. First and last name are filled
         // from the record and written back unchanged on save.
         if (!this.isOwnRecord || !this.isIMSetup) {
            this.buddyFirstNameField = new TextField("First name", "", 32, 0);
            this.buddyLastNameField = new TextField("Last name", "", 32, 0);
            this.buddyNicknameField = new TextField("Nickname", "", 15, 0);
            this.buddyMobileField = new TextField("Mobile phone", "+1", 30, 3);
         }

         // The detail fields are created only for other buddies and, like the names, are not
         // appended; they carry stored values through a save, or empty strings for a new buddy.
         if (!this.isOwnRecord) {
            this.buddySecondPhoneField = new TextField("Second phone", "", 30, 3);
            this.companyField = new TextField("Company", "", 250, 0);
            this.jobTitleField = new TextField("Job title", "", 250, 0);
            this.faxField = new TextField("Fax", "", 30, 3);
            this.internetUrlField = new TextField("Internet URL", "", 128, 4);
            this.streetField = new TextField("Street", "", 250, 0);
            this.postCodeField = new TextField("Post Code", "", 10, 2);
            this.cityField = new TextField("City", "", 250, 0);
            this.countryField = new TextField("Country", "", 250, 0);
            this.phoneTypeField = new TextField("Phone Type", "", 250, 0);
            this.mainInterestField = new TextField("Main interest", "", 250, 0);
            this.favouriteMusicField = new TextField("Favourite music", "", 250, 0);
            this.favouriteBooksField = new TextField("Favourite books", "", 250, 0);
            this.favouriteTvShowsField = new TextField("Favourite TV shows", "", 250, 0);
            this.buddyEmailField = new TextField("Email", "", 80, 1);
            this.buddySecondEmailField = new TextField("Second Email", "", 80, 1);
         }

         if (!this.isOwnRecord) {
            this.aimIdField = new TextField("AIM buddy ID", "", 80, 0);
            this.yahooIdField = new TextField("Yahoo buddy ID", "", 80, 0);
            this.msnIdField = new TextField("MSN buddy ID", "", 80, 0);
            this.gtalkIdField = new TextField("GTalk buddy ID", "", 80, 0);
            this.icqIdField = new TextField("ICQ buddy ID", "", 80, 0);
         }

         // The own IM setup shows user ids with masked password fields; 65536 is
         // TextField.PASSWORD.
         if (this.isOwnRecord && this.isIMSetup) {
            this.aimIdField = new TextField("AIM user", "", 80, 0);
            this.yahooIdField = new TextField("Yahoo user", "", 80, 0);
            this.msnIdField = new TextField("MSN user", "", 80, 0);
            this.gtalkIdField = new TextField("GTalk user", "", 80, 0);
            this.icqIdField = new TextField("ICQ user", "", 80, 0);
            this.aimPasswordField = new TextField("AIM password", "", 32, 65536);
            this.yahooPasswordField = new TextField("Yahoo password", "", 32, 65536);
            this.msnPasswordField = new TextField("MSN password", "", 32, 65536);
            this.gtalkPasswordField = new TextField("GTalk password", "", 32, 65536);
            this.icqPasswordField = new TextField("ICQ password", "", 32, 65536);
         }
      }

      if (this.newBuddy && this.buddyAddPending) {
         buddyForm.append(this.buddyNicknameField);
         buddyForm.append(this.buddyMobileField);
         buddyForm.append(this.aimIdField);
         buddyForm.append(this.yahooIdField);
         buddyForm.append(this.msnIdField);
         buddyForm.append(this.gtalkIdField);
         buddyForm.append(this.icqIdField);
      } else {
         if (!this.isOwnRecord || !this.isIMSetup) {
            buddyForm.append(this.buddyNicknameField);
         }

         // The user's own phone is shown as fixed text from Settings.phone, not as an editable
         // field.
         if (this.isOwnRecord && !this.isIMSetup) {
            buddyForm.append(new StringItem("Mobile phone:  ", Settings.phone + " \n"));
            buddyForm.append(new StringItem("", " \n"));
         }

         if (!this.isOwnRecord) {
            buddyForm.append(this.buddyMobileField);
         }

         if (!this.isOwnRecord || this.isIMSetup) {
            buddyForm.append(this.aimIdField);
            if (this.isOwnRecord) {
               buddyForm.append(this.aimPasswordField);
               buddyForm.append(this.yahooIdField);
               buddyForm.append(this.yahooPasswordField);
               buddyForm.append(this.msnIdField);
               buddyForm.append(this.msnPasswordField);
               buddyForm.append(this.gtalkIdField);
               buddyForm.append(this.gtalkPasswordField);
               buddyForm.append(this.icqIdField);
               buddyForm.append(this.icqPasswordField);
            } else {
               buddyForm.append(this.yahooIdField);
               buddyForm.append(this.msnIdField);
               buddyForm.append(this.gtalkIdField);
               buddyForm.append(this.icqIdField);
            }
         }
      }

      if (!this.newBuddy) {
         RmsStore settingsStore = RmsStore.openBuddyStore();
         // On the own record, fields 17 to 21 hold the IM passwords, while on a buddy's record the
         // same numbers hold company, job title, fax, URL and street.
         if (settingsStore.containsValue(2, buddyReference)) {
            if (!this.isOwnRecord || !this.isIMSetup) {
               this.buddyFirstNameField.setString(settingsStore.getField(4));
               this.buddyLastNameField.setString(settingsStore.getField(5));
               this.buddyNicknameField.setString(settingsStore.getField(6));

               // The phone field only takes phone-number characters, and setString throws for
               // stored text it rejects, which leaves it at its default. A buddy without a phone
               // is stored as a single space, which trim removes.
               try {
                  this.buddyMobileField.setString(settingsStore.getField(7).trim());
               } catch (Exception e) {
               }
            }

            if (!this.isOwnRecord) {
               try {
                  this.buddySecondPhoneField.setString(settingsStore.getField(9));
               } catch (Exception e) {
               }

               this.companyField.setString(settingsStore.getField(17));
               this.jobTitleField.setString(settingsStore.getField(18));

               try {
                  this.faxField.setString(settingsStore.getField(19));
               } catch (Exception e) {
               }

               try {
                  this.internetUrlField.setString(settingsStore.getField(20));
               } catch (Exception e) {
               }

               this.streetField.setString(settingsStore.getField(21));

               try {
                  this.postCodeField.setString(settingsStore.getField(22));
               } catch (Exception e) {
               }

               this.cityField.setString(settingsStore.getField(23));
               this.countryField.setString(settingsStore.getField(24));
               this.phoneTypeField.setString(settingsStore.getField(8));
               this.mainInterestField.setString(settingsStore.getField(25));
               this.favouriteMusicField.setString(settingsStore.getField(26));
               this.favouriteBooksField.setString(settingsStore.getField(27));
               this.favouriteTvShowsField.setString(settingsStore.getField(28));

               try {
                  this.buddyEmailField.setString(settingsStore.getField(10));
               } catch (Exception e) {
               }

               try {
                  this.buddySecondEmailField.setString(settingsStore.getField(11));
               } catch (Exception e) {
               }
            }

            if (!this.isOwnRecord || this.isIMSetup) {
               this.aimIdField.setString(settingsStore.getField(15));
               this.yahooIdField.setString(settingsStore.getField(16));
               this.msnIdField.setString(settingsStore.getField(12));
               this.gtalkIdField.setString(settingsStore.getField(14));
               this.icqIdField.setString(settingsStore.getField(13));
               if (this.isOwnRecord) {
                  this.aimPasswordField.setString(settingsStore.getField(20));
                  this.yahooPasswordField.setString(settingsStore.getField(21));
                  this.msnPasswordField.setString(settingsStore.getField(17));
                  this.gtalkPasswordField.setString(settingsStore.getField(19));
                  this.icqPasswordField.setString(settingsStore.getField(18));
               }
            }
         } else if (this.isOwnRecord) {
            // An own record not yet stored is prefilled with the login phone.
            this.buddyMobileField.setString(Settings.phone);
         } else {
            // A buddy id that matches no record makes the form add a new buddy on save.
            this.newBuddy = true;
            this.editedBuddyId = null;
         }

         settingsStore.closeStore();
      }

      // In the guided flow the form offers only Continue, so Cancel is not available there.
      if (this.buddyAddMode) {
         buddyForm.addCommand(Berg.continueCommand);
      } else {
         buddyForm.addCommand(Berg.saveCommand);
         buddyForm.addCommand(Berg.cancelCommand);
      }

      buddyForm.show(14, this);
   }

   /**
    * Tag 15. Each non-empty field is listed with a label; buddyId is kept for the Edit and Delete
    * commands on this screen.
    */
   public void showBuddyInfo(String buddyRef, Navigable source) {
      this.buddyId = buddyRef;
      NavForm buddyInfoScreen = new NavForm("Show buddies");
      buddyInfoScreen.setReturnTo(source);
      RmsStore settingsStore = RmsStore.openBuddyStore();
      if (settingsStore.containsValue(2, buddyRef)) {
         String value = settingsStore.getField(4);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("First name:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(5);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Last name:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(6);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Nickname:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         // Trimmed because a buddy without a phone is stored as a single space.
         value = settingsStore.getField(7).trim();
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Mobile phone:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(9);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Second phone:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(10);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Email:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(11);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Second Email:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(15);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("AIM buddy ID:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(16);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Yahoo buddy ID:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(12);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("MSN buddy ID:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(14);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("GTalk buddy ID:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(13);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("ICQ buddy ID:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(17);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Company:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(18);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Job title:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(19);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Fax:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(20);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Internet URL:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(21);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Street:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(22);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Post Code:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(23);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("City:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(24);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Country:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(8);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Phone Type:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(25);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Main interest:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(26);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Favourite music:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(27);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Favourite books:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }

         value = settingsStore.getField(28);
         if (value.length() != 0) {
            buddyInfoScreen.append(new StringItem("Favourite TV shows:  ", value + " \n"));
            buddyInfoScreen.append(new StringItem("", " \n"));
         }
      }

      settingsStore.closeStore();
      buddyInfoScreen.addCommand(Berg.backCommand);
      buddyInfoScreen.addCommand(Berg.editCommand);
      buddyInfoScreen.addCommand(Berg.deleteCommand);
      buddyInfoScreen.show(15, this);
   }

   /**
    * Tag 41. OK deletes the record, redisplays the given list and raises contactsSyncDue so the
    * poll loop syncs contacts.
    */
   private void confirmDeleteBuddy(String buddyRef, ListScreen source) {
      this.buddyIdToDelete = buddyRef;
      this.deleteCallback = source;
      NavForm confirmScreen = new NavForm("Delete");
      confirmScreen.append(new StringItem(null, "Are you sure you want to delete this buddy?"));
      confirmScreen.addCommand(Berg.noCommand);
      confirmScreen.addCommand(Berg.yesCommand);
      confirmScreen.show(41, this);
   }

   /**
    * Starts an email: type "2", recipient "-1", empty fromAddress. With clearDraft false an
    * existing subject and body are kept, and the email is then sent right after the To form.
    */
   private void showComposeEmail(boolean clearDraft) {
      this.mailType = "2";
      this.selectedBuddyId = "-1";
      this.fromAddress = "";
      if (clearDraft) {
         this.subject = "";
         this.body = "";
      }

      this.toField = new TextField("To", "", 128, 1);
      NavForm toScreen = new NavForm("To");
      toScreen.append(this.toField);
      toScreen.append(new StringItem("", "(*) Enter the email addressee, or select it from buddies."));
      toScreen.addCommand(Berg.okCommand);
      toScreen.addCommand(Berg.backCommand);
      toScreen.addCommand(Berg.buddiesCommand);
      toScreen.show(18, this);
   }

   /**
    * Tag 19, the buddies offered as email recipients; handleScreenCommand case 19 handles the
    * choice.
    */
   private void showEmailTo() {
      ListScreen recipientScreen = new ListScreen("To");
      recipientScreen.loadBuddies(false, true);
      recipientScreen.updateBackCommand();
      recipientScreen.show(19, this);
   }

   /**
    * Tag 33, the addresses of one buddy; choosing one fills the To field and returns to the To
    * form.
    */
   private void showEmailToBuddy(String buddyRef) {
      ListScreen recipientScreen = new ListScreen("To");
      recipientScreen.loadItems(buddyRef);
      recipientScreen.updateBackCommand();
      recipientScreen.show(33, this);
   }

   /**
    * Starts a text: type "1", and fromAddress "-1" so OK on the message box sends at once; the
    * buddy chosen on tag 26 becomes the recipient.
    */
   private void showSendToBuddy() {
      this.mailType = "1";
      this.selectedBuddyId = null;
      this.fromAddress = "-1";
      this.subject = "";
      this.body = null;
      ListScreen recipientScreen = new ListScreen("To");
      recipientScreen.loadBuddies(true, false);
      recipientScreen.updateBackCommand();
      recipientScreen.show(26, this);
   }

   /**
    * Tag 29. Both arguments are kept so the poll loop can rebuild the same list when IMs arrive.
    */
   public void showImBuddies(Navigable source, boolean longOnly) {
      this.imBuddy = source;
      this.imListMode = longOnly;
      ListScreen buddyScreen = new ListScreen("IM - Buddies");
      buddyScreen.setReturnTo(source);
      buddyScreen.loadOnlineBuddies(longOnly);
      buddyScreen.updateBackCommand();
      buddyScreen.addCommand(Berg.refreshCommand);
      buddyScreen.addCommand(Berg.addBuddyCommand);
      buddyScreen.show(29, this);
   }

   /**
    * Tag 31, titled with imBuddyName. imScreen keeps the parent so the poll loop can rebuild the
    * conversation with the same back target.
    */
   public void showImConversation(Navigable source) {
      this.imScreen = source;
      NavForm conversationScreen = new NavForm("IM - " + this.imBuddyName);
      conversationScreen.setReturnTo(source);
      boolean conversationEmpty = true;
      boolean sawUnreadMessage = false;
      synchronized(Settings.lock) {
         // Entries are walked from last to first. Sent entries are the user's own ("I: "); the
         // rest come from the buddy. Unread incoming entries are marked read while they are
         // shown.
         for(int i = Settings.entries.size() - 1; i >= 0; --i) {
            Contact contact = (Contact)Settings.entries.elementAt(i);
            if (contact.buddyKey.equals(this.imBuddyId)) {
               String prefix;
               Image messageIcon;
               if (contact.sent) {
                  prefix = "I: ";
                  messageIcon = Berg.onlineImage;
               } else {
                  prefix = this.imBuddyName + ": ";
                  if (contact.read) {
                     messageIcon = Berg.infoImage;
                  } else {
                     messageIcon = Berg.unreadImage;
                     contact.read = true;
                     sawUnreadMessage = true;
                  }
               }

               // Layout 257 is LAYOUT_LEFT with LAYOUT_NEWLINE_BEFORE, so each message starts on a
               // new line with its icon.
               conversationScreen.append(new ImageItem(null, messageIcon, 257, null));
               conversationScreen.append(new StringItem(prefix, contact.text + " \n"));
               conversationEmpty = false;
            }
         }
      }

      // An empty conversation shows a dashed line.
      if (conversationEmpty) {
         conversationScreen.append(new StringItem("", "  -----  "));
      }

      conversationScreen.addCommand(Berg.backCommand);
      conversationScreen.addCommand(Berg.writeCommand);
      conversationScreen.addCommand(Berg.refreshCommand);
      conversationScreen.show(31, this);
      // Counts are updated after the lock is released, and only when a message was marked read
      // here.
      if (sawUnreadMessage) {
         Settings.updateCounts();
      }

   }

   /**
    * Tag 20, prefilled with the current subject; OK refuses an empty one.
    */
   private void showSubjectBox() {
      NavigableTextBox subjectBox = new NavigableTextBox("Subject", this.subject, 250);
      subjectBox.addCommand(Berg.okCommand);
      subjectBox.addCommand(Berg.backCommand);
      subjectBox.show(20, this);
   }

   /**
    * Tag 21, up to 4000 characters, prefilled with the draft body: empty for replies, the original
    * text for forwards.
    */
   private void showBodyBox() {
      NavigableTextBox messageBox = new NavigableTextBox("Text", this.body, 4000);
      messageBox.addCommand(Berg.okCommand);
      messageBox.addCommand(Berg.backCommand);
      messageBox.show(21, this);
   }

   /**
    * Tag 22, always empty and up to 250 characters; used for texts and IMs.
    */
   private void showMessageBox() {
      NavigableTextBox composerBox = new NavigableTextBox("Message", "", 250);
      composerBox.addCommand(Berg.okCommand);
      composerBox.addCommand(Berg.backCommand);
      composerBox.show(22, this);
   }

   /**
    * Tag 23. The arguments are kept so the poll loop can rebuild the same email list, and
    * messageType "2" steers the later store lookups.
    */
   private void showEmailForm(Navigable source, boolean includeOthers, String senderAddress) {
      this.emailParent = source;
      this.emailAllRecipients = includeOthers;
      this.emailFrom = senderAddress;
      ListScreen emailListScreen = new ListScreen("Emails");
      emailListScreen.setReturnTo(source);
      emailListScreen.loadMessages("2", includeOthers, senderAddress);
      emailListScreen.addMessageCommands();
      this.messageType = "2";
      emailListScreen.show(23, this);
   }

   /**
    * Tag 25, the text message counterpart of showEmailForm; its arguments are kept for rebuilds
    * and messageType becomes "1".
    */
   private void showSmsForm(Navigable source, boolean includeOthers) {
      this.smsParent = source;
      this.smsAllRecipients = includeOthers;
      ListScreen smsListScreen = new ListScreen("Text Messages");
      smsListScreen.setReturnTo(source);
      smsListScreen.loadMessages("1", includeOthers, null);
      smsListScreen.addMessageCommands();
      this.messageType = "1";
      smsListScreen.show(25, this);
   }

   /**
    * Tag 24. Loads the message by id and type, shows its fields, fills the draft fields so Reply
    * and Forward start from them, and marks it read when the full view opens.
    */
   private void showMessageDetail(Navigable source, boolean infoOnly) {
      boolean isPartial = false;
      boolean hasOtherRecipients = false;
      this.moreInfoMode = infoOnly;
      String screenTitle;
      boolean isEmail;
      if (this.messageType.equals("2")) {
         screenTitle = "Show email";
         isEmail = true;
      } else {
         screenTitle = "Show Message";
         isEmail = false;
      }

      if (infoOnly) {
         screenTitle = "More info";
      }

      NavForm detailScreen = new NavForm(screenTitle);
      detailScreen.setReturnTo(source);
      RmsStore mailStore = RmsStore.openMessageStore();
      // If no record matches, the screen shows only its commands.
      if (mailStore.containsPair(6, this.currentMessageId, 2, this.messageType)) {
         boolean isRead = mailStore.getField(3).equals("1");
         isPartial = mailStore.getField(5).equals("1");
         String sender = mailStore.getField(16);
         String dateTime = mailStore.getField(12);
         String messageText = mailStore.getField(14);
         this.mailType = this.messageType;
         if (isEmail) {
            this.selectedBuddyId = "-1";
            this.fromAddress = mailStore.getField(17);
            this.toAddress = mailStore.getField(8);
            this.subject = mailStore.getField(13);
            this.body = messageText;
            String fromLabel;
            // The test is true only when fromAddress is empty, since ",," then contains ",,"; the
            // label is then empty. Otherwise the name and address are combined, or the one that is
            // present is shown.
            if (",,".indexOf("," + this.fromAddress + ",") != -1) {
               fromLabel = "";
            } else if (sender.length() != 0 && this.fromAddress.length() != 0) {
               if (sender.equals(this.fromAddress)) {
                  fromLabel = sender;
               } else {
                  fromLabel = sender + " (" + this.fromAddress + ")";
               }
            } else {
               fromLabel = sender + this.fromAddress;
            }

            detailScreen.append(new StringItem("From:  ", fromLabel + " \n"));
            detailScreen.append(new StringItem("", " \n"));
            if (infoOnly) {
               String displayToAddress;
               if (this.toAddress.length() == 0) {
                  if ("".length() == 0) {
                     displayToAddress = Settings.phone.substring(1) + "@mobichat.example";
                  } else {
                     displayToAddress = null;
                  }
               } else {
                  displayToAddress = this.toAddress;
               }

               if (displayToAddress != null) {
                  detailScreen.append(new StringItem("To:  ", displayToAddress + " \n"));
                  detailScreen.append(new StringItem("", " \n"));
               }
            }
         } else {
            // A text reply goes to the buddy in field 7, and fromAddress carries the message id so
            // OK on the message box sends at once.
            this.selectedBuddyId = mailStore.getField(7);
            this.fromAddress = this.currentMessageId;
            this.subject = "";
            this.body = "";
            detailScreen.append(new StringItem("From:  ", sender + " \n"));
            detailScreen.append(new StringItem("", " \n"));
         }

         try {
            // Field 12 holds seconds, hence the factor 1000; a non-numeric value leaves the date
            // line out.
            dateTime = formatDate(Long.parseLong(dateTime) * 1000L);
            detailScreen.append(new StringItem("Date:  ", dateTime + " \n"));
            detailScreen.append(new StringItem("", " \n"));
         } catch (NumberFormatException e) {
         }

         if (isEmail) {
            String otherRecipients = mailStore.getField(9);
            // Field 9 is shown as it stands; "0" means no other recipients, which also hides
            // reply-all and Other recipients.
            hasOtherRecipients = !otherRecipients.equals("0");
            if (hasOtherRecipients) {
               this.otherTo = mailStore.getField(10);
               this.otherCc = mailStore.getField(11);
            }

            detailScreen.append(new StringItem("Subject:  ", this.subject + " \n"));
            detailScreen.append(new StringItem("", " \n"));
            detailScreen.append(new StringItem("Other email recipients:  ", otherRecipients + " \n"));
            detailScreen.append(new StringItem("", " \n"));
         }

         if (!infoOnly) {
            detailScreen.append(new StringItem("Message:  ", messageText + " \n"));
            detailScreen.append(new StringItem("", " \n"));
            // Opening the full view marks an unread message read and changed by setting fields 3
            // and 1 to "1".
            if (!isRead) {
               mailStore.setField(3, "1");
               mailStore.setField(1, "1");
               mailStore.saveFields();
            }
         }
      }

      mailStore.closeStore();
      detailScreen.addCommand(Berg.backCommand);
      // The More info view gets only Back. The full view adds Reply and Delete, and for emails
      // Forward and More info plus reply-all, complete download and other recipients when they
      // apply.
      if (!infoOnly) {
         detailScreen.addCommand(Berg.replyCommand);
         if (isEmail) {
            if (hasOtherRecipients) {
               detailScreen.addCommand(Berg.replyAllCommand);
            }

            detailScreen.addCommand(Berg.forwardCommand);
         }

         detailScreen.addCommand(Berg.deleteCommand);
         if (isEmail) {
            if (isPartial) {
               detailScreen.addCommand(Berg.completeDownloadCommand);
            }

            if (hasOtherRecipients) {
               detailScreen.addCommand(Berg.otherRecipientsCommand);
            }

            detailScreen.addCommand(Berg.moreInfoCommand);
         }
      }

      detailScreen.show(24, this);
   }

   /**
    * Tag 37, showing the cached otherTo and otherCc.
    */
   private void showOtherRecipients(Navigable source) {
      NavForm recipientsScreen = new NavForm("Other email recipients");
      recipientsScreen.setReturnTo(source);
      recipientsScreen.append(new StringItem("To:   \n", this.otherTo + " \n"));
      recipientsScreen.append(new StringItem("", " \n"));
      recipientsScreen.append(new StringItem("CC:   \n", this.otherCc + " \n"));
      recipientsScreen.append(new StringItem("", " \n"));
      recipientsScreen.addCommand(Berg.backCommand);
      recipientsScreen.show(37, this);
   }

   /**
    * Tag 32. The OK-type command on this box turns the text into the body of an email
    * (handleOkCommand case 32).
    */
   private void showHttpDebug() {
      String header = ">phone=" + Settings.phone + " \n" + ">version=" + "Mobichat IM" + Berg.versionTag + " en-US-Store" + " \n>";
      String debugText;
      if (HttpRequester.debugLog != null) {
         debugText = HttpRequester.debugLog.toString();
      } else {
         debugText = "No call logged yet\n";
      }

      NavigableTextBox debugScreen = new NavigableTextBox("Last HTTP call data", debugText, 4000);
      debugScreen.addCommand(Berg.backCommand);
      debugScreen.addCommand(Berg.sendCommand);
      debugScreen.show(32, this);
   }

   /**
    * Tag 42. Each probe has its own try, so a failing one only leaves its value null or -1 and the
    * rest is still shown.
    */
   private void showMobileInfo() {
      String timeZoneList = null;
      long freeRmsBytes = -1L;

      try {
         String[] timeZones = TimeZone.getAvailableIDs();
         timeZoneList = "(" + timeZones.length + ")=";

         for(int i = 0; i < timeZones.length; ++i) {
            timeZoneList = timeZoneList + "[" + timeZones[i] + "]";
         }
      } catch (Exception e) {
      }

      try {
         // Opening with create set to true makes the store if it is missing, so the free space can
         // be read either way.
         RecordStore rmsStore = RecordStore.openRecordStore("CNF2", true);
         freeRmsBytes = rmsStore.getSizeAvailable();
         rmsStore.closeRecordStore();
      } catch (Exception e) {
      }

      String infoText = ">phone=" + Settings.phone + " \n" + ">version=" + "Mobichat IM" + Berg.versionTag + " en-US-Store" + " \n" + ">defCharset=" + Berg.defaultEncoding + " \n" + ">supCharsets=" + Berg.acceptCharsets + " \n" + ">platform=" + System.getProperty("microedition.platform") + " \n" + ">profiles=" + System.getProperty("microedition.profiles") + " \n" + ">configuration=" + System.getProperty("microedition.configuration") + " \n" + ">locale=" + System.getProperty("microedition.locale") + " \n" + ">timeZonesAva=" + timeZoneList + " \n" + ">date=" + formatDate(System.currentTimeMillis()) + " \n" + ">totalMem=" + Runtime.getRuntime().totalMemory() + " bytes" + " \n" + ">freeMem=" + Runtime.getRuntime().freeMemory() + " bytes" + " \n" + ">freeRMS=" + freeRmsBytes + " bytes" + " \n";
      // The box is made at least as large as the text so it fits.
      NavigableTextBox infoScreen = new NavigableTextBox("Mobile info", infoText, Math.max(4000, infoText.length()));
      infoScreen.addCommand(Berg.backCommand);
      infoScreen.addCommand(Berg.sendCommand);
      infoScreen.show(42, this);
   }

   /**
    * Tag 45. New opens the divert form and Delete asks for confirmation; SELECT does nothing.
    */
   private void showEmailDiverts(Navigable source) {
      ListScreen divertListScreen = new ListScreen("Email Diverts");
      divertListScreen.setReturnTo(source);
      divertListScreen.loadDiverts();
      divertListScreen.addListCommands();
      divertListScreen.show(45, this);
      this.emailDivertList = divertListScreen;
   }

   /**
    * Tag 46; OK starts the delete run with the address and index saved when Delete was chosen.
    */
   private void confirmDeleteDivert() {
      NavForm confirmScreen = new NavForm("Delete");
      confirmScreen.append(new StringItem(null, "Are you sure you want to delete this email divert?"));
      confirmScreen.addCommand(Berg.noCommand);
      confirmScreen.addCommand(Berg.yesCommand);
      confirmScreen.show(46, this);
   }

   /**
    * Tag 47. The fields are rebuilt each call. In account setup mode the form has no return
    * target, and Back from it goes to the main menu.
    */
   private void showNewDivertForm() {
      this.divertEmailField = new TextField("Email", "", 48, 1);
      this.divertPasswordField = new TextField("Password", "", 16, 0);
      String divertFormTitle;
      if (this.accountSetupMode) {
         divertFormTitle = "Enter your email account data";
      } else {
         divertFormTitle = "New Email Divert";
      }

      NavForm divertScreen = new NavForm(divertFormTitle);
      if (this.accountSetupMode) {
         divertScreen.setReturnTo(null);
      }

      divertScreen.append(this.divertEmailField);
      divertScreen.append(this.divertPasswordField);
      divertScreen.addCommand(Berg.continueCommand);
      divertScreen.addCommand(Berg.cancelCommand);
      divertScreen.show(47, this);
   }

   /**
    * Tag 48, shown when an automatic divert could not be created; the chosen label becomes
    * selectedProtocol.
    */
   private void showProtocolChoice(Navigable source) {
      ListScreen protocolScreen = new ListScreen("Protocol");
      protocolScreen.setReturnTo(source);
      protocolScreen.append("POP3", null);
      protocolScreen.append("POP3S", null);
      protocolScreen.append("IMAP4", null);
      protocolScreen.append("IMAP4S", null);
      protocolScreen.updateBackCommand();
      protocolScreen.show(48, this);
   }

   /**
    * The default ports are the standard ones: 995 for POP3S, 143 for IMAP4, 993 for IMAP4S, and
    * 110 for POP3 and any other label.
    */
   private void showDivertServerForm() {
      String defaultPort;
      if (this.selectedProtocol.equals("POP3S")) {
         defaultPort = "995";
      } else if (this.selectedProtocol.equals("IMAP4")) {
         defaultPort = "143";
      } else if (this.selectedProtocol.equals("IMAP4S")) {
         defaultPort = "993";
      } else {
         defaultPort = "110";
      }

      // Email and password are copied from the first form so they can be corrected here.
      this.divertEmailCopyField = new TextField("Email", this.divertEmailField.getString(), 48, 1);
      this.divertPasswordCopyField = new TextField("Password", this.divertPasswordField.getString(), 16, 0);
      this.divertUserField = new TextField("User", "", 48, 0);
      this.divertServerField = new TextField("Server", "", 32, 0);
      this.divertPortField = new TextField("Port", defaultPort, 5, 2);
      String divertFormTitle;
      if (this.accountSetupMode) {
         divertFormTitle = "Enter your email account data";
      } else {
         divertFormTitle = "New Email Divert";
      }

      NavForm divertScreen = new NavForm(divertFormTitle);
      divertScreen.append(this.divertEmailCopyField);
      divertScreen.append(this.divertPasswordCopyField);
      divertScreen.append(this.divertUserField);
      divertScreen.append(this.divertServerField);
      divertScreen.append(this.divertPortField);
      divertScreen.addCommand(Berg.continueCommand);
      divertScreen.addCommand(Berg.backCommand);
      divertScreen.show(49, this);
   }

   public void commandAction(Command c, Displayable d) {
      // Commands from a screen that is no longer current are ignored, so a late press on a
      // replaced screen does nothing.
      if (d == Berg.currentScreen) {
         Navigable navigatedScreen = (Navigable)d;
         int commandKind = c.getCommandType();

         try {
            // Dispatch is by MIDP command type. STOP does nothing.
            switch(commandKind) {
            case Command.SCREEN:
               this.handleScreenCommand(c, navigatedScreen);
               break;
            case Command.BACK:
               this.handleBackCommand(c, navigatedScreen);
               break;
            case Command.CANCEL:
               this.handleCancelCommand(c, navigatedScreen);
               break;
            case Command.OK:
               this.handleOkCommand(c, navigatedScreen);
               break;
            case Command.HELP:
               this.handleHelpCommand(c, navigatedScreen);
               break;
            case Command.STOP:
            default:
               break;
            // Exit stops the poll loop at its next check, then destroys the MIDlet and calls
            // AlertHelper.exit(4).
            case Command.EXIT:
               if (this.pollTask != null) {
                  this.pollTask.stopRequested = true;
                  this.pollTask = null;
               }

               Berg.instance.destroyApp(true);
               AlertHelper.exit(4);
               break;
            case Command.ITEM:
               this.handleItemCommand(c, navigatedScreen);
            }
         } catch (OutOfMemoryError e) {
            // Out of memory in any handler is reported over the main menu; other exceptions are
            // dropped and the current screen stays.
            Alert memoryAlert = new Alert(null, "Not enough memory available to complete this operation.", null, AlertType.ERROR);
            memoryAlert.setTimeout(Alert.FOREVER);
            Berg.currentListScreen.showAlert(memoryAlert);
         } catch (Exception e) {
         }

         // A storage-full condition raised during the command is reported once and the flag
         // cleared.
         if (Settings.storageFull) {
            Settings.storageFull = false;
            Alert storageAlert = new Alert(null, "Not enough memory available on your phone's local database to complete this operation. To allow further receipt or storage of data (emails, buddies, etc.), please delete some data.", null, AlertType.ERROR);
            storageAlert.setTimeout(Alert.FOREVER);
            Berg.currentListScreen.showAlert(storageAlert);
         }

      }
   }

   /**
    * Back normally redisplays the screen's parent, or the main menu for a screen without one.
    */
   private void handleBackCommand(Command c, Navigable currentScreen) {
      int screenKind = currentScreen.getTag();
      Navigable previousScreen = currentScreen.getParent();
      switch(screenKind) {
      case 24:
         // Going back from a message shown in the unreadOnly list removes it there, since it is
         // now read. The "More info" view just returns to the message.
         if (!this.moreInfoMode) {
            ListScreen messageListScreen = (ListScreen)previousScreen;
            if (messageListScreen.unreadOnly) {
               messageListScreen.removeItem(this.currentMessageId);
            }

            messageListScreen.redisplay();
         } else {
            previousScreen.redisplay();
         }
         break;
      // Both divert setup screens lead back to the main menu and end account setup mode.
      case 47:
      case 48:
         this.accountSetupMode = false;
         this.showMainMenu();
         break;
      default:
         if (previousScreen != null) {
            previousScreen.redisplay();
         } else {
            this.showMainMenu();
         }
      }

   }

   /**
    * OK is handled per screen tag. Invalid input shows an error alert and leaves the user on the
    * same screen.
    */
   private void handleOkCommand(Command c, Navigable displayable) {
      int screenKind = displayable.getTag();
      Alert invalidInput;
      switch(screenKind) {
      case 1: {
         String password = this.passwordField.getString();
         String nickname = null;
         if (this.newUserMode) {
            nickname = this.nicknameField.getString().trim();
         }

         String loginPhone;
         // A phone typed with its own '+' is used as it stands; otherwise the country
         // code is prefixed, so "+1" and "5550100" give "+15550100".
         if (this.phoneField.getString().indexOf('+') != -1) {
            loginPhone = this.phoneField.getString().trim();
         } else {
            loginPhone = this.countryCodeField.getString().trim() + this.phoneField.getString().trim();
         }

         // The country code must start with '+'; otherwise it is reset to "+1" and the form stays.
         if (this.countryCodeField.getString().indexOf('+') != 0) {
            this.countryCodeField.setString("+1");
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
            return;
         } else if (this.countryCodeField.size() >= 2 && this.phoneField.size() >= 6 && password.length() >= 3 && (!this.newUserMode || nickname.length() >= 3)) {
            if (this.newUserMode) {
               this.runWithProgress(2, "Registering", 0);
            } else {
               // An existing user's phone and password are saved before the login sync (kind 1); a
               // new user's data goes straight to registration (kind 2).
               this.saveRegistration(loginPhone, password, null);
               this.runWithProgress(1, "", 0);
            }
            break;
         } else {
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            displayable.showAlert(invalidInput);
            return;
         }
      }
      case 7:
         // The password needs at least 3 characters; a shorter one keeps the form open with an
         // error.
         if (this.passwordSetupField.size() < 3) {
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
            break;
         } else {
            Settings.password = this.passwordSetupField.getString();
            Settings.saveSettings();
            displayable.getParent().redisplay();
            return;
         }
      case 10:
      case 11: {
         Vector searchResults = null;
         // At least one of the three fields needs 3 characters. Kind 10 searches the server with
         // SyncClient.search, kind 11 the local buddy store.
         if (this.firstNameField.size() >= 3 || this.lastNameField.size() >= 3 || this.searchNicknameField.size() >= 3) {
            switch(screenKind) {
            case 10:
               SyncClient syncClient = new SyncClient();
               searchResults = syncClient.search(4, null, null, this.firstNameField.getString(), this.lastNameField.getString(), this.searchNicknameField.getString());
               break;
            case 11:
               searchResults = this.searchBuddies(this.firstNameField.getString(), this.lastNameField.getString(), this.searchNicknameField.getString());
            }

            // With no results the alert is shown over the search choice list, so the form is left.
            if (searchResults == null || searchResults.size() == 0) {
               Alert noResultsAlert = new Alert(displayable.getTitle(), "Nothing found", null, AlertType.INFO);
               noResultsAlert.setTimeout(Alert.FOREVER);
               displayable.getParent().showAlert(noResultsAlert);
               return;
            }

            this.showSearchResults(searchResults);
            return;
         }

         invalidInput = new Alert(displayable.getTitle(), "Please complete at least one field with three or more characters.", null, AlertType.ERROR);
         invalidInput.setTimeout(Alert.FOREVER);
         AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
         return;
      }
      case 13:
      case 15:
         displayable.getParent().redisplay();
         return;
      case 14: {
         // An empty or missing phone is stored as a single space, which showBuddyInfo and the form
         // trim away.
         String mobilePhone = " ";
         if (this.buddyMobileField != null) {
            mobilePhone = this.buddyMobileField.getString().trim();
            if (mobilePhone.length() == 0) {
               mobilePhone = " ";
            }
         }

         RmsStore settingsStore = RmsStore.openBuddyStore();
         if (this.newBuddy) {
            if (this.buddyAddPending) {
               // addBuddyRecord returns the new record's id. After the phone the arguments run:
               // phone type, second phone, email, second email, then the MSN, ICQ, GTalk, AIM and
               // Yahoo ids for fields 12 to 16, then company through favourite TV shows.
               this.editedBuddyId = settingsStore.addBuddyRecord(this.editedBuddyId, "0", "", "", this.buddyNicknameField.getString(), mobilePhone, "", "", "", "", this.msnIdField.getString(), this.icqIdField.getString(), this.gtalkIdField.getString(), this.aimIdField.getString(), this.yahooIdField.getString(), "", "", "", "", "", "", "", "", "", "", "", "");
               this.buddyAddPending = false;
            } else {
               // A full new buddy. The name and detail fields are not on the form, so for a new
               // buddy they pass empty strings.
               this.editedBuddyId = settingsStore.addBuddyRecord(this.editedBuddyId, "0", this.buddyFirstNameField.getString(), this.buddyLastNameField.getString(), this.buddyNicknameField.getString(), mobilePhone, this.phoneTypeField.getString(), this.buddySecondPhoneField.getString(), this.buddyEmailField.getString(), this.buddySecondEmailField.getString(), this.msnIdField.getString(), this.icqIdField.getString(), this.gtalkIdField.getString(), this.aimIdField.getString(), this.yahooIdField.getString(), this.companyField.getString(), this.jobTitleField.getString(), this.faxField.getString(), this.internetUrlField.getString(), this.streetField.getString(), this.postCodeField.getString(), this.cityField.getString(), this.countryField.getString(), this.mainInterestField.getString(), this.favouriteMusicField.getString(), this.favouriteBooksField.getString(), this.favouriteTvShowsField.getString());
            }
         } else if (settingsStore.containsValue(2, this.editedBuddyId)) {
            // An existing record is marked changed, and only the fields of the current form mode
            // are written.
            settingsStore.setField(1, "1");
            if (this.isOwnRecord) {
               if (this.isIMSetup) {
                  settingsStore.setField(12, this.msnIdField.getString());
                  settingsStore.setField(13, this.icqIdField.getString());
                  settingsStore.setField(14, this.gtalkIdField.getString());
                  settingsStore.setField(15, this.aimIdField.getString());
                  settingsStore.setField(16, this.yahooIdField.getString());
                  settingsStore.setField(17, this.msnPasswordField.getString());
                  settingsStore.setField(18, this.icqPasswordField.getString());
                  settingsStore.setField(19, this.gtalkPasswordField.getString());
                  settingsStore.setField(20, this.aimPasswordField.getString());
                  settingsStore.setField(21, this.yahooPasswordField.getString());
               } else {
                  settingsStore.setField(4, this.buddyFirstNameField.getString());
                  settingsStore.setField(5, this.buddyLastNameField.getString());
                  settingsStore.setField(6, this.buddyNicknameField.getString());
                  settingsStore.setField(7, mobilePhone);
                  // Saving the own profile also sets the developer switch. A last name containing
                  // "DEBUG" in any case turns debugOn on, which shows the Developers Menu and
                  // the timing log. The switch and the phone are persisted under settings keys
                  // "10" and "1".
                  Settings.debugOn = this.buddyLastNameField.getString().toUpperCase().indexOf("DEBUG") != -1;
                  Settings.phone = mobilePhone;
                  RmsStore settingsStore2 = RmsStore.openSettingsStore();
                  settingsStore2.putEntry("1", mobilePhone);
                  settingsStore2.putEntry("10", Settings.debugOn ? "true" : "false");
                  settingsStore2.closeStore();
               }
            } else {
               settingsStore.setField(4, this.buddyFirstNameField.getString());
               settingsStore.setField(5, this.buddyLastNameField.getString());
               settingsStore.setField(6, this.buddyNicknameField.getString());
               settingsStore.setField(7, mobilePhone);
               settingsStore.setField(9, this.buddySecondPhoneField.getString());
               settingsStore.setField(10, this.buddyEmailField.getString());
               settingsStore.setField(11, this.buddySecondEmailField.getString());
               settingsStore.setField(12, this.msnIdField.getString());
               settingsStore.setField(13, this.icqIdField.getString());
               settingsStore.setField(14, this.gtalkIdField.getString());
               settingsStore.setField(15, this.aimIdField.getString());
               settingsStore.setField(16, this.yahooIdField.getString());
               settingsStore.setField(17, this.companyField.getString());
               settingsStore.setField(18, this.jobTitleField.getString());
               settingsStore.setField(19, this.faxField.getString());
               settingsStore.setField(20, this.internetUrlField.getString());
               settingsStore.setField(21, this.streetField.getString());
               settingsStore.setField(22, this.postCodeField.getString());
               settingsStore.setField(23, this.cityField.getString());
               settingsStore.setField(24, this.countryField.getString());
               settingsStore.setField(8, this.phoneTypeField.getString());
               settingsStore.setField(25, this.mainInterestField.getString());
               settingsStore.setField(26, this.favouriteMusicField.getString());
               settingsStore.setField(27, this.favouriteBooksField.getString());
               settingsStore.setField(28, this.favouriteTvShowsField.getString());
            }

            settingsStore.saveFields();
         }

         settingsStore.closeStore();
         // In the guided flow, the own IM setup leads to a first new-buddy form only when a GTalk
         // id was entered; otherwise the flow ends with a contact sync. A saved buddy leads to the
         // add-another list.
         if (this.buddyAddMode) {
            if (this.isOwnRecord) {
               if (this.gtalkIdField.getString().length() != 0) {
                  this.buddyAddPending = true;
                  this.showBuddyForm(null, true);
               } else {
                  this.buddyAddMode = false;
                  this.buddyAddPending = false;
                  this.runWithProgress(1, "Adding new buddies", 0);
               }
            } else {
               this.showAddBuddies();
            }
         } else {
            displayable.getParent().redisplay();
         }

         // contactsSyncDue makes the poll loop resync contacts on its next pass. An own-record save
         // also requests a message pass in 2 s, and through followUpPending schedules the later
         // follow-ups.
         this.contactsSyncDue = true;
         if (this.isOwnRecord) {
            this.followUpPending = true;
            this.nextMessagesRefreshTime = System.currentTimeMillis() + 2000L;
         }

         return;
      }
      case 18: {
         String to = this.toField.getString();
         // The address needs '@', '.' and at least five characters.
         if (to.length() >= 5 && to.indexOf('@') != -1 && to.indexOf('.') != -1) {
            // Typing a different address drops the buddy id chosen for the previous one.
            if (!to.equals(this.fromAddress)) {
               this.selectedBuddyId = "-1";
            }

            this.fromAddress = to;
            // When subject and body are already set, as for forwards and debug mails, the email is
            // sent at once; otherwise the subject box follows.
            if (this.subject != null && this.body != null && this.subject.length() != 0 && this.body.length() != 0) {
               this.sendReply();
               return;
            }

            this.showSubjectBox();
            return;
         }

         invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
         invalidInput.setTimeout(Alert.FOREVER);
         AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
         return;
      }
      case 20:
         // Tag 20: an empty subject is refused; otherwise the body box follows.
         this.subject = ((TextBox)displayable).getString();
         if (this.subject.length() == 0) {
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
            return;
         }

         this.showBodyBox();
         return;
      case 21:
      case 22:
         // Tags 21 and 22: with an address or message id in fromAddress the draft is sent,
         // otherwise the To form comes next; Forward clears fromAddress for this.
         this.body = ((TextBox)displayable).getString();
         if (this.body.length() == 0) {
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
            return;
         }

         if (this.fromAddress != null && this.fromAddress.length() != 0) {
            this.sendReply();
         } else {
            this.showComposeEmail(false);
         }
         break;
      case 31:
         // OK on a conversation starts an IM to the open buddy; currentScreen becomes the
         // conversation so the send worker can rebuild it.
         this.mailType = "4";
         this.selectedBuddyId = null;
         this.fromAddress = "-1";
         this.subject = "";
         this.body = null;
         this.selectedBuddyId = this.imBuddyId;
         this.currentScreen = displayable;
         this.showMessageBox();
         break;
      case 32:
      case 42: {
         // The debug or device text becomes the body of an email. showComposeEmail(false) keeps
         // subject and body, so the mail is sent right after the To form.
         NavigableTextBox infoBox = (NavigableTextBox)displayable;
         this.subject = "Mobichat IM " + Berg.versionTag + " - HTTP DEBUG DATA - " + "phone" + " = " + Settings.phone;
         this.body = infoBox.getString();
         this.currentScreen = displayable;
         this.showComposeEmail(false);
         break;
      }
      case 36:
         // All three fields are required, which also keeps the parseLong calls in saveOtherOptions
         // from seeing empty text.
         if (this.emailsToStoreField.size() == 0 || this.imRefreshSecondsField.size() == 0 || this.messagesRefreshMinutesField.size() == 0) {
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
            return;
         }

         this.saveOtherOptions();
         displayable.getParent().redisplay();
         break;
      case 41: {
         // Deletes the record chosen on the buddies list or the info screen, then asks the poll
         // loop for a contact sync.
         RmsStore settingsStore = RmsStore.openBuddyStore();
         settingsStore.deleteBuddy(this.buddyIdToDelete, false);
         settingsStore.closeStore();
         this.deleteCallback.redisplay();
         this.contactsSyncDue = true;
         break;
      }
      case 44:
         this.showMainMenu();
         break;
      case 46:
         this.runWithProgress(46, "", 0);
         break;
      case 47:
         // Email and password are required before the automatic divert run.
         if (this.divertEmailField.size() == 0 || this.divertPasswordField.size() == 0) {
            invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
            invalidInput.setTimeout(Alert.FOREVER);
            AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
            return;
         }

         this.runWithProgress(47, "", 0);
         break;
      case 49:
         // All five fields are required before the full divert run.
         if (this.divertEmailCopyField.size() != 0 && this.divertPasswordCopyField.size() != 0 && this.divertUserField.size() != 0 && this.divertServerField.size() != 0 && this.divertPortField.size() != 0) {
            this.runWithProgress(49, "", 0);
            break;
         }

         invalidInput = new Alert(displayable.getTitle(), "Please enter the required field.", null, AlertType.ERROR);
         invalidInput.setTimeout(Alert.FOREVER);
         AlertHelper.showAlert(Display.getDisplay(Berg.instance), invalidInput);
         return;
      default:
         break;
      }

   }

   /**
    * SCREEN-type commands, List.SELECT_COMMAND among them, are handled per screen tag.
    */
   private void handleScreenCommand(Command c, Navigable displayable) {
      int screenKind = displayable.getTag();
      ListScreen listScreen = null;
      int selectedIndex = -1;
      String selectedValue = null;

      // On a screen that is not a list the cast throws; listScreen then stays null and the index
      // -1.
      try {
         listScreen = (ListScreen)displayable;
         selectedIndex = listScreen.getSelectedIndex();
         selectedValue = listScreen.getSelectedItem();
      } catch (Exception e) {
      }

      switch(screenKind) {
      case 3:
         switch(selectedIndex) {
         case 0:
            this.showInbox(listScreen);
            break;
         case 1:
            this.showTextMessages();
            break;
         case 2:
            this.showEmails();
            break;
         case 3:
            this.showImCompose();
            break;
         case 4:
            this.showBuddies(listScreen);
            break;
         case 5:
            this.showPersonalInfo(listScreen);
         }
         break;
      case 4:
         // SELECT on the buddies list opens the info for the selected buddy id.
         if (c == List.SELECT_COMMAND) {
            this.showBuddyInfo(selectedValue, listScreen);
            return;
         }

         if (c == Berg.newCommand) {
            this.showBuddyForm(null, false);
            return;
         }

         if (c == Berg.editCommand) {
            this.showBuddyForm(selectedValue, false);
            return;
         }

         if (c == Berg.deleteCommand) {
            this.confirmDeleteBuddy(selectedValue, listScreen);
            return;
         }

         if (c == Berg.searchMailCommand) {
            this.showSearchBuddy();
         }
         break;
      case 5:
         switch(selectedIndex) {
         case 0:
            this.showSearchInBuddies();
            break;
         case 1:
            this.showSearchFromAnybody();
         }
         break;
      case 6:
         switch(selectedIndex) {
         case 0:
            this.showMyProfile();
            break;
         case 1:
            this.runWithProgress(45, "", 0);
            break;
         case 2:
            this.showSetupPassword();
            break;
         case 3:
            this.showOtherOptions();
            break;
         case 4:
            this.runWithProgress(6, "", 0);
            break;
         case 5:
            this.showDevelopersMenu();
         }
         break;
      case 12:
         // The results vector is in list order, so the index picks the chosen result.
         this.showBuddyDetails((SearchResult)this.buddyResults.elementAt(selectedIndex));
         break;
      case 15:
         if (c == Berg.editCommand) {
            this.showBuddyForm(this.buddyId, false);
            return;
         }

         if (c == Berg.deleteCommand) {
            // Delete on the info screen removes the record without the confirmation screen and
            // redisplays the list under it.
            RmsStore settingsStore = RmsStore.openBuddyStore();
            settingsStore.deleteBuddy(this.buddyId, false);
            settingsStore.closeStore();
            displayable.getParent().redisplay();
         }
         break;
      case 16:
         switch(selectedIndex) {
         case 0:
            this.showSendToBuddy();
            break;
         case 1:
            this.showSmsForm(listScreen, false);
            break;
         case 2:
            this.runWithProgress(16, "", 70);
         }
         break;
      case 17:
         switch(selectedIndex) {
         case 0:
            this.showComposeEmail(true);
            break;
         case 1:
            this.showEmailForm(listScreen, false, null);
            break;
         case 2:
            this.runWithProgress(17, "", 107);
         }
         break;
      case 18:
         this.showEmailTo();
         break;
      case 19: {
         // The selected value is the buddy id and the detail holds that buddy's email address or
         // addresses.
         this.selectedBuddyId = selectedValue;
         String detail = listScreen.getSelectedDetail();
         // A unit separator in the detail marks several addresses. Without it the detail is a
         // single address and goes straight into the To field; with it, the addresses are offered
         // as a sub-list.
         if (detail.indexOf('\u001f') == -1) {
            this.toField.setString(detail);
            listScreen.getParent().redisplay();
            return;
         }

         this.showEmailToBuddy(detail);
         break;
      }
      case 23:
      case 25:
         // An empty list has no selection, so only Delete all still runs.
         if (selectedValue == null && c != Berg.deleteAllCommand) {
            break;
         }

         if (c != List.SELECT_COMMAND && c != Berg.readCommand) {
            if (c == Berg.markReadCommand) {
               RmsStore mailStore = RmsStore.openMessageStore();
               if (mailStore.containsPair(6, selectedValue, 2, this.messageType)) {
                  mailStore.setField(3, "1");
                  mailStore.setField(1, "1");
                  mailStore.saveFields();
               }

               mailStore.closeStore();
               // In the unreadOnly list a message marked read leaves the list. Elsewhere it just
               // gets the read icon.
               if (listScreen.unreadOnly) {
                  listScreen.removeItem(selectedValue);
               } else {
                  listScreen.set(selectedIndex, listScreen.getString(selectedIndex), Berg.readImage);
               }
            } else {
               if (c == Berg.deleteCommand) {
                  // Delete keeps the record, marked "2" in field 1 with its content fields
                  // blanked, and removes the list entry; needsRefresh makes the poll loop run a
                  // pass.
                  RmsStore mailStore = RmsStore.openMessageStore();
                  if (mailStore.containsPair(6, selectedValue, 2, this.messageType)) {
                     mailStore.setField(1, "2");
                     mailStore.setField(8, "");
                     mailStore.setField(10, "");
                     mailStore.setField(11, "");
                     mailStore.setField(13, "");
                     mailStore.setField(14, "");
                     mailStore.setField(15, "");
                     mailStore.setField(16, "");
                     mailStore.setField(17, "");
                     mailStore.setField(18, "");
                     mailStore.setField(19, "");
                     mailStore.saveFields();
                  }

                  mailStore.closeStore();
                  listScreen.removeItem(selectedValue);
                  this.needsRefresh = true;
                  return;
               }

               if (c == Berg.deleteAllCommand) {
                  // Delete all runs on its own thread behind a progress form (tag 34); the gauge
                  // is appended after the form is shown.
                  this.deleteGauge = new Gauge("", false, 100, 0);
                  NavForm installingScreen = new NavForm("");
                  installingScreen.append(new StringItem("", "Delete in process..."));
                  installingScreen.show(34, this);
                  installingScreen.append(this.deleteGauge);
                  (new Thread(new Runnable() {
                     private final MainController owner;

                     {
                        this.owner = MainController.this;
                     }

                     public void run() {
                        RmsStore mailStore = RmsStore.openMessageStore();
                        mailStore.openEnumeration();
                        // The maximum is the record count of all types, and the gauge steps once
                        // for each record visited.
                        this.owner.deleteGauge.setMaxValue(mailStore.getRecordCount());

                        int messageCount = 0;
                        while(mailStore.nextRecord() != null) {
                           if (mailStore.getField(2).equals(this.owner.messageType) && !mailStore.getField(1).equals("2")) {
                              mailStore.setField(1, "2");
                              mailStore.setField(8, "");
                              mailStore.setField(10, "");
                              mailStore.setField(11, "");
                              mailStore.setField(13, "");
                              mailStore.setField(14, "");
                              mailStore.setField(15, "");
                              mailStore.setField(16, "");
                              mailStore.setField(17, "");
                              mailStore.setField(18, "");
                              mailStore.setField(19, "");
                              mailStore.saveFields();
                           }

                           this.owner.deleteGauge.setValue(messageCount++);
                           // A 10 ms pause every 4 records gives the screen time to repaint the
                           // gauge.
                           if (messageCount % 4 == 0) {
                              MainController.sleepMillis(10L);
                           }
                        }

                        mailStore.closeEnumeration();
                        mailStore.closeStore();
                        // The worker expects the progress form to still be on top; its parent is
                        // the message list, which is cleared and redisplayed.
                        ListScreen refreshedScreen = (ListScreen)Berg.currentScreen.getParent();
                        refreshedScreen.clearItems();
                        refreshedScreen.redisplay();
                        this.owner.deleteGauge = null;
                        this.owner.needsRefresh = true;
                     }
                  })).start();
               }

               return;
            }
         } else {
            // SELECT or Read opens the message over the list and gives its entry the read icon.
            this.currentMessageId = selectedValue;
            this.showMessageDetail(Berg.currentScreen, false);
            listScreen.set(selectedIndex, listScreen.getString(selectedIndex), Berg.readImage);
         }
         break;
      case 24:
         if (c != Berg.replyCommand && c != Berg.replyAllCommand) {
            // Forward clears fromAddress so OK on the body box leads to the To form, and adds "Fw:
            // " only once, ignoring case.
            if (c == Berg.forwardCommand) {
               this.currentScreen = displayable.getParent();
               this.pendingCommand = c;
               this.fromAddress = null;
               if (!this.subject.toUpperCase().startsWith("Fw:".toUpperCase())) {
                  this.subject = "Fw: " + this.subject;
               }

               this.showBodyBox();
               return;
            }

            if (c == Berg.deleteCommand) {
               // Delete from the detail view marks the record the same way as Delete on the list,
               // then returns to the list without the entry.
               RmsStore mailStore = RmsStore.openMessageStore();
               if (mailStore.containsPair(6, this.currentMessageId, 2, this.messageType)) {
                  mailStore.setField(1, "2");
                  mailStore.setField(8, "");
                  mailStore.setField(10, "");
                  mailStore.setField(11, "");
                  mailStore.setField(13, "");
                  mailStore.setField(14, "");
                  mailStore.setField(15, "");
                  mailStore.setField(16, "");
                  mailStore.setField(17, "");
                  mailStore.setField(18, "");
                  mailStore.setField(19, "");
                  mailStore.saveFields();
               }

               mailStore.closeStore();
               ListScreen targetListScreen = (ListScreen)displayable.getParent();
               targetListScreen.removeItem(this.currentMessageId);
               targetListScreen.redisplay();
               this.needsRefresh = true;
               return;
            }

            // Offered only for partial emails, those with field 5 "1".
            if (c == Berg.completeDownloadCommand) {
               this.runWithProgress(24, "", 0);
               return;
            }

            if (c == Berg.otherRecipientsCommand) {
               // Cached recipients are shown at once; when either is null or both are empty, kind
               // 37 fetches them first.
               if (this.otherTo != null && this.otherCc != null && (!this.otherTo.equals("") || !this.otherCc.equals(""))) {
                  this.showOtherRecipients(displayable);
               } else {
                  this.runWithProgress(37, "", 0);
               }

               return;
            }

            if (c == Berg.moreInfoCommand) {
               this.showMessageDetail(displayable, true);
            }
            break;
         }

         // Replies return to the message list (currentScreen) after sending. "Re: " is added only
         // once, compared case-insensitively, reply-all switches the type to "11" and reply back to
         // "2". Text replies go straight to the message box, because fromAddress already holds the
         // message id.
         this.currentScreen = displayable.getParent();
         this.pendingCommand = c;
         this.body = "";
         if (this.mailType.equals("2") || this.mailType.equals("11")) {
            if (!this.subject.toUpperCase().startsWith("Re:".toUpperCase())) {
               this.subject = "Re: " + this.subject;
            }

            if (c == Berg.replyAllCommand) {
               this.mailType = "11";
            } else {
               this.mailType = "2";
            }

            this.showBodyBox();
         } else {
            this.showMessageBox();
         }
         break;
      case 26:
         // Tag 26: the chosen buddy receives the text typed next.
         this.selectedBuddyId = selectedValue;
         this.showMessageBox();
         break;
      case 28:
         switch(selectedIndex) {
         case 0:
            this.showSmsForm(listScreen, true);
            break;
         case 1:
            this.showEmailForm(listScreen, true, null);
            break;
         case 2:
            this.showImBuddies(listScreen, true);
            break;
         case 3:
            this.runWithProgress(28, "", 127);
            break;
         case 4:
            // Mark all as read: every message not deleted and unread becomes read and changed,
            // then every IM entry is marked read under the lock, then the counts are updated.
            RmsStore mailStore = RmsStore.openMessageStore();
            mailStore.openEnumeration();

            while(mailStore.nextRecord() != null) {
               if (!mailStore.getField(1).equals("2") && mailStore.getField(3).equals("0")) {
                  mailStore.setField(3, "1");
                  mailStore.setField(1, "1");
                  mailStore.saveFields();
               }
            }

            mailStore.closeEnumeration();
            mailStore.closeStore();
            synchronized(Settings.lock) {
               for(int i = Settings.entries.size() - 1; i >= 0; --i) {
                  ((Contact)Settings.entries.elementAt(i)).read = true;
               }
            }

            Settings.updateCounts();
            listScreen.redisplay();
         }
         break;
      case 29:
         // Add buddy on the IM list opens the short new-buddy form; outside the guided flow,
         // saving it returns to the parent.
         if (c == Berg.addBuddyCommand) {
            this.buddyAddPending = true;
            this.showBuddyForm(null, true);
            return;
         }

         if (selectedValue == null) {
            break;
         }

         // The selected value is the key matched against Contact.buddyKey, and the detail is the
         // name shown in the conversation.
         this.imBuddyId = selectedValue;
         this.imBuddyName = listScreen.getSelectedDetail();
         this.showImConversation(listScreen);
         break;
      case 33:
         // The chosen address fills the To field, and the To form two levels up is redisplayed.
         this.toField.setString(selectedValue);
         listScreen.getParent().getParent().redisplay();
         break;
      case 35:
         switch(selectedIndex) {
         case 0:
            this.showBuddyForm("0", false);
            break;
         case 1:
            this.showBuddyForm("0", true);
         }
         break;
      case 39:
         switch(selectedIndex) {
         case 0:
            this.showHttpDebug();
            break;
         case 1:
            this.showMobileInfo();
            break;
         case 2:
            (new RmsStore("MS2", 1)).deleteStore();
            Alert deletedAlert = new Alert(null, "Table Messages deleted!", null, AlertType.INFO);
            Berg.currentScreen.showAlert(deletedAlert);
            break;
         case 3:
            Settings.handleCorrupted();
         }
         break;
      case 40:
         this.showEmailForm(listScreen, this.showMoreInfo, selectedValue);
         break;
      case 43:
         // Index 0 is the new-user entry, index 1 the existing-user entry.
         this.newUserMode = selectedIndex == 0;
         this.showRegistrationForm();
         break;
      case 45:
         // SELECT on a divert does nothing; only New and Delete act.
         if (c == List.SELECT_COMMAND) {
            break;
         }

         if (c == Berg.newCommand) {
            this.showNewDivertForm();
         } else if (c == Berg.deleteCommand && selectedValue != null) {
            this.divertAddress = selectedValue;
            this.selectedDivertIndex = selectedIndex;
            this.confirmDeleteDivert();
            return;
         }
         break;
      case 48:
         // The protocol is the list label itself, which showDivertServerForm compares by text.
         this.selectedProtocol = listScreen.getString(selectedIndex);
         this.showDivertServerForm();
         break;
      case 50:
         // Guided flow step: add another buddy, or end the flow with a contact sync (kind 1) that
         // opens the main menu on success.
         switch(selectedIndex) {
         case 0:
            this.buddyAddPending = true;
            this.showBuddyForm(null, true);
            break;
         case 1:
            this.buddyAddMode = false;
            this.runWithProgress(1, "Adding new buddies", 0);
         }
      }

   }

   private void handleItemCommand(Command c, Navigable displayable) {
      int screenKind = displayable.getTag();
      switch(screenKind) {
      }

   }

   /**
    * HELP-type commands: on tags 4, 29 and 31 they start the refresh run of the same kind, on tag
    * 39 they show the About alert.
    */
   private void handleHelpCommand(Command c, Navigable displayable) {
      int screenKind = displayable.getTag();
      switch(screenKind) {
      case 4:
         this.runWithProgress(4, "", 0);
         break;
      case 29:
         this.runWithProgress(29, "", 82);
         break;
      case 31:
         this.runWithProgress(31, "", 82);
         break;
      case 39:
         String aboutVersion = "Mobichat IM " + Berg.versionTag + "\n" + "by Alex Sample\n" + "Acme Mobile " + "2007" + "\n";
         Alert aboutAlert = new Alert("About us", aboutVersion, Berg.iconImage, AlertType.INFO);
         aboutAlert.setTimeout(Alert.FOREVER);
         Berg.currentScreen.showAlert(aboutAlert);
      }

   }

   /**
    * These tags are progress forms. Cancel raises cancelled, changes the wait text, removes itself
    * and deletes item 1, the gauge; the worker still finishes its server call and checks the flag
    * afterwards.
    */
   private void handleCancelCommand(Command c, Navigable displayable) {
      int screenKind = displayable.getTag();
      switch(screenKind) {
      case 1:
      case 2:
      case 4:
      case 6:
      case 16:
      case 17:
      case 24:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 37:
      case 45:
      case 46:
      case 47:
      case 49:
         this.cancelled = true;
         this.waitingItem.setText("Cancelling! Please wait...");
         NavForm progressForm = (NavForm)displayable;
         progressForm.removeCommand(this.cancelCommand);
         progressForm.delete(1);
         break;
      default:
         break;
      }

   }

   // Background loop that refreshes messages, IMs and contacts on their schedules.
   class PollTask
   implements Runnable {
      /**
       * Set by Exit; checked on every wait tick and before each pass, so the loop ends within
       * about 250 ms of an idle wait.
       */
      public boolean stopRequested;
      private final MainController owner;

      /**
       * The owner is the controller whose flags and timers the loop reads and writes.
       */
      PollTask(MainController owner) {
         this.owner = owner;
         this.stopRequested = false;
      }

      public void run() {
         // A second start while a loop runs returns at once.
         if (!this.owner.synchronizing) {
            this.owner.synchronizing = true;
            // One SyncClient serves the whole loop; its new-item counts are read after each
            // syncMail.
            SyncClient syncClient = new SyncClient();

            while(!this.stopRequested) {
               try {
                  boolean waiting;
                  do {
                     long currentTime = System.currentTimeMillis();
                     // nextMessagesRefreshTime drives message polling. It is reset below from
                     // Settings.syncMillis, so with a 5-minute setting messages are fetched every
                     // 300000 ms, but only while messagesAutorefresh holds.
                     if (Settings.messagesAutorefresh && currentTime >= this.owner.nextMessagesRefreshTime) {
                        this.owner.needsRefresh = true;
                     }

                     // IM polling runs only while the conversation screen (tag 31) is on top and
                     // imAutorefresh is set. nextImRefreshTime is reset from Settings.refreshMillis,
                     // so at the 2000 ms floor IMs are fetched every two seconds.
                     if (Berg.currentScreen.getTag() == 31 && Settings.imAutorefresh && currentTime >= this.owner.nextImRefreshTime) {
                        this.owner.imRefreshDue = true;
                     }

                     // nextContactsSyncTime is a one-shot timer. It fires once, then goes back to
                     // Long.MAX_VALUE until followUpPending arms it again.
                     if (currentTime >= this.owner.nextContactsSyncTime) {
                        this.owner.nextContactsSyncTime = Long.MAX_VALUE;
                        this.owner.contactsSyncDue = true;
                     }

                     // User actions also set needsRefresh or contactsSyncDue directly, so this wait
                     // ends within 250 ms of them, whatever the timers say.
                     waiting = !this.stopRequested && !this.owner.needsRefresh && !this.owner.imRefreshDue && !this.owner.contactsSyncDue;
                     if (waiting) {
                        MainController.sleepMillis(250L);
                     }
                  } while(waiting);

                  // The order within a pass is fixed: messages first, then IMs, then contacts.
                  if (!this.stopRequested) {
                     if (this.owner.needsRefresh) {
                        this.owner.needsRefresh = false;
                        String alertTxt;
                        // The first pass after start calls syncMail(106) and sets needsRefresh
                        // again, so a normal pass with refreshPresence and syncMail(127) follows
                        // at once. After registration firstPass is cleared beforehand, and
                        // that first pass never happens.
                        if (this.owner.firstPass) {
                           syncClient.syncMail(106, null);
                           this.owner.firstPass = false;
                           this.owner.needsRefresh = true;
                        } else {
                           syncClient.refreshPresence();
                           if (this.owner.followUpPending) {
                              this.owner.followUpPending = false;
                              this.owner.nextContactsSyncTime = System.currentTimeMillis() + 30000L;
                              this.owner.nextMessagesRefreshTime = System.currentTimeMillis() + 35000L;
                           }

                           syncClient.syncMail(127, null);
                        }

                        // waiting is reused here: true means the alert still has to be shown over
                        // a rebuilt screen.
                        waiting = false;
                        alertTxt = "";
                        // Worked example: newEmailCount 2 and newTextCount 1 give "You have
                        // received:" followed by "2 new emails" and "1 new text message" on their
                        // own indented lines. With all three counts at zero no alert is raised.
                        if (syncClient.newEmailCount == 1) {
                           alertTxt = alertTxt + "\n  " + syncClient.newEmailCount + " new email";
                        } else if (syncClient.newEmailCount > 1) {
                           alertTxt = alertTxt + "\n  " + syncClient.newEmailCount + " new emails";
                        }

                        if (syncClient.newTextCount == 1) {
                           alertTxt = alertTxt + "\n  " + syncClient.newTextCount + " new text message";
                        } else if (syncClient.newTextCount > 1) {
                           alertTxt = alertTxt + "\n  " + syncClient.newTextCount + " new text messages";
                        }

                        if (syncClient.newImCount == 1) {
                           alertTxt = alertTxt + "\n  " + syncClient.newImCount + " new instant message";
                        } else if (syncClient.newImCount > 1) {
                           alertTxt = alertTxt + "\n  " + syncClient.newImCount + " new instant messages";
                        }

                        if (alertTxt.length() != 0) {
                           alertTxt = "You have received:" + alertTxt;
                           Alert rcvdAlert = new Alert(null, alertTxt, null, AlertType.INFO);
                           rcvdAlert.setTimeout(Alert.FOREVER);
                           waiting = true;
                           // If a screen that lists the new items is on top, it is rebuilt first
                           // and the alert shown over it; on any other screen the alert goes over
                           // the current screen.
                           switch(Berg.currentScreen.getTag()) {
                           case 23:
                              this.owner.showEmailForm(this.owner.emailParent, this.owner.emailAllRecipients, this.owner.emailFrom);
                              break;
                           case 25:
                              this.owner.showSmsForm(this.owner.smsParent, this.owner.smsAllRecipients);
                              break;
                           case 28:
                              this.owner.showInbox(this.owner.inboxParent);
                              break;
                           case 29:
                              this.owner.showImBuddies(this.owner.imBuddy, this.owner.imListMode);
                              break;
                           case 31:
                              this.owner.showImConversation(this.owner.imScreen);
                              break;
                           default:
                              Berg.currentScreen.showAlert(rcvdAlert);
                              waiting = false;
                           }

                           if (waiting) {
                              AlertHelper.showAlert(Display.getDisplay(Berg.instance), rcvdAlert, (Displayable)Berg.currentScreen);
                           }
                        }

                        // Both timers restart from the end of the pass, so with 300000 ms the next
                        // pass starts 5 minutes after this one finished.
                        this.owner.nextMessagesRefreshTime = System.currentTimeMillis() + Settings.syncMillis;
                        this.owner.nextImRefreshTime = System.currentTimeMillis() + Settings.refreshMillis;
                     }

                     Navigable topScreen;
                     if (this.owner.imRefreshDue) {
                        this.owner.imRefreshDue = false;
                        // An IM-only fetch with 82; new IMs rebuild the conversation if it is
                        // still on top and play the confirmation sound.
                        syncClient.syncMail(82, null);
                        if (syncClient.newImCount != 0 && (topScreen = Berg.currentScreen).getTag() == 31) {
                           this.owner.showImConversation(topScreen.getParent());
                           Alert beep = new Alert(null, null, null, AlertType.CONFIRMATION);
                           beep.getType().playSound(Display.getDisplay(Berg.instance));
                        }

                        this.owner.nextImRefreshTime = System.currentTimeMillis() + Settings.refreshMillis;
                     }

                     if (this.owner.contactsSyncDue) {
                        this.owner.contactsSyncDue = false;
                        // Contacts are synced last in the pass, on the first pass and after buddy
                        // saves and deletes.
                        syncClient.syncContacts();
                     }

                     MainController.pauseBriefly();
                  }
               } catch (OutOfMemoryError e) {
                  // Out of memory during a pass is reported over the main menu and the loop goes
                  // on; other exceptions are dropped.
                  Alert memoryAlert = new Alert(null, "Not enough memory available to complete this operation.", null, AlertType.ERROR);
                  memoryAlert.setTimeout(Alert.FOREVER);
                  Berg.currentListScreen.showAlert(memoryAlert);
               } catch (Exception e) {
               }

               try {
                  if (Settings.storageFull) {
                     Settings.storageFull = false;
                     Alert storageAlert = new Alert(null, "Not enough memory available on your phone's local database to complete this operation. To allow further receipt or storage of data (emails, buddies, etc.), please delete some data.", null, AlertType.ERROR);
                     storageAlert.setTimeout(Alert.FOREVER);
                     Berg.currentListScreen.showAlert(storageAlert);
                  }
               } catch (Exception e) {
               }

               // A garbage collection is requested after every pass.
               System.gc();
            }

            // Cleared when the loop ends, so a later PollTask can run.
            this.owner.synchronizing = false;
         }
      }
   }
}

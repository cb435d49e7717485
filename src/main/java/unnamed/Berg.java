/*
 * Serves as the application's entry point and the store for state that every screen and request
 * shares: the current screen pointers, the list icons, the charset information and one shared
 * instance of each menu Command. startApp only starts AlertHelper's navigator. The real setup
 * happens in connect, which runs initialize on its first call and then chooses between an
 * automatic login, the login choice screen and the main menu, based on Settings.loggedOut and the
 * JAD properties. initialize must run before the controller or the charset fields are used.
 * destroyApp stops the poll task and clears the shared references.
 */
package unnamed;

import ui.AlertHelper;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Berg extends MIDlet {
   /**
    * Built by initialize as "J1" followed by " v" and the MIDlet-Version. For example, version 1.2
    * gives "J1 v1.2", and an absent version gives "J1". HttpRequester.login sends this value to
    * the fallback servlet.
    */
   public static String versionTag = "";
   public static String appTitle = "Talkwave IM";

   public static Berg instance;

   public static MainController controller = null;
   /**
    * Set by each screen's show or redisplay. New ListScreen and NavForm objects read it in their
    * constructors as the screen to return to.
    */
   public static Navigable currentScreen = null;
   public static ListScreen currentListScreen = null;

   public static Image iconImage = null;
   public static Image readImage = null;
   public static Image unreadImage = null;
   public static Image infoImage = null;
   public static Image onlineImage = null;
   public static Image offlineImage = null;

   /**
    * Filled once by initialize. HttpRequester uses utf8Supported to choose the request encoding
    * and acceptCharsets for the Accept-Charset header, and it resets both if UTF-8 encoding fails
    * later.
    */
   public static String defaultEncoding = "";
   public static String acceptCharsets = "";
   public static boolean utf8Supported = false;

   /**
    * Screens add and remove these same instances, so removeCommand calls such as
    * ListScreen.clearItems only work because they pass the same shared object.
    */
   public static Command exitCommand = new Command("Exit", Command.EXIT, 1);
   public static Command backCommand = new Command("Back", Command.BACK, 1);
   public static Command noCommand = new Command("No           ", Command.BACK, 1);
   public static Command cancelCommand = new Command("Cancel", Command.BACK, 1);
   public static Command cancelAlertCommand = new Command("Cancel", Command.CANCEL, 1);
   public static Command okCommand = new Command("Ok", Command.OK, 1);
   public static Command yesCommand = new Command("Yes", Command.OK, 1);
   public static Command continueCommand = new Command("Continue", Command.OK, 1);
   public static Command saveCommand = new Command("Save", Command.OK, 1);
   public static Command searchCommand = new Command("Search", Command.OK, 1);
   public static Command writeCommand = new Command("Write", Command.OK, 1);
   public static Command sendCommand = new Command("Send", Command.OK, 1);
   public static Command refreshCommand = new Command("Refresh", Command.HELP, 3);
   public static Command addBuddyCommand = new Command("Add a buddy", Command.SCREEN, 4);
   public static Command newCommand = new Command("New", Command.SCREEN, 1);
   public static Command editCommand = new Command("Edit", Command.SCREEN, 2);
   public static Command readCommand = new Command("Read", Command.SCREEN, 1);
   public static Command searchMailCommand = new Command("Search", Command.SCREEN, 6);
   public static Command replyCommand = new Command("Reply", Command.SCREEN, 1);
   public static Command replyAllCommand = new Command("Reply All", Command.SCREEN, 2);
   public static Command forwardCommand = new Command("Forward", Command.SCREEN, 3);
   public static Command markReadCommand = new Command("Mark as read", Command.SCREEN, 4);
   public static Command otherRecipientsCommand = new Command("Other email recipients", Command.SCREEN, 5);
   public static Command moreInfoCommand = new Command("More info", Command.SCREEN, 6);
   public static Command completeDownloadCommand = new Command("Complete download", Command.SCREEN, 7);
   public static Command deleteCommand = new Command("Delete", Command.SCREEN, 8);
   public static Command deleteAllCommand = new Command("Delete All", Command.SCREEN, 9);
   public static Command buddiesCommand = new Command("Buddies (Talkwave)", Command.SCREEN, 3);

   /**
    * Lets connect run initialize only on its first call, even though connect can be called again.
    */
   private boolean initialized;

   /**
    * Initialize the MIDlet while it's starting up.  Only executed once.
    */
   public void initialize() {
      defaultEncoding = System.getProperty("microedition.encoding");
      acceptCharsets = defaultEncoding;
      // Support for a charset is probed by encoding a one-character string; an exception means the
      // charset is missing, so the catch blocks are the normal "unsupported" path.
      try {
         String encoding = "UTF-8";
         "0".getBytes(encoding);
         // UTF-8 goes first in the Accept-Charset list, ahead of the platform default.
         acceptCharsets = encoding + ", " + acceptCharsets;
         utf8Supported = true;
      } catch (Exception e) {
         utf8Supported = false;
      }
      // Without UTF-8, each of ISO-8859-1 to ISO-8859-16 and UTF-16 that encodes without error is
      // appended. For example, if only ISO-8859-1 works, the list becomes the default encoding
      // followed by ", ISO-8859-1".
      if (!utf8Supported) {
         for (int i = 1; i <= 16; i++) {
            try {
               String encoding = "ISO-8859-" + i;
               "0".getBytes(encoding);
               acceptCharsets += ", " + encoding;
            } catch (Exception e) {
            }
         }
         try {
            String encoding = "UTF-16";
            "0".getBytes(encoding);
            acceptCharsets += ", " + encoding;
         } catch (Exception e) {
         }
      }
      String v = getAppProperty("MIDlet-Version");
      if ((v == null) || (v.length() == 0))
         v = "";
      else
         v = " v" + v;
      versionTag = "J1" + v;
      appTitle += v;
      // Screens call Display.getDisplay(Berg.instance), so instance must be set before any screen
      // is shown.
      instance = this;
      controller = new MainController();

      try {
         // If loading the settings fails, the user is treated as logged out, so connect goes to a
         // login path instead of the main menu.
         Settings.loadSettings();
      } catch (Exception e) {
         Settings.loggedOut = "true";
      }

      // All images share one try block, so a failed load leaves that image and every later one
      // null. The list screens then show rows without icons.
      try {
         readImage = Image.createImage("/r.png");
         unreadImage = Image.createImage("/u.png");
         infoImage = Image.createImage("/i.png");
         onlineImage = Image.createImage("/o.png");
         offlineImage = Image.createImage("/n.png");
         iconImage = Image.createImage("/icons/I.png");
      } catch (Exception e) {
      }
   }
   
   /**
    * Clears the screen pointers so the first screen shown has no parent. Login state decides the
    * path: logged in goes to the main menu; logged out uses the UserPhone and UserPassword
    * properties when both are present, and otherwise shows the login choice.
    */
   public void connect() {
      if (!initialized) {
         initialized = true;
         initialize();
      }
      currentScreen = null;
      currentListScreen = null;
      boolean loggedOut = true;
      try {
         // A null Settings.loggedOut throws here and leaves loggedOut true.
         loggedOut = Settings.loggedOut.equals("true");
      } catch (Exception e) {
      }
      if (loggedOut) {
         String userPhone = getAppProperty("UserPhone");
         String userPassword = getAppProperty("UserPassword");
         if ((userPhone != null) &&
             (userPassword != null) &&
             (userPhone.length() != 0) &&
             (userPassword.length() != 0)) {
            // The password property is passed through controller.hexToText before it is saved with
            // the phone.
            controller.saveRegistration(
               userPhone,
               controller.hexToText(userPassword),
               null
            );
            controller.runWithProgress(1, "", 0);
         } else {
            controller.showLoginChoice();
         }
      } else
         controller.showMainMenu();
   }

   /**
    * Called by the system to indicate that a normal exit is possible or for
    * stopping the MIDlet when it is already at the paused state.
    */
   public void destroyApp(boolean unconditional) {
      // Sets stopRequested to ask the running poll task to end, then drops the reference so it is
      // not reused.
      if (controller.pollTask != null) {
         controller.pollTask.stopRequested = true;
         controller.pollTask = null;
      }
      controller = null;
      currentScreen = null;
      currentListScreen = null;

      instance = null;
      Settings.clearQueues();
      AlertHelper.dispose(4);
   }

   /**
    * Called by the system to indicate that the MIDlet is being paused.
    */
   public void pauseApp() {
   }

   /**
    * Called by the system to indicate that the MIDlet is being started.
    */
   public void startApp() {
      // Called on each start or resume. It only restarts the navigator, because the one-time setup
      // is deferred to connect.
      AlertHelper.navigator.start();
   }

   public Berg() {
      // Registers this MIDlet with AlertHelper before startApp, so AlertHelper can reach it as
      // soon as the navigator starts.
      AlertHelper.midlet = this;
   }
}

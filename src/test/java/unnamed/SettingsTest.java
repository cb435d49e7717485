/*
 * Walks the personal-info menu from a new account each time: the profile and IM setup saved into
 * the own buddy record, email diverts set up automatically, by hand, refused and deleted, the
 * password change, the options that set the poll intervals, and the developers menu that a debug
 * nickname unlocks. Form contents are compared as field values joined by "|", as AppDriver.text()
 * gives them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SettingsTest {
    /** From the main menu: My personal info. */
    static void personalInfo() {
        AppDriver.choose(5, 6);
    }

    @Test
    public void myProfileAndImSetupSaveTheOwnRecord() throws Exception {
        String phone = AppDriver.account("Profiled");
        personalInfo();
        AppDriver.choose(0, 35);
        AppDriver.choose(0, 14);
        assertEquals("My Profile", Berg.currentScreen.getTitle());
        // The profile form opens with the nickname and the account's phone filled in.
        assertTrue(AppDriver.text(), AppDriver.text().equals("Profiled|Mobile phone:  +1" + phone + " \n \n"));
        AppDriver.type("Renamed");
        AppDriver.press(Berg.saveCommand, 35);
        AppDriver.choose(1, 14);
        assertEquals("IM Setup", Berg.currentScreen.getTitle());
        // Six values fill the first six setup fields; the rest stay empty, as the read-back shows.
        AppDriver.type("aimuser", "aimpw", "", "", "msnuser", "msnpw");
        AppDriver.press(Berg.saveCommand, 35);
        AppDriver.choose(0, 14);
        assertTrue(AppDriver.text().startsWith("Renamed|"));
        AppDriver.press(Berg.cancelCommand, 35);
        AppDriver.choose(1, 14);
        assertEquals("aimuser|aimpw|||msnuser|msnpw|||||", AppDriver.text());
        // The own record is the buddy with "0" in field 2; the typed nickname, "msnuser" and
        // "aimpw" land in fields 6, 12 and 20.
        RmsStore own = RmsStore.openBuddyStore();
        assertTrue(own.containsValue(2, "0"));
        assertEquals("Renamed", own.getField(6));
        assertEquals("msnuser", own.getField(12));
        assertEquals("aimpw", own.getField(20));
        own.closeStore();
    }

    @Test
    public void emailDivertsAutomaticManualRefusedAndDeleted() throws Exception {
        AppDriver.account("Diverter");
        personalInfo();
        AppDriver.choose(1, 45);
        assertEquals("No diverts configured|", AppDriver.items());
        AppDriver.press(Berg.newCommand, 47);
        // An empty password is refused on the form.
        AppDriver.type("me@corp.example", "");
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type(null, "pw");
        AppDriver.command(Berg.continueCommand);
        // The domain is not yet known, so the app asks for server data and moves on to the
        // protocol choice.
        assertTrue(AppDriver.alert().startsWith("Please enter the server data"));
        AppDriver.waitTag(48);
        // IMAP4 brings the default port 143 and carries over address and password; user and server
        // are still empty.
        AppDriver.choose("IMAP4", 49);
        assertEquals("me@corp.example|pw|||143|", AppDriver.text());
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type(null, null, "me", "imap.corp.example");
        AppDriver.press(Berg.continueCommand, 45);
        assertEquals("me@corp.example|", AppDriver.items());
        // A second address on the same domain is accepted without the server form.
        AppDriver.press(Berg.newCommand, 47);
        AppDriver.type("you@corp.example", "pw2");
        AppDriver.press(Berg.continueCommand, 45);
        assertEquals("me@corp.example|you@corp.example|", AppDriver.items());
        AppDriver.press(Berg.newCommand, 47);
        AppDriver.type("me@corp.example", "pw");
        AppDriver.command(Berg.continueCommand);
        // An address already diverted is refused, and Cancel then leaves for the main menu.
        assertEquals("The address me@corp.example is already diverted", AppDriver.alert());
        AppDriver.press(Berg.cancelCommand, 3);
        personalInfo();
        AppDriver.choose(1, 45);
        assertEquals("me@corp.example|you@corp.example|", AppDriver.items());
        ((javax.microedition.lcdui.List) Berg.currentScreen).setSelectedIndex(0, true);
        AppDriver.press(Berg.deleteCommand, 46);
        AppDriver.press(Berg.yesCommand, 45);
        assertEquals("you@corp.example|", AppDriver.items());
    }

    @Test
    public void passwordSetupIsCarriedByTheNextRequest() throws Exception {
        AppDriver.account("Passworded");
        personalInfo();
        AppDriver.choose(2, 7);
        // A two-letter password is refused.
        AppDriver.type("ab");
        AppDriver.command(Berg.saveCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type("changed");
        AppDriver.press(Berg.saveCommand, 6);
        // The new password is held both in memory and in settings entry "2".
        assertEquals("changed", Settings.password);
        RmsStore settings = RmsStore.openSettingsStore();
        assertEquals("changed", settings.getFieldOr("2", null));
        settings.closeStore();
        AppDriver.press(Berg.backCommand, 3);
        // The buddy search is the next request to the server and carries the new password; the
        // test expects it answered "Nothing found".
        AppDriver.choose(4, 4);
        AppDriver.press(Berg.searchMailCommand, 5);
        AppDriver.choose(1, 10);
        AppDriver.type("", "", "Passworded");
        AppDriver.command(Berg.searchCommand);
        assertEquals("Nothing found", AppDriver.alert());
    }

    @Test
    public void otherOptionsAreSavedAndDriveThePollLoop() throws Exception {
        AppDriver.account("Optioned");
        personalInfo();
        AppDriver.choose(3, 36);
        // A new account shows 25, 30 and 5 in the three fields.
        assertEquals("25|30|5|", AppDriver.text());
        AppDriver.type("40", "");
        AppDriver.command(Berg.saveCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        // 4 s of refresh and 1 min of sync load as 4000 and 60000 ms.
        AppDriver.type(null, "4", "1");
        AppDriver.press(Berg.saveCommand, 6);
        assertEquals(4000L, Settings.refreshMillis);
        assertEquals(60000L, Settings.syncMillis);
        AppDriver.press(Berg.backCommand, 3);
        // After exit and a new start, the saved values come back from storage.
        AppDriver.command(Berg.exitCommand);
        AppDriver.start();
        AppDriver.waitTag(3);
        personalInfo();
        AppDriver.choose(3, 36);
        assertEquals("40|4|1|", AppDriver.text());
        assertEquals(60000L, Settings.syncMillis);
    }

    /** From a developers text screen: Send, the address, and the email goes at once. */
    static void sendAsEmail(String phone) {
        AppDriver.press(Berg.sendCommand, 18);
        AppDriver.type(EmailTest.address(phone));
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
    }

    @Test
    public void developersMenuFromDebugNickname() throws Exception {
        String phone = AppDriver.account("Developer");
        personalInfo();
        AppDriver.choose(0, 35);
        AppDriver.choose(0, 14);
        AppDriver.type("debugger");
        AppDriver.press(Berg.saveCommand, 35);
        // Debug mode comes on after the save; the loop waits for it up to 10 s.
        for (int i = 0; i < 200 && !Settings.debugOn; i++) MainController.sleepMillis(50);
        AppDriver.press(Berg.backCommand, 6);
        AppDriver.choose(4, 6);
        // With debug on, the settings menu gains a sixth row.
        assertEquals("My Profile|Email Diverts|Setup - Password|Other Options Setup|Refresh|Developers Menu ;)|", AppDriver.items());
        AppDriver.choose(5, 39);

        // The first developers screen is a log whose text starts with "Servlet "; it is sent as
        // email before going back.
        AppDriver.choose(0, 32);
        String log = ((javax.microedition.lcdui.TextBox) Berg.currentScreen).getString();
        assertTrue(log, log.startsWith("Servlet "));
        sendAsEmail(phone);
        AppDriver.waitTag(32);
        AppDriver.press(Berg.backCommand, 39);
        AppDriver.choose(1, 42);
        // The second screen shows the request text, starting with the phone parameter.
        assertTrue(((javax.microedition.lcdui.TextBox) Berg.currentScreen).getString().startsWith(">phone=+1" + phone));
        sendAsEmail(phone);
        AppDriver.waitTag(42);
        AppDriver.press(Berg.backCommand, 39);
        AppDriver.command(new Command("About", Command.HELP, 9));
        assertTrue(AppDriver.alert().startsWith("Mobichat IM J1 v1.0.0"));
        // Row 2 clears the messages table and row 3 ends the app, which the null instance shows;
        // the test then starts it again and waits for the first-start screen.
        AppDriver.select(2);
        assertEquals("Table Messages deleted!", AppDriver.alert());
        AppDriver.select(3);
        assertNull(Berg.instance);
        AppDriver.start();
        AppDriver.waitTag(43);
    }
}

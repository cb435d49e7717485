package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SettingsTest {
    /** From the main menu: My personal info. */
    static void personalInfo() {
        AppDriver.select(5);
        AppDriver.waitTag(6);
    }

    @Test
    public void myProfileAndImSetupSaveTheOwnRecord() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "secret", "Profiled");
        personalInfo();
        AppDriver.select(0);
        AppDriver.waitTag(35);
        AppDriver.select(0);
        AppDriver.waitTag(14);
        assertEquals("My Profile", Berg.currentScreen.getTitle());
        assertTrue(AppDriver.text(), AppDriver.text().equals("Profiled|Mobile phone:  +1" + phone + " \n \n"));
        AppDriver.type("Renamed");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(35);
        AppDriver.select(1);
        AppDriver.waitTag(14);
        assertEquals("IM Setup", Berg.currentScreen.getTitle());
        AppDriver.type("aimuser", "aimpw", "", "", "msnuser", "msnpw");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(35);
        AppDriver.select(0);
        AppDriver.waitTag(14);
        assertTrue(AppDriver.text().startsWith("Renamed|"));
        AppDriver.command(Berg.cancelCommand);
        AppDriver.waitTag(35);
        AppDriver.select(1);
        AppDriver.waitTag(14);
        assertEquals("aimuser|aimpw|||msnuser|msnpw|||||", AppDriver.text());
        RmsStore own = RmsStore.openCountStore();
        assertTrue(own.containsValue(2, "0"));
        assertEquals("Renamed", own.getField(6));
        assertEquals("msnuser", own.getField(12));
        assertEquals("aimpw", own.getField(20));
        own.closeStore();
    }

    @Test
    public void emailDivertsAutomaticManualRefusedAndDeleted() throws Exception {
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Diverter");
        personalInfo();
        AppDriver.select(1);
        AppDriver.waitTag(45);
        assertEquals("No diverts configured|", AppDriver.items());
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(47);
        AppDriver.type("me@corp.example", "");
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type(null, "pw");
        AppDriver.command(Berg.continueCommand);
        assertTrue(AppDriver.alert().startsWith("Please enter the server data"));
        AppDriver.waitTag(48);
        AppDriver.select("IMAP4");
        AppDriver.waitTag(49);
        assertEquals("me@corp.example|pw|||143|", AppDriver.text());
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type(null, null, "me", "imap.corp.example");
        AppDriver.command(Berg.continueCommand);
        AppDriver.waitTag(45);
        assertEquals("me@corp.example|", AppDriver.items());
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(47);
        AppDriver.type("you@corp.example", "pw2");
        AppDriver.command(Berg.continueCommand);
        AppDriver.waitTag(45);
        assertEquals("me@corp.example|you@corp.example|", AppDriver.items());
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(47);
        AppDriver.type("me@corp.example", "pw");
        AppDriver.command(Berg.continueCommand);
        assertEquals("The address me@corp.example is already diverted", AppDriver.alert());
        AppDriver.command(Berg.cancelCommand);
        AppDriver.waitTag(3);
        personalInfo();
        AppDriver.select(1);
        AppDriver.waitTag(45);
        assertEquals("me@corp.example|you@corp.example|", AppDriver.items());
        ((javax.microedition.lcdui.List) Berg.currentScreen).setSelectedIndex(0, true);
        AppDriver.command(Berg.deleteCommand);
        AppDriver.waitTag(46);
        AppDriver.command(Berg.yesCommand);
        AppDriver.waitTag(45);
        assertEquals("you@corp.example|", AppDriver.items());
    }

    @Test
    public void passwordSetupIsCarriedByTheNextRequest() throws Exception {
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Passworded");
        personalInfo();
        AppDriver.select(2);
        AppDriver.waitTag(7);
        AppDriver.type("ab");
        AppDriver.command(Berg.saveCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type("changed");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(6);
        assertEquals("changed", Settings.accountId);
        RmsStore settings = RmsStore.openSettingsStore();
        assertEquals("changed", settings.getFieldOr("2", null));
        settings.closeStore();
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        AppDriver.select(4);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.searchMailCommand);
        AppDriver.waitTag(5);
        AppDriver.select(1);
        AppDriver.waitTag(10);
        AppDriver.type("", "", "Passworded");
        AppDriver.command(Berg.searchCommand);
        assertEquals("Nothing found", AppDriver.alert());
    }

    @Test
    public void otherOptionsAreSavedAndDriveThePollLoop() throws Exception {
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Optioned");
        personalInfo();
        AppDriver.select(3);
        AppDriver.waitTag(36);
        assertEquals("25|30|5|", AppDriver.text());
        AppDriver.type("40", "");
        AppDriver.command(Berg.saveCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type(null, "4", "1");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(6);
        assertEquals(4000L, Settings.refreshMillis);
        assertEquals(60000L, Settings.syncMillis);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        AppDriver.command(Berg.exitCommand);
        AppDriver.start();
        AppDriver.waitTag(3);
        personalInfo();
        AppDriver.select(3);
        AppDriver.waitTag(36);
        assertEquals("40|4|1|", AppDriver.text());
        assertEquals(60000L, Settings.syncMillis);
    }

    /** From a developers text screen: Send, the address, and the email goes at once. */
    static void sendAsEmail(String phone) {
        AppDriver.command(Berg.sendCommand);
        AppDriver.waitTag(18);
        AppDriver.type(EmailTest.address(phone));
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
    }

    @Test
    public void developersMenuFromDebugNickname() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "secret", "Developer");
        personalInfo();
        AppDriver.select(0);
        AppDriver.waitTag(35);
        AppDriver.select(0);
        AppDriver.waitTag(14);
        AppDriver.type("debugger");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(35);
        for (int i = 0; i < 200 && !Settings.vibrateOn; i++) MainController.sleepMillis(50);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(6);
        AppDriver.select(4);
        AppDriver.waitTag(6);
        assertEquals("My Profile|Email Diverts|Setup - Password|Other Options Setup|Refresh|Developers Menu ;)|", AppDriver.items());
        AppDriver.select(5);
        AppDriver.waitTag(39);

        AppDriver.select(0);
        AppDriver.waitTag(32);
        String log = ((javax.microedition.lcdui.TextBox) Berg.currentScreen).getString();
        assertTrue(log, log.startsWith("Servlet "));
        sendAsEmail(phone);
        AppDriver.waitTag(32);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(39);
        AppDriver.select(1);
        AppDriver.waitTag(42);
        assertTrue(((javax.microedition.lcdui.TextBox) Berg.currentScreen).getString().startsWith(">phone=+1" + phone));
        sendAsEmail(phone);
        AppDriver.waitTag(42);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(39);
        AppDriver.command(new Command("About", Command.HELP, 9));
        assertTrue(AppDriver.alert().startsWith("Mobichat IM J1 v1.0.0"));
        AppDriver.select(2);
        assertEquals("Table Messages deleted!", AppDriver.alert());
        AppDriver.select(3);
        assertNull(Berg.instance);
        AppDriver.start();
        AppDriver.waitTag(43);
    }
}

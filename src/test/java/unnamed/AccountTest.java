/*
 * Drives the MIDlet through AppDriver to check account flows from start to finish. The flows are
 * registering with an IM address and a buddy, logging in as an existing user on a wiped install,
 * refused registrations, login when the configured host cannot be reached, and a refresh from a
 * screen under the main menu. Each test creates its own accounts with new phone numbers, then
 * checks screen titles, list items, alerts and the record stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest {
    @Test
    public void registerWithGtalkAddsBuddyAndReachesMainMenu() throws Exception {
        // The buddy account is registered first so that its phone is known to the server before
        // the new user adds it.
        String buddy = AppDriver.account("Buddyone");
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.waitTag(43);
        AppDriver.choose(0, 1);
        // The four fields are phone, country code, password and nickname, filled in form order.
        AppDriver.type(phone, "+1", "secret", "Newbie");
        AppDriver.press(Berg.continueCommand, 14);
        assertEquals("Enter your IM Accounts", Berg.currentScreen.getTitle());
        // The six nulls leave the first six text fields as they are, so only the seventh field
        // gets the IM address.
        AppDriver.type(null, null, null, null, null, null, "me@gtalk.example");
        AppDriver.press(Berg.continueCommand, 14);
        assertEquals("Add your buddies", Berg.currentScreen.getTitle());
        AppDriver.type("Pal", "+1" + buddy);
        AppDriver.press(Berg.continueCommand, 50);
        AppDriver.choose(1, 3);
        AppDriver.choose(4, 4);
        assertEquals("Pal|", AppDriver.items());
        RmsStore buddies = RmsStore.openBuddyStore();
        assertTrue(buddies.containsValue(6, "Pal"));
        // getField reads from the record that containsValue just matched, and the test relies on
        // this; field 2 must parse to a positive number.
        assertTrue(Integer.parseInt(buddies.getField(2)) > 0);
        assertEquals("+1" + buddy, buddies.getField(3));
        buddies.closeStore();
    }

    @Test
    public void existingUserOnFreshInstallGetsBuddiesFromServer() throws Exception {
        String phone = AppDriver.account("Keeper");
        AppDriver.choose(4, 4);
        AppDriver.press(Berg.newCommand, 14);
        AppDriver.type("annie");
        AppDriver.press(Berg.saveCommand, 4);
        AppDriver.press(Berg.refreshCommand, 4);
        AppDriver.freshLogin(phone);
        RmsStore own = RmsStore.openBuddyStore();
        // Looks for the record whose field 2 is "0" and reads its nickname; a wiped install that
        // only logs in must have got this record back.
        String nickname = own.containsValue(2, "0") ? own.getField(6) : null;
        own.closeStore();
        assertEquals("Keeper", nickname);
        assertTrue(AppDriver.post("scontacts", "v\u001een\u001e+1" + phone + "\u001esecret\u001e0\u001e1\u001e\u001e").contains("Keeper"));
        AppDriver.choose(4, 4);
        // The buddy list shows only annie, which was saved and refreshed before the wipe.
        assertEquals("annie|", AppDriver.items());
    }

    @Test
    public void registrationRefusesKnownPhoneAndShortNickname() throws Exception {
        String phone = AppDriver.account("Taken");
        AppDriver.fresh();
        AppDriver.waitTag(43);
        AppDriver.choose(0, 1);
        // The two-letter nickname "ab" is refused before the phone is checked.
        AppDriver.type(phone, "+1", "secret", "ab");
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        // Only the nickname field changes, so the same taken phone is sent on the second try.
        AppDriver.type(null, null, null, "Again");
        AppDriver.command(Berg.continueCommand);
        assertTrue(AppDriver.alert().contains("already registered"));
        // After the refusal the registration form (tag 1) stays on screen.
        AppDriver.waitTag(1);
    }

    @Test
    public void loginFindsServerThroughSipWhenHostIsUnreachable() throws Exception {
        String phone = AppDriver.account("Wanderer");
        AppDriver.fresh();
        AppDriver.waitTag(43);
        // Binding port 0 reserves a free port, and closing it right after leaves a host address
        // where connections fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        Settings.serverHost = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        AppDriver.login(phone, "secret");
        assertEquals("127.0.0.1:" + AppDriver.port, Settings.serverHost);
        RmsStore settings = RmsStore.openSettingsStore();
        // The working host replaces the unreachable one both in memory and in the settings store
        // under key "16".
        assertEquals("127.0.0.1:" + AppDriver.port, settings.getFieldOr("16", null));
        settings.closeStore();
        assertTrue(Settings.serial.length() > 0);
    }

    @Test
    public void refreshInPersonalInfoSyncsAndReturns() throws Exception {
        AppDriver.account("Refresher");
        AppDriver.choose(4, 4);
        AppDriver.press(Berg.newCommand, 14);
        AppDriver.type("Local");
        AppDriver.press(Berg.saveCommand, 4);
        AppDriver.press(Berg.backCommand, 3);
        // Item 5 of the main menu leads to tag 6; item 4 there must run its action and come back
        // to tag 6.
        AppDriver.choose(5, 6);
        AppDriver.choose(4, 6);
        RmsStore buddies = RmsStore.openBuddyStore();
        assertTrue(buddies.containsValue(6, "Local"));
        assertEquals("0", buddies.getField(1));
        assertTrue(Integer.parseInt(buddies.getField(2)) > 0);
        buddies.closeStore();
    }
}

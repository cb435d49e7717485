package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccountTest {
    @Test
    public void registerWithGtalkAddsBuddyAndReachesMainMenu() throws Exception {
        AppDriver.fresh();
        String buddy = AppDriver.newPhone();
        AppDriver.register(buddy, "secret", "Buddyone");
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.waitTag(43);
        AppDriver.select(0);
        AppDriver.waitTag(1);
        AppDriver.type(phone, "+1", "secret", "Newbie");
        AppDriver.command(Berg.continueCommand);
        AppDriver.waitTag(14);
        assertEquals("Enter your IM Accounts", Berg.currentScreen.getTitle());
        AppDriver.type(null, null, null, null, null, null, "me@gtalk.example");
        AppDriver.command(Berg.continueCommand);
        AppDriver.waitTag(14);
        assertEquals("Add your buddies", Berg.currentScreen.getTitle());
        AppDriver.type("Pal", "+1" + buddy);
        AppDriver.command(Berg.continueCommand);
        AppDriver.waitTag(50);
        AppDriver.select(1);
        AppDriver.waitTag(3);
        AppDriver.select(4);
        AppDriver.waitTag(4);
        assertEquals("Pal|", AppDriver.items());
        RmsStore buddies = RmsStore.openCountStore();
        assertTrue(buddies.containsValue(6, "Pal"));
        assertTrue(Integer.parseInt(buddies.getField(2)) > 0);
        assertEquals("+1" + buddy, buddies.getField(3));
        buddies.closeStore();
    }

    @Test
    public void existingUserOnFreshInstallGetsBuddiesFromServer() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "secret", "Keeper");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(14);
        AppDriver.type("annie");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.refreshCommand);
        AppDriver.waitTag(4);
        AppDriver.fresh();
        AppDriver.login(phone, "secret");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        assertEquals("annie|", AppDriver.items());
    }

    @Test
    public void registrationRefusesKnownPhoneAndShortNickname() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "secret", "Taken");
        AppDriver.fresh();
        AppDriver.waitTag(43);
        AppDriver.select(0);
        AppDriver.waitTag(1);
        AppDriver.type(phone, "+1", "secret", "ab");
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type(null, null, null, "Again");
        AppDriver.command(Berg.continueCommand);
        assertTrue(AppDriver.alert().contains("already registered"));
        AppDriver.waitTag(1);
    }

    @Test
    public void loginFindsServerThroughSipWhenHostIsUnreachable() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "secret", "Wanderer");
        AppDriver.fresh();
        AppDriver.waitTag(43);
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        Settings.serverHost = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        AppDriver.login(phone, "secret");
        assertEquals("127.0.0.1:" + AppDriver.port, Settings.serverHost);
        RmsStore settings = RmsStore.openSettingsStore();
        assertEquals("127.0.0.1:" + AppDriver.port, settings.getFieldOr("16", null));
        settings.closeStore();
        assertTrue(Settings.serverUser.length() > 0);
    }

    @Test
    public void refreshInPersonalInfoSyncsAndReturns() throws Exception {
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Refresher");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(14);
        AppDriver.type("Local");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        AppDriver.select(5);
        AppDriver.waitTag(6);
        AppDriver.select(4);
        AppDriver.waitTag(6);
        RmsStore buddies = RmsStore.openCountStore();
        assertTrue(buddies.containsValue(6, "Local"));
        assertEquals("0", buddies.getField(1));
        assertTrue(Integer.parseInt(buddies.getField(2)) > 0);
        buddies.closeStore();
    }
}

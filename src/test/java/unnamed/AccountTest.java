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
        MainController.sleepMillis(300);
        AppDriver.waitTag(4);
        AppDriver.fresh();
        AppDriver.login(phone, "secret");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        assertEquals("annie|", AppDriver.items());
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImTest {
    /** From the main menu: the IM buddy list, refreshed until the buddy is listed. */
    static void openImBuddies(String buddy) {
        AppDriver.select(3);
        AppDriver.waitTag(29);
        for (int i = 0; i < 50 && !AppDriver.items().startsWith(buddy); i++) {
            MainController.sleepMillis(200);
            AppDriver.command(Berg.refreshCommand);
            AppDriver.waitTag(29);
        }
    }

    @Test
    public void instantMessagesBothWaysWithAutorefresh() throws Exception {
        AppDriver.fresh();
        String a = AppDriver.newPhone();
        String b = AppDriver.newPhone();
        AppDriver.register(b, "secret", "Bee");
        MessageTest.addBuddy("Ay", "+1" + a);
        AppDriver.fresh();
        AppDriver.register(a, "secret", "Ayla");
        MessageTest.addBuddy("Bee", "+1" + b);
        AppDriver.select(5);
        AppDriver.waitTag(6);
        AppDriver.select(3);
        AppDriver.waitTag(36);
        AppDriver.type(null, "2");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(6);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);

        openImBuddies("Bee");
        assertEquals("Bee|", AppDriver.items());
        AppDriver.select(0);
        AppDriver.waitTag(31);
        assertEquals("IM - Bee", Berg.currentScreen.getTitle());
        AppDriver.command(Berg.writeCommand);
        AppDriver.waitTag(22);
        AppDriver.type("Hi B");
        AppDriver.command(Berg.okCommand);
        for (int i = 0; i < 100 && !AppDriver.text().contains("I: Hi B"); i++) MainController.sleepMillis(50);
        assertTrue(AppDriver.text(), AppDriver.text().startsWith("I: Hi B"));
        AppDriver.post("syncmail", "1.0\n+1" + b + "\nsecret\nsend\n0\n4\n+1" + a + "\t-1\n\n\n.\nHow are you\n.\n\n\n");
        for (int i = 0; i < 200 && !AppDriver.text().contains("Bee: How are you"); i++) MainController.sleepMillis(50);
        assertTrue(AppDriver.text(), AppDriver.text().startsWith("Bee: How are you \nI: Hi B"));

        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(29);
        AppDriver.command(Berg.addBuddyCommand);
        AppDriver.waitTag(14);
        AppDriver.type("Quick");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(29);
        RmsStore buddies = RmsStore.openCountStore();
        assertTrue(buddies.containsValue(6, "Quick"));
        buddies.closeStore();

        AppDriver.fresh();
        AppDriver.login(b, "secret");
        assertEquals("You have received:\n  1 new instant message", AppDriver.alert());
        openImBuddies("Ay");
        assertEquals("Ay (1 new message)|", AppDriver.items());
        AppDriver.select(0);
        AppDriver.waitTag(31);
        assertTrue(AppDriver.text(), AppDriver.text().startsWith("Ay: Hi B"));
    }
}

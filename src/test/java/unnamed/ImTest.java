/*
 * Has two accounts on one app exchange instant messages: the first types one in the IM screen, the
 * second answers with a send posted straight to the syncmail servlet, and both must appear through
 * the screen's refresh. openImBuddies reaches the buddy list, refreshing until the buddy is
 * reported.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ImTest {
    /** From the main menu: the IM buddy list, refreshed until the buddy is listed. */
    static void openImBuddies(String buddy) {
        AppDriver.choose(3, 29);
        // At most 50 tries 200 ms apart, about 10 s in all; the callers' assertions then judge
        // whatever list is left.
        for (int i = 0; i < 50 && !AppDriver.items().startsWith(buddy); i++) {
            MainController.sleepMillis(200);
            AppDriver.press(Berg.refreshCommand, 29);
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
        // The second Other Options field is the refresh interval in seconds; setting it to 2 keeps
        // the waits below short.
        AppDriver.choose(5, 6);
        AppDriver.choose(3, 36);
        AppDriver.type(null, "2");
        AppDriver.press(Berg.saveCommand, 6);
        AppDriver.press(Berg.backCommand, 3);

        openImBuddies("Bee");
        assertEquals("Bee|", AppDriver.items());
        AppDriver.choose(0, 31);
        assertEquals("IM - Bee", Berg.currentScreen.getTitle());
        AppDriver.press(Berg.writeCommand, 22);
        AppDriver.type("Hi B");
        AppDriver.command(Berg.okCommand);
        for (int i = 0; i < 100 && !AppDriver.text().contains("I: Hi B"); i++) MainController.sleepMillis(50);
        assertTrue(AppDriver.text(), AppDriver.text().startsWith("I: Hi B"));
        // A syncmail send logged in as b, of dest type 4 to a's number, so the answer comes from
        // Bee without a second app.
        AppDriver.post("syncmail", "1.0\n+1" + b + "\nsecret\nsend\n0\n4\n+1" + a + "\t-1\n\n\n.\nHow are you\n.\n\n\n");
        for (int i = 0; i < 200 && !AppDriver.text().contains("Bee: How are you"); i++) MainController.sleepMillis(50);
        assertTrue(AppDriver.text(), AppDriver.text().startsWith("Bee: How are you \nI: Hi B"));

        AppDriver.press(Berg.backCommand, 29);
        AppDriver.press(Berg.addBuddyCommand, 14);
        AppDriver.type("Quick");
        AppDriver.press(Berg.saveCommand, 29);
        RmsStore buddies = RmsStore.openBuddyStore();
        assertTrue(buddies.containsValue(6, "Quick"));
        buddies.closeStore();

        // Logging in as b reports the IM that a sent while b was away.
        AppDriver.freshLogin(b);
        assertEquals("You have received:\n  1 new instant message", AppDriver.alert());
        openImBuddies("Ay");
        assertEquals("Ay (1 new message)|", AppDriver.items());
        AppDriver.choose(0, 31);
        assertTrue(AppDriver.text(), AppDriver.text().startsWith("Ay: Hi B"));
    }
}

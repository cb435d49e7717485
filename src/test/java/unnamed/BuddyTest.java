package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuddyTest {
    private static void newBuddy(String nickname, String mobile) {
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(14);
        AppDriver.type(nickname, mobile);
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(4);
    }

    @Test
    public void buddiesNewEditDeleteAndRefresh() throws Exception {
        AppDriver.fresh();
        String friend = AppDriver.newPhone();
        AppDriver.register(friend, "secret", "Friend");
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Owner");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        newBuddy("zed", "+1");
        newBuddy("amy", "+1" + friend);
        newBuddy("bob", "+1");
        assertEquals("amy|bob|zed|", AppDriver.items());

        AppDriver.select("amy");
        AppDriver.waitTag(15);
        assertTrue(AppDriver.text().contains("Nickname:  amy"));
        AppDriver.command(Berg.editCommand);
        AppDriver.waitTag(14);
        AppDriver.type("amy2");
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(15);
        assertTrue(AppDriver.text().contains("Nickname:  amy2"));
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(4);
        assertEquals("amy2|bob|zed|", AppDriver.items());

        AppDriver.select("zed");
        AppDriver.waitTag(15);
        AppDriver.command(Berg.deleteCommand);
        AppDriver.waitTag(4);
        assertEquals("amy2|bob|", AppDriver.items());
        ((javax.microedition.lcdui.List) Berg.currentScreen).setSelectedIndex(1, true);
        AppDriver.command(Berg.deleteCommand);
        AppDriver.waitTag(41);
        AppDriver.command(Berg.yesCommand);
        AppDriver.waitTag(4);
        assertEquals("amy2|", AppDriver.items());

        AppDriver.command(Berg.refreshCommand);
        AppDriver.waitTag(4);
        assertEquals("amy2|", AppDriver.items());
        RmsStore buddies = RmsStore.openCountStore();
        assertTrue(buddies.containsValue(6, "amy2"));
        assertEquals("0", buddies.getField(1));
        assertTrue(Integer.parseInt(buddies.getField(2)) > 0);
        assertEquals("+1" + friend, buddies.getField(3));
        assertTrue(!buddies.containsValue(6, "zed") && !buddies.containsValue(6, "bob"));
        buddies.closeStore();
    }

    @Test
    public void searchInBuddiesAndFromAnybody() throws Exception {
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Farfalla");
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Seeker");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        newBuddy("Hummingbird", "+1");
        AppDriver.command(Berg.searchMailCommand);
        AppDriver.waitTag(5);
        AppDriver.select(0);
        AppDriver.waitTag(11);
        AppDriver.type("", "", "mmi");
        AppDriver.command(Berg.searchCommand);
        AppDriver.waitTag(12);
        assertEquals("Hummingbird (, )|", AppDriver.items());
        AppDriver.select(0);
        AppDriver.waitTag(13);
        assertTrue(AppDriver.text().contains("Nickname:  Hummingbird"));

        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(12);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(11);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(5);
        AppDriver.select(1);
        AppDriver.waitTag(10);
        AppDriver.type("ab", "", "");
        AppDriver.command(Berg.searchCommand);
        assertEquals("Please complete at least one field with three or more characters.", AppDriver.alert());
        AppDriver.type("", "", "FARF");
        AppDriver.command(Berg.searchCommand);
        AppDriver.waitTag(12);
        assertEquals("Farfalla (, )|", AppDriver.items());
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(10);
        AppDriver.type("", "", "nobodyhere");
        AppDriver.command(Berg.searchCommand);
        assertEquals("Nothing found", AppDriver.alert());
    }
}

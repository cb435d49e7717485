/*
 * Checks buddy handling through the UI and the buddy store. It covers adding, editing and deleting
 * buddies, refresh, search among local buddies and on the server, and a buddy removed by a request
 * sent outside the app. The newBuddy helper adds one buddy from the buddy list (tag 4) and waits
 * to be back on that list. The tests depend on it being called while that list is showing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuddyTest {
    /**
     * The form opened by the new command takes the nickname and the mobile number in that order.
     */
    private static void newBuddy(String nickname, String mobile) {
        AppDriver.press(Berg.newCommand, 14);
        AppDriver.type(nickname, mobile);
        AppDriver.press(Berg.saveCommand, 4);
    }

    @Test
    public void buddiesNewEditDeleteAndRefresh() throws Exception {
        String friend = AppDriver.account("Friend");
        AppDriver.account("Owner");
        AppDriver.choose(4, 4);
        newBuddy("zed", "+1");
        newBuddy("amy", "+1" + friend);
        newBuddy("bob", "+1");
        // The list is sorted by nickname and does not follow the order the buddies were added
        // (zed, amy, bob).
        assertEquals("amy|bob|zed|", AppDriver.items());

        // Selecting by the prefix "amy" opens the details screen (tag 15).
        AppDriver.choose("amy", 15);
        assertTrue(AppDriver.text().contains("Nickname:  amy"));
        AppDriver.press(Berg.editCommand, 14);
        AppDriver.type("amy2");
        // Saving an edit started from the details screen goes back to that details screen, not to
        // the list.
        AppDriver.press(Berg.saveCommand, 15);
        assertTrue(AppDriver.text().contains("Nickname:  amy2"));
        AppDriver.press(Berg.backCommand, 4);
        assertEquals("amy2|bob|zed|", AppDriver.items());

        AppDriver.choose("zed", 15);
        // Deleting from the details screen removes the buddy without asking and returns to the
        // list.
        AppDriver.press(Berg.deleteCommand, 4);
        assertEquals("amy2|bob|", AppDriver.items());
        ((javax.microedition.lcdui.List) Berg.currentScreen).setSelectedIndex(1, true);
        AppDriver.press(Berg.deleteCommand, 41);
        AppDriver.press(Berg.yesCommand, 4);
        assertEquals("amy2|", AppDriver.items());

        // After a refresh the list and the store must agree: only amy2 is left, with field 1 "0",
        // a positive field 2 and the friend's mobile.
        AppDriver.press(Berg.refreshCommand, 4);
        assertEquals("amy2|", AppDriver.items());
        RmsStore buddies = RmsStore.openBuddyStore();
        assertTrue(buddies.containsValue(6, "amy2"));
        assertEquals("0", buddies.getField(1));
        assertTrue(Integer.parseInt(buddies.getField(2)) > 0);
        assertEquals("+1" + friend, buddies.getField(3));
        assertTrue(!buddies.containsValue(6, "zed") && !buddies.containsValue(6, "bob"));
        buddies.closeStore();
    }

    @Test
    public void searchInBuddiesAndFromAnybody() throws Exception {
        AppDriver.account("Farfalla");
        AppDriver.account("Seeker");
        AppDriver.choose(4, 4);
        newBuddy("Hummingbird", "+1");
        AppDriver.press(Berg.searchMailCommand, 5);
        // Item 0 of the search menu searches the local buddies; "mmi" in the third field matches
        // the middle of Hummingbird.
        AppDriver.choose(0, 11);
        AppDriver.type("", "", "mmi");
        AppDriver.press(Berg.searchCommand, 12);
        // Result items show the nickname followed by the two empty name fields in brackets.
        assertEquals("Hummingbird (, )|", AppDriver.items());
        AppDriver.choose(0, 13);
        assertTrue(AppDriver.text().contains("Nickname:  Hummingbird"));

        AppDriver.press(Berg.backCommand, 12);
        AppDriver.press(Berg.backCommand, 11);
        AppDriver.press(Berg.backCommand, 5);
        // Item 1 searches the server for any user.
        AppDriver.choose(1, 10);
        AppDriver.type("ab", "", "");
        AppDriver.command(Berg.searchCommand);
        // "ab" is shorter than three characters, so the search is refused with this alert.
        assertEquals("Please complete at least one field with three or more characters.", AppDriver.alert());
        AppDriver.type("", "", "FARF");
        // The upper-case "FARF" still finds Farfalla, so the server match ignores case.
        AppDriver.press(Berg.searchCommand, 12);
        assertEquals("Farfalla (, )|", AppDriver.items());
        AppDriver.press(Berg.backCommand, 10);
        AppDriver.type("", "", "nobodyhere");
        AppDriver.command(Berg.searchCommand);
        assertEquals("Nothing found", AppDriver.alert());
    }

    @Test
    public void buddyDeletedByAnotherInstallLeavesOnRefresh() throws Exception {
        String phone = AppDriver.account("Twice");
        AppDriver.choose(4, 4);
        newBuddy("Gone", "+1");
        newBuddy("Stays", "+1");
        AppDriver.press(Berg.refreshCommand, 4);
        RmsStore buddies = RmsStore.openBuddyStore();
        assertTrue(buddies.containsValue(6, "Gone"));
        // Refresh has given Gone a value in field 2, and the outside request below carries that
        // value.
        String key = buddies.getField(2);
        buddies.closeStore();
        // Sent as another install would send it, this request is expected to make Gone leave this
        // install's list on the next refresh.
        AppDriver.post("scontacts", "v\u001een\u001e+1" + phone + "\u001esecret\u001e0\u001e1\u001e" + key + "\u001e");
        AppDriver.press(Berg.refreshCommand, 4);
        assertEquals("Stays|", AppDriver.items());
    }
}

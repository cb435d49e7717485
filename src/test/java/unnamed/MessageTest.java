/*
 * Drives text messages through the UI: sending to a buddy, reading, marking, replying and
 * deleting, how the poll loop announces new items over a rebuilt inbox, how the unread summary
 * counts them, and a text dropped on the server by another install. The static helpers start and
 * end on the main menu so tests can chain them. selfTexter gives one account that texts itself, so
 * a single login both sends and receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MessageTest {
    /** From the main menu: a buddy with this mobile, synced so that it is reachable. */
    static void addBuddy(String nickname, String mobile) {
        AppDriver.choose(4, 4);
        AppDriver.press(Berg.newCommand, 14);
        AppDriver.type(nickname, mobile);
        AppDriver.press(Berg.saveCommand, 4);
        AppDriver.press(Berg.refreshCommand, 4);
        AppDriver.press(Berg.backCommand, 3);
    }

    /** A new account with a buddy "Me" that is itself, and a first text sent to it; returns the phone. */
    static String selfTexter(String nickname, String text) throws Exception {
        String phone = AppDriver.account(nickname);
        MainController.sleepMillis(2500);  // the message pass that saving the own IM accounts asks for, 2 s later
        addBuddy("Me", "+1" + phone);
        sendText("Me", text);
        return phone;
    }

    /** From the main menu: a text message to the buddy. */
    static void sendText(String buddy, String text) {
        AppDriver.choose(1, 16);
        AppDriver.choose(0, 26);
        AppDriver.choose(buddy, 22);
        AppDriver.type(text);
        AppDriver.command(Berg.okCommand);
        assertEquals("Message sent", AppDriver.alert());
        AppDriver.press(Berg.backCommand, 3);
    }

    @Test
    public void sendReadReplyAndDeleteTextMessages() throws Exception {
        String reader = AppDriver.account("Reader");
        String writer = AppDriver.account("Writer");
        addBuddy("Bee", "+1" + reader);
        AppDriver.choose(1, 16);
        AppDriver.choose(0, 26);
        assertEquals("Bee|", AppDriver.items());
        AppDriver.choose(0, 22);
        // An empty text is refused with an alert, and the text typed next goes into the same
        // compose screen.
        AppDriver.command(Berg.okCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type("Hello B");
        AppDriver.command(Berg.okCommand);
        assertEquals("Message sent", AppDriver.alert());
        AppDriver.press(Berg.backCommand, 3);
        // Over a second between the two sends keeps their times apart, so the newest-first order
        // asserted below is fixed.
        MainController.sleepMillis(1100);
        sendText("Bee", "Second");

        AppDriver.freshLogin(reader);
        assertEquals("You have received:\n  2 new text messages", AppDriver.alert());
        AppDriver.choose(1, 16);
        AppDriver.choose(1, 25);
        // Newest first, closed by a separator row that stays even when the inbox is empty.
        assertEquals("Second|Hello B|  -----  |", AppDriver.items());
        List list = (List) Berg.currentScreen;
        assertSame(Berg.unreadImage, list.getImage(0));
        AppDriver.choose(0, 24);
        String shown = AppDriver.text();
        assertTrue(shown, shown.contains("From:  Writer") && shown.contains("Date:  ") && shown.contains("Message:  Second"));
        AppDriver.press(Berg.replyCommand, 22);
        AppDriver.type("Got it");
        AppDriver.command(Berg.okCommand);
        assertEquals("Message sent", AppDriver.alert());
        // Back on the inbox after the reply, the message just opened now shows the read image.
        AppDriver.waitTag(25);
        assertSame(Berg.readImage, ((List) Berg.currentScreen).getImage(0));
        ((List) Berg.currentScreen).setSelectedIndex(1, true);
        AppDriver.command(Berg.markReadCommand);
        assertSame(Berg.readImage, ((List) Berg.currentScreen).getImage(1));
        ((List) Berg.currentScreen).setSelectedIndex(0, true);
        AppDriver.command(Berg.deleteCommand);
        assertEquals("Hello B|  -----  |", AppDriver.items());
        // The pause and wait let delete-all finish and the inbox come back before the check.
        AppDriver.command(Berg.deleteAllCommand);
        MainController.sleepMillis(500);
        AppDriver.waitTag(25);
        assertEquals("  -----  |", AppDriver.items());

        AppDriver.freshLogin(writer);
        assertEquals("You have received:\n  1 new text message", AppDriver.alert());
        AppDriver.choose(1, 16);
        AppDriver.choose(2, 25);
        assertEquals("Got it|  -----  |", AppDriver.items());
    }

    @Test
    public void pollLoopAnnouncesNewItemsOverRebuiltListAndInboxCountsThem() throws Exception {
        String phone = selfTexter("Self", "First");
        AppDriver.choose(1, 16);
        // Reopens the list, backing out of it first when already there, until the self-sent
        // "First" has arrived at the top.
        for (int i = 0; i < 50 && Berg.currentScreen.getTag() != 25 || !AppDriver.items().startsWith("First"); i++) {
            if (Berg.currentScreen.getTag() == 25) AppDriver.press(Berg.backCommand, 16);
            AppDriver.choose(2, 25);
        }
        AppDriver.press(Berg.backCommand, 16);
        AppDriver.press(Berg.backCommand, 3);
        // The same one-second gap as in the first test, before the second text.
        MainController.sleepMillis(1100);
        sendText("Me", "Second");
        // An email to self joins the text, so the next pass has one of each to announce.
        AppDriver.choose(2, 17);
        AppDriver.choose(0, 18);
        EmailTest.compose(EmailTest.address(phone), "Memo", "Email to self");
        AppDriver.press(Berg.backCommand, 3);
        AppDriver.choose(1, 16);
        AppDriver.choose(1, 25);
        assertEquals("First|  -----  |", AppDriver.items());
        // After the delete, the poll alert comes up over the list, and the list behind it is a new
        // screen object that already holds "Second", not the old one updated.
        Navigable before = Berg.currentScreen;
        AppDriver.command(Berg.deleteCommand);
        assertEquals("You have received:\n  1 new email\n  1 new text message", AppDriver.alert());
        assertTrue(Berg.currentScreen != before);
        assertEquals("Second|  -----  |", AppDriver.items());

        AppDriver.press(Berg.backCommand, 16);
        AppDriver.press(Berg.backCommand, 3);
        AppDriver.choose(0, 28);
        // Rows 0 to 2 open the text inbox, the email list and the IM list; row 4 marks all as
        // read, which the last assertion shows as zero counts.
        assertEquals("1 new messages|1 new emails|0 new IMs|Refresh|Mark all as read|", AppDriver.items());
        AppDriver.choose(0, 25);
        assertEquals("Second|  -----  |", AppDriver.items());
        AppDriver.press(Berg.backCommand, 28);
        AppDriver.choose(1, 23);
        assertEquals("Memo|  -----  |", AppDriver.items());
        AppDriver.press(Berg.backCommand, 28);
        AppDriver.choose(2, 29);
        assertEquals("No unread IMs|", AppDriver.items());
        AppDriver.press(Berg.backCommand, 28);
        AppDriver.choose(4, 28);
        assertEquals("0 new messages|0 new emails|0 new IMs|Refresh|Mark all as read|", AppDriver.items());
    }

    @Test
    public void textDeletedByAnotherInstallLeavesOnTheNextPass() throws Exception {
        String phone = selfTexter("Twice", "Short lived");
        AppDriver.choose(1, 16);
        AppDriver.select(2);
        assertEquals("You have received:\n  1 new text message", AppDriver.alert());
        AppDriver.waitTag(25);
        RmsStore messages = RmsStore.openMessageStore();
        assertTrue(messages.containsValue(14, "Short lived"));
        // containsValue leaves the matched record loaded, as the buddy checks in RulesTest rely
        // on, so field 6 of that message is read and sent as its id below.
        String id = messages.getField(6);
        messages.closeStore();
        // Logged in as the same phone but as another client, a status line starting with 2 for
        // that id makes the server drop the message.
        AppDriver.post("syncmail", "1.0\tother\n+1" + phone + "\nsecret\nreceive_st2\t4\n0\n1536\t0\n2\t1\t" + id + "\t1\n\n\n");
        AppDriver.press(Berg.backCommand, 16);
        AppDriver.choose(2, 25);
        // Up to 100 reopenings 100 ms apart, about 10 s, until a pass has taken the text off and
        // only the separator is left.
        for (int i = 0; i < 100 && !AppDriver.items().equals("  -----  |"); i++) {
            MainController.sleepMillis(100);
            AppDriver.press(Berg.backCommand, 16);
            AppDriver.choose(1, 25);
        }
        assertEquals("  -----  |", AppDriver.items());
    }
}

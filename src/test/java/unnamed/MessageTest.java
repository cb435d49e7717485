package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MessageTest {
    /** From the main menu: a buddy with this mobile, synced so that it is reachable. */
    static void addBuddy(String nickname, String mobile) {
        AppDriver.select(4);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(14);
        AppDriver.type(nickname, mobile);
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.refreshCommand);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
    }

    /** From the main menu: a text message to the buddy. */
    static void sendText(String buddy, String text) {
        AppDriver.select(1);
        AppDriver.waitTag(16);
        AppDriver.select(0);
        AppDriver.waitTag(26);
        AppDriver.select(buddy);
        AppDriver.waitTag(22);
        AppDriver.type(text);
        AppDriver.command(Berg.okCommand);
        assertEquals("Message sent", AppDriver.alert());
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
    }

    @Test
    public void sendReadReplyAndDeleteTextMessages() throws Exception {
        AppDriver.fresh();
        String reader = AppDriver.newPhone();
        AppDriver.register(reader, "secret", "Reader");
        AppDriver.fresh();
        String writer = AppDriver.newPhone();
        AppDriver.register(writer, "secret", "Writer");
        addBuddy("Bee", "+1" + reader);
        AppDriver.select(1);
        AppDriver.waitTag(16);
        AppDriver.select(0);
        AppDriver.waitTag(26);
        assertEquals("Bee|", AppDriver.items());
        AppDriver.select(0);
        AppDriver.waitTag(22);
        AppDriver.command(Berg.okCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.type("Hello B");
        AppDriver.command(Berg.okCommand);
        assertEquals("Message sent", AppDriver.alert());
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        MainController.sleepMillis(1100);
        sendText("Bee", "Second");

        AppDriver.fresh();
        AppDriver.login(reader, "secret");
        assertEquals("You have received:\n  2 new text messages", AppDriver.alert());
        AppDriver.select(1);
        AppDriver.waitTag(16);
        AppDriver.select(1);
        AppDriver.waitTag(25);
        assertEquals("Second|Hello B|  -----  |", AppDriver.items());
        List list = (List) Berg.currentScreen;
        assertSame(Berg.unreadImage, list.getImage(0));
        AppDriver.select(0);
        AppDriver.waitTag(24);
        String shown = AppDriver.text();
        assertTrue(shown, shown.contains("From:  Writer") && shown.contains("Date:  ") && shown.contains("Message:  Second"));
        AppDriver.command(Berg.replyCommand);
        AppDriver.waitTag(22);
        AppDriver.type("Got it");
        AppDriver.command(Berg.okCommand);
        assertEquals("Message sent", AppDriver.alert());
        AppDriver.waitTag(25);
        assertSame(Berg.readImage, ((List) Berg.currentScreen).getImage(0));
        ((List) Berg.currentScreen).setSelectedIndex(1, true);
        AppDriver.command(Berg.markReadCommand);
        assertSame(Berg.readImage, ((List) Berg.currentScreen).getImage(1));
        ((List) Berg.currentScreen).setSelectedIndex(0, true);
        AppDriver.command(Berg.deleteCommand);
        assertEquals("Hello B|  -----  |", AppDriver.items());
        AppDriver.command(Berg.deleteAllCommand);
        MainController.sleepMillis(500);
        AppDriver.waitTag(25);
        assertEquals("  -----  |", AppDriver.items());

        AppDriver.fresh();
        AppDriver.login(writer, "secret");
        assertEquals("You have received:\n  1 new text message", AppDriver.alert());
        AppDriver.select(1);
        AppDriver.waitTag(16);
        AppDriver.select(2);
        AppDriver.waitTag(25);
        assertEquals("Got it|  -----  |", AppDriver.items());
    }

    @Test
    public void pollLoopAnnouncesNewItemsOverRebuiltListAndInboxCountsThem() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "secret", "Self");
        MainController.sleepMillis(2500);  // the message pass that saving the own IM accounts asks for, 2 s later
        addBuddy("Me", "+1" + phone);
        sendText("Me", "First");
        AppDriver.select(1);
        AppDriver.waitTag(16);
        for (int i = 0; i < 50 && Berg.currentScreen.getTag() != 25 || !AppDriver.items().startsWith("First"); i++) {
            if (Berg.currentScreen.getTag() == 25) AppDriver.command(Berg.backCommand);
            AppDriver.waitTag(16);
            AppDriver.select(2);
            AppDriver.waitTag(25);
        }
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(16);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        MainController.sleepMillis(1100);
        sendText("Me", "Second");
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(0);
        AppDriver.waitTag(18);
        EmailTest.compose(EmailTest.address(phone), "Memo", "Email to self");
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        AppDriver.select(1);
        AppDriver.waitTag(16);
        AppDriver.select(1);
        AppDriver.waitTag(25);
        assertEquals("First|  -----  |", AppDriver.items());
        Navigable before = Berg.currentScreen;
        AppDriver.command(Berg.deleteCommand);
        assertEquals("You have received:\n  1 new email\n  1 new text message", AppDriver.alert());
        assertTrue(Berg.currentScreen != before);
        assertEquals("Second|  -----  |", AppDriver.items());

        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(16);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        AppDriver.select(0);
        AppDriver.waitTag(28);
        assertEquals("1 new messages|1 new emails|0 new IMs|Refresh|Mark all as read|", AppDriver.items());
        AppDriver.select(0);
        AppDriver.waitTag(25);
        assertEquals("Second|  -----  |", AppDriver.items());
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(28);
        AppDriver.select(1);
        AppDriver.waitTag(23);
        assertEquals("Memo|  -----  |", AppDriver.items());
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(28);
        AppDriver.select(2);
        AppDriver.waitTag(29);
        assertEquals("No unread IMs|", AppDriver.items());
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(28);
        AppDriver.select(4);
        AppDriver.waitTag(28);
        assertEquals("0 new messages|0 new emails|0 new IMs|Refresh|Mark all as read|", AppDriver.items());
    }
}

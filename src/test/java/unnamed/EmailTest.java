package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailTest {
    static String address(String phone) {
        // The mailbox address of an account built from its phone; the tests send to it and later
        // find the mail after logging in as that account.
        return "1" + phone + "@mobichat.example";
    }

    /** From the email list (tag 23): opens the email with this subject. */
    static String open(String subject) {
        AppDriver.choose(subject, 24);
        return AppDriver.text();
    }

    /** From the To form (tag 18): address, subject and text, then the send. */
    static void compose(String to, String subject, String text) {
        // A null value leaves the To field as it is, for an address already filled in by picking
        // it from a buddy.
        AppDriver.type(to);
        AppDriver.press(Berg.okCommand, 20);
        AppDriver.type(subject);
        AppDriver.press(Berg.okCommand, 21);
        AppDriver.type(text);
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
        // After the send, the app returns to the email menu (tag 17).
        AppDriver.waitTag(17);
    }

    @Test
    public void sendEmailsToTypedAndBuddyAddresses() throws Exception {
        String reader = AppDriver.account("Reader");
        AppDriver.account("Mailer");
        AppDriver.choose(4, 4);
        AppDriver.press(Berg.newCommand, 14);
        // Bea gets six fields in form order: nickname, mobile, two empty fields, an MSN address,
        // and the reader's address.
        AppDriver.type("Bea", "+1", "", "", "bea@msn.example", address(reader));
        AppDriver.press(Berg.saveCommand, 4);
        AppDriver.press(Berg.backCommand, 3);
        AppDriver.choose(2, 17);
        AppDriver.choose(0, 18);
        AppDriver.type("nobody");
        AppDriver.command(Berg.okCommand);
        // "nobody" is not accepted as an address, so the To form refuses it.
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.press(Berg.buddiesCommand, 19);
        AppDriver.choose("Bea", 33);
        // The picker (tag 33) lists only the two email addresses that Bea has.
        assertEquals("bea@msn.example|" + address(reader) + "|", AppDriver.items());
        AppDriver.choose(1, 18);
        compose(null, "From buddies", "Picked from the list");
        AppDriver.choose(0, 18);
        // Keeps the two sends more than a second apart; the reader's list later shows Typed before
        // From buddies.
        MainController.sleepMillis(1100);
        compose(address(reader), "Typed", "Typed by hand");

        AppDriver.freshLogin(reader);
        // A fresh login reports both emails as new in a single alert.
        assertEquals("You have received:\n  2 new emails", AppDriver.alert());
        AppDriver.choose(2, 17);
        AppDriver.choose(1, 23);
        assertEquals("Typed|From buddies|  -----  |", AppDriver.items());
    }

    @Test
    public void readReplyForwardAndCompleteEmails() throws Exception {
        String copied = AppDriver.account("Copied");
        String reader = AppDriver.account("Reader");
        String writer = AppDriver.account("Writer");
        AppDriver.choose(2, 17);
        AppDriver.choose(0, 18);
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 2000) longText.append("0123456789");
        compose(address(reader), "Long", longText.toString());
        MainController.sleepMillis(1100);
        // As the writer, sends a Team email through a raw syncmail request, addressed to the
        // reader with the copied account as another recipient.
        AppDriver.post("syncmail", "1.0\n+1" + writer + "\nsecret\nsend\n0\n11\n5\t" + address(reader) + "\t6\t" + address(copied)
            + "\n\nTeam\n.\nAll hands\n.\n\n\n");

        AppDriver.freshLogin(reader);
        assertEquals("You have received:\n  2 new emails", AppDriver.alert());
        AppDriver.choose(2, 17);
        AppDriver.choose(1, 23);
        assertEquals("Team|Long|  -----  |", AppDriver.items());
        MainController.sleepMillis(1000);  // the login's second pass (127) is over
        ((javax.microedition.lcdui.List) Berg.currentScreen).setSelectedIndex(0, true);
        AppDriver.command(Berg.markReadCommand);
        String shown = open("Long");
        assertTrue(shown, shown.contains("From:  Writer (" + address(writer) + ")") && shown.contains("Subject:  Long")
            && shown.contains("Other email recipients:  0") && shown.contains("Date:  "));
        // Before a full download only the first 1536 characters of the text are shown.
        assertTrue(shown.contains("Message:  " + longText.substring(0, 1536) + " \n"));
        AppDriver.press(Berg.completeDownloadCommand, 24);
        assertTrue(AppDriver.text().contains(longText + " \n"));
        RmsStore messages = RmsStore.openMessageStore();
        assertTrue(messages.containsValue(13, "Team"));
        assertEquals("a full fetch keeps the unsent read mark", "1", messages.getField(1));
        messages.closeStore();
        AppDriver.press(Berg.moreInfoCommand, 24);
        // More info shows the To address, which the plain details view leaves out.
        assertTrue(AppDriver.text().contains("To:  " + address(reader)));
        AppDriver.press(Berg.backCommand, 24);
        // Reply goes straight to the text screen (tag 21), skipping the To and subject screens.
        AppDriver.press(Berg.replyCommand, 21);
        AppDriver.type("Thanks");
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
        // After the reply is sent, the app returns to the email list.
        AppDriver.waitTag(23);

        open("Team");
        AppDriver.press(Berg.otherRecipientsCommand, 37);
        // The other recipients screen (tag 37) lists the copied account under CC.
        assertTrue(AppDriver.text(), AppDriver.text().contains("CC:   \n" + address(copied)));
        AppDriver.press(Berg.backCommand, 24);
        // Switching between reply all and reply, then going back each time, must always return to
        // the details screen.
        AppDriver.press(Berg.replyAllCommand, 21);
        AppDriver.press(Berg.backCommand, 24);
        AppDriver.press(Berg.replyCommand, 21);
        AppDriver.press(Berg.backCommand, 24);
        AppDriver.press(Berg.replyAllCommand, 21);
        AppDriver.type("Agreed");
        AppDriver.command(Berg.okCommand);
        // Only the ending is checked here, because reply all has more than one recipient.
        assertTrue(AppDriver.alert().endsWith(" sent"));
        AppDriver.waitTag(23);

        open("Team");
        AppDriver.press(Berg.forwardCommand, 21);
        // Forward opens the text screen first; OK then leads to the To form.
        AppDriver.press(Berg.okCommand, 18);
        AppDriver.type(address(copied));
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
        AppDriver.waitTag(23);
        AppDriver.choose("Team", 24);
        // Deleting from the details screen returns to the list with Team gone.
        AppDriver.press(Berg.deleteCommand, 23);
        assertEquals("Long|  -----  |", AppDriver.items());
        AppDriver.command(Berg.deleteAllCommand);
        // Delete all runs after the command returns, so the test waits before it reads the list.
        MainController.sleepMillis(500);
        AppDriver.waitTag(23);
        assertEquals("  -----  |", AppDriver.items());
        messages = RmsStore.openMessageStore();
        for (int i = 0; i < 100 && messages.containsValue(1, "2"); i++) MainController.sleepMillis(100);
        assertFalse("a normal pass clears the deletions it sent", messages.containsValue(1, "2"));
        messages.closeStore();

        AppDriver.freshLogin(copied);
        // The copied account gets the original Team email, the reply to all and the forward.
        assertEquals("You have received:\n  3 new emails", AppDriver.alert());
        AppDriver.choose(2, 17);
        AppDriver.choose(1, 23);
        String items = AppDriver.items();
        assertTrue(items, items.contains("Team|") && items.contains("Re: Team|") && items.contains("Fw: Team|"));
        AppDriver.freshLogin(writer);
        // The writer gets the replies to both of its emails.
        assertEquals("You have received:\n  2 new emails", AppDriver.alert());
        AppDriver.choose(2, 17);
        AppDriver.choose(1, 23);
        items = AppDriver.items();
        assertTrue(items, items.contains("Re: Long|") && items.contains("Re: Team|"));
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailTest {
    static String address(String phone) {
        return "1" + phone + "@mobichat.example";
    }

    /** From the email list (tag 23): opens the email with this subject. */
    static String open(String subject) {
        AppDriver.select(subject);
        AppDriver.waitTag(24);
        return AppDriver.text();
    }

    /** From the To form (tag 18): address, subject and text, then the send. */
    static void compose(String to, String subject, String text) {
        AppDriver.type(to);
        AppDriver.command(Berg.okCommand);
        AppDriver.waitTag(20);
        AppDriver.type(subject);
        AppDriver.command(Berg.okCommand);
        AppDriver.waitTag(21);
        AppDriver.type(text);
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
        AppDriver.waitTag(17);
    }

    @Test
    public void sendEmailsToTypedAndBuddyAddresses() throws Exception {
        AppDriver.fresh();
        String reader = AppDriver.newPhone();
        AppDriver.register(reader, "secret", "Reader");
        AppDriver.fresh();
        AppDriver.register(AppDriver.newPhone(), "secret", "Mailer");
        AppDriver.select(4);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.newCommand);
        AppDriver.waitTag(14);
        AppDriver.type("Bea", "+1", "", "", "bea@msn.example", address(reader));
        AppDriver.command(Berg.saveCommand);
        AppDriver.waitTag(4);
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(3);
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(0);
        AppDriver.waitTag(18);
        AppDriver.type("nobody");
        AppDriver.command(Berg.okCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        AppDriver.command(Berg.buddiesCommand);
        AppDriver.waitTag(19);
        AppDriver.select("Bea");
        AppDriver.waitTag(33);
        assertEquals("bea@msn.example|" + address(reader) + "|", AppDriver.items());
        AppDriver.select(1);
        AppDriver.waitTag(18);
        compose(null, "From buddies", "Picked from the list");
        AppDriver.select(0);
        AppDriver.waitTag(18);
        MainController.sleepMillis(1100);
        compose(address(reader), "Typed", "Typed by hand");

        AppDriver.fresh();
        AppDriver.login(reader, "secret");
        assertEquals("You have received:\n  2 new emails", AppDriver.alert());
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(1);
        AppDriver.waitTag(23);
        assertEquals("Typed|From buddies|  -----  |", AppDriver.items());
    }

    @Test
    public void readReplyForwardAndCompleteEmails() throws Exception {
        AppDriver.fresh();
        String copied = AppDriver.newPhone();
        AppDriver.register(copied, "secret", "Copied");
        AppDriver.fresh();
        String reader = AppDriver.newPhone();
        AppDriver.register(reader, "secret", "Reader");
        AppDriver.fresh();
        String writer = AppDriver.newPhone();
        AppDriver.register(writer, "secret", "Writer");
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(0);
        AppDriver.waitTag(18);
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 2000) longText.append("0123456789");
        compose(address(reader), "Long", longText.toString());
        MainController.sleepMillis(1100);
        AppDriver.post("syncmail", "1.0\n+1" + writer + "\nsecret\nsend\n0\n11\n5\t" + address(reader) + "\t6\t" + address(copied)
            + "\n\nTeam\n.\nAll hands\n.\n\n\n");

        AppDriver.fresh();
        AppDriver.login(reader, "secret");
        assertEquals("You have received:\n  2 new emails", AppDriver.alert());
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(1);
        AppDriver.waitTag(23);
        assertEquals("Team|Long|  -----  |", AppDriver.items());
        String shown = open("Long");
        assertTrue(shown, shown.contains("From:  Writer (" + address(writer) + ")") && shown.contains("Subject:  Long")
            && shown.contains("Other email recipients:  0") && shown.contains("Date:  "));
        assertTrue(shown.contains("Message:  " + longText.substring(0, 1536) + " \n"));
        AppDriver.command(Berg.completeDownloadCommand);
        AppDriver.waitTag(24);
        assertTrue(AppDriver.text().contains(longText + " \n"));
        AppDriver.command(Berg.moreInfoCommand);
        AppDriver.waitTag(24);
        assertTrue(AppDriver.text().contains("To:  " + address(reader)));
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(24);
        AppDriver.command(Berg.replyCommand);
        AppDriver.waitTag(21);
        AppDriver.type("Thanks");
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
        AppDriver.waitTag(23);

        open("Team");
        AppDriver.command(Berg.otherRecipientsCommand);
        AppDriver.waitTag(37);
        assertTrue(AppDriver.text(), AppDriver.text().contains("CC:   \n" + address(copied)));
        AppDriver.command(Berg.backCommand);
        AppDriver.waitTag(24);
        AppDriver.command(Berg.replyAllCommand);
        AppDriver.waitTag(21);
        AppDriver.type("Agreed");
        AppDriver.command(Berg.okCommand);
        assertTrue(AppDriver.alert().endsWith(" sent"));
        AppDriver.waitTag(23);

        open("Team");
        AppDriver.command(Berg.forwardCommand);
        AppDriver.waitTag(21);
        AppDriver.command(Berg.okCommand);
        AppDriver.waitTag(18);
        AppDriver.type(address(copied));
        AppDriver.command(Berg.okCommand);
        assertEquals("Email sent", AppDriver.alert());
        AppDriver.waitTag(23);
        AppDriver.select("Team");
        AppDriver.waitTag(24);
        AppDriver.command(Berg.deleteCommand);
        AppDriver.waitTag(23);
        assertEquals("Long|  -----  |", AppDriver.items());
        AppDriver.command(Berg.deleteAllCommand);
        MainController.sleepMillis(500);
        AppDriver.waitTag(23);
        assertEquals("  -----  |", AppDriver.items());

        AppDriver.fresh();
        AppDriver.login(copied, "secret");
        assertEquals("You have received:\n  3 new emails", AppDriver.alert());
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(1);
        AppDriver.waitTag(23);
        String items = AppDriver.items();
        assertTrue(items, items.contains("Team|") && items.contains("Re: Team|") && items.contains("Fw: Team|"));
        AppDriver.fresh();
        AppDriver.login(writer, "secret");
        assertEquals("You have received:\n  2 new emails", AppDriver.alert());
        AppDriver.select(2);
        AppDriver.waitTag(17);
        AppDriver.select(1);
        AppDriver.waitTag(23);
        items = AppDriver.items();
        assertTrue(items, items.contains("Re: Long|") && items.contains("Re: Team|"));
    }
}

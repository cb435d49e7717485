/*
 * Checks start and exit: the first-start choice, the login form's checks, the main menu on a start
 * after login, and login from properties given at start. Exit must clear Berg's instance and
 * controller and ask the poll task to stop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsLoginChoiceAndExitEndsMidlet() throws Exception {
        AppDriver.fresh();
        AppDriver.waitTag(43);
        assertEquals("New Mobichat User|Existing Mobichat User|", AppDriver.items());
        AppDriver.command(Berg.exitCommand);
        assertNull(Berg.instance);
        assertNull(Berg.controller);
    }

    @Test
    public void loginFormRefusesBadCountryCodeAndShortPassword() throws Exception {
        AppDriver.fresh();
        AppDriver.waitTag(43);
        AppDriver.choose(1, 1);
        // Country code 44 is refused and the field reads "+1" again, while the phone number stays.
        AppDriver.type("5550100", "44", "secret");
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        assertTrue(AppDriver.text().startsWith("5550100|+1|"));
        AppDriver.type(null, null, "ab");
        AppDriver.command(Berg.continueCommand);
        assertEquals("Please enter the required field.", AppDriver.alert());
        // Still on the login form, with only the "+1" prefix in Settings.phone.
        assertEquals(1, Berg.currentScreen.getTag());
        assertEquals("+1", Settings.phone);
    }

    @Test
    public void nextStartAfterLoginGoesToMainMenuAndExitStopsPolling() throws Exception {
        AppDriver.account("Starter");
        AppDriver.command(Berg.exitCommand);
        AppDriver.start();
        AppDriver.waitTag(3);
        // Kept before exit, which clears the controller, so the stop flag can still be checked
        // afterwards.
        MainController.PollTask poll = Berg.controller.pollTask;
        AppDriver.command(Berg.exitCommand);
        assertTrue(poll.stopRequested);
        assertNull(Berg.instance);
    }

    @Test
    public void provisionedLoginFromJadSkipsLoginScreens() throws Exception {
        AppDriver.fresh();
        String phone = AppDriver.newPhone();
        AppDriver.register(phone, "pass", "Provided");
        // Phone and password come in as start properties, the password passed through
        // AppDriver.hex, and login runs without the login screens.
        AppDriver.fresh("UserPhone: +1" + phone, "UserPassword: " + AppDriver.hex("pass"));
        AppDriver.waitTag(3);
        assertEquals("+1" + phone, Settings.phone);
        assertEquals("pass", Settings.password);
        assertTrue(Settings.serial.length() > 0);
    }
}

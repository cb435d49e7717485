package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsLoginChoiceAndExitEndsMidlet() throws Exception {
        AppDriver.start();
        AppDriver.waitTag(43);
        assertEquals("New Mobichat User|Existing Mobichat User|", AppDriver.items());
        AppDriver.command(Berg.exitCommand);
        assertNull(Berg.instance);
        assertNull(Berg.controller);
    }
}

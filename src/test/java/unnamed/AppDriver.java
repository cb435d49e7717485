package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the MIDlet in MicroEmulator's Headless host (in-process, memory
 * RMS kept across restarts of the MIDlet in one JVM) and drives the screens as a user would.
 */
public class AppDriver {
    static int port;
    private static Process server;
    private static boolean emulatorStarted;
    private static int phoneCounter = (int) (System.nanoTime() % 9000);

    /** A phone number no other test uses. */
    public static String newPhone() {
        return "55501" + (1000 + phoneCounter++);
    }

    /** The JAD form of a password: bytes XOR 0x0B in reverse order, as hex. */
    public static String hex(String text) throws Exception {
        byte[] b = text.getBytes("UTF-8");
        StringBuilder s = new StringBuilder();
        for (int i = b.length - 1; i >= 0; i--) s.append(String.format("%02X", (b[i] ^ 11) & 0xff));
        return s.toString();
    }

    public static synchronized void startServer() throws Exception {
        if (server != null) return;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/SuiteServer.java", Integer.toString(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line = out.readLine();
        assertTrue("stand-in did not start: " + line, line != null && line.startsWith("SuiteServer listening"));
        Thread drain = new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null; ) System.out.println("[stand-in] " + l);
            } catch (Exception e) { }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Posts a request to the stand-in as another client would; returns its answer. */
    public static String post(String servlet, String body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/TalkwaveSuite4/" + servlet).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        assertTrue(c.getResponseCode() == 200);
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Starts the MIDlet as the host does; the JAD gets the extra property lines. */
    public static void start(String... jadLines) throws Exception {
        startServer();
        File jad = File.createTempFile("berg", ".jad");
        jad.deleteOnExit();
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(Paths.get("src/main/jad/Berg.jad")), "UTF-8"));
        for (String line : jadLines) text.append(line).append('\n');
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        if (!emulatorStarted) {
            emulatorStarted = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.Berg"});
        } else {
            Common emulator = (Common) MIDletBridge.getMicroEmulator();
            java.lang.reflect.Field propertiesJad = Common.class.getDeclaredField("propertiesJad");
            propertiesJad.setAccessible(true);
            propertiesJad.set(emulator, jad.toURI().toString());
            emulator.initMIDlet(true);
        }
    }

    /** Ends a running MIDlet, wipes the record stores and starts the MIDlet again. */
    public static void fresh(String... jadLines) throws Exception {
        if (emulatorStarted) {
            MainController old = Berg.controller;
            if (Berg.instance != null) {
                Berg.instance.destroyApp(true);
                ui.AlertHelper.exit(0);
            }
            waitPollEnd(old);
            for (String name : javax.microedition.rms.RecordStore.listRecordStores()) {
                for (int tries = 0; ; tries++) {
                    try {
                        javax.microedition.rms.RecordStore.deleteRecordStore(name);
                        break;
                    } catch (javax.microedition.rms.RecordStoreException e) {
                        if (tries == 100) throw e;  // still open in a worker that is ending
                        MainController.sleepMillis(20);
                    }
                }
            }
            // a new install starts from the field initialisers, which the settings wipe writes back
            Settings.loggedOut = "true";
            Settings.serial = "";
            Settings.score = "0";
            Settings.notes = "";
            Settings.lastImId = "";
            Settings.debugOn = false;
            java.lang.reflect.Field sequence = Settings.class.getDeclaredField("sequence");
            sequence.setAccessible(true);
            sequence.setInt(null, -1);
        }
        start(jadLines);
    }

    /** Waits until the poll loop of a controller has ended its last pass. */
    static void waitPollEnd(MainController controller) throws Exception {
        if (controller == null) return;
        java.lang.reflect.Field synchronizing = MainController.class.getDeclaredField("synchronizing");
        synchronizing.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (synchronizing.getBoolean(controller) && System.currentTimeMillis() < end) MainController.sleepMillis(20);
    }

    /** A new install that registers a new user with password "secret", up to the main menu; returns the phone. */
    public static String account(String nickname) throws Exception {
        String phone = newPhone();
        fresh();
        register(phone, "secret", nickname);
        return phone;
    }

    /** A new install where the user logs in with password "secret", up to the main menu. */
    public static void freshLogin(String phone) throws Exception {
        fresh();
        login(phone, "secret");
    }

    /** From the login choice (tag 43): registers a new user without IM accounts, up to the main menu. */
    public static void register(String phone, String password, String nickname) {
        waitTag(43);
        select(0);
        waitTag(1);
        type(phone, "+1", password, nickname);
        command(Berg.continueCommand);
        waitTag(14);
        command(Berg.continueCommand);
        waitTag(3);
    }

    /** From the login choice (tag 43): logs in as an existing user, up to the main menu. */
    public static void login(String phone, String password) {
        waitTag(43);
        select(1);
        waitTag(1);
        type(phone, "+1", password);
        command(Berg.continueCommand);
        waitTag(3);
    }

    public static Navigable waitTag(int tag) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Navigable s = Berg.currentScreen;
            if (s != null && s.getTag() == tag && !isProgress(s)) return s;
            MainController.sleepMillis(20);
        }
        fail("screen " + tag + " did not come; current: " + (Berg.currentScreen == null ? null : Berg.currentScreen.getTag()));
        return null;
    }

    /** The progress form of runWithProgress, shown under the tag of its request kind. */
    static boolean isProgress(Navigable s) {
        return s instanceof Form && ((Form) s).size() > 0 && ((Form) s).get(0) instanceof javax.microedition.lcdui.StringItem
            && ((javax.microedition.lcdui.StringItem) ((Form) s).get(0)).getText().endsWith("Please wait...");
    }

    public static void command(Command c) {
        Berg.controller.commandAction(c, (Displayable) Berg.currentScreen);
    }

    /** The command, then the screen it leads to. */
    public static Navigable press(Command c, int tag) {
        command(c);
        return waitTag(tag);
    }

    /** The list item, then the screen it leads to. */
    public static Navigable choose(int index, int tag) {
        select(index);
        return waitTag(tag);
    }

    public static Navigable choose(String item, int tag) {
        select(item);
        return waitTag(tag);
    }

    public static void select(int index) {
        ((List) Berg.currentScreen).setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    /** Selects the list item with this text. */
    public static void select(String item) {
        List list = (List) Berg.currentScreen;
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(item)) {
                select(i);
                return;
            }
        }
        fail("no item " + item + " in " + items());
    }

    public static String items() {
        List list = (List) Berg.currentScreen;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) s.append(list.getString(i)).append('|');
        return s.toString();
    }

    /** Fills the text fields of the current form in order; null leaves one as it is. */
    public static void type(String... values) {
        if (Berg.currentScreen instanceof TextBox) {
            ((TextBox) Berg.currentScreen).setString(values[0]);
            return;
        }
        Form form = (Form) Berg.currentScreen;
        int v = 0;
        for (int i = 0; i < form.size() && v < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                if (values[v] != null) ((TextField) form.get(i)).setString(values[v]);
                v++;
            }
        }
    }

    /** The text of the form's items, label and text. */
    public static String text() {
        Form form = (Form) Berg.currentScreen;
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
                javax.microedition.lcdui.StringItem item = (javax.microedition.lcdui.StringItem) form.get(i);
                s.append(item.getLabel()).append(item.getText());
            } else if (form.get(i) instanceof TextField) {
                s.append(((TextField) form.get(i)).getString()).append('|');
            }
        }
        return s.toString();
    }

    private static Alert lastAlert;

    /** Waits for a new alert on the display and returns its text. */
    public static String alert() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Displayable d = Display.getDisplay(Berg.instance).getCurrent();
            if (d instanceof Alert && d != lastAlert && ((Alert) d).getString() != null) {
                lastAlert = (Alert) d;
                return lastAlert.getString();
            }
            MainController.sleepMillis(20);
        }
        fail("no alert; current: " + Display.getDisplay(Berg.instance).getCurrent() + " tag " + Berg.currentScreen.getTag() + " " + (Berg.currentScreen instanceof List ? items() : ""));
        return null;
    }
}

/*
 * Tests launch the midlet headless in MicroEmulator and drive its form by calling commandAction
 * directly. Each URL the midlet asks the device to open reaches the emulator's Message listeners,
 * and the one listener registered here strips the prefix and queues the URL. The queue is static
 * and shared by all tests, so start clears it only after the form is showing. Some tests swap in a
 * proxy emulator so that platformRequest returns a chosen result or throws.
 */
package hello;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

/** Each test has MicroEmulator create and start hello.frb, then delivers commands to its form. */
public class FrbTest {
    /**
     * Prefix of the emulator's message for a device URL request; only messages starting with it
     * are queued.
     */
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    static final String AVATAR = "http://avatar.nimbuzz.com/getAvatar?jid=";
    static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    frb midlet;
    Form form;

    /**
     * Runs once per class, so the listener is added once and is never removed.
     */
    @BeforeClass
    public static void listen() {
        Message.addListener((level, title, text, cause) -> {
            if (text.startsWith(REQUEST)) requests.add(text.substring(REQUEST.length()));
        });
    }

    @Before
    public void start() throws Exception {
        // The system class loader makes hello.frb the same class the test casts to, so the cast on
        // the next line can succeed.
        Headless.main(new String[] {"--appclassloader", "system", "hello.frb"});
        midlet = (frb) MIDletBridge.getCurrentMIDlet();
        form = midlet.getForm();
        // Waits until the form is current, then clears requests so nothing from an earlier launch
        // is polled by this test.
        await(() -> midlet.getDisplay().getCurrent() == form);
        requests.clear();
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 5000 ms; a condition already true returns
     * at once.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /**
     * Returns the next requested URL, or null if none arrives within 5 seconds, which then fails
     * the caller's assertEquals.
     */
    String request(Command command) throws InterruptedException {
        midlet.commandAction(command, form);
        return requests.poll(5, TimeUnit.SECONDS);
    }

    String go(String id) throws InterruptedException {
        midlet.getIdField().setString(id);
        return request(midlet.getOkCommand());
    }

    @Test
    public void launchShowsTheFormWithItsFieldAndCommands() {
        assertEquals("sampleuser! avtar grabber", form.getTitle());
        assertEquals(2, form.size());
        TextField id = (TextField) form.get(0);
        assertEquals("ID ra vared konid", id.getLabel());
        assertEquals("", id.getString());
        assertEquals(60, id.getMaxSize());
        assertTrue(((StringItem) form.get(1)).getText().startsWith("***ID ro bedone"));
        List<String> labels = new ArrayList<String>();
        for (Object ui : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI())
            labels.add(((CommandUI) ui).getCommand().getLabel());
        assertEquals(3, labels.size());
        assertTrue(labels.containsAll(java.util.Arrays.asList("Exit", "site  nimbuzz", "Go")));
    }

    @Test
    public void goAsksTheDeviceForTheAvatarOfTheLowercasedId() throws Exception {
        // "Bob" is lowercased to "bob" and the domain suffix is appended after the avatar prefix.
        assertEquals(AVATAR + "bob@nimbuzz.com", go("Bob"));
        // avatarUrl keeps the last URL built by Go.
        assertEquals(AVATAR + "bob@nimbuzz.com", midlet.avatarUrl);
        assertEquals(AVATAR + "sampleuser!@nimbuzz.com", go("SampleUser!"));
    }

    /** The emulator answers false; here the device answers platformRequest with the given result or exception. */
    void deviceAnswers(Object answer) {
        // Keeps the real emulator, which every other method is forwarded to.
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("platformRequest")) return method.invoke(host, args);
                    // ConnectionNotFoundException is an IOException, which platformRequest
                    // declares, so the proxy passes it through to the midlet unwrapped.
                    if (answer instanceof Exception) throw (Exception) answer;
                    return answer;
                }));
    }

    @Test
    public void goOrSiteAlertsWhenTheDeviceCannotOpenTheUrlAndExitsWhenItMustExitFirst() throws Exception {
        deviceAnswers(new ConnectionNotFoundException());
        // For each of Go and site, a failed request shows an Alert; the form is restored and
        // awaited so the next command starts from it.
        for (Command command : new Command[] {midlet.getOkCommand(), midlet.getItemCommand()}) {
            midlet.getIdField().setString("Bob");
            midlet.commandAction(command, form);
            await(() -> midlet.getDisplay().getCurrent() instanceof Alert);
            midlet.getDisplay().setCurrent(form);
            await(() -> midlet.getDisplay().getCurrent() == form);
        }
        // A true answer means the midlet must exit first, so each pass relaunches with start() and
        // waits for the current midlet to change.
        for (boolean go : new boolean[] {true, false}) {
            start();
            deviceAnswers(true);
            midlet.getIdField().setString("Bob");
            midlet.commandAction(go ? midlet.getOkCommand() : midlet.getItemCommand(), form);
            await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        }
    }

    @Test
    public void goWithAnEmptyIdOrFromAnotherScreenAsksForNothing() throws Exception {
        // With an empty ID, Go only retitles the form as a prompt.
        midlet.commandAction(midlet.getOkCommand(), form);
        assertEquals("Enter An ID", form.getTitle());
        midlet.getIdField().setString("Bob");
        // A null displayable stands for a command from another screen; Go then builds no URL.
        midlet.commandAction(midlet.getOkCommand(), null);
        assertEquals("", midlet.avatarUrl);
        // The site request comes next only if the two above asked for nothing.
        assertEquals("http://www.nimbuzz.com", request(midlet.getItemCommand()));
    }

    @Test
    public void siteAsksTheDeviceForTheServiceSite() throws Exception {
        assertEquals("http://www.nimbuzz.com", request(midlet.getItemCommand()));
    }

    @Test
    public void exitDestroysTheMidletAndReturnsToTheLauncher() throws Exception {
        // Exit destroys the midlet, so the bridge's current midlet changes.
        midlet.commandAction(midlet.getExitCommand(), form);
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void pauseThenStartKeepsTheFormAndWhatWasTyped() throws Exception {
        midlet.getIdField().setString("Bob");
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        // Pause then start goes through MIDletAccess, as the emulator would; the same form and
        // typed text must survive.
        host.pauseApp();
        host.startApp();
        assertSame(form, midlet.getDisplay().getCurrent());
        assertEquals("Bob", midlet.getIdField().getString());
    }
}

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs Midlet in MicroEmulator's headless mode inside the test JVM and sends keys through the
 * emulator's keypad, so the screens get them on the emulator's event thread.
 */
public final class Emu {
    /**
     * Starts Midlet with an in-memory RMS and waits for the main menu after the splash.
     */
    public static Midlet start() throws Exception {
        return start("memory");
    }

    /**
     * Starts Midlet with the given RMS: "memory", or "file" under user.home.
     */
    public static Midlet start(String rms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Midlet.appStarted = false;
        Midlet.setLevelCode((byte) -1);
        MIDletBridge.setCurrentMIDlet(null);
        Thread main = new Thread(() -> Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Midlet"}));
        main.setDaemon(true);
        main.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Midlet, 10000);
        Midlet midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> midlet.menuScreen != null && current() == midlet.menuScreen && midlet.menuScreen.screenState == 0, 15000);
        return midlet;
    }

    /**
     * Ends the game loop of the MIDlet started last, so that the next start runs alone.
     */
    public static void stop() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet instanceof Midlet && ((Midlet) midlet).playScreen != null) {
            ((Midlet) midlet).playScreen.stop();
        }
    }

    public static Displayable current() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet instanceof Midlet && ((Midlet) midlet).display != null ? ((Midlet) midlet).display.getCurrent() : null;
    }

    public static void press(int keyCode) {
        key(keyCode, true);
    }

    public static void release(int keyCode) {
        key(keyCode, false);
    }

    /**
     * Press and release, held longer than one game frame as a finger does; the emulator delivers
     * a release on a 50 ms timer.
     */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        Thread.sleep(Midlet.frameMillis * 3 / 2);
        release(keyCode);
        Thread.sleep(100);
        flush();
    }

    private static void key(int keyCode, boolean down) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getKeyCode() == keyCode) {
                if (down) {
                    input.buttonPressed(button, '\0');
                } else {
                    input.buttonReleased(button, '\0');
                }
                return;
            }
        }
        throw new AssertionError("no key " + keyCode);
    }

    /**
     * Waits until the events queued so far have been handled.
     */
    public static void flush() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Reads a private field of the game, for assertions only.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Opens the play screen at a saved level through the menu's Continue, as after a restart with
     * that progress in the settings record.
     */
    public static GameScreen continueAt(Midlet midlet, int level) throws Exception {
        Midlet.setLevelCode((byte) level);
        Midlet.savedHealth = Midlet.maxHealth;
        java.util.Arrays.fill(Midlet.savedAmmo, (byte) 0);
        java.util.Arrays.fill(Midlet.savedWeaponUnlocked, false);
        Midlet.savedAmmo[0] = 1;
        Midlet.coins = 0;
        midlet.menuScreen.showPage(38);
        tap('5');
        waitFor(() -> midlet.playScreen != null && current() == midlet.playScreen && !Midlet.loading && get(midlet.playScreen, "npcs") != null, 10000);
        tap('5');
        return midlet.playScreen;
    }

    public static Npc npc(GameScreen game, int slot) throws Exception {
        return ((Npc[]) get(game, "npcs"))[slot];
    }

    /**
     * Holds a key until the condition holds.
     */
    public static void hold(int keyCode, Condition condition, long timeoutMs) throws Exception {
        press(keyCode);
        try {
            waitFor(condition, timeoutMs);
        } finally {
            release(keyCode);
            Thread.sleep(100);
        }
    }
}

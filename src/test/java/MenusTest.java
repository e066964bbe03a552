import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Walks the main menu and its screens through Phone: cursor wrapping, score pages, soft key
 * labels, settings, help, about and exit. Phone.start runs once for the class, and the tests run
 * in name order. Each test opens its menu entry with Phone.toMenuEntry and goes back with the
 * right soft key, so the next one starts from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a_mainMenuWrapsBothWays() {
        Phone.toMenuEntry(0);
        Phone.press(Phone.UP);
        // Up from entry 0 wraps to the last entry, 6, and down wraps back to 0.
        assertEquals(6, GameState.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameState.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameState.cursor);
    }

    @Test
    public void b_scoresPagesTurnAndGoBack() {
        Phone.toMenuEntry(3);
        Phone.press(Phone.FIRE, 11);
        Phone.press(Phone.RIGHT, 12);
        Phone.press(Phone.RIGHT, 13);
        Phone.press(Phone.LEFT, 12);
        Phone.press(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void b_softKeyLabelsStandOverTheirKeys() {
        Phone.toMenuEntry(4);
        Phone.press(Phone.FIRE, 9);
        // Confirm (17) and back (27) told apart by their width in the bottom bar.
        String confirm = GameData.uiStrings[17], back = GameData.uiStrings[27];
        // A one-letter label and a four-wide-letter label make the confirm side ink fewer columns
        // than the back side.
        GameData.uiStrings[17] = "I";
        GameData.uiStrings[27] = "WWWW";
        Image screen = Image.createImage(240, 320);
        Phone.canvas().paint(screen.getGraphics());
        // The strings are restored before anything is asserted, so a failing check cannot leave
        // the altered labels behind for later tests.
        GameData.uiStrings[17] = confirm;
        GameData.uiStrings[27] = back;
        int[] bar = new int[240 * 30];
        // These are the bottom 30 rows of the 240x320 screen, from y 290 to 319.
        screen.getRGB(bar, 0, 240, 0, 290, 240, 30);
        int[] inkedColumns = new int[2];
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 30; y++) {
                // The bar's top-left pixel is taken as the background. Any column with another
                // color counts as inked, in the left half for x below 120 and in the right half
                // otherwise.
                if (bar[y * 240 + x] != bar[0]) {
                    inkedColumns[x / 120]++;
                    break;
                }
            }
        }
        assertTrue(inkedColumns[0] + " " + inkedColumns[1], inkedColumns[0] > 0 && inkedColumns[0] < inkedColumns[1]);
        Phone.press(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void c_settingsToggleAndAreSavedOnLeaving() {
        Phone.toMenuEntry(4);
        Phone.press(Phone.FIRE, 9);
        boolean music = MidiCanvas.musicEnabled;
        Phone.press(Phone.FIRE);
        assertEquals(!music, MidiCanvas.musicEnabled);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Three fire presses on vibration turn it off, on and off again, so false is the value
        // that gets saved.
        assertFalse(MidiCanvas.vibrationEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(MidiCanvas.vibrationEnabled);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT, 4);
        // What the next start reads back.
        MidiCanvas.musicEnabled = music;
        MidiCanvas.vibrationEnabled = true;
        GameState.loadGame();
        assertEquals(!music, MidiCanvas.musicEnabled);
        assertFalse(MidiCanvas.vibrationEnabled);
        // Restores music so later tests see the value it had before this test.
        MidiCanvas.musicEnabled = music;
    }

    @Test
    public void d_helpListsTheKeysAndGoesBackToSettings() {
        Phone.toMenuEntry(4);
        Phone.press(Phone.FIRE, 9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 15);
        // The key list, each label with its key.
        String keys = String.join("\n", ScrollText.lines);
        // The help text must hold keyLabels[2] followed directly by uiStrings[11].
        assertTrue(keys, keys.contains(GameState.keyLabels[2] + GameData.uiStrings[11]));
        Phone.hold(Phone.DOWN, 300);
        Phone.press(Phone.SOFT_RIGHT, 9);
        Phone.press(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void e_aboutShowsThePublisherAndGoesBack() {
        Phone.toMenuEntry(5);
        Phone.press(Phone.FIRE, 10);
        assertEquals(GameData.infoStrings[0], ScrollText.lines[0]);
        Phone.press(Phone.SOFT_RIGHT, 4);
    }

    @Test
    public void f_exitAsksThenEndsTheMIDlet() {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Midtown);
        Phone.toMenuEntry(6);
        Phone.press(Phone.FIRE, 19);
        // The first time, the right soft key backs out of the question and the MIDlet keeps
        // running.
        Phone.press(Phone.SOFT_RIGHT, 4);
        Phone.toMenuEntry(6);
        Phone.press(Phone.FIRE, 19);
        Phone.press(Phone.FIRE);
        // The second time, fire confirms, and within 3 s the current MIDlet is no longer a
        // Midtown.
        Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Midtown), 3000);
    }
}

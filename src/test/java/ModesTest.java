/*
 * Plays the game through the emulator started once in startPhone, with JUnit running the tests in
 * name order because each one starts from the screen and phase where the last one stopped. The
 * tests share that running MIDlet and the static GameState fields. Test a leaves a checkpoint race
 * running on track 0, and b finishes it. Test c starts from the screen b leaves and plays the race
 * mode that b unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The checkpoint mode (3) and the race mode (2), the pause menu, and leaving the foreground. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    /** Passes the ring's four zones: top and bottom lines at x 360, left and right ones at y 360. */
    private static void passTheRing(int[] order) {
        // Each row is x, y, dx, dy for Phone.cross, which moves the car from (x-dx, y-dy) to
        // (x+dx, y+dy). Zone 0 takes it from (350,56) to (370,56), and zone 1 from (680,350) to
        // (680,370). So the order 0, 1, 2, 3 goes clockwise.
        int[][] zones = {{360, 56, 10, 0}, {680, 360, 0, 10}, {360, 680, -10, 0}, {56, 360, 0, -10}};
        for (int zone : order) {
            Phone.cross(zones[zone][0], zones[zone][1], zones[zone][2], zones[zone][3]);
        }
        // Leaves frames for the game to act on the last crossing before the caller asserts.
        Phone.sleep(700);
    }

    @Test
    public void a_carSelectRefusesALockedCar() {
        Phone.toMenuEntry(1);
        Phone.press(Phone.FIRE, 7);
        assertEquals(3, Phone.game().mode);
        // Car select is state 8, and RIGHT moves to car 1, which is locked, so FIRE keeps the game
        // in state 8.
        Phone.press(Phone.FIRE, 8);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameState.cursor);
        Phone.press(Phone.FIRE);
        assertEquals(8, GameState.state);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE, 6);
        Phone.raceAfterLoading();
    }

    @Test
    public void b_checkpointWinsRecordTheBestTimeAndUnlockTheRaceMode() {
        GameLevel game = Phone.game();
        // The checkpoint clock counts up.
        int elapsed = game.timeLeft;
        Phone.sleep(300);
        assertTrue(game.timeLeft > elapsed);
        // Out of order, the bottom line does not count.
        Phone.cross(360, 680, -10, 0);
        assertEquals(0, game.playerCar.zonesTaken);
        passTheRing(new int[] {0, 1, 2, 3});
        assertEquals(2, game.phase);
        assertEquals(game.score, GameState.bestTimes[0][0]);
        assertTrue(game.score < 18000);
        Phone.press(Phone.FIRE, 7);
        // Overwriting the record and reloading shows that the new time was saved, not only held in
        // memory.
        GameState.bestTimes[0][0] = 18000;
        GameState.loadGame();
        assertEquals(game.score, GameState.bestTimes[0][0]);
        for (int track = 1; track < 4; track++) {
            Phone.startRace(1, track);
            passTheRing(new int[] {0, 1, 2, 3});
            // Winning the last of tracks 1 to 3 leads to state 18 rather than the track list (7).
            Phone.press(Phone.FIRE, track < 3 ? 7 : 18);
        }
        assertEquals(1, GameState.progress[2][0]);
        Phone.press(Phone.FIRE, 7);
    }

    @Test
    public void c_raceZonesCountInAnyOrderAndALossOffersRetry() {
        Phone.startRace(2, 0);
        GameLevel game = Phone.game();
        assertEquals(2, game.mode);
        int time = game.timeLeft;
        Phone.sleep(300);
        // The race clock counts down.
        assertTrue(game.timeLeft < time);
        passTheRing(new int[] {2, 1, 0});
        assertEquals(3, game.playerCar.zonesTaken);
        // Clamping the clock to 300 on each poll makes it run out quickly, which gives the loss
        // phase 3.
        Phone.await(() -> {
            game.timeLeft = Math.min(game.timeLeft, 300);
            return game.phase == 3;
        }, 2000);
        Phone.sleep(200);
        // SOFT_RIGHT on a loss retries through loading (state 6).
        Phone.press(Phone.SOFT_RIGHT, 6);
        Phone.await(() -> GameState.state == 20, 5000);
        assertEquals(0, game.playerCar.zonesTaken);
        assertEquals(2, game.mode);
        assertEquals(0, game.playerCar.carIndex);
        Phone.press(Phone.FIRE, 5);
        Phone.await(() -> game.phase == 1, 6000);
        passTheRing(new int[] {3, 2, 1, 0});
        assertEquals(2, game.phase);
        assertEquals(game.score, GameState.bestTimes[1][0]);
    }

    @Test
    public void d_thePauseMenuStopsTheClock() {
        GameLevel game = Phone.game();
        Phone.press(Phone.FIRE, 7);
        Phone.startRace(1, 0);
        // FIRE in a race opens the pause menu (phase 4).
        Phone.press(Phone.FIRE);
        assertEquals(4, game.phase);
        int time = game.timeLeft;
        // UP from entry 0 wraps to 3, and DOWN wraps back, so the menu has four entries.
        Phone.press(Phone.UP);
        assertEquals(3, GameState.cursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameState.cursor);
        assertEquals(time, game.timeLeft);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.phase);
        Phone.press(Phone.FIRE);
        // Entry 2 opens phase 5, and SOFT_RIGHT returns to the menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, game.phase);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(4, game.phase);
        Phone.press(Phone.DOWN);
        // Entry 1 restarts the race through loading.
        Phone.press(Phone.FIRE, 6);
        Phone.raceAfterLoading();
        Phone.press(Phone.FIRE);
        // Entry 3 leaves for the main menu (state 4).
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 4);
    }

    @Test
    public void e_leavingTheForegroundPauses() throws Exception {
        GameLevel game = Phone.game();
        Phone.startRace(1, 0);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        Phone.sleep(200);
        assertEquals(4, game.phase);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.phase);
        // Hidden for two seconds during the countdown, which then runs on from where it stopped.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 6);
        Phone.await(() -> GameState.state == 20, 5000);
        Phone.press(Phone.FIRE, 5);
        // Showing a Form hides the canvas, as a call would.
        Midtown.display.setCurrent(new Form("call"));
        Phone.await(() -> GameScreen.paused, 2000);
        assertEquals(4, game.phase);
        Phone.sleep(2000);
        Midtown.display.setCurrent(Phone.canvas());
        Phone.await(() -> Phone.canvas().isShown(), 2000);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        assertEquals(0, game.phase);
        // The time hidden is added to pauseOffset, so the countdown resumes rather than counting
        // the gap.
        assertTrue(GameScreen.pauseOffset >= 2000);
        Phone.sleep(2000);
        assertEquals(0, game.phase);
        Phone.await(() -> game.phase == 1, 4000);
    }
}

/*
 * Drives a career of ambulance and delivery jobs through Phone by pressing keys, then checks the
 * game's static state. Phone.start runs once for the class, and the methods run in name order, so
 * each test carries on from the screen or race the one before left. Test a reaches a running race,
 * b to d play it out, e plays the next job, and f to h each start their own race. Jobs are
 * finished by moving the player onto the route's zone midpoints with Phone.placeCar instead of
 * driving there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career, mode 1 (the ambulance: patients and the hospital) and mode 0 (deliveries). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    // Zone midpoints on mode 1's route: a patient, the hospital, a patient, the hospital.
    private static final int[][] AMBULANCE_ROUTE = {{360, 56}, {360, 264}, {360, 472}, {360, 264}};

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void a_trackListAndBriefingLeadToTheCountdown() {
        Phone.toMenuEntry(0);
        Phone.press(Phone.FIRE, 7);
        // Right and left switch the track list between mode 1 and mode 0 and back.
        assertEquals(1, Phone.game().mode);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.game().mode);
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.game().mode);
        // Track 2 is locked.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Fire on the locked track leaves the state at 7, so the list stays open.
        assertEquals(7, GameState.state);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.SOFT_RIGHT, 7);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.FIRE, 6);
        Phone.await(() -> GameState.state == 20, 5000);
        assertEquals(4, Phone.game().loadState);
        Phone.press(Phone.FIRE, 5);
        // The phase stays 0 for at least 2 s, then must reach 1 within the next 3 s. That wait is
        // the countdown before the race.
        assertEquals(0, Phone.game().phase);
        Phone.sleep(2000);
        assertEquals(0, Phone.game().phase);
        Phone.await(() -> Phone.game().phase == 1, 3000);
    }

    @Test
    public void b_drivingPicksUpTimeAndPassesAZone() {
        GameLevel game = Phone.game();
        PlayerCar car = game.playerCar;
        // Reversing west, the car meets the city's edge at x 32 and stays on the road.
        Phone.hold(Phone.DOWN, 5000);
        // posX is 16.16 fixed point, so shifting by 16 gives the car's x in pixels.
        int x = car.posX >> 16;
        assertTrue("x " + x, x >= 32 && x < 64);
        // The road runs east over a pickup (+1.5 s) to the first patient.
        Phone.canvas().keyPressed(Phone.UP);
        Phone.await(() -> "+1.5s".equals(MapRenderer.statusText), 8000);
        Phone.await(() -> car.zonesTaken == 1, 10000);
        Phone.canvas().keyReleased(Phone.UP);
        Phone.sleep(100);
        // 3000000 equals the first car's top speed in carSpecs. With no key held, update leaves
        // slipSpeed as it was, so the speed stays at that cap instead of falling.
        assertEquals(3000000, car.forwardSpeed);
        assertTrue(MapRenderer.viewX > 0);
        assertTrue(GameState.hintTimer > 0);
        assertEquals(1, car.routeIndex);
        // Each press of pound flips whether the HUD is drawn.
        Phone.press(Phone.POUND);
        assertFalse(MapRenderer.hudVisible);
        Phone.press(Phone.POUND);
        assertTrue(MapRenderer.hudVisible);
    }

    @Test
    public void c_trafficFollowsTheRoadAndSpinsWhenHit() {
        CarBody traffic = Phone.game().player;
        // Stopped short of the city's east edge, so the road ahead has room for traffic.
        Phone.hold(Phone.DOWN, 400);
        // A car wrecked on the drive here stays while it is in view; it is cleared for a fresh one.
        Phone.await(() -> {
            // This runs on every poll, so a car that reaches tire state 3 while being watched is
            // dropped, and only a fresh skidding car ends the wait.
            traffic.skidding &= traffic.tireState != 3;
            return traffic.skidding && traffic.tireState == 1;
        }, 10000);
        // The wait below ends as soon as this combined value changes, which shows the car has
        // moved on.
        int tile = traffic.wheelBase + traffic.trackWidth * 46;
        Phone.await(() -> traffic.wheelBase + traffic.trackWidth * 46 != tile, 3000);
        assertEquals(40, CarBody.currentTrack.getTile(traffic.wheelBase, traffic.trackWidth));
        Phone.await(() -> {
            // On each poll the player is pinned 2 px east of the traffic car (2 << 16 in 16.16),
            // until the hit sets tire state 3.
            Phone.game().playerCar.posX = traffic.posX + (2 << 16);
            Phone.game().playerCar.posY = traffic.posY;
            return traffic.tireState == 3;
        }, 2000);
        int spin = traffic.driftCount;
        Phone.await(() -> traffic.driftCount != spin, 1000);
    }

    @Test
    public void d_aWinRanksThePlayerFirstAndAdvancesTheCareer() {
        GameLevel game = Phone.game();
        // The opponent takes 3 zones, more than the player's 2 jobs at the end.
        Phone.await(() -> GameState.enemies[0].zonesTaken == 3, 90000);
        for (int i = 1; i < 4; i++) {
            // Index 0 is skipped because the first patient was already taken in test b.
            Phone.placeCar(AMBULANCE_ROUTE[i][0], AMBULANCE_ROUTE[i][1]);
        }
        Phone.sleep(700);
        assertEquals(2, game.phase);
        assertSame(game.playerCar, game.actors[0]);
        // mode 1 counts a patient and the hospital as one job.
        assertEquals(2, game.playerCar.zonesTaken);
        assertEquals(3, GameState.enemies[0].zonesTaken);
        // The score is the time taken of the track's 150 s.
        assertEquals((150000 - game.timeLeft) / 10, game.score);
        Phone.press(Phone.FIRE, 17);
        assertEquals(2, GameState.progress[1][0]);
        assertEquals(1, game.variant);
        Phone.press(Phone.FIRE, 7);
        // The win has already been saved, so loadGame restores 2 over this in-memory change.
        GameState.progress[1][0] = 1;
        GameState.loadGame();
        assertEquals(2, GameState.progress[1][0]);
    }

    @Test
    public void e_winningBothFirstJobsUnlocksACar() {
        assertTrue(GameState.locked[1]);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.FIRE, 6);
        Phone.raceAfterLoading();
        for (int[] zone : AMBULANCE_ROUTE) {
            Phone.placeCar(zone[0], zone[1]);
        }
        Phone.sleep(700);
        Phone.press(Phone.FIRE, 18);
        // Once progress[1][0] and progress[1][1] both hold 2, advanceProgress clears locked[1] and
        // sets progress[1][2] to 1, which these two asserts check.
        assertFalse(GameState.locked[1]);
        assertEquals(1, GameState.progress[1][2]);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.FIRE, 7);
    }

    @Test
    public void f_opponentsStartApartFollowTheirRoutesAndCanWin() {
        Phone.startRace(0, 2);
        GameLevel game = Phone.game();
        assertEquals(2, GameState.enemyCount);
        Enemy first = GameState.enemies[0];
        Enemy second = GameState.enemies[1];
        int secondX = second.posX;
        Phone.await(() -> first.posX >> 16 > 76, 1000);
        // The second opponent still sits where it started while the first has moved.
        assertEquals(secondX, second.posX);
        Phone.await(() -> first.zonesTaken == RouteZones.routeLength || second.zonesTaken == RouteZones.routeLength, 90000);
        for (int[] zone : AMBULANCE_ROUTE) {
            Phone.placeCar(zone[0], zone[1]);
        }
        Phone.sleep(700);
        // Here an opponent finished first, so the race ends in phase 3 and another car leads
        // actors, unlike the phase 2 finish in test d.
        assertEquals(3, game.phase);
        assertNotEquals(game.playerCar, game.actors[0]);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.FIRE, 7);
    }

    @Test
    public void g_aTimedJobEndsWhenTheClockRunsOut() {
        Phone.startRace(0, 0);
        Phone.await(() -> {
            // Math.min caps the clock at 300 on every poll without raising it, so the job times
            // out within the wait.
            Phone.game().timeLeft = Math.min(Phone.game().timeLeft, 300);
            return Phone.game().phase == 3;
        }, 2000);
        Phone.sleep(200);
        Phone.press(Phone.FIRE, 17);
        Phone.press(Phone.FIRE, 7);
    }

    @Test
    public void h_retryFromThePauseMenuStartsAFreshRace() {
        Phone.startRace(0, 2);
        Phone.await(() -> GameState.enemies[0].zonesTaken == RouteZones.routeLength
                || GameState.enemies[1].zonesTaken == RouteZones.routeLength, 90000);
        // Fire opens the pause menu, and down then fire picks retry.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE, 6);
        Phone.raceAfterLoading();
        for (int[] zone : AMBULANCE_ROUTE) {
            Phone.placeCar(zone[0], zone[1]);
        }
        Phone.sleep(700);
        // Phase 2 shows that the opponents' finished routes did not carry over into the retried
        // race.
        assertEquals(2, Phone.game().phase);
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceStartTest {
    /** The first race after the start takes the zones beside the view's first block. */
    @Test
    public void theFirstRaceCountsTheZoneNextToTheStart() {
        Phone.start();
        // As a saved game that has the race mode unlocked loads it.
        GameState.progress[2][0] = 1;
        Phone.startRace(2, 0);
        Phone.cross(360, 56, 10, 0);
        assertEquals(1, Phone.game().playerCar.zonesTaken);
    }
}

/**
 * An opponent car. think() steers it from one route point to the next at a pace taken from its
 * carSpecs row (carIndex). GameLevel moves it, captures its zones and records its trail.
 */
public final class Enemy extends Car {
    // Ticks left before the car starts, set when the race starts.
    public int waitTimer;
    // think() calls since GameLevel last recorded the trail.
    public int tickCount;
    public short[] trailX = new short[40];
    public short[] trailY = new short[40];
    public short[] trailLen = new short[40];
    public int trailCount;
    public int driftCount;
    public int trailDelay;
    // Route points in pixels, and the index of the one the car drives to.
    private short[] routeX;
    private short[] routeY;
    private int next;

    public void set(int type, int level) {
        driverId = type;
    }

    /**
     * restart sends the car to the first point again and clears its trail.
     */
    public void setRoute(short[] x, short[] y, boolean restart) {
        routeX = x;
        routeY = y;
        if (restart) {
            next = 0;
            trailCount = 0;
            driftCount = 0;
            tickCount = 0;
        }
    }

    public void think() {
        tickCount++;
        // A point within 12 px counts as reached. After the last point the car stops.
        while (next < routeX.length) {
            int dx = routeX[next] - (posX >> 16);
            int dy = routeY[next] - (posY >> 16);
            if (dx * dx + dy * dy > 144) {
                break;
            }
            next++;
        }
        if (next >= routeX.length) {
            setOffset(0, 0);
            return;
        }
        // Angle 4 is up the screen, so the screen's dy is negated.
        int wanted = TrigTable.directionOf(routeX[next] - (posX >> 16), (posY >> 16) - routeY[next]);
        int turn = (wanted - angle) & 15;
        // Three quarters of the car's top speed, halved while it turns one step a tick the shorter
        // way round.
        int pace = GameState.carSpecs[carIndex][0] / 4 * 3;
        if (turn != 0) {
            angle = (angle + (turn < 8 ? 1 : 15)) & 15;
            pace >>= 1;
        }
        setOffset((pace >> 8) * TrigTable.COS_TABLE[angle], -(pace >> 8) * TrigTable.SIN_TABLE[angle]);
    }
}

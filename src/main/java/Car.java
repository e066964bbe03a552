/**
 * Holds a car's position, 16-step heading and size, and precomputes per-heading fixed-point
 * projections of its half length and half width from TrigTable, so updateScreenPosition only
 * combines table entries. reset places the car and refreshes that result.
 */
public class Car {
    public int worldWidth = 655360; // Car width
    public int worldHeight = 1048576; // Car length
    public int posX;
    public int posY;
    public int angle; // 0-15 direction
    protected int angleShifted; // angle << 16 (fixed point)
    public int offsetX;
    public int offsetY;
    public int screenX;
    public int screenY;
    public int image;

    public final int[] cosTable = new int[16]; // Precomputed cos
    public final int[] sinTable = new int[16]; // Precomputed sin

    public int gear;
    public int brake;
    public int carIndex;
    private int[] halfWidthSin = new int[16]; // (worldWidth/2) * sin
    private int[] halfWidthCos = new int[16]; // (worldWidth/2) * cos
    public int zonesTaken;
    public int routeIndex;
    public boolean drifting;
    // The opponent's driver, set by Enemy.set; the results table names it as carNames[driverId >> 1].
    public int driverId;

    /**
     * Picks signs by quarter of the 16 headings and adds the half-length and half-width
     * projections, so angle must be 0-15. At angle 0, screenX = 524288 + 0 and screenY = -0 +
     * 327680.
     */
    public final void updateScreenPosition() {
        if (angle < 4) {
            screenX = cosTable[angle] + halfWidthSin[angle];
            screenY = -sinTable[angle] + halfWidthCos[angle];
        } else if (angle < 8) {
            screenX = -cosTable[angle] + halfWidthSin[angle];
            screenY = -sinTable[angle] - halfWidthCos[angle];
        } else if (angle < 12) {
            screenX = -cosTable[angle] - halfWidthSin[angle];
            screenY = sinTable[angle] - halfWidthCos[angle];
        } else {
            screenX = cosTable[angle] - halfWidthSin[angle];
            screenY = sinTable[angle] + halfWidthCos[angle];
        }
    }

    /**
     * TrigTable entries are scaled by 256, so >> 8 leaves half the size times cosine or sine. For
     * step 0, cosTable[0] = 524288 * 256 >> 8 = 524288. sinTable is stored negated.
     */
    public Car() {
        for (int i = 0; i < 16; i++) {
            cosTable[i] = (worldHeight / 2 * TrigTable.COS_TABLE[i]) >> 8;
            sinTable[i] = -((worldHeight / 2 * TrigTable.SIN_TABLE[i]) >> 8);
            halfWidthSin[i] = (worldWidth / 2 * TrigTable.SIN_TABLE[i]) >> 8;
            halfWidthCos[i] = (worldWidth / 2 * TrigTable.COS_TABLE[i]) >> 8;
        }
    }

    public void reset(int x, int y, int angle) {
        this.posX = x;
        this.posY = y;
        this.angle = angle;
        // Keeps the fixed-point copy in step with angle, which must be 0-15 for the call below.
        this.angleShifted = angle << 16;
        updateScreenPosition();
        offsetX = 0;
        offsetY = 0;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }
}

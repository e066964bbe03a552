/**
 * Adds per-car handling fields, a shared current track and static bounds to Car. setDirection
 * stores a 16-step heading as angle and frame, and derives two coarse axis signs from it.
 */
public final class CarBody extends Car {
    public short wheelBase;
    public byte lateralGrip;
    public byte longitudinalGrip;
    public int mass;
    public int inertia;
    public short trackWidth;
    public byte frameIndex; // direction frame 0-15
    public int driftTime;
    public int driftCount;


    public int tireState;
    public boolean skidding = false;
    public static TileMap currentTrack;
    static int minX, minY, maxX, maxY;
    static boolean inBounds;

    public CarBody() {
        image = 11;
        gear = -1;
    }

    // Sets the direction and its coarse signs along both axes (-1, 0 or 1).
    void setDirection(int direction) {
        angle = direction;
        frameIndex = (byte) direction;
        
        // Steps 0-2 and 14-15 give lateralGrip 1, steps 6-10 give -1, and the rest give 0.
        // Direction 4 gives lateralGrip 0 and longitudinalGrip -1.
        if (angle > 2 && angle < 14) {
            if (angle >= 6 && angle <= 10) { 
                lateralGrip = -1;
             } else { 
                lateralGrip = 0;
            }
        }else{
            lateralGrip = 1;
        }

        if (angle >= 2 && angle <= 6) {
            longitudinalGrip = -1;
        } else {if (angle >= 10 && angle <= 14) {
             longitudinalGrip = 1;
        } else {      
                longitudinalGrip = 0;
            }
        }
    }
}

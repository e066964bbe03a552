/*
 * Tracks line-segment or point zones, the ordered route through them, and per-zone bit flags
 * recording which gears may still capture each zone. loadZones reads the zones and regroups them
 * by the grid cell of their midpoint. loadRoute reads route entries as stream-order indices, and
 * setupRoute must then run to convert them through zoneIndex and set the flags of route zones.
 * tryCapture tests a car against eligible zones through checkHit, which clears the gear's bit on a
 * hit, while findNearest and captures update target. All state is static and shared by every
 * caller.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class RouteZones {
    public static int hitTolerance;
    private static int zoneCount;
    public static int[] zoneX1;
    public static int[] zoneY1;
    public static int[] zoneX2;
    public static int[] zoneY2;
    /**
     * Bit n set means the zone can still be captured with gear n; setupRoute sets the low numTeams
     * bits on route zones and checkHit removes a bit on a hit.
     */
    public static int[] zoneFlags;
    /**
     * Maps a zone's position in the stream to its position in the cell-sorted arrays; loadZones
     * fills it and setupRoute reads it.
     */
    private static int[] zoneIndex;
    public static int routeLength = 0;
    /**
     * Holds stream-order indices after loadRoute and cell-sorted positions after setupRoute.
     */
    public static int[] route;
    public static int target;
    private static int bestDistance;
    public static byte mode;
    public static byte shape;

    public static void clearFlags() {
        for (int i = 0; i < zoneFlags.length; i++) {
            zoneFlags[i] = 0;
        }
    }

    /**
     * Returns true and counts the capture on the car when a zone is taken; which zones are
     * candidates depends on mode and car.gear.
     */
    public static boolean tryCapture(Car car) {
        // In mode 1, while the car still has route zones left, car.routeIndex is its index into
        // route, and only that zone can be captured. Zones must be passed in order.
        if (mode != 1 || car.routeIndex >= routeLength) {
            if (mode == 0) {
                if (car.gear == 0) {
                    for (int i = 0; i < 4; i++) {
                        // With gear 0, only the zones in the four grid cells listed in visibleCells
                        // are searched. records gives each cell's first zone index and checkpoints
                        // gives its count.
                        int nextWaypoint = GameState.visibleCells[i];
                        for (int h = 0; h < GameState.cellZoneCount[nextWaypoint]; h++) {
                            int k = GameState.cellFirstZone[nextWaypoint] + h;
                            if ((zoneFlags[k] & 1) != 0 && checkHit(car, k, 0)) {
                                car.zonesTaken++;
                                return true;
                            }
                        }
                    }
                    return false;
                }
                // For a nonzero gear every loaded zone is scanned in sorted order, and the first
                // one whose bit for that gear is set and that checkHit accepts is taken.
                for (int i = 0; i < zoneCount; i++) {
                    if ((zoneFlags[i] & (1 << car.gear)) != 0 && checkHit(car, i, car.gear)) {
                        car.zonesTaken++;
                        return true;
                    }
                }
                return false;
            }
            // Other modes, and mode 1 once the car has finished the route, capture nothing.
            return false;
        }
        if (checkHit(car, route[car.routeIndex], car.gear)) {
            car.zonesTaken++;
            car.routeIndex++;
            // Only gear 0 moves the shared target along the route; after capturing route[2] with
            // routeLength 5, target becomes route[3].
            if (car.gear == 0 && car.routeIndex < routeLength) {
                target = route[car.routeIndex];
            }
            return true;
        }
        return false;
    }

    /**
     * Outside mode 1, or once the route is finished, target becomes the route zone with bit 0 set
     * that is closest by Manhattan distance to its first endpoint; with no such zone target is
     * left unchanged, and ties keep the earlier route entry because the comparison is strict.
     */
    public static void findNearest(Car car) {
        if (mode != 1 || car.routeIndex >= routeLength) {
            // Positions are 16.16 fixed point, so the shift keeps the integer part, e.g.
            // 0x00050000 becomes 5.
            int cx = car.posX >> 16;
            int cy = car.posY >> 16;
            bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < routeLength; i++) {
                int w = route[i];
                if ((zoneFlags[w] & 1) != 0) {
                    int dist = Math.abs(cx - zoneX1[w]) + Math.abs(cy - zoneY1[w]);
                    if (dist < bestDistance) {
                        target = w;
                        bestDistance = dist;
                    }
                }
            }
            return;
        }
        target = route[car.routeIndex];
    }

    /**
     * Shape 1 tests a square around the zone's midpoint; shape 0 needs the car to cross the
     * segment between two calls for the same zone, using car.brake and car.drifting to remember
     * the last zone and side.
     */
    private static boolean checkHit(Car car, int zone, int team) {
        int x1 = zoneX1[zone];
        int y1 = zoneY1[zone];
        int x2 = zoneX2[zone];
        int y2 = zoneY2[zone];
        if (shape == 1) {
            // point zones are tested against the segment's midpoint
            x1 = (x1 + x2) / 2;
            y1 = (y1 + y2) / 2;
            x2 = x1;
            y2 = y1;
        }
        int hit = 0;
        int carX = car.posX >> 16;
        int carY = car.posY >> 16;
        if (shape == 1) {
            // All bounds are strict: with hitTolerance 8 and midpoint x 100, car x must lie from
            // 93 to 107.
            if (carX > x1 - hitTolerance && carX < x1 + hitTolerance && carY > y1 - hitTolerance && carY < y1 + hitTolerance) {
                hit = 1;
            }
        } else if (shape == 0) {
            int xMin = Math.min(x1, x2);
            int yMin = Math.min(y1, y2);
            int xMax = Math.max(x1, x2);
            int yMax = Math.max(y1, y2);
            // A car outside the tolerance-widened bounding box returns here without updating its
            // remembered zone and side.
            if (carX < xMin - hitTolerance || carX > xMax + hitTolerance || carY < yMin - hitTolerance || carY > yMax + hitTolerance) {
                return false;
            }
            // a hit is registered when the car switches sides of the line segment
            int c = ((y1 - y2) * (carX - x1)) + ((x2 - x1) * (carY - y1));
            boolean side = c >= 0;
            // The stored zone and side are overwritten whether or not this is a hit, so testing
            // another zone in between starts the crossing test over.
            if (car.brake == zone && car.drifting != side) {
                hit = 1;
            }
            car.brake = zone;
            car.drifting = side;
        }
        if (hit != 0) {
            zoneFlags[zone] -= 1 << team;
            return true;
        }
        return false;
    }

    /**
     * This requires GameState.cellFirstZone and cellZoneCount to already be sized gridSize², as
     * TileMap.load does. Zones are grouped by the grid cell of their midpoint. For example, with
     * cellSize 128, midpoint (300,100) falls in cell gx=2, gy=0.
     */
    public static void loadZones(DataInputStream in, int gridSize, int cellSize, boolean adjacentAllowed) throws IOException {
        // The count is read first, then four signed shorts per zone.
        int count = in.readShort();
        int[] tmpX1 = new int[count];
        int[] tmpY1 = new int[count];
        int[] tmpX2 = new int[count];
        int[] tmpY2 = new int[count];
        for (int i = 0; i < count; i++) {
            tmpX1[i] = in.readShort();
            tmpY1[i] = in.readShort();
            tmpX2[i] = in.readShort();
            tmpY2[i] = in.readShort();
        }
        zoneX1 = new int[count];
        zoneY1 = new int[count];
        zoneX2 = new int[count];
        zoneY2 = new int[count];
        zoneFlags = new int[count];
        zoneIndex = new int[count];
        int idx = 0;
        // Cells are visited row by row and each pass appends the zones whose midpoint lies in that
        // cell, so each cell's zones form one contiguous slice; zones with a midpoint outside the
        // grid are dropped and zoneCount ends below count.
        for (int gy = 0; gy < gridSize; gy++) {
            for (int gx = 0; gx < gridSize; gx++) {
                GameState.cellFirstZone[(gy * gridSize) + gx] = idx;
                for (int i = 0; i < count; i++) {
                    int cx = (tmpX1[i] + tmpX2[i]) / 2;
                    int cy = (tmpY1[i] + tmpY2[i]) / 2;
                    if (cx >= gx * cellSize && cx < (gx + 1) * cellSize && cy >= gy * cellSize && cy < (gy + 1) * cellSize) {
                        if (adjacentAllowed) {
                            zoneX1[idx] = tmpX1[i];
                            zoneY1[idx] = tmpY1[i];
                            zoneX2[idx] = tmpX2[i];
                            zoneY2[idx] = tmpY2[i];
                        } else {
                            zoneX1[idx] = cx;
                            zoneY1[idx] = cy;
                            zoneX2[idx] = cx;
                            zoneY2[idx] = cy;
                        }
                        zoneFlags[idx] = 0;
                        zoneIndex[i] = idx;
                        idx++;
                    }
                }
                GameState.cellZoneCount[(gy * gridSize) + gx] = idx - GameState.cellFirstZone[(gy * gridSize) + gx];
            }
        }

        zoneCount = idx;
        target = 0;
    }

    /**
     * Entries are unsigned bytes naming zones in stream order, so at most 255 entries referring to
     * zones 0 to 255.
     */
    public static void loadRoute(DataInputStream in) throws IOException {
        int count = in.readUnsignedByte();
        route = new int[count];
        for (int i = 0; i < count; i++) {
            route[i] = in.readUnsignedByte();
        }
        routeLength = count;
    }

    /**
     * Rewrites route in place through zoneIndex, so it must run exactly once after each loadRoute.
     */
    public static void setupRoute(int numTeams) {
        for (int i = 0; i < route.length; i++) {
            route[i] = zoneIndex[route[i]];
        }
        for (int i2 = 0; i2 < zoneFlags.length; i2++) {
            zoneFlags[i2] = 0;
        }
        // For example numTeams 3 gives mask 7, letting gears 0 to 2 each capture every route zone
        // once.
        int teamMask = (1 << numTeams) - 1;
        for (int i3 = 0; i3 < routeLength; i3++) {
            zoneFlags[route[i3]] = teamMask;
        }
        if (mode == 1) {
            target = route[0];
        }
    }
}

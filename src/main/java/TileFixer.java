/**
 * normalizeTiles raises each tile value from 43 to 46 by steps of 2 until it reaches 47 or more
 * (43 to 47, 44 to 48), then resets MapRenderer.score and flagByte.
 */
public final class TileFixer {

    static byte[] bufferA = new byte[6];
    static byte[] bufferB = new byte[6];
    static byte[] bufferC = new byte[6];
    static byte flagByte = 0;
    static final short[] speedSteps = new short[]{150, 200};

    public static void normalizeTiles(TileMap map) {
        for (int i = 0; i < map.tiles.length; i++) {
            byte b = map.tiles[i];
            if (b >= 43) {
                while (b < 47) {
                    b += 2;
                }
                map.tiles[i] = b;
            }
        }
        MapRenderer.score = -1;
        flagByte = 0;
    }
}

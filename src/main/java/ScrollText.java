/*
 * Draws a block of text lines centred horizontally inside a fixed clip area and scrolls it
 * vertically. init stores the lines and sets scrollY, centring the block when it fits; paint draws
 * each line at baseY + scrollY plus its row offset; update shifts scrollY from key input or a slow
 * automatic drift, and does nothing when the block fit at init.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    static int scrollY;
    static long lastTick;
    static String[] lines;
    private static int lineCount;
    static int baseY;
    static int topMargin;
    private static boolean scrollable;

    static void init(String[] lines2, int lc) {
        lineCount = lc;
        lines = lines2;

        lastTick = System.currentTimeMillis();

        // Half the free height centres the block, e.g. topMargin 40 and 10 lines of height 20 give
        // (320 - 40 - 200) / 2 = 40.
        scrollY = 320 - topMargin - lineCount * GameState.mediumFont.getHeight();
        scrollY /= 2;
        if (scrollY >= 0) {
            scrollable = true;
        } else {
            scrollable = false;
            // Text taller than the space starts at offset 1.
            scrollY = 1;
        }
    }

    static void paint(Graphics g) {

        g.setFont(GameState.mediumFont);

        for (int i = 0; i < lineCount; i++) {
            // The length check comes first so empty lines never reach charAt; a leading '$' is
            // dropped and the line is drawn in the highlight colour, which is then reset.
            if (lines[i].length() != 0 && lines[i].charAt(0) == '$') {
                g.setClip(0, 30, 240, 270);
                g.setColor(16248684);
                g.drawString(lines[i].substring(1), 120, baseY + scrollY + i * g.getFont().getHeight(), 17);
                g.setColor(16777215);
            } else {
                g.setClip(0, 30, 240, 270);
                g.drawString(lines[i], 120, baseY + scrollY + i * g.getFont().getHeight(), 17);
            }
        }
    }

    static void update() {
        if (scrollable) {
            return;
        }
        int offset = 0;
        // Key 0 moves text down by half a line, clamped so scrollY never goes above 0.
        if (GameScreen.isKeyPending(0)) {
            if (scrollY <= 0) {
                offset = GameState.mediumFont.getHeight() / 2;
                if (scrollY + offset > 0) {
                    offset = -scrollY;
                }
            }
        } else {
            if (GameScreen.isKeyPending(1)) {
                offset = (-GameState.mediumFont.getHeight()) / 2;
            } else if (scrollY != 1 || System.currentTimeMillis() - lastTick > 1500) {
                offset = (-GameState.smallFont.getHeight()) / 4;
            }
            // Clamp so scrollY never drops below 320 - topMargin minus the block height.
            if (scrollY + offset < 320 - topMargin - (lineCount * GameState.mediumFont.getHeight())) {
                offset = (-scrollY) + (320 - topMargin) - (lineCount * GameState.mediumFont.getHeight());
            }
        }
        if (offset != 0) {
            MidiCanvas.pause(100L);
            scrollY += offset;
            lastTick = System.currentTimeMillis();
        }
    }
}

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lazily loaded cache of the files listed in imagePaths. An index is a position in that list and
 * must be in range.
 */
public final class ImageBank {
    /**
     * Slots 6 and 11 name the same file but are loaded and released separately.
     */
    private static final String[] imagePaths = {
            "/intro1.png", "/intro2.png", "/intro3.png",
            "/car_mini.png", "/car_ambulance.png", "/car_avalanche.png", "/car_majestic.png",
            "/car_mini2.png", "/car_ambulance2.png", "/car_avalanche2.png", "/car_majestic2.png",
            "/car_majestic.png", "/tiles_commun.png", "/crash.png", "/speed_bar.png", // 12 tiles_commun
            "/speed_unit.png", "/stopwatch.png", "/yellow_digits.png",
            "/checkpoint.png", "/checkpoint_deliv.png", "/checkpoint_para.png", "/checkpoint_icon.png",
            "/arrows.png", "/pattern.png", "/logo.png", "/icones_race.png",
            "/minimap_arrows.png",
            "/menu1.png", "/menu2.png", "/menu3.png", "/menu4.png", "/menu5.png", "/car_previews.png", "/tires.png", "/splash.png",
            "/map_preview.png", "/icones_mode.png", "/preview_ambulance.png", "/preview_mini.png", "/preview_avalanche.png", "/preview_majestic.png",
            "/mathilda.png", "/amelie.png"
    };

    private static Image[] images = new Image[imagePaths.length];
    static {
        for (int i = 0; i < imagePaths.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Loads on first use. If the file can't be read this returns null, and every later call tries
     * the load again.
     */
    public static Image getImage(int index) {
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    private static void loadImage(int index) {
        if (images[index] != null) {
            return;
        }

        String path = imagePaths[index];
        try {
            images[index] = Image.createImage(path);
        } catch (IOException e) {
            // A missing image stays null.
        }
    }

    /**
     * The next getImage for this index reads the file again. System.gc is only a request.
     */
    public static void releaseImage(int index) {
        images[index] = null;
        System.gc();
    }

	/**
	 * Draws a number with the digit strip (image 17), right-aligned in a field of
	 * digitCount cells.
	 *
	 * <p>Each glyph is 7 pixels wide at x offset digit*7 in the strip. Cells are drawn
	 * right to left, 6 pixels apart, and each is clipped before drawing so that only the
	 * wanted glyph shows.
	 *
	 * @param g          the graphics context to draw into
	 * @param value      the number to draw
	 * @param x          left pixel coordinate of the digit field
	 * @param y          top pixel coordinate of the digit field
	 * @param unusedArg3 unused
	 * @param unusedArg4 unused
	 * @param digitCount number of digit cells in the field
	 * @param fillZeros  whether leading empty cells get the zero glyph
	 */
	public static void drawNumber(Graphics g, int value, int x, int y, int unusedArg3, int unusedArg4, int digitCount, boolean fillZeros) {
		// The clip is left set to the last cell drawn, so callers must reset it before drawing
		// anything else.
		Image digitSheet = getImage(17);
		// Field width in pixels, e.g. 5 cells give 35.
		int savedW = digitCount * 7;

		// Establish clipping rectangle for the full digit field.
		g.setClip(x, y, savedW, digitSheet.getHeight());

		// Track the rightmost drawn column; initialized to the far right of the field.
		int cursorCol = x + (savedW - 1);
		int digitsDrawn = 0;
		int remaining = value;

		// The do-while draws at least one glyph, so 0 shows as "0". For example, 305 in 5 cells at
		// x=0 puts 5, 0 and 3 at x 28, 22 and 16. With fillZeros, zeros follow at 10 and 4, and
		// neighbouring cells overlap by one pixel.
		do {
			// Extract rightmost decimal digit and advance to the next higher power of ten.
			int rightmostDigit = remaining % 10;
			remaining /= 10;
			cursorCol -= 6;
			digitsDrawn++;
			// Clip to one 7-pixel cell to isolate this digit glyph in the sprite sheet.
			g.setClip(cursorCol, y, 7, digitSheet.getHeight());
			// Draw shifted left by (digit * 7) so the correct sprite sheet tile is visible.
			g.drawImage(digitSheet, cursorCol - rightmostDigit * 7, y, 20);
		} while (remaining > 0);

		// Pad remaining leading cells with zero glyphs if requested.
		if (fillZeros) {
			// Digits past digitCount are still drawn, left of x.
			for (int col = digitsDrawn; col < digitCount; col++) {
				cursorCol -= 6;
				g.setClip(cursorCol, y, 7, digitSheet.getHeight());
				// With no shift, the cell shows the glyph at strip position 0, the zero.
				g.drawImage(digitSheet, cursorCol, y, 20);
			}
		}
	}

	/**
	 * Loads the shared set. Slots already loaded are skipped, and released slots are read again.
	 */
	public static void preloadImages() {
			loadImage(12);
			loadImage(14);
			loadImage(16);
			loadImage(17);
			loadImage(21);
			loadImage(22);
			loadImage(23);
			loadImage(24);
			loadImage(25);
			loadImage(27);
			loadImage(28);
			loadImage(29);
			loadImage(30);
			loadImage(31);
            loadImage(37);
            loadImage(38);
            loadImage(39);
            loadImage(40);
			loadImage(35);
			loadImage(36);
			loadImage(41);
			loadImage(42);
		}
}

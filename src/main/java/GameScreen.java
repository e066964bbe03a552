/*
 * Paints each game stage onto a fixed 240x320 canvas and turns key and pointer events into boolean
 * slots that game logic polls. drawScreen is the entry point: it picks a stage from
 * GameState.state and hands off to helpers that build screens from sprite-sheet regions given as
 * {x, y, w, h} boxes. Text goes through wrapText, which fills the shared wrappedLines and
 * wrappedLineCount. drawWrappedText and ScrollText.init then read those, so the wrap has to come
 * first. Key events go through handleKey into keyDown and keyTapped, and consumeKey, isKeyPending
 * and pollDigit read them back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas. It draws every stage by switching on GameState.state and turns key and pointer
 * input into the slot flags below. Layout numbers assume a 240x320 screen.
 */
public final class GameScreen extends MidiCanvas {

    /**
     * Added to the remaining countdown in race phase 0 before it is turned into whole seconds.
     */
    static long pauseOffset = 0L;
    /**
     * Set to the current time in milliseconds when hideNotify pauses a race countdown.
     */
    static long hideTime = 0L;
    /**
     * Set by hideNotify. While it is true, showNotify leaves music off and race phase 4 shows the
     * pause title instead of the menu box.
     */
    static boolean paused;
    /**
     * MIDP game action codes UP, DOWN, LEFT, RIGHT and FIRE. handleKey uses a code's index here as
     * its slot, so slots 0 to 4 mean up, down, left, right and fire.
     */
    private static final int[] actionKeyCodes = { 1, 6, 2, 5, 8 };
    /**
     * Set by keyPressed and by pointer hotspots, not by key repeats. resetKeyState clears it.
     */
    static boolean anyKeyPressed;
    /**
     * Canvas size used for layout and full-screen fills. The constructor also derives cellSize
     * from it.
     */
    int width = 240;
    int height = 320;
    /**
     * Built in the constructor. Stage 5 centres it on the player's car every frame before drawing.
     */
    MapRenderer world;
    /**
     * Reused by each formatTime call, which empties it first.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Level state whose phase and mode choose what stages 5, 7 and 17 draw.
     */
    GameLevel state;
    /**
     * Eight slots: true while the key is held. A release sets the slot false and consumeKey clears
     * it.
     */
    private static boolean[] keyDown;
    /**
     * Eight slots latched true on each press or repeat. A release leaves them set, and only
     * consumeKey or resetKeyState clears them.
     */
    static boolean[] keyTapped;
    /**
     * Indexed by key code minus 48, so '0' is index 0. handleKey sets an entry on a press, and
     * pollDigit clears it.
     */
    private static boolean[] digitDown;
    private static boolean[] digitTapped;
    /**
     * Output of wrapText, with room for 25 lines. Only the first wrappedLineCount entries belong
     * to the latest wrap.
     */
    static String[] wrappedLines = new String[25];
    static int wrappedLineCount;
    /**
     * uiStrings index that stage 18 wraps and shows.
     */
    public static int selection = -1;
    /**
     * Scratch array for wrapMessages. That method allocates it, hands it to ScrollText.init and
     * then drops it.
     */
    static private String[] textLines;
    /**
     * Each box is {x, y, width, height} within a sprite sheet, passed to drawSprite to cut out
     * that region.
     */
    private static int cursorBox[] = { 0, 0, 16, 16 };
    private static int slotBox[] = { 16, 0, 16, 16 };
    private static int altSlotBox[] = { 32, 0, 16, 16 };
    public static int animFrame = 0;
    private static int headerBox[] = { 0, 0, 240, 46 };
    private static int panelBox[] = { 145, 0, 8, 6 };
    private static int tabLeftBox[] = { 87, 0, 13, 30 };
    private static int tabMidBox[] = { 77, 0, 10, 30 };
    private static int tabRightBox[] = { 34, 0, 10, 30 };
    private static int tabLeftSelBox[] = { 21, 0, 13, 30 };
    private static int tabMidSelBox[] = { 11, 0, 10, 30 };
    private static int tabRightSelBox[] = { 0, 0, 10, 30 };
    private static int arrowLeftBox[] = { 100, 4, 17, 20 };
    private static int arrowRightBox[] = { 54, 4, 18, 20 };
    private static int scrollArrowBox[] = { 72, 0, 5, 22 };
    /**
     * One star sprite per mode, picked by state.mode on the detail screen.
     */
    private static int starBoxes[][] = { { 0, 0, 32, 32 }, { 32, 0, 32, 32 }, { 64, 0, 32, 32 }, { 96, 0, 32, 32 } };
    private static int barEndBox[] = { 44, 0, 10, 25 };
    /**
     * The same array object as tabMidSelBox, so both name one region of image 30.
     */
    private static int barMidBox[] = tabMidSelBox;
    private static int titleCapBox[] = { 0, 0, 10, 22 };
    private static int titleEndBox[] = { 20, 0, 7, 22 };
    private static int titleMidBox[] = { 10, 0, 10, 22 };
    /**
     * Lock icons for the loading screen's four progress slots. lockedBox marks slots beyond
     * loadState.
     */
    private static int lockedBox[] = { 131, 0, 14, 14 };
    private static int unlockedBox[] = { 117, 0, 14, 14 };
    /**
     * Set in the static block from the fonts: the small-font line height, the medium-font line
     * height, and the medium height minus 1.
     */
    private static final int rowHeight;
    static final int fontHeight;
    public static final int fontSpacing;

    public GameScreen() {
        // Allocates the key arrays before any key event can reach handleKey.
        resetKeyState();
        // Rounds the larger screen side up to the next multiple of 16, always adding 16 even on an
        // exact multiple. Shift binds looser than +, so for 320 this is ((320 >> 4) + 1) << 4 = 21
        // << 4 = 336.
        GameState.cellSize = width >= height ? (width >> 4) + 1 << 4 : (height >> 4) + 1 << 4;
        world = new MapRenderer();
        setFullScreenMode(true);
    }

    /**
     * Reports a slot held or tapped since it was last consumed, without clearing it.
     */
    static boolean isKeyPending(int key) {
        if (keyDown[key] || keyTapped[key]) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the slot was held or tapped, then clears both flags. A key still held
     * therefore reads false on the next call until a repeat or a new press sets it again.
     */
    public static boolean consumeKey(int key) {
        boolean pressed = keyDown[key] || keyTapped[key];
        if (pressed) {
            keyDown[key] = false;
            keyTapped[key] = false;
        }
        return pressed;
    }

    /**
     * Scans '0' to '9' and returns the character code of the lowest pending digit, clearing only
     * that digit. It returns -1 when none is pending, so several pending digits need several
     * calls.
     */
    public static int pollDigit() {
        for (int digit = 48; digit <= 57; digit++) {
            if (digitDown[digit - 48] || digitTapped[digit - 48]) {
                digitDown[digit - 48] = false;
                digitTapped[digit - 48] = false;
                return digit;
            }
        }
        return -1;
    }

    final void fillBackground(Graphics graphics, int color) {
        // Resets the clip first, because sprite and text helpers leave narrower clips behind.
        graphics.setClip(0, 0, width, height);
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }

    protected final void drawScreen(Graphics graphics) {
        // Skips painting while the canvas is not on screen.
        if (!isShown()) {
            return;
        }
        // Stages 0, 5, 6 and 20 skip the default dark fill. Stages 6 and 20 paint their own
        // background, stage 5 draws the map or results over the view, and stage 0 draws nothing.
        if (GameState.state != 5 && GameState.state != 6 && GameState.state != 20 && GameState.state != 0) {
            fillBackground(graphics, 1055317);
        }
        switch (GameState.state) {
        // Stages 0 and 14 and any unknown stage draw nothing, so the last frame stays on screen.
        case 0:
        case 14:
        default:
            break;

        case 20:
        case 6:
            drawLoadingScreen(graphics);
            break;

        case 17: {
            GameScreen gs = this;
            // Stage 17 passes clipEdge as true and shows the right-hand label 27 only in phase 0.
            // Its header takes carNames entry 0 in mode 0 and entry 3 in any other mode.
            gs.drawScreenFrame(graphics, true, -1, gs.state.phase == 0 ? 27 : -1, 22);
            int game1Id = (gs.state.mode == 0) ? 0 : 3;
            gs.drawHeader(graphics, GameState.carNames[game1Id]);
            String text = null;
            GameScreen gs2 = gs;
            int caption = gs2.width - 20;
            int cy = headerBox[3];
            // The phase picks which uiStrings table selectedTrack offsets into: musicIds in phase
            // 2, soundIds in phase 0 and effectIds otherwise. Each table is indexed by mode.
            switch (gs2.state.phase) {
            case 2:
                text = GameData.uiStrings[GameData.musicIds[gs2.state.mode] + GameState.selectedTrack];
                break;

            case 0:
                text = GameData.uiStrings[GameData.soundIds[gs2.state.mode] + GameState.selectedTrack];
                break;

            case 1:
            default:
                text = GameData.uiStrings[GameData.effectIds[gs2.state.mode] + GameState.selectedTrack];
                break;
            }
            Image image = ImageBank.getImage(gs2.state.mode == 0 ? 41 : 42);
            graphics.setClip(0, 0, gs2.width, gs2.height);
            // Anchor 17 is TOP|HCENTER. The image is centred on caption / 2, which is 110 on a
            // 240-wide screen, not 120.
            graphics.drawImage(image, caption / 2, cy, 17);
            int ty = cy + image.getHeight() + 2;
            graphics.setColor(16777215);
            wrapText(text, caption + 2);
            GameState.mediumFont.getHeight();
            // Clips the wrapped text to three medium-font lines under the image, so any further
            // lines are cut off.
            graphics.setClip(0, ty, gs2.width, 3 * GameState.mediumFont.getHeight());
            gs2.drawWrappedText(graphics, caption / 2, ty, 17);
            graphics.setClip(0, 0, gs2.width, gs2.height);
            break;
        }

        case 18: {
            GameScreen gs1 = this;
            // Stage 18 wraps uiStrings[selection] to width - 20 and centres it at x 110, starting
            // at y 75.
            graphics.setColor(16777215);
            gs1.drawScreenFrame(graphics, false, 59, -1, 22);
            GameScreen gs3 = gs1;
            int width3 = gs3.width - 20;
            graphics.setColor(16777215);
            wrapText(GameData.uiStrings[selection], width3);
            gs1.drawWrappedText(graphics, width3 / 2, 75, 17);
            break;
        }

        case 16: {
            GameScreen gs2 = this;
            // Image 34 fills from the top-left corner, and image 24 is centred at the top. The
            // prompt uses anchor 24, TOP|RIGHT, so it sits against the right edge, fontHeight + 8
            // pixels above the bottom.
            graphics.drawImage(ImageBank.getImage(34), 0, 0, 20);
            graphics.drawImage(ImageBank.getImage(24), gs2.width / 2, 3, 17);
            // Bit 2 of frameCount turns the prompt on and off, so it blinks as frameCount advances.
            if ((GameState.frameCount >> 2 & 1) != 0) {
                graphics.setColor(16777215);
                graphics.setFont(GameState.mediumFont);
                graphics.drawString(GameData.uiStrings[1], gs2.width, gs2.height - fontHeight - 8, 24);
            }
            break;
        }

        case 10: {
            GameScreen gs3 = this;
            graphics.setColor(16777215);
            // The scroll text is painted before the frame, so the header and bottom bar cover any
            // text that scrolls under them.
            ScrollText.paint(graphics);
            gs3.drawScreenFrame(graphics, false, 7, 27, -1);
            break;
        }

        case 1:
        case 3: {
            GameScreen gs4 = this;
            // Stages 1 and 3 show black scroll text on a plain white screen, with no header or
            // bar.
            gs4.fillBackground(graphics, 16777215);
            graphics.setColor(0);
            ScrollText.paint(graphics);
            break;
        }

        case 2: {
            GameScreen gs = this;
            gs.fillBackground(graphics, 16777215);
            // A new splash image every 1500 ms after stateStartTime, held on the last one.
            // For example, 4000 ms in gives frame 2.
            int frame = (int) ((System.currentTimeMillis() - GameState.stateStartTime) / 1500L);
            if (frame >= GameState.splashImages.length) {
                frame = GameState.splashImages.length - 1;
            }
            Image splash = ImageBank.getImage(GameState.splashImages[frame]);
            graphics.drawImage(splash, gs.width / 2, gs.height / 2, 3);
            break;
        }

        case 4:
            drawMainMenu(graphics);
            break;

        case 5: {
            // Centres the view on the player and refreshes visibleCells before drawLayer reads
            // them later in this case.
            world.centerOn(state.playerCar);
            updateCursorTile();
            MapRenderer renderer = world;
            Graphics graphics2 = graphics;
            // In phases 2 and 3, once bonusTimer is down to 0 or below, the results table replaces
            // the map and the method returns early. Otherwise control falls through to the map
            // drawing.
            switch (renderer.game.phase) {
            case 2:
            case 3:
                if (renderer.game.bonusTimer <= 0) {
                    // race results table
                    graphics2.setColor(0);
                    graphics2.fillRect(0, 0, 240, 320);
                    int titleY = 0;
                    // The career modes move the title down 20 pixels.
                    if (renderer.game.isBeginner()) {
                        titleY += 20;
                    }
                    int rowY;
                    // Phase 2 takes its title from laneOffsets and phase 3 from laneSpeeds, the
                    // latter in red. Modes 2 and 3 add two rows, this run's score and the best
                    // time, read from bestTimes row 1 for mode 2 and row 0 for mode 3.
                    if (renderer.game.phase == 2) {
                        drawOutlinedText(graphics2, MapRenderer.viewWidth / 2, titleY, GameData.uiStrings[GameData.laneOffsets[renderer.game.mode]], 16248684, GameState.largeFont, 1);
                        rowY = titleY + GameState.largeFont.getHeight();
                        if (renderer.game.mode == 2 || renderer.game.mode == 3) {
                            // Times are drawn at timeX + 2, that is viewWidth - 4, with TOP|RIGHT
                            // anchoring, so they end 4 pixels from the edge.
                            int timeX = MapRenderer.viewWidth - 6;
                            rowY -= 2;
                            drawShadowedText(graphics2, 4, rowY, GameData.uiStrings[75], 16248684, GameState.mediumFont, 20);
                            drawShadowedText(graphics2, timeX + 2, rowY, formatTime(renderer.game.score), 16777215, GameState.mediumFont, 24);
                            int bestY = rowY + fontHeight;
                            drawShadowedText(graphics2, 4, bestY, GameData.uiStrings[76], 16248684, GameState.mediumFont, 20);
                            drawShadowedText(graphics2, timeX + 2, bestY, formatTime(GameState.bestTimes[renderer.game.mode == 2 ? 1 : 0][GameState.selectedTrack]), 16777215, GameState.mediumFont, 24);
                            rowY = bestY + fontHeight;
                        }
                    } else {
                        drawOutlinedText(graphics2, MapRenderer.viewWidth / 2, titleY, GameData.uiStrings[GameData.laneSpeeds[renderer.game.mode]], 16711680, GameState.largeFont, 1);
                        rowY = titleY + GameState.largeFont.getHeight();
                    }
                    int tableWidth = MapRenderer.viewWidth;
                    // tableWidth equals viewWidth, so margin is 0 and the three columns sit at x
                    // 2, at the centre and at viewWidth - 2.
                    int margin = (MapRenderer.viewWidth - tableWidth) / 2;
                    drawShadowedText(graphics2, margin + 2, rowY, GameData.uiStrings[32], 16251046, GameState.mediumFont, 20);
                    // The middle column header is a fixed literal rather than a uiStrings entry.
                    drawShadowedText(graphics2, MapRenderer.viewWidth / 2, rowY, "玩家", 16251046, GameState.mediumFont, 17);
                    drawShadowedText(graphics2, MapRenderer.viewWidth - margin - 2, rowY, GameData.uiStrings[34], 16251046, GameState.mediumFont, 24);
                    // Rows start one medium-font height minus 1 below the header row, and each
                    // later row is 2 pixels tighter than the font height.
                    int lineY = rowY + (GameState.mediumFont.getHeight() - 1);
                    // The ranking holds enemyCount + 1 cars, which is every AI car plus the
                    // player's car.
                    for (int place = 0; place < GameState.enemyCount + 1; place++) {
                        // actors is read in order as the ranking. Its entry at place is shown as
                        // place + 1, with the car's zonesTaken in the right column.
                        Car car = renderer.game.actors[place];
                        String name;
                        if (car == renderer.game.playerCar) {
                            // An empty player name falls back to uiStrings[33].
                            if (GameState.playerName.getText().equals("")) {
                                name = GameData.uiStrings[33];
                            } else {
                                name = GameState.playerName.getText();
                            }
                        } else {
                            // driverId >> 1 makes two driver ids share each name. For example, ids
                            // 4 and 5 both give carNames[2].
                            name = GameState.carNames[car.driverId >> 1];
                        }
                        drawShadowedText(graphics2, margin + 2 + 5, lineY, new StringBuffer().append(place + 1).toString(), 16777215, GameState.mediumFont, 20);
                        // the player's name blinks
                        if (car != renderer.game.playerCar || (GameState.frameCount & 4) == 0) {
                            drawShadowedText(graphics2, MapRenderer.viewWidth / 2, lineY, name, 16777215, GameState.mediumFont, 17);
                        }
                        drawShadowedText(graphics2, MapRenderer.viewWidth - margin - 2 - 5, lineY, new StringBuffer().append(car.zonesTaken).toString(), 16777215, GameState.mediumFont, 24);
                        lineY += GameState.mediumFont.getHeight() - 2;
                    }
                    // Draws the bottom bar only if the rows ended above 320 - fontSpacing, so it
                    // never covers a row. The right label 23 appears only in phase 3 outside the
                    // career modes.
                    if (lineY < 320 - fontSpacing) {
                        drawTitleBar(graphics2, 22, renderer.game.phase != 2 && !renderer.game.isBeginner() ? 23 : -1);
                    }
                    return;
                }
                break;

            default:
                break;
            }
            // Advances the renderer's own counter once per drawn map frame, before drawMap.
            renderer.state++;
            renderer.drawMap(graphics2);
            // Positions are 16.16 fixed point, so >> 16 gives pixels, and 589824 is 9 << 16, a
            // 9-pixel offset. heading comes from the change in x and the negated change in y since
            // the last frame. Its value mod 8 times 16 selects one of eight 16-pixel frames in
            // icon 33.
            if (Math.abs(renderer.game.playerCar.lateralSpeed) > 2000000) {
                int icon = 33;
                int iconX = renderer.game.playerCar.posX - 589824 >> 16;
                int iconY = (renderer.game.playerCar.posY - 589824 >> 16) + 9 - 2;
                int heading = TrigTable.directionOf(renderer.game.playerCar.posX - renderer.frameCount >> 16, renderer.elapsed - renderer.game.playerCar.posY >> 16) % 8;
                renderer.drawWrappedTile(ImageBank.getImage(icon), iconX, iconY, 16, 16, heading << 4, 0);
            }
            // Stores this frame's player position in these two renderer fields, so the next
            // frame's heading reflects the movement since now.
            renderer.frameCount = renderer.game.playerCar.posX;
            renderer.elapsed = renderer.game.playerCar.posY;
            if (MapRenderer.dirtyCount > 0) {
                renderer.redrawDirtyTiles();
            }
            if (renderer.game.player.skidding) {
                MapRenderer.drawIcon(graphics2, renderer.game.player);
            }
            // An AI car is drawn only when its centre is within 18 pixels of the view on some
            // side, so cars partly in view still appear. The player's car is drawn after them, on
            // top.
            int index = 0;
            while (index < GameState.enemyCount) {
                Car ai = GameState.enemies[index];
                int scrollX = (ai.posX >> 16) - MapRenderer.viewX;
                int scrollY = (ai.posY >> 16) - MapRenderer.viewY;
                if (scrollX + 18 >= 0 && scrollX - 18 < MapRenderer.viewWidth && scrollY + 18 >= 0 && scrollY - 18 < MapRenderer.viewHeight) {
                    MapRenderer.drawIcon(graphics2, ai);
                }
                index++;
            }
            MapRenderer.drawIcon(graphics2, renderer.game.playerCar);
            // The four overlay layers for the visible blocks are drawn after every car, so they
            // cover the cars.
            for (index = 0; index < 4; index++) {
                renderer.drawLayer(graphics2, GameState.visibleCells[index]);
            }
            graphics2.setColor(16776960);
            graphics2.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            // While score is positive, statusText is drawn in yellow at tile (selectedUnit,
            // cursorMode). Each tile is 16 pixels, shifted by the view origin.
            if (MapRenderer.score > 0) {
                graphics2.drawString(MapRenderer.statusText, (MapRenderer.selectedUnit << 4) - MapRenderer.viewX, (MapRenderer.cursorMode << 4) - MapRenderer.viewY, 20);
            }
            switch (renderer.game.phase) {
            case 0: {
                // Milliseconds left until startTime + 4000, plus pauseOffset, cut to whole
                // seconds. For example, 2500 ms left shows 2. Anything under 1000, including small
                // negatives that Java division truncates to 0, shows uiStrings[24] instead.
                long countdown = renderer.game.startTime + 4000L - System.currentTimeMillis();
                countdown = (countdown + GameScreen.pauseOffset) / 1000L;
                String label = "" + countdown;
                renderer.drawHud(graphics2, renderer.game.playerCar);
                if (countdown == 0L) {
                    label = GameData.uiStrings[24];
                }
                GameScreen.drawOutlinedText(graphics2, MapRenderer.viewWidth / 2, MapRenderer.viewHeight / 3, label, 16251046, GameState.largeFont, 3);
                break;
            }

            case 1: {
                renderer.drawHud(graphics2, renderer.game.playerCar);
                drawTitleBar(graphics2, 125, -1);
                // The hint shows while hintTimer is positive and bit 3 is clear, so it blinks. In
                // mode 1 it also needs an odd zonesTaken.
                if (GameState.hintTimer > 0 && (GameState.hintTimer >> 2 & 2) == 0 && (renderer.game.mode != 1 || (renderer.game.playerCar.zonesTaken & 1) != 0)) {
                    int pos1 = GameData.wallIds[renderer.game.mode];
                    String s1 = GameData.uiStrings[pos1];
                    int y3 = MapRenderer.viewHeight / 3;
                    // A hint wider than five sixths of the view is split at the first space found
                    // searching from half its length minus 2. For length 20 the search starts at
                    // index 8. The second half keeps that space and is drawn 4 pixels plus a line
                    // lower.
                    if (GameState.mediumFont.stringWidth(s1) > MapRenderer.viewWidth * 5 / 6) {
                        int breakAt = s1.indexOf(" ", s1.length() / 2 - 2);
                        drawShadowedText(graphics2, MapRenderer.viewWidth / 2, y3, s1.substring(0, breakAt), 16248684, GameState.mediumFont, 3);
                        s1 = s1.substring(breakAt);
                        y3 += 4 + GameState.mediumFont.getHeight();
                    }
                    drawShadowedText(graphics2, MapRenderer.viewWidth / 2, y3, s1, 16248684, GameState.mediumFont, 3);
                }
                break;
            }

            case 4: {
                // Phase 4 shows only the pause title while paused is set. Otherwise it shows the
                // four-item menu box with the left bar label 17.
                if (paused) {
                    drawOutlinedText(graphics2, MapRenderer.viewWidth / 2, MapRenderer.viewHeight / 3, "暂停", 16251046, GameState.largeFont, 3);
                } else {
                    int y3 = 0;
                    // Box height fits one large-font title and three small-font rows with padding.
                    // Four items are drawn, and the one at cursor is highlighted.
                    int h = 7 + GameState.largeFont.getHeight() + (2 + GameState.smallFont.getHeight()) * 3;
                    int w = MapRenderer.viewWidth - 6;
                    // The first item starts 6 pixels below the top of the centred box.
                    y3 += (MapRenderer.viewHeight - h) / 2 + 6;
                    int x = MapRenderer.viewWidth / 2;
                    int y2 = MapRenderer.viewHeight / 2;
                    graphics2.setClip(x - w / 2, y2 - h / 2, w + 1, h + 1);
                    graphics2.setColor(0);
                    graphics2.fillRect(x - w / 2, y2 - h / 2, w + 1, h + 1);
                    graphics2.setColor(16777215);
                    graphics2.drawRect(x - w / 2, y2 - h / 2, w, h);
                    for (int i = 0; i < 4; i++) {
                        int color = GameState.cursor == i ? 16159488 : 16251046;
                        drawShadowedText(graphics2, MapRenderer.viewWidth / 2, y3, GameData.uiStrings[GameData.spawnIds[i]], color, GameState.mediumFont, 1);
                        y3 += 1 + GameState.smallFont.getHeight();
                    }
                    drawTitleBar(graphics2, 17, -1);
                }
                break;
            }

            case 5:
                // Phase 5 repaints the whole screen over the map and shows a scroll-text page with
                // header 41 and the right label 27.
                this.fillBackground(graphics2, 1055317);
                graphics2.setColor(16777215);
                ScrollText.paint(graphics2);
                this.drawScreenFrame(graphics2, false, 41, 27, -1);
                break;

            default:
                break;
            }
            break;
        }

        case 9:
            drawSettingsMenu(graphics);
            break;

        case 11:
            // Stages 11 and 12 share one screen and pass the bestTimes row to list.
            drawStatsScreen(graphics, 0);
            break;

        case 12:
            drawStatsScreen(graphics, 1);
            break;

        case 13:
            drawScoreScreen(graphics);
            break;

        case 19: {
            GameScreen gs6 = this;
            gs6.drawScreenFrame(graphics, false, 26, 27, 22);
            // Stage 19 centres the wrapped block between the header bottom at y 43 and the bottom
            // bar. For example, with fontHeight 16, fontSpacing 15 and three lines, y is 43 + (320
            // - 43 - 15 - 48) / 2 = 150.
            int lineCount = wrapText(GameData.uiStrings[62], gs6.width);
            int y = 43 + (gs6.height - 43 - fontSpacing - fontHeight * lineCount) / 2;
            graphics.setColor(16777215);
            gs6.drawWrappedText(graphics, gs6.width / 2, y, 17);
            break;
        }

        case 15: {
            GameScreen gs5 = this;
            graphics.setColor(16777215);
            // Stage 15 draws the same as stage 10 except for header 41.
            ScrollText.paint(graphics);
            gs5.drawScreenFrame(graphics, false, 41, 27, -1);
            break;
        }

        case 8:
            drawPortraitScreen(graphics);
            break;

        case 7:
            drawDetailScreen(graphics);
            break;
        }
    }

    /**
     * Finds which block of the map the view's top-left corner lies in, using cellSize as the
     * block size. It then stores four block indices in visibleCells, row-major with gridSize as the
     * row length. With cellSize 336, viewX 400 gives column 1.
     */
    void updateCursorTile() {
        // Keeps the previous block so the four indices are recomputed only when the block changes.
        int cacheX = GameState.viewCellX;
        int cacheY = GameState.viewCellY;
        GameState.viewCellX = MapRenderer.viewX / GameState.cellSize;
        GameState.viewCellY = MapRenderer.viewY / GameState.cellSize;
        // Steps back by one at gridSize - 1, so the column + 1 and row + 1 neighbours stay in
        // range at the far edge.
        if (GameState.viewCellX >= GameState.gridSize - 1) {
            GameState.viewCellX--;
        }
        if (GameState.viewCellY >= GameState.gridSize - 1) {
            GameState.viewCellY--;
        }
        // visibleCells is only rewritten when the block changes.
        if (cacheX != GameState.viewCellX || cacheY != GameState.viewCellY) {
            // The order is: own block, the one below, the one to the right, then below-right. With
            // gridSize 4 and block (1, 2), that gives 9, 13, 10, 14.
            GameState.visibleCells[0] = GameState.viewCellY * GameState.gridSize + GameState.viewCellX;
            GameState.visibleCells[1] = (GameState.viewCellY + 1) * GameState.gridSize + GameState.viewCellX;
            GameState.visibleCells[2] = GameState.viewCellY * GameState.gridSize + GameState.viewCellX + 1;
            GameState.visibleCells[3] = (GameState.viewCellY + 1) * GameState.gridSize + GameState.viewCellX + 1;
        }
    }

    /**
     * Greedy wrap by pixel width, breaking between any two characters. When a character overflows,
     * the line ends before it, and i-- measures it again at the start of the next line. A '\n'
     * ends the line and is dropped, the last character always closes the final line, and an empty
     * string gives 0 lines. For example, with width 20 and 8-pixel characters, "abcd" becomes "ab"
     * and "cd".
     */
    static int wrapText(String s, int width) {
        wrappedLineCount = 0;
        char[] chars = s.toCharArray();
        int lineWidth = 0;
        int end = 0;
        for (int i = 0; i < s.length(); i++) {
            lineWidth += GameState.mediumFont.charWidth(chars[i]);
            if (lineWidth <= width && chars[i] != '\n' && i != s.length() - 1) {
                continue;
            }
            wrappedLines[wrappedLineCount] = s.substring(end, i == s.length() - 1 ? i + 1 : i);
            if (chars[i] == '\n') {
                end = i + 1;
            } else if (i != s.length() - 1) {
                end = i;
                i--;
            } else {
                end = i + 1;
            }
            wrappedLineCount++;
            lineWidth = 0;
        }
        return wrappedLineCount;
    }

    /**
     * Draws the lines from the latest wrapText call, each TOP|HCENTER at x and one fontHeight
     * below the last, with the clip reset to the full screen.
     */
    private void drawWrappedText(Graphics g, int x, int y, int anchor) {
        g.setClip(0, 0, width, height);
        g.setFont(GameState.mediumFont);
        for (int line = 0; line < wrappedLineCount; line++) {
            g.drawString(wrappedLines[line], x, y + line * fontHeight, 17);
        }
    }

    /**
     * Draws the header with uiStrings[centerText] and the bottom bar: scrollText on the left, over
     * the confirm key, and menuText on the right, over the back key. A -1 skips that part.
     */
    final void drawScreenFrame(Graphics g, boolean clipEdge, int centerText, int menuText, int scrollText) {
        if (centerText != -1) {
            drawHeader(g, GameData.uiStrings[centerText]);
        }
        if (clipEdge) {
            clipRightEdge(g);
        }
        // Resets the clip to the full screen before the bar, so clip changes made above do not
        // limit it.
        g.setColor(1055317);
        g.setClip(0, 0, width, height);
        drawTitleBar(g, scrollText, menuText);
    }

    /**
     * animFrame steps up by one per frame until it reaches state.loadState. While it is still 0,
     * the mode's text is wrapped and ScrollText is initialised again on every frame.
     */
    private void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(1647718);
        g.fillRect(0, 0, width, height);
        drawScreenFrame(g, true, 37, -1, -1);
        if (animFrame < state.loadState) {
            animFrame++;
        }
        String text = null;
        if (animFrame == 0) {
            text = GameData.uiStrings[GameData.carIds[state.mode]];
            wrapText(text, width - 20);
            ScrollText.init(wrappedLines, wrappedLineCount);
        }
        g.setColor(16777215);
        ScrollText.paint(g);
        // Four icons right-aligned 5 pixels from the corner, 14 pixels apart: i 0 sits at x 179
        // and i 3 at x 221. Slots up to loadState use the unlocked icon.
        for (int i = 0; i < 4; i++) {
            if (i <= state.loadState) {
                drawSprite(g, ImageBank.getImage(30), unlockedBox, width - 5 - (4 - i) * unlockedBox[2], height - 5 - unlockedBox[3]);
            } else {
                drawSprite(g, ImageBank.getImage(30), lockedBox, width - 5 - (4 - i) * lockedBox[2], height - 5 - lockedBox[3]);
            }
        }
        // Outside stage 20 the label gains one dot per animFrame step, so the dots grow as loading
        // advances.
        if (GameState.state != 20) {
            text = GameData.uiStrings[36];
            for (int i = 0; i < animFrame; i++) {
                text = new StringBuffer(String.valueOf(text)).append('.').toString();
            }
        } else {
            // On stage 20, bit 4 of frameCount blinks the prompt by skipping its draw.
            if ((GameState.frameCount >> 4 & 1) != 0) {
                return;
            }
            text = GameData.uiStrings[1];
        }
        // Anchor 6 is LEFT|VCENTER, so the text is vertically centred on y 304.
        drawShadowedText(g, 5, height - 8 - 8, text, 16777215, GameState.mediumFont, 6);
    }

    /**
     * One tab per trackIds entry, starting at y 78. The tabs overlap by 2 pixels because 2 is
     * taken off each returned y. The values for the first two rows are drawn beside them at x 125
     * with small-font spacing.
     */
    private void drawSettingsMenu(Graphics g) {
        drawScreenFrame(g, false, 6, 27, 17);
        int itemY = 78;
        for (int i = 0; i < GameData.trackIds.length; i++) {
            int color = i == GameState.cursor ? 16159488 : 16777215;
            itemY = drawMenuItem(g, itemY, 0, GameData.uiStrings[GameData.trackIds[i]], i == GameState.cursor, color) - 2;
        }
        // uiStrings 43 and 44 are the two labels chosen by the musicEnabled and vibrationEnabled
        // flags.
        String musicText = musicEnabled ? GameData.uiStrings[43] : GameData.uiStrings[44];
        drawShadowedText(g, width / 2 + 5, 78, musicText, 16777215, GameState.smallFont, 16);
        int vibY = 78 + rowHeight;
        String vibText = vibrationEnabled ? GameData.uiStrings[43] : GameData.uiStrings[44];
        drawShadowedText(g, width / 2 + 5, vibY, vibText, 16777215, GameState.smallFont, 16);
    }

    /**
     * Left text goes over the left corner and right text over the right corner, and -1 skips that
     * side.
     */
    static void drawTitleBar(Graphics g, int leftText, int rightText) {
        if (leftText != -1) {
            drawTitlePart(g, GameData.uiStrings[leftText], true);
        }
        if (rightText != -1) {
            drawTitlePart(g, GameData.uiStrings[rightText], false);
        }
    }

    private static void drawTitlePart(Graphics g, String text, boolean leftSide) {
        // Builds a cap, middle tiles, a final middle tile and an end cap, aligned to the left edge
        // or to x 240. For textWidth 35, middle tiles go at 10, 20, 30 and 35 and the end cap at
        // 45, so partWidth 53 puts the right-side bar at x 187.
        int textWidth = GameState.mediumFont.stringWidth(text) + 2;
        int partWidth = titleCapBox[2] + textWidth + titleCapBox[2] - 2;
        int anchorX = leftSide ? 0 : 240 - partWidth;
        int clipH = 0;
        int y = 319 - 22 - (titleMidBox[3] - GameState.mediumFont.getHeight()) / 2;
        drawSprite(g, ImageBank.getImage(31), titleCapBox, anchorX, y);
        for (int x = titleCapBox[2]; x < titleCapBox[2] + textWidth - titleMidBox[2]; x += titleMidBox[2]) {
            drawSprite(g, ImageBank.getImage(31), titleMidBox, anchorX + x, y);
        }
        // This last middle tile is placed flush against the text's end, so the tiles cover
        // textWidth even when it is not a multiple of 10.
        drawSprite(g, ImageBank.getImage(31), titleMidBox, anchorX + titleCapBox[2] + textWidth - titleMidBox[2], y);
        drawSprite(g, ImageBank.getImage(31), titleEndBox, anchorX + textWidth + titleCapBox[2], y);
        int textX = (anchorX + titleCapBox[2]);
        int textY = y + (clipH + (titleMidBox[3] - GameState.mediumFont.getHeight()) / 2 + 3);
        g.setClip(textX, textY, textWidth, GameState.mediumFont.getHeight());
        g.setColor(0);
        g.setFont(GameState.mediumFont);
        g.drawString(text, textX, textY, 20);
        // A 1000-square clip covers the whole 240x320 screen.
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Draws four black copies offset one pixel diagonally, then the coloured text on top. Anchor
     * bit 1 centres horizontally, bit 2 centres vertically and bit 32 aligns to the bottom. There
     * is no right-align bit, so the final draw is always TOP|LEFT.
     */
    public static final void drawOutlinedText(Graphics g, int x, int y, String text, int color, Font font, int anchor) {
        int textWidth = font.stringWidth(text) + 2;
        if ((anchor & 1) != 0) {
            x -= textWidth / 2;
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= font.getHeight();
        }
        g.setClip(x - 1, y - 1, textWidth, font.getHeight() + 2);
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, 20);
        g.drawString(text, x - 1, y + 1, 20);
        g.drawString(text, x + 1, y + 1, 20);
        g.drawString(text, x + 1, y - 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    /**
     * Uses MIDP anchor bits: 1 centres horizontally, 8 aligns right, 2 centres vertically and 32
     * aligns bottom. It then draws a black copy one pixel down and right, with the colour on top.
     * For example, anchor 24 at x 236 with textWidth 40 starts at x 196.
     */
    public static void drawShadowedText(Graphics g, int x, int y, String text, int color, Font font, int anchor) {
        int textWidth = font.stringWidth(text) + 2;
        if ((anchor & 1) != 0) {
            x -= textWidth / 2;
        } else if ((anchor & 8) != 0) {
            x -= textWidth;
        }
        if ((anchor & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= font.getHeight();
        }
        g.setClip(x, y, textWidth, font.getHeight());
        g.setColor(0);
        g.setFont(font);
        g.drawString(text, x + 1, y + 1, 20);
        g.setColor(color);
        g.drawString(text, x, y, 20);
    }

    private void drawHeader(Graphics g, String text) {
        // The header is clipped to the top 43 pixels. Its large-font title is drawn at (10, 10)
        // with anchor 16, which needs no adjustment.
        g.setClip(0, 0, width, 43);
        drawSprite(g, ImageBank.getImage(29), headerBox, 0, 0);
        drawOutlinedText(g, 10, 10, text, 16777215, GameState.largeFont, 16);
    }

    /**
     * Clips to a box-sized rectangle at (x, y) and shifts the sheet by the box origin, so only
     * that region shows. For example, tabMidBox at x 13 draws image 30 at x -64. The clip is then
     * reset.
     */
    private static void drawSprite(Graphics g, Image sheet, int box[], int x, int y) {
        g.setClip(x, y, box[2], box[3]);
        g.drawImage(sheet, x - box[0], y - box[1], 20);
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Tiles middle pieces from x 0 across width, less the end cap, and puts a final piece flush
     * before the cap. The left arrow sits at the left edge and the right arrow just before the
     * cap. The text is centred at width / 2.
     */
    private static void drawArrowBar(Graphics g, int x, int y, int width, boolean hasLeftArrow, boolean hasRightArrow, String text, Font font) {
        int startX = 0;
        for (int i = startX; i < startX + width - titleMidBox[2] - scrollArrowBox[2]; i += titleMidBox[2]) {
            drawSprite(g, ImageBank.getImage(31), titleMidBox, i, y);
        }
        drawSprite(g, ImageBank.getImage(31), titleMidBox, startX + width - titleMidBox[2] - scrollArrowBox[2], y);
        drawSprite(g, ImageBank.getImage(30), scrollArrowBox, startX + width - scrollArrowBox[2], y - 1);
        if (hasLeftArrow) {
            drawSprite(g, ImageBank.getImage(30), arrowLeftBox, startX, y + 2);
        }
        if (hasRightArrow) {
            drawSprite(g, ImageBank.getImage(30), arrowRightBox, startX + width - arrowRightBox[2] - scrollArrowBox[2], y + 2);
        }
        int cliph = 0;
        int txtY = y + (cliph + (titleMidBox[3] - font.getHeight()) / 2 + 3);
        g.setClip(startX, txtY, width, font.getHeight());
        g.setColor(0);
        g.setFont(font);
        g.drawString(text, startX + width / 2, txtY, 17);
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * time is in hundredths of a second and is shown as minutes:seconds.hundredths, each field
     * after the first padded to two digits. For example, 12345 becomes "2:03.45".
     */
    public static String formatTime(int time) {
        textBuffer.setLength(0);
        textBuffer.append(time / 6000);
        textBuffer.append((time % 6000) / 100 > 9 ? ":" : ":0");
        textBuffer.append((time % 6000) / 100);
        textBuffer.append((time % 100) > 9 ? "." : ".0");
        textBuffer.append(time % 100);
        return textBuffer.toString();
    }

    /**
     * Lists the four times stored in bestTimes[mode] with their labels, then a ruled line and
     * their sum.
     */
    private void drawStatsScreen(Graphics g, int mode) {
        // The arrow bar is 5 + 200 = 205 pixels wide on a 240 screen. It shows the left arrow only
        // in mode 1 and the right arrow always.
        drawScreenFrame(g, false, 5, 27, -1);
        int y = headerBox[3];
        String header = GameData.uiStrings[GameData.rankIds[mode]];
        int arrowY = y + 2;
        drawArrowBar(g, 0, arrowY, 5 + width * 5 / 6, mode == 1, true, header, GameState.mediumFont);
        int textY = arrowY + (6 + titleMidBox[3]);
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            int laneIndex = i;
            int timing = GameState.bestTimes[mode][laneIndex];
            // Labels come from sceneIds[3] for mode 0 and sceneIds[2] for mode 1, offset by the
            // entry's index.
            int matrixIdx = mode == 0 ? 3 : 2;
            String labelText = GameData.uiStrings[GameData.sceneIds[matrixIdx] + laneIndex];
            drawShadowedText(g, 7, textY, labelText, 16777215, GameState.mediumFont, 4);
            drawShadowedText(g, width - 7, textY, formatTime(timing), 16251046, GameState.mediumFont, 8);
            sum += timing;
            textY += 1 + GameState.mediumFont.getHeight();
        }
        textY++;
        // The rule is two lines, gold over white, followed by the total under uiStrings[72].
        g.setClip(0, 0, width, height);
        g.setColor(16251046);
        g.drawLine(7, textY, width - 7, textY);
        g.setColor(16777215);
        g.drawLine(7, textY + 1, width - 7, textY + 1);
        textY += 5;
        drawShadowedText(g, 7, textY, GameData.uiStrings[72], 16777215, GameState.mediumFont, 4);
        drawShadowedText(g, width - 7, textY, formatTime(sum), 16251046, GameState.mediumFont, 8);
    }

    /**
     * For each of the two bestTimes rows, shows the sum of its four entries, then the grand total.
     */
    private void drawScoreScreen(Graphics g) {
        // Only the left arrow shows, and the rows are spaced by the font height plus 2.
        drawScreenFrame(g, false, 5, 27, -1);
        int y = headerBox[3];
        String title = GameData.uiStrings[69];
        int arrowY = y + 2;
        drawArrowBar(g, 0, arrowY, 5 + width * 5 / 6, true, false, title, GameState.mediumFont);
        int textY = arrowY + (6 + titleMidBox[3]);
        int sum = 0;
        int laneIndex;
        for (int i = 0; i < 2; i++) {
            int total = 0;
            for (laneIndex = 0; laneIndex < 4; laneIndex++) {
                total += GameState.bestTimes[i][laneIndex];
            }
            int laneId = GameData.rankIds[i];
            String label1 = GameData.uiStrings[laneId];
            drawShadowedText(g, 7, textY, label1, 16777215, GameState.mediumFont, 4);
            drawShadowedText(g, width - 7, textY, formatTime(total), 16251046, GameState.mediumFont, 8);
            textY += 2 + GameState.mediumFont.getHeight();
            sum += total;
        }
        textY++;
        g.setClip(0, 0, width, height);
        g.setColor(16251046);
        g.drawLine(7, textY, width - 7, textY);
        g.setColor(16777215);
        g.drawLine(7, textY + 1, width - 7, textY + 1);
        textY += 5;
        drawShadowedText(g, 7, textY, GameData.uiStrings[72], 16777215, GameState.mediumFont, 4);
        drawShadowedText(g, width - 7, textY, formatTime(sum), 16251046, GameState.mediumFont, 8);
    }

    private void drawDetailScreen(Graphics g) {
        String subtitle = "";
        int centerText;
        // Modes 0 and 1 take their header from checkpointIds. Mode 2 uses header 3 with bestTimes
        // row 1, and any other mode uses header 4 with row 0, each at column cursor.
        switch (state.mode) {
        case 0:
        case 1:
            centerText = GameData.checkpointIds[state.mode];
            break;

        case 3:
        default:
            centerText = 4;
            subtitle = formatTime(GameState.bestTimes[0][GameState.cursor]);
            break;

        case 2:
            centerText = 3;
            subtitle = formatTime(GameState.bestTimes[1][GameState.cursor]);
            break;
        }
        // The confirm label 17 shows only when the selected entry's progress is nonzero.
        drawScreenFrame(g, false, centerText, 27, GameState.progress[state.mode][GameState.cursor] != 0 ? 17 : -1);
        int y = headerBox[3];
        int modePhase = state.mode;
        int titleY = y + 2;
        int frameBox[] = { 0, 0, 68, 79 };
        if (modePhase == 0 || modePhase == 1) {
            String mainText = GameData.uiStrings[GameData.checkpointIds[state.mode]];
            drawArrowBar(g, 0, titleY, width, state.mode == 0, state.mode == 1, mainText, GameState.mediumFont);
        } else {
            int modeText = GameData.bonusIds[0];
            String mainText = GameData.uiStrings[modeText];
            drawArrowBar(g, 0, titleY, width, false, false, mainText, GameState.mediumFont);
        }
        int textY = titleY + (4 + titleMidBox[3]);
        drawSprite(g, ImageBank.getImage(35), frameBox, width * 7 / 12 - frameBox[2] / 2, textY);
        // Progress 0 shows red uiStrings[30] at the frame's centre. Otherwise the mode's star is
        // shown, and in modes 2 and 3 the time is drawn below it with the star lifted 5 pixels.
        if (GameState.progress[state.mode][GameState.cursor] == 0) {
            drawShadowedText(g, width * 7 / 12, textY + frameBox[3] / 2, GameData.uiStrings[30], 16711680, GameState.mediumFont, 3);
        } else {
            int lift = 0;
            if (state.mode == 2 || state.mode == 3) {
                drawShadowedText(g, width * 7 / 12, textY + (frameBox[3] + starBoxes[state.mode][3]) / 2, subtitle, 16777215, GameState.mediumFont, 1);
                lift = 5;
            }
            drawSprite(g, ImageBank.getImage(36), starBoxes[state.mode], width * 7 / 12 - starBoxes[state.mode][2] / 2, textY + (frameBox[3] - starBoxes[state.mode][3]) / 2 - lift);
        }
        int nextY = textY + frameBox[3];
        // Centres the slot column between the left edge and the frame. At width 240 the frame's
        // left is 140 - 34 = 106, so offsetX is (106 - 16) / 2 = 45.
        int offsetX = (width * 7 / 12 - frameBox[2] / 2 - cursorBox[2]) / 2;
        int itemY = textY + (frameBox[3] / 2 - 2 * cursorBox[3]);
        for (int i = 0; i < 4; i++) {
            int slotRec[] = slotBox;
            // Each of the four slots picks its sprite from progress: 0 uses altSlotBox, 2 uses
            // cursorBox, and any other value uses slotBox. The outline below marks row cursor.
            if (GameState.progress[state.mode][i] == 0) {
                slotRec = altSlotBox;
            } else if (GameState.progress[state.mode][i] == 2) {
                slotRec = cursorBox;
            }
            drawSprite(g, ImageBank.getImage(25), slotRec, offsetX, itemY + i * cursorBox[3]);
        }
        g.setClip(0, 0, width, height);
        g.setColor(16777215);
        g.drawRect(offsetX - 1, itemY + GameState.cursor * cursorBox[3] - 1, 1 + cursorBox[2], 1 + cursorBox[3]);
        int infoIdx = GameData.sceneIds[state.mode];
        String detailText = GameData.uiStrings[infoIdx + GameState.cursor];
        int rowW = GameState.mediumFont.stringWidth(detailText) + 2;
        // The banner text is right-aligned 10 pixels from the edge. The end cap sits just left of
        // it, and middle tiles run from there to the screen edge.
        int startX = width - 10 - rowW;
        int bannerY = nextY + 6;
        drawSprite(g, ImageBank.getImage(30), barEndBox, startX - barEndBox[2], bannerY);
        for (int tileX = startX; tileX < width; tileX += barMidBox[2]) {
            drawSprite(g, ImageBank.getImage(30), barMidBox, tileX, bannerY);
        }
        int xText = width - 10 - rowW / 2;
        int yText = bannerY + (barMidBox[3] - GameState.mediumFont.getHeight()) / 2;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.setFont(GameState.mediumFont);
        g.drawString(detailText, xText, yText, 17);
    }

    /**
     * Tab widths come from carRatings: value * 4 + 40 pixels minimum. The portrait is centred at
     * three quarters of the width, level with the middle of the tabs.
     */
    private void drawPortraitScreen(Graphics g) {
        boolean locked = GameState.locked[GameState.cursor];
        // Hides the confirm label 17 for a locked entry. The arrows show only for cursor above 0
        // and below 3, covering four entries.
        drawScreenFrame(g, false, 48, 27, locked ? -1 : 17);
        int y = headerBox[3];
        int baseText = GameData.menuIds[GameState.cursor];
        String text = GameData.uiStrings[baseText];
        int navY = y + 2;
        drawArrowBar(g, 0, navY, width, GameState.cursor > 0, GameState.cursor < 3, text, GameState.mediumFont);
        int tabY = navY + (16 + titleMidBox[3]);
        drawSprite(g, ImageBank.getImage(30), panelBox, 0, tabY);
        int panelY = tabY;
        panelY += panelBox[3];
        for (int i = 0; i < 4; i++) {
            // Every tab is drawn in its selected style. Each call returns the y below its tab, so
            // the four tabs stack.
            int tabRow = (GameState.carRatings[GameState.cursor][i] << 2) + 40;
            String tabText = GameData.uiStrings[GameData.pitIds[i]];
            panelY = drawMenuItem(g, panelY, tabRow, tabText, true, 16777215);
        }
        // The portrait is centred on the midpoint between the panel's bottom and the last tab's
        // bottom.
        panelY = (tabY + panelBox[3] + panelY) / 2;
        int charIdx = GameState.cursor;
        Image portrait = ImageBank.getImage(GameState.portraitImages[charIdx]);
        g.setClip(width / 4 * 3 - portrait.getWidth() / 2, panelY - portrait.getHeight() / 2, portrait.getWidth(), portrait.getHeight());
        g.drawImage(portrait, width / 4 * 3, panelY, 3);
        if (locked) {
            drawShadowedText(g, width / 4 * 3, panelY, GameData.uiStrings[30], 16711680, GameState.mediumFont, 3);
        }
    }

    private void clipRightEdge(Graphics g) {
        // Starts the clip 20 pixels from the right edge; the part past the screen edge has no
        // effect.
        g.setClip(width - 20, 0, width, height);
    }

    /**
     * Draws a tab: a left cap, middle tiles at least minWidth wide, a final middle tile flush, and
     * a right cap. The selected sprites are used when active is set. The label is vertically
     * centred with the small font, and the y below the 30-pixel tab is returned for stacking.
     */
    private static int drawMenuItem(Graphics g, int y, int minWidth, String label, boolean active, int color) {
        drawSprite(g, ImageBank.getImage(30), active ? tabLeftSelBox : tabLeftBox, 0, y);
        int textWidth = Math.max(GameState.mediumFont.stringWidth(label) + 2, minWidth);
        for (int i = 0; i < textWidth - tabMidBox[2]; i += tabMidBox[2]) {
            drawSprite(g, ImageBank.getImage(30), active ? tabMidSelBox : tabMidBox, tabLeftBox[2] + i, y);
        }
        drawSprite(g, ImageBank.getImage(30), active ? tabMidSelBox : tabMidBox, tabLeftBox[2] + textWidth - tabMidBox[2], y);
        drawSprite(g, ImageBank.getImage(30), active ? tabRightSelBox : tabRightBox, tabLeftBox[2] + textWidth, y);
        drawShadowedText(g, tabLeftBox[2], y + tabLeftBox[3] / 2 + 1, label, color, GameState.smallFont, 2);
        return y + tabLeftBox[3];
    }

    private void drawMainMenu(Graphics g) {
        clipRightEdge(g);
        drawSprite(g, ImageBank.getImage(29), headerBox, 0, 0);
        g.setClip(0, 0, width, height);
        g.drawImage(ImageBank.getImage(24), 0, 0, 20);
        g.drawImage(ImageBank.getImage(42), 175, 220, 20);
        drawTitleBar(g, 17, -1);
        // Menu tabs start at y 46, each 3 pixels below the previous tab's bottom. The cursor row
        // uses the selected sprites and colour 16159488.
        int y = 40 + panelBox[3];
        drawSprite(g, ImageBank.getImage(30), panelBox, 0, 53);
        for (int i = 0; i < GameData.defaultIds.length; i++) {
            int color = i == GameState.cursor ? 16159488 : 16777215;
            y = drawMenuItem(g, y + 3, 0, GameData.uiStrings[GameData.defaultIds[i]], i == GameState.cursor, color);
        }
    }

    /**
     * Fills textLines, with room for 150 entries, from infoStrings. An entry that fits in width -
     * 10 is copied as is. A longer one is wrapped with the same greedy rule as wrapText, starting
     * at idx. The lines are then handed to ScrollText.
     */
    public final void wrapMessages() {
        textLines = new String[150];
        int idx = 0;
        for (int i = 0; i < GameData.infoStrings.length; i++) {
            if (GameState.mediumFont.stringWidth(GameData.infoStrings[i]) > width - 10) {
                int h = idx;
                String line = GameData.infoStrings[i];
                int maxWidth = width - 10;
                Font font = GameState.mediumFont;
                int lineCount2 = h;
                String remaining = line;
                int lineWidth = maxWidth;
                char[] chars = remaining.toCharArray();
                // This local width is the running pixel sum and hides the field; maxWidth and
                // lineWidth hold the limit.
                int width = 0;
                int end = 0;
                for (int j = 0; j < remaining.length(); j++) {
                    width += font.charWidth(chars[j]);
                    if (width <= lineWidth && chars[j] != '\n' && j != remaining.length() - 1) {
                        continue;
                    }
                    textLines[lineCount2++] = remaining.substring(end, j == remaining.length() - 1 ? j + 1 : j);
                    if (chars[j] == '\n') {
                        end = j + 1;
                    } else if (j != remaining.length() - 1) {
                        end = j;
                        j--;
                    } else {
                        end = j + 1;
                    }
                    wrappedLineCount++;
                    width = 0;
                }
                int nextLine = lineCount2;
                // continuation lines of a '$' entry keep the marker
                if (GameData.infoStrings[i].charAt(0) == '$') {
                    for (int k = idx + 1; k < nextLine; k++) {
                        textLines[k] = new StringBuffer("$").append(textLines[k]).toString();
                    }
                }
                idx = nextLine;
                continue;
            }
            textLines[idx++] = GameData.infoStrings[i];
        }
        ScrollText.init(textLines, idx);
        textLines = null;
    }

    protected final void hideNotify() {
        // Only a race in its countdown, phase 0, is paused, by switching to phase 4 and recording
        // hideTime. Music stops on every hide.
        if (GameState.state == 5 && state.phase == 0) {
            paused = true;
            state.phase = 4;
            hideTime = System.currentTimeMillis();
        }
        stopMusic();
    }

    protected final void showNotify() {
        // A paused race keeps music off when shown again.
        if (!paused) {
            resumeMusic();
        }
    }

    protected final void keyPressed(int keyCode) {
        anyKeyPressed = true;
        handleKey(keyCode, true);
    }

    protected final void keyRepeated(int keyCode) {
        handleKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * Two 18x16 hotspots at the bottom corners act as the soft keys -6 and -7. Because they go
     * through keyPressed, they also set anyKeyPressed.
     */
    protected final void pointerPressed(int x, int y) {
        if (x >= 4 && x <= 22 && y >= 302 && y <= 318) {
            keyPressed(-6);
        }
        if (x > 218 && x <= 240 && y >= 302 && y <= 318) {
            keyPressed(-7);
        }
    }

    /**
     * Direct mappings come first. -6 shares slot 4 with fire, -7 maps to slot 7, '*' to slot 5 and
     * '#' to slot 6. Digits 2, 8, 4, 6 and 5 mirror up, down, left, right and fire. Any other key
     * falls back to its game action.
     */
    private void handleKey(int keyCode, boolean isDown) {
        int slot = -1;
        if (keyCode < 48 || keyCode > 57) {
            switch (keyCode) {
            default:
                break;

            case -6:
                slot = 4;
                break;

            case -7:
                slot = 7;
                break;

            case 42:
                slot = 5;
                break;

            case 35:
                slot = 6;
                break;
            }
        } else {
            switch (keyCode) {
            case 50:
                slot = 0;
                break;

            case 56:
                slot = 1;
                break;

            case 52:
                slot = 2;
                break;

            case 54:
                slot = 3;
                break;

            case 53:
                slot = 4;
                break;
            }
            // A digit press is recorded for pollDigit even when the digit has no slot. It is never
            // cleared on release, only when polled.
            if (isDown) {
                digitDown[keyCode - 48] = true;
            }
        }
        if (slot == -1) {
            int action = getGameAction(keyCode);
            for (int i = 0; i < actionKeyCodes.length; i++) {
                if (action == actionKeyCodes[i]) {
                    slot = i;
                    break;
                }
            }
        }
        // A release clears only keyDown. keyTapped stays set until consumeKey, so a short tap
        // between frames is not lost.
        if (slot != -1) {
            keyDown[slot] = isDown;
            if (isDown) {
                keyTapped[slot] = true;
            }
        }
    }

    static void resetKeyState() {
        // New arrays drop any pending input.
        keyDown = new boolean[8];
        keyTapped = new boolean[8];
        digitDown = new boolean[10];
        digitTapped = new boolean[10];
        anyKeyPressed = false;
    }

    static {
        // Reads GameState fonts when the class loads, so they must already exist.
        rowHeight = GameState.smallFont.getHeight();
        fontHeight = GameState.mediumFont.getHeight();
        GameState.largeFont.getHeight();
        // fontSpacing is the medium-font height minus 1, for example 15 when the font is 16 pixels
        // high.
        fontSpacing = fontHeight + 2 - 3;
    }
}

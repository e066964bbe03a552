/*
 * Runs the game on its own high-priority thread as a paced frame loop. Each frame it first tracks
 * whether the game canvas is shown. It then applies a pending state change, with release work for
 * the old state and setup for the new one, and advances the current state, mostly by consuming
 * keys. Last it clears the per-frame key flags, repaints, and pauses for what remains of a 66 ms
 * frame budget. An exception in the update or in painting is shown as an alert, and the loop
 * carries on.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose own thread runs the game as a state machine. GameState.state is the current
 * state and GameState.nextState is the state requested for the next frame. A change is applied at
 * the top of the following frame.
 */
public class Midtown extends MIDlet
        implements Runnable {
    // Timestamp of the last run-loop frame, for target frame rate.
    private long frameStart = 0;
    // Game controller driven by the run loop.
    private GameController game = null;
    /**
     * Static, so it outlives any one instance and serves as the once-only guard in the
     * constructor.
     */
    public static Display display = null;
    // Whether the game canvas was shown on the previous frame.
    private static boolean initialized;

    /**
     * Shows a warning alert with a 500 ms timeout, then calls MidiCanvas.pause(510L), 10 ms past
     * that timeout, before the loop goes on.
     */
    private static void showAlert(String title, String message) {
        Alert alert = new Alert(title, message, null, AlertType.WARNING);
        alert.setTimeout(500);
        display.setCurrent(alert);
        MidiCanvas.pause(510L);
    }

    public Midtown() {
        // Only the first instance gets the Display, creates the controller and starts the loop
        // thread. A later instance takes the else branch and starts nothing.
        if (display == null) {
            display = Display.getDisplay(this);
            this.game = new GameController(display);
            // Starting true makes the first frame call returnToMenu and go idle if the canvas is
            // not shown yet, the same as a canvas that was just hidden.
            initialized = true;
            Thread thread = new Thread(this);
            // Priority 10 is Thread.MAX_PRIORITY.
            thread.setPriority(10);
            thread.start();
        } else {
            this.game.lastTickTime = System.currentTimeMillis();
        }
    }

    protected void startApp() {
    }

    /**
     * A platform pause sends the game back to its menu through returnToMenu.
     */
    protected void pauseApp() {
        this.game.returnToMenu();
    }

    /**
     * run calls this with true once the loop exits. It ends the MIDlet whatever the flag says.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        // With nextState equal to state, the first frame runs neither the release switch nor the
        // setup switch.
        GameState.nextState = GameState.state;
        // The loop ends only when quit is set (state 19 on key 4), after which the MIDlet
        // destroys itself.
        while (!this.game.quit) {
            try {
                // Edge detection on canvas visibility. On the frame the canvas becomes hidden,
                // returnToMenu runs once. On the frame it is shown again, lastTickTime is
                // refreshed so the next tickDelta leaves out the hidden time, and resetKeyState
                // runs.
                if (initialized) {
                    if (!GameController.gameCanvas.isShown()) {
                        this.game.returnToMenu();
                        initialized = false;
                    }
                } else if (GameController.gameCanvas.isShown()) {
                    this.game.lastTickTime = System.currentTimeMillis();
                    GameController.gameCanvas.resetKeyState();
                    initialized = true;
                }
                // While hidden, each pass pauses 500 ms and skips the update, repaint and frame
                // pacing; quit is still checked on each pass.
                if (!initialized) {
                    MidiCanvas.pause(500L);
                    continue;
                }
                // Exit work for the old state runs first, then the switch, then entry work for the
                // new state. Exit code must read state before it is overwritten.
                if (GameState.nextState != GameState.state) {
                    // Release what the state being left no longer needs.
                    switch (GameState.state) {
                        // The text states 10, 15 and 1 drop ScrollText.lines when they are left.
                        case 10:
                            ScrollText.lines = null;
                            break;
                        case 15:
                            ScrollText.lines = null;
                            break;
                        case 1:
                            ScrollText.lines = null;
                            break;
                        // Leaving state 2 frees the splash images and image 24, preloads the
                        // shared gameplay images, loads the level map and sizes the world view to
                        // the canvas. loadLevelMap runs here even if state 2 already called it.
                        case 2:
                            for (int i = 0; i < GameState.splashImages.length; i++) {
                                ImageBank.releaseImage(GameState.splashImages[i]);
                            }
                            ImageBank.releaseImage(24);
                            ImageBank.preloadImages();
                            this.game.state.loadLevelMap();
                            GameScreen view = GameController.gameCanvas;
                            int width = view.width;
                            int height = view.height;
                            int mapWidth = width;
                            int mapHeight = height;
                            view.world.panelX = 0;
                            view.world.panelY = 0;
                            view.world.viewWidth = mapWidth;
                            view.world.viewHeight = mapHeight;
                            // Columns and rows are the screen size in 16-pixel tiles, rounded up,
                            // plus one. A 240-pixel-wide canvas gives (240 + 15) / 16 + 1 = 16
                            // columns, and so a 256-pixel-wide buffer below.
                            view.world.screenCols = ((mapWidth + 16 - 1) / 16) + 1;
                            view.world.screenRows = ((mapHeight + 16 - 1) / 16) + 1;
                            // The buffer is created only while mapImage is null, so a later pass
                            // keeps the first buffer even if screenCols or screenRows have
                            // changed.
                            if (view.world.mapImage == null) {
                                view.world.mapImage = Image.createImage(view.world.screenCols << 4, view.world.screenRows << 4);
                                view.world.gfx = view.world.mapImage.getGraphics();
                            }
                            view.world.tileSheet = ImageBank.getImage(12);
                            view.world.game = view.state;
                            view.world.tiles = view.state.tileMap.tiles;
                            view.world.mapWidth = view.state.tileMap.width;
                            view.world.mapHeight = view.state.tileMap.height;
                            // The minimap is half the tile map on each axis, so a 64 by 48 map
                            // gives 32 by 24; odd sizes round down.
                            view.world.miniWidth = view.state.tileMap.width / 2;
                            view.world.miniHeight = view.state.tileMap.height / 2;
                            view.world.miniImage = TileMap.minimap;
                            break;
                        // Leaving the race (state 5) frees car images 3-10 and 11, checkpoint
                        // images 18-20 and image 33.
                        case 5:
                            for (int i = 3; i < 11; i++) {
                                ImageBank.releaseImage(i);
                            }
                            ImageBank.releaseImage(11);
                            ImageBank.releaseImage(19);
                            ImageBank.releaseImage(20);
                            ImageBank.releaseImage(18);
                            ImageBank.releaseImage(33);
                            break;
                        default:
                            break;
                    }
                    // Between the two switches the timestamp is taken, state is overwritten and
                    // resetKeyState runs. The setup switch therefore sees the new state and a
                    // fresh stateStartTime.
                    GameState.stateStartTime = System.currentTimeMillis();
                    GameState.state = GameState.nextState;
                    GameController.gameCanvas.resetKeyState();
                    // Set up the state being entered.
                    switch (GameState.state) {
                        case 15:
                            // Builds the help text: string 126, then one line per sprinterLanes
                            // entry made of its key label and its string, then a separator line
                            // and string 122. The result is wrapped and handed to ScrollText.
                            StringBuffer sb = new StringBuffer();
                            sb.append(GameData.uiStrings[126]);
                            for (int i = 0; i < GameData.sprinterLanes.length; i++) {
                                // Entry 4 is left out, so its key label and string never show.
                                if (i != 4) {
                                    sb.append(GameState.keyLabels[i]).append(GameData.uiStrings[GameData.sprinterLanes[i]]).append('\n');
                                }
                            }
                            sb.append("-----\n").append(GameData.uiStrings[122]);
                            GameController.gameCanvas.wrapText(sb.toString(), 236);
                            ScrollText.init(GameScreen.wrappedLines, GameScreen.wrappedLineCount);
                            break;
                        case 10:
                            GameController.gameCanvas.wrapMessages();
                            break;
                        case 1:
                            GameController.gameCanvas.wrapText(GameData.uiStrings[16], 236);
                            ScrollText.init(GameScreen.wrappedLines, GameScreen.wrappedLineCount);
                            GameState.stateStartTime = System.currentTimeMillis();
                            break;
                        case 3:
                            GameController.gameCanvas.wrapText(GameData.uiStrings[121], 236);
                            ScrollText.init(GameScreen.wrappedLines, GameScreen.wrappedLineCount);
                            break;
                        case 17:
                            // The string block depends on phase: soundIds for 0, musicIds for 2
                            // and effectIds otherwise, each indexed by mode, with selectedTrack
                            // added. Phase 0, mode 1 and track 2 show uiStrings[soundIds[1] + 2].
                            int text;
                            switch (this.game.state.phase) {
                                case 0:
                                    text = GameData.soundIds[this.game.state.mode];
                                    break;
                                case 2:
                                    text = GameData.musicIds[this.game.state.mode];
                                    break;
                                default:
                                    text = GameData.effectIds[this.game.state.mode];
                            }
                            GameController.gameCanvas.wrapText(GameData.uiStrings[text + GameState.selectedTrack], 236);
                            ScrollText.init(GameScreen.wrappedLines, GameScreen.wrappedLineCount);
                            break;
                        case 18:
                            GameController.gameCanvas.wrapText(GameData.uiStrings[GameScreen.selection], 236);
                            ScrollText.init(GameScreen.wrappedLines, GameScreen.wrappedLineCount);
                            break;
                        case 16:
                            // The scroll area starts at y 43, and text begins one font spacing
                            // plus 2 below that. With fontSpacing 12, topMargin is 57.
                            ScrollText.baseY = 43;
                            ScrollText.topMargin = 43 + GameController.gameCanvas.fontSpacing + 2;
                            break;
                        case 6:
                            // Resetting loadState to 0 makes the update of state 6 run loadLevel
                            // again from its first step for the new level.
                            GameScreen.animFrame = -1;
                            this.game.state.loadState = 0;
                            break;
                        case 4:
                            GameState.cursor = 0;
                            break;
                        case 7:
                            // The cursor starts at the stored variant, clamped to the mode's
                            // trackLevels range. With 5 levels, a variant of 9 becomes 4 and -1
                            // becomes 0. Phase 0 is the value that state 17 later checks.
                            GameState.cursor = this.game.state.variant;
                            if (GameState.cursor < 0) {
                                GameState.cursor = 0;
                            } else if (GameState.cursor >= GameState.trackLevels[this.game.state.mode].length) {
                                GameState.cursor = GameState.trackLevels[this.game.state.mode].length - 1;
                            }
                            this.game.state.phase = 0;
                            break;
                        case 8:
                            GameState.cursor = 0;
                            break;
                        case 9:
                            // Drains buffered digits until pollDigit returns -1, so none carry
                            // into state 9.
                            while (GameController.gameCanvas.pollDigit() != -1) {
                            }
                            GameState.cursor = 0;
                            break;
                        case 20:
                            // frameCount rises every frame, so from here it counts frames spent in
                            // state 20.
                            GameState.frameCount = 0;
                            break;
                        default:
                            break;
                    }
                }
                // Counts every visible frame. Entry to state 20 sets it to 0 just before this, so
                // the first update in state 20 sees 1.
                GameState.frameCount++;
                long currentTime = System.currentTimeMillis();
                // tickDelta is the time since the previous visible frame, or since the canvas was
                // shown again. The race update in state 5 receives it.
                long tickDelta = currentTime - this.game.lastTickTime;
                this.game.lastTickTime = currentTime;
                this.game.phase++;
                switch (GameState.state) {
                    case 0:
                        // Images are preloaded here, and the change to state 2 takes effect on the
                        // next frame.
                        ImageBank.preloadImages();
                        GameState.nextState = 2;
                        break;
                    case 16:
                        if (GameController.gameCanvas.anyKeyPressed) {
                            GameState.nextState = 4;
                            break;
                        }
                        break;
                    case 2:
                        // The map loads on the first frame more than 200 ms into state 2, and
                        // ready keeps it from loading again. After 4500 ms the state moves on to
                        // 16.
                        if (!GameController.ready
                                && System.currentTimeMillis() - GameState.stateStartTime > 200L) {
                            this.game.state.loadLevelMap();
                            GameController.ready = true;
                        }
                        if (System.currentTimeMillis() - GameState.stateStartTime > 4500L) {
                            GameState.nextState = 16;
                        }
                        break;
                    case 3:
                    case 1:
                        ScrollText.update();
                        // stateStartTime is moved to ScrollText.lastTick every frame, so the 1500
                        // ms timeout counts from the last scroll tick rather than from entry. Key
                        // 4 leaves at once.
                        GameState.stateStartTime = ScrollText.lastTick;
                        if ((GameController.gameCanvas.consumeKey(4))
                                || (System.currentTimeMillis() - GameState.stateStartTime > 1500L)) {
                            GameState.nextState = 16;
                        }
                        break;
                    case 4:
                        // Keys 0 and 1 move the cursor over entries 0-6 and wrap around. The
                        // decrement or increment runs only when the key was consumed, because &&
                        // short-circuits.
                        if (GameController.gameCanvas.consumeKey(0) && --GameState.cursor < 0) {
                            GameState.cursor = 6;
                        }
                        if (GameController.gameCanvas.consumeKey(1) && ++GameState.cursor > 6) {
                            GameState.cursor = 0;
                        }
                        if (GameController.gameCanvas.consumeKey(4)) {
                            // Entries 0-2 pick modes 1, 3 and 2 and open track selection (7).
                            // Entries 3, 4, 5 and 6 go to states 11, 9, 10 and the quit prompt 19.
                            switch (GameState.cursor) {
                                case 0:
                                    this.game.state.mode = 1;
                                    GameState.nextState = 7;
                                    break;
                                case 1:
                                    this.game.state.mode = 3;
                                    GameState.nextState = 7;
                                    break;
                                case 2:
                                    this.game.state.mode = 2;
                                    GameState.nextState = 7;
                                    break;
                                case 3:
                                    GameState.nextState = 11;
                                    break;
                                case 4:
                                    GameState.nextState = 9;
                                    break;
                                case 5:
                                    GameState.nextState = 10;
                                    break;
                                case 6:
                                    GameState.nextState = 19;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 18:
                        ScrollText.update();
                        if (GameController.gameCanvas.consumeKey(4)) {
                            // Modes 2 and 3 go back to track selection; other modes go to state
                            // 17.
                            switch (this.game.state.mode) {
                                case 2:
                                case 3:
                                    GameState.nextState = 7;
                                    break;
                                default:
                                    GameState.nextState = 17;
                                    break;
                            }
                        }
                        break;
                    case 17:
                        ScrollText.update();
                        // In phase 0, key 7 goes back, and key 4 resets the game for the mode and
                        // selected track, applies parameter 1 in mode 0 and 0 otherwise, and
                        // starts loading. In other phases key 4 only goes back.
                        if (this.game.state.phase == 0) {
                            if (GameController.gameCanvas.consumeKey(7)) {
                                GameState.nextState = 7;
                            } else if (GameController.gameCanvas.consumeKey(4)) {
                                this.game.state.reset(this.game.state.mode,
                                        (byte) GameState.selectedTrack);
                                this.game.state.applyParams(
                                        this.game.state.mode == 0 ? (byte) 1 : (byte) 0);

                                GameState.nextState = 6;
                            }
                        } else if (GameController.gameCanvas.consumeKey(4)) {
                            GameState.nextState = 7;
                        }
                        break;
                    case 20:
                        ScrollText.update();
                        if (GameController.gameCanvas.anyKeyPressed) {
                            // Any key starts the race: startTime and phase are set, state 5 is
                            // requested, and MidiCanvas.playTrack(0, 1) is called.
                            this.game.state.startTime = System.currentTimeMillis();
                            this.game.state.phase = 0;
                            GameState.nextState = 5;
                            MidiCanvas.playTrack(0, 1);
                        }
                        break;
                    case 19:
                        // Setting quit ends the run loop at its next check, after this frame's
                        // repaint and pause. Key 7 returns to the menu.
                        if ((GameController.gameCanvas.consumeKey(4))
                                || (GameController.gameCanvas.consumeKey(4))) {
                            this.game.quit = true;
                        } else if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 4;
                        }
                        break;
                    case 9:
                        // The cursor row decides what key 4 does. Row 0 toggles music, row 1
                        // toggles vibration and calls vibrate(1000) when it turns on, and row 2
                        // opens help state 15.
                        switch (GameState.cursor) {
                            case 0:
                                if (GameController.gameCanvas.consumeKey(4)) {
                                    MidiCanvas.musicEnabled = !MidiCanvas.musicEnabled;
                                }
                                break;
                            case 1:
                                if (GameController.gameCanvas.consumeKey(4)) {
                                    MidiCanvas.vibrationEnabled = !MidiCanvas.vibrationEnabled;
                                    if (MidiCanvas.vibrationEnabled) {
                                        MidiCanvas.vibrate(1000);
                                    }
                                }
                                break;
                            case 2:
                                if (GameController.gameCanvas.consumeKey(4)) {
                                    GameState.nextState = 15;
                                }
                                break;
                            default:
                                break;
                        }
                        if (GameState.playerName.pendingIndex != -1) {
                            long nowMs = System.currentTimeMillis();
                            if (nowMs >= 800L) {
                                if (GameState.playerName.count < GameState.playerName.capacity) {
                                    GameState.playerName.entries[GameState.playerName.count] = Log.table[GameState.playerName.pendingIndex][GameState.playerName.pendingTicks];
                                    GameState.playerName.count++;
                                }
                                GameState.playerName.pendingIndex = -1;
                                GameState.playerName.pendingTicks = 0;
                            }
                        }
                        // Keys 0 and 1 wrap the cursor over trackIds.length rows, so with 3 rows,
                        // moving up from 0 gives 2.
                        if (GameController.gameCanvas.consumeKey(0)) {
                            GameState.cursor--;
                            if (GameState.cursor < 0) {
                                GameState.cursor = GameData.trackIds.length - 1;
                            }
                        }
                        if (GameController.gameCanvas.consumeKey(1)) {
                            GameState.cursor++;
                            if (GameState.cursor == GameData.trackIds.length) {
                                GameState.cursor = 0;
                            }
                        }
                        if (GameController.gameCanvas.consumeKey(7)) {
                            // Key 7 saves through GameState.saveGame before returning to the menu.
                            GameState.saveGame();
                            GameState.nextState = 4;
                        }
                        break;
                    case 10:
                        ScrollText.update();
                        GameState.stateStartTime = ScrollText.lastTick;
                        // Leaves on key 7, or once scrollY is negative and 2000 ms have passed
                        // since the last scroll tick.
                        if ((GameController.gameCanvas.consumeKey(7))
                                || ((ScrollText.scrollY < 0) && (System.currentTimeMillis() - ScrollText.lastTick > 2000L))) {
                            GameState.nextState = 4;
                        }
                        break;
                    case 15:
                        // On the frame key 7 is taken, the text is not scrolled.
                        if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 9;
                        } else {
                            ScrollText.update();
                        }
                        break;
                    case 5:
                        // The race advances by the measured tickDelta, not by a fixed step.
                        this.game.update(tickDelta);
                        break;
                    case 11:
                        // States 11, 12 and 13 form a chain of pages. Key 3 goes forward, key 2
                        // goes back, and key 7 returns to the menu from any of them.
                        if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 4;
                        } else if (GameController.gameCanvas.consumeKey(3)) {
                            GameState.nextState = 12;
                        }
                        break;
                    case 12:
                        if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 4;
                        } else if (GameController.gameCanvas.consumeKey(3)) {
                            GameState.nextState = 13;
                        } else if (GameController.gameCanvas.consumeKey(2)) {
                            GameState.nextState = 11;
                        }
                        break;
                    case 13:
                        if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 4;
                        } else if (GameController.gameCanvas.consumeKey(2)) {
                            GameState.nextState = 12;
                        }
                        break;
                    case 7:
                        // Keys 3 and 2 swap between modes 1 and 0 and reset the cursor; other
                        // modes ignore them.
                        if (this.game.state.mode == 1) {
                            if (GameController.gameCanvas.consumeKey(3)) {
                                this.game.state.mode = 0;
                                GameState.cursor = 0;
                            }
                        } else { if ((this.game.state.mode == 0)
                                && (GameController.gameCanvas.consumeKey(2))) {
                            this.game.state.mode = 1;
                            GameState.cursor = 0;
                        }
                        }
                        // Clamped again every frame, since the mode just switched to may have
                        // fewer levels than the cursor assumes.
                        if (GameState.cursor < 0) {
                            GameState.cursor = 0;
                        } else if (GameState.cursor >= GameState.trackLevels[this.game.state.mode].length) {
                            GameState.cursor = GameState.trackLevels[this.game.state.mode].length - 1;
                        }
                        // The cursor stops at both ends instead of wrapping. Key 1 is read only
                        // when key 0 did not move it, so one frame moves at most one step.
                        if (GameController.gameCanvas.consumeKey(0) && GameState.cursor > 0) {
                            GameState.cursor--;
                        } else if (GameController.gameCanvas.consumeKey(1)
                                && GameState.cursor < GameState.trackLevels[this.game.state.mode].length - 1) {
                            GameState.cursor++;
                        }
                        if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 4;
                        } else if ((GameController.gameCanvas.consumeKey(4))
                                && GameState.progress[this.game.state.mode][GameState.cursor] != 0) {
                            GameState.selectedTrack = GameState.cursor;
                            switch (this.game.state.mode) {
                                case 0:
                                case 1:
                                    GameState.nextState = 17;
                                    break;
                                default:
                                    GameState.nextState = 8;
                                    break;
                            }
                        }
                        break;
                    case 8:
                        // Keys 2 and 3 move the cursor within 0-3 without wrapping. Each branch
                        // breaks, so after a move the remaining keys are not read this frame.
                        if (GameController.gameCanvas.consumeKey(2) && GameState.cursor > 0) {
                            GameState.cursor--;
                            break;
                        }
                        if (GameController.gameCanvas.consumeKey(3) && GameState.cursor < 3) {
                            GameState.cursor++;
                            break;
                        }
                        if (GameController.gameCanvas.consumeKey(7)) {
                            GameState.nextState = 7;
                            break;
                        }
                        // Key 4 starts the level only when locked[cursor] is false, and the
                        // cursor index becomes level.
                        if (GameController.gameCanvas.consumeKey(4) && !GameState.locked[GameState.cursor]) {
                            GameState.selectedCar = GameState.cursor;
                            this.game.state.reset(this.game.state.mode, (byte) GameState.selectedTrack);
                            // The chosen entry goes to applyParams, where state 17 passes 0 or 1
                            // by mode.
                            this.game.state.applyParams((byte) GameState.selectedCar);
                            GameState.nextState = 6;
                        }
                        break;
                    case 6:
                        ScrollText.update();
                        // Loading spreads over frames. While loadState is below 4, each frame
                        // calls loadLevel with the level parameter from
                        // trackLevels[mode][selectedTrack]. At 4 the view is centered on the
                        // player car, its scroll is reset, and state 20 is requested.
                        if (this.game.state.loadState < 4) {
                            byte paramIndex = GameState.trackLevels[this.game.state.mode][GameState.selectedTrack];
                            this.game.state.loadLevel(paramIndex);
                            // Discards any key 4 press made during loading.
                            GameController.gameCanvas.consumeKey(4);
                        } else if (this.game.state.loadState == 4) {
                            GameController.gameCanvas.world.centerOn(GameController.gameCanvas.state.playerCar);
                            GameController.gameCanvas.world.centerOn(GameController.gameCanvas.state.playerCar);
                            GameController.gameCanvas.world.scrollCol = 0;
                            GameController.gameCanvas.world.scrollRow = 0;
                            GameController.gameCanvas.world.lastCol = -2;
                            GameController.gameCanvas.world.lastRow = -2;
                            GameController.gameCanvas.updateCursorTile();
                            GameState.nextState = 20;
                        }
                        break;
                    default:
                        break;
                }
                // Per-frame key flags are replaced by a fresh array of 8 and anyKeyPressed is
                // cleared, so a tap not read this frame is lost. An exception above skips this
                // reset.
                GameController.gameCanvas.keyTapped = new boolean[8];
                GameController.gameCanvas.anyKeyPressed = false;
            } catch (Throwable t) {
                // The exception text serves as both title and message, and the loop then goes on
                // to paint and to the next frame.
                showAlert("EXCEPTION: " + t.getMessage(),
                        "EXCEPTION: " + t.getMessage());
            }
            try {
                GameController.gameCanvas.repaint();
                GameController.gameCanvas.serviceRepaints();
            } catch (Throwable t) {
                showAlert("EXCEPTION: " + t.getMessage(),
                        "EXCEPTION: " + t.getMessage());
            }
            // frameStart was set after the previous pause, so elapsed covers this frame's update
            // and repaint. 40 ms of work gives a 26 ms pause, and 80 ms gives 0. On the first
            // frame frameStart is 0, so the pause is 0.
            long elapsed = System.currentTimeMillis() - this.frameStart;
            long frameDelay = Math.max(66L - elapsed, 0L);
            MidiCanvas.pause(frameDelay);
            this.frameStart = System.currentTimeMillis();
        }
        // Reached only after quit is set.
        destroyApp(true);
    }
}

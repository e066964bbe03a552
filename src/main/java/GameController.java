/*
 * Builds the playing level and its screen, then drives them each frame from key input according to
 * the level's phase. The constructor loads saved data, gives the static GameScreen the same
 * GameLevel the controller holds, preloads four music tracks and shows the canvas. update(time)
 * handles phase-specific keys inside a labelled block; phases 2, 3 and 5 jump past the driving
 * controls, and early returns skip the level step entirely. previousState keeps the phase the last
 * completed update ended in, so phases 2 and 3 can detect their first frame.
 */
import javax.microedition.lcdui.Display;

public final class GameController
{

	private static boolean loaded = false;
    static boolean ready = false;
    GameLevel state;
    public static GameScreen gameCanvas;
    boolean quit;
    private long startTime;
    int phase;
    long lastTickTime;
    private int previousState;

    public GameController(Display display)
    {
        GameState.loadGame();

        state = new GameLevel();
        gameCanvas = new GameScreen();
        // The canvas and the controller share one GameLevel object, so phase changes made here are
        // what the screen draws.
        gameCanvas.state = state;
        startTime = System.currentTimeMillis();
        phase = 0;
        lastTickTime = startTime;
        display.setCurrent(gameCanvas);
        GameLevel level = state;
        // Track 0 and the three sound ids held by the level are read into memory now;
        // MidiCanvas.playTrack builds its player from this preloaded data.
        MidiCanvas.loadTrack(0);
        MidiCanvas.loadTrack(level.sfxWin);
        MidiCanvas.loadTrack(level.sfxCheer);
        MidiCanvas.loadTrack(level.sfxDie);
        System.gc();
        quit = false;
        return;
    }

    /**
     * Runs one frame: phase input first, then, unless an early return fires, records the phase and
     * calls state.step with time cast to int.
     */
    final void update(long time)
    {
        // Only phases 1 and 4 fall through to the driving input below
        handleInput:
        {
            switch(state.phase)
            {
            case 5: // '\005'
                // Phase 5 scrolls the help text built by menu entry 2; key 7 returns to the menu
                // with the cursor on entry 0.
                ScrollText.update();
                if(GameScreen.consumeKey(7))
                {
                    state.phase = 4;
                    GameState.cursor = 0;
                }
                break handleInput;

            case 1: // '\001'
                break;

            case 4: // '\004'
                // While paused, any key clears the pause, sets phase 0, stores in pauseOffset the
                // time since hideTime and resumes music. The return skips state.step for this
                // frame.
                if(GameScreen.paused)
                {
                    if(GameScreen.anyKeyPressed)
                    {
                        GameScreen.paused = false;
                        state.phase = 0;
                        GameScreen.pauseOffset = System.currentTimeMillis() - GameScreen.hideTime;
                        MidiCanvas.resumeMusic();
                    }
                    return;
                }
                if(GameScreen.consumeKey(1))
                {
                    // The menu cursor wraps over 0..3.
                    if(++GameState.cursor > 3) GameState.cursor = 0;
                }
                else
                if(GameScreen.consumeKey(0))
                {
                    if(--GameState.cursor < 0) GameState.cursor = 3;
                }
                else
                if(GameScreen.consumeKey(4))
                    switch(GameState.cursor)
                    {
                    default:
                        break;

                    case 1: // '\001'
                        // Entry 1 restarts: the player's current car parameters are reapplied and
                        // the level is reset on the same mode and selected track before nextState
                        // becomes 6.
                        state.applyParams((byte)state.playerCar.carIndex);
                        state.reset(state.mode, (byte)GameState.selectedTrack);
                        GameState.nextState = 6;
                        break;

                    case 0: // '\0'
                        state.phase = 1;
                        break;

                    case 3: // '\003'
                        state.phase = 1;
                        GameState.nextState = 4;
                        break;

                    case 2: // '\002'
                        StringBuffer stringbuffer;
                        stringbuffer = new StringBuffer();
                        // Entry 2 builds the help text: string 126, then one line per
                        // sprinterLanes entry except index 4, each prefixed with its key label,
                        // then a separator and string 122. The text is wrapped at width 236 and
                        // shown in phase 5.
                        stringbuffer.append(GameData.uiStrings[126]);
                        for(int i = 0; i < GameData.sprinterLanes.length; i++)
                            if(i != 4)
                                stringbuffer.append(GameState.keyLabels[i]).append(GameData.uiStrings[GameData.sprinterLanes[i]]).append('\n');
        
                        stringbuffer.append("-----\n").append(GameData.uiStrings[122]);
                        GameScreen.wrapText(stringbuffer.toString(), 236);
                        ScrollText.init(GameScreen.wrappedLines, GameScreen.wrappedLineCount);
                        state.phase = 5;
                        break;
                    }
                break;

            case 2: // '\002'
                // On the first frame of this phase consumeKey(4) is called once with its result
                // discarded, before the confirming call below.
                if(previousState != 2)
                    GameScreen.consumeKey(4);
                if(GameScreen.consumeKey(4))
                {
                    // Marks this variant with progress 2, then selects the first of the mode's
                    // four variants still at 1; if none is, variant advances by one. A result
                    // other than -1 from advanceProgress leads to nextState 18 with that value as
                    // the selection, otherwise to 17 for beginners or 7. Progress is saved either
                    // way.
                    GameState.progress[state.mode][state.variant] = 2;
                    int j = GameState.advanceProgress(state.mode, state.variant);
                    int i1;
                    for(i1 = 0; i1 < 4; i1++)
                        if(GameState.progress[state.mode][i1] == 1)
                        {
                            state.variant = (byte)i1;
                            break;
                        }

                    if(i1 == 4)
                        state.variant++;
                    if(j != -1)
                    {
                        GameState.nextState = 18;
                        GameScreen.selection = j;
                    } else
                    {
                        byte byte1;
                        if(state.isBeginner())
                            byte1 = 17;
                        else
                            byte1 = 7;
                        GameState.nextState = byte1;
                    }
                    GameState.saveGame();
                }
                break handleInput;

            case 3: // '\003'
                if(previousState != 3)
                    GameScreen.consumeKey(4);
                // Outside beginner mode key 7 retries with the selected car and track; key 4 moves
                // on to state 17 for beginners or 7 otherwise.
                if(!state.isBeginner() && GameScreen.consumeKey(7))
                {
                    state.applyParams((byte)GameState.selectedCar);
                    state.reset(state.mode, (byte)GameState.selectedTrack);
                    GameState.nextState = 6;
                } else
                if(GameScreen.consumeKey(4))
                {
                    byte byte0;
                    if(state.isBeginner())
                        byte0 = 17;
                    else
                        byte0 = 7;
                    GameState.nextState = byte0;
                }
                break handleInput;

            default:
                break handleInput;
            }
            // timeLeft is in the milliseconds the HUD divides by 60000, so anything above 3540000
            // (59 minutes) sends the level to phase 3 and skips step for this frame.
            if(state.timeLeft > 3540000)
            {
                state.phase = 3;
                return;
            }
            // Accelerate and brake are checked separately, so both can apply in one frame. Key 2
            // sets steerInput before key 3 does, so key 3 wins when both are held.
            if(GameScreen.isKeyPending(0))
                state.playerCar.accelerate();
            if(GameScreen.isKeyPending(1))
                state.playerCar.applyBrake();
            if(GameScreen.consumeKey(4))
            {
                state.phase = 4;
                GameState.cursor = 0;
            }
            // hudVisible gates the minimap drawn by MapRenderer.drawHud.
            if(GameScreen.consumeKey(6))
                MapRenderer.hudVisible = !MapRenderer.hudVisible;
            if(GameScreen.isKeyPending(2))
                state.playerCar.steerInput = 1;
            if(GameScreen.isKeyPending(3))
            {
                state.playerCar.steerInput = -1;
            }
        }

        // Recorded after this frame's phase changes, so the next frame's first-frame checks in
        // phases 2 and 3 compare against it.
        previousState = state.phase;
        state.step((int)time);
    }
            

    /**
     * Moves phase 1 to the menu phase 4 only while GameState.state is 5; any other phase is left
     * unchanged.
     */
    public final void returnToMenu()
    {
        if(GameState.state == 5 && state.phase == 1)
            state.phase = 4;
    }
}

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, in this JVM, and plays it through the
 * canvas's key methods as the phone's keys would.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, STAR = 42, POUND = 35, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and waits for the title's "press any key" (state 16). */
    static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Midtown"});
        await(() -> GameState.state == 16, 15000);
    }

    static GameScreen canvas() {
        return GameController.gameCanvas;
    }

    static GameLevel game() {
        return GameController.gameCanvas.state;
    }

    /** Holds a key for ms, then lets it go and waits two frames. */
    static void hold(int keyCode, long ms) {
        canvas().keyPressed(keyCode);
        sleep(ms);
        canvas().keyReleased(keyCode);
        sleep(150);
    }

    static void press(int keyCode) {
        hold(keyCode, 150);
    }

    /** Presses the key, waits for the state it leads to, then a frame for that state's entry work. */
    static void press(int keyCode, int nextState) {
        press(keyCode);
        await(() -> GameState.state == nextState, 5000);
        sleep(100);
    }

    static void await(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + GameState.state + ", phase " + game().phase);
            }
            sleep(20);
        }
    }

    /** Places the player's car at (x, y) pixels, frame after frame, until it passes a zone. */
    static void placeCar(int x, int y) {
        int passed = game().playerCar.zonesTaken;
        await(() -> {
            game().playerCar.posX = x << 16;
            game().playerCar.posY = y << 16;
            return game().playerCar.zonesTaken != passed;
        }, 3000);
    }

    /** Moves the player's car to one side of a zone's line (x, y, dx, dy apart), lets the view follow, then to the other. */
    static void cross(int x, int y, int dx, int dy) {
        placeCar(x - dx, y - dy, 600);
        placeCar(x + dx, y + dy, 200);
    }

    private static void placeCar(int x, int y, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            game().playerCar.posX = x << 16;
            game().playerCar.posY = y << 16;
            sleep(20);
        }
    }

    /** From the main menu's entry through the track list (with the cursor on track) into a race. */
    static void startRace(int entry, int track) {
        toMenuEntry(entry);
        press(FIRE, 7);
        while (GameState.cursor != track) {
            press(GameState.cursor < track ? DOWN : UP);
        }
        press(FIRE);
        await(() -> GameState.state == 17 || GameState.state == 8, 5000);
        press(FIRE, 6);
        raceAfterLoading();
    }

    /** From loading (state 6) through "press any key" and the countdown into the race. */
    static void raceAfterLoading() {
        await(() -> GameState.state == 20, 5000);
        press(FIRE, 5);
        await(() -> game().phase == 1, 6000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the title to the main menu, with the cursor on entry. */
    static void toMenuEntry(int entry) {
        if (GameState.state == 16) {
            press(FIRE, 4);
        } else if (GameState.state == 7) {
            press(SOFT_RIGHT, 4);
        }
        await(() -> GameState.state == 4, 5000);
        for (int i = 0; i < 7 && GameState.cursor != entry; i++) {
            press(DOWN);
        }
    }
}

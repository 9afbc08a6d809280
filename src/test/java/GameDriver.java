import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (system class loader, so
 * the game's statics are the test's) and plays it as a player does: key presses and releases go
 * through the canvas, one key a tick.
 */
public abstract class GameDriver {
    /**
     * Key codes as the canvas receives them. 48 and 51 are MIDP's KEY_NUM0 and KEY_NUM3.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -6, BACK = -7, NEXT_PAGE = 48, DETAILS = 51;
    static Game game;
    static volatile Throwable crash;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // There is one MIDlet per JVM, so later test classes reuse the running game and whatever
        // state earlier classes left.
        if (game != null) {
            return;
        }
        // Any thread that dies, the game loop included, is recorded here, so waitFor fails at once
        // with its cause instead of timing out.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash = e);
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "memory", "GameAppBase" }));
        // This is a daemon thread so the emulator's thread does not keep the JVM alive after the
        // tests.
        host.setDaemon(true);
        host.start();
        // The game object is read only once a screen exists.
        waitFor("the MIDlet to start", () -> Game.screen != null);
        game = GameScreen.gameData;
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 20, done);
    }

    static void waitFor(String what, int seconds, BooleanSupplier done) {
        // Long arithmetic keeps large timeouts from overflowing an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (crash != null) {
                throw new AssertionError("the game thread died waiting for " + what, crash);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " on " + Game.screen.getClass().getName() + " " + Game.screen.screenId);
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Lets the game run the given number of 40 ms ticks. */
    static void ticks(int n) {
        int start = game.frameCounter;
        // This counts elapsed ticks across the wrap of a counter that runs from 0 to 10000. From
        // 9999 to 2 it gives (2 - 9999 + 10001) % 10001 = 4, so n must stay below 10001.
        waitFor(n + " ticks", () -> (game.frameCounter - start + 10001) % 10001 >= n);
    }

    static void press(int key) {
        hold(key, 0);
    }

    /** Presses a key, keeps it down for the given ticks, releases it and lets one frame draw. */
    static void hold(int key, int holdTicks) {
        game.keyPressed(key);
        // The loop clears pressedKey when it reads a press; releasing before that could lose a
        // press shorter than a tick.
        waitFor("key " + key + " to be read", () -> game.pressedKey == 0);
        ticks(holdTicks);
        game.keyReleased(key);
        waitFor("key " + key + " to be released", () -> game.releasedKey == 0);
        // Two ticks let the frame that reacts to the key draw before the caller checks any state.
        ticks(2);
    }

    static boolean on(Class<?> screen, int id) {
        return screen.isInstance(Game.screen) && Game.screen.screenId == id;
    }

    /** Waits for a screen, and again after two ticks: a screen change sets the id a moment before
     *  the loading screen takes over. */
    static void waitOn(Class<?> screen, int id) {
        waitFor(screen.getName() + " " + id, () -> on(screen, id));
        ticks(2);
        waitFor(screen.getName() + " " + id, () -> on(screen, id));
    }

    static GameState world() {
        return game.gameState;
    }

    /** From the start: logo, sound prompt answered with sound off, title intro, main menu. */
    static void toMainMenu() {
        waitOn(MenuScreen.class, 6);
        press(RIGHT);
        press(OK);
        waitOn(MenuScreen.class, 1);
    }

    /** From the main menu: a new game, with the opening chapter clicked through to the map. */
    static void newGame() {
        // Setting the cursor directly picks the first title entry without moving keys.
        game.menuScreen.cursor = 0;
        press(OK);
        // This waits for the opening's first script screen, not just for the map.
        waitFor("the opening chapter", () -> Game.screen == world() && world().screenId != 0);
        playScript();
    }

    /** Confirms every dialogue, message and picture page until the map screen is back. */
    static void playScript() {
        waitFor("the script to end", () -> {
            if (on(GameState.class, 0)) {
                return true;
            }
            // Only these three screens are confirmed. Any other screen the script shows is left
            // alone, and the wait times out there.
            if (Game.screen == world() && (world().screenId == 3 || world().screenId == 42 || world().screenId == 43)) {
                press(OK);
            }
            return false;
        });
    }

    /** Walks the leader in a direction until the condition holds. */
    static void walk(int key, BooleanSupplier until) {
        // The key stays down until the condition holds, so the leader keeps moving from tile to
        // tile.
        game.keyPressed(key);
        waitFor("the leader to walk", until);
        game.keyReleased(key);
        waitFor("the leader to stop", () -> game.releasedKey == 0);
        ticks(2);
    }

    static int tile(int row, int col) {
        // Tiles are numbered row by row, so each row adds tileCols.
        return row * GameState.mapRenderer.tileMap.tileCols + col;
    }

    /** Walks into the NPC with this id and talks to it, then plays its script to the end. */
    static void talkTo(int npc, int key) {
        // The walk stops only once the selected NPC is the wanted one.
        walk(key, () -> GameState.selectedNpc != null && GameState.selectedNpc.id == npc);
        press(OK);
        playScript();
    }
}

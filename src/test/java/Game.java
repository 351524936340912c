import java.io.File;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Runs the game as a phone would: MicroEmulator's headless device starts MainApp, whose thread
 * runs the frame loop (about 12 frames a second). Tests act between frames, right after
 * GameCanvas.frameCount moves on, while the loop sleeps, so they never race a frame.
 */
final class Game {
    /**
     * Raw codes for keyPressed; Draw.mapKey keeps -6 and -7 and puts the others through
     * getGameAction.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /** The record store lives here; start(true) wipes it. */
    static final File HOME = new File("target/test-home");
    /**
     * The latest uncaught exception from any thread; frame adds it to its failure message.
     */
    static Throwable crash;

    /** Starts MainApp unless its loop runs; with fresh, first quits it and wipes the save. */
    static void start(boolean fresh) {
        if (loop() == null) {
            GameCanvas.canvas = null; // never started, quit, or its loop died: MainApp starts anew
        } else if (fresh) {
            quit();
        } else {
            return;
        }
        if (fresh) {
            // Only once the old loop has quit, so no game thread writes the store while it goes.
            delete(HOME);
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getAbsolutePath());
        // Set for every thread, so a crash in the frame loop shows in frame's message.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            crash = e;
            e.printStackTrace();
        });
        String jad = new File("game.jad").getAbsolutePath(); // the MIDlet properties, as the README start gives them
        // Read before starting, so the wait below needs frames of this run.
        int f = GameCanvas.frameCount;
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "MainApp", "--propertiesjad", jad});
        // Two new frames, so the loop is past its first; no assert: a slow start shows at the
        // first wait.
        until(() -> GameCanvas.frameCount > f + 1, 40);
    }

    /** The thread running GameCanvas.run, or null. */
    static Thread loop() {
        // A thread counts only while it is inside GameCanvas.run.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) return t;
            }
        }
        return null;
    }

    /** Quits as the system does (MainApp.destroyApp), from a thread of its own in case the loop hangs. */
    static void quit() {
        // Daemon, so a destroyApp that never returns does not hold the JVM open.
        Thread q = new Thread(() -> GameCanvas.app.destroyApp(true));
        q.setDaemon(true);
        q.start();
        awaitQuit();
    }

    /** Waits until the frame loop has ended and torn the game down. */
    static void awaitQuit() {
        Thread t = loop();
        try {
            // Bounded, so a hung loop fails the assertion below instead of blocking the run.
            if (t != null) t.join(15000);
        } catch (InterruptedException x) {
            throw new RuntimeException(x);
        }
        assertTrue("the game quit", GameCanvas.canvas == null && !GameCanvas.running);
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] in = f.listFiles();
        if (in != null) {
            for (File c : in) delete(c);
        }
        f.delete();
    }

    /** Waits for the next frame boundary. */
    static void frame() {
        int f = GameCanvas.frameCount;
        // Three seconds with no new frame counts as a stopped loop.
        long end = System.currentTimeMillis() + 3000;
        while (GameCanvas.frameCount == f) {
            assertTrue("the frame loop stopped" + (crash == null ? "" : ": " + crash), System.currentTimeMillis() < end);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) frame();
    }

    /** Runs r right after the next frame. */
    static void act(Runnable r) {
        // The frame first, so r runs while the loop sleeps after it.
        frame();
        r.run();
    }

    /** Checks c after each frame; true once it holds, false after max frames. */
    static boolean until(BooleanSupplier c, int max) {
        for (int i = 0; i < max; i++) {
            frame();
            // Checked after each frame, never before the first.
            if (c.getAsBoolean()) return true;
        }
        return false;
    }

    static void waitFor(String what, BooleanSupplier c, int max) {
        assertTrue(what, until(c, max));
    }

    /** Holds a raw key code for n frames. */
    static void hold(int key, int n) {
        act(() -> GameCanvas.canvas.keyPressed(key));
        frames(n);
        act(() -> GameCanvas.canvas.keyReleased(key));
    }

    /** Holds a raw key code until c holds (at most max frames). */
    static void holdUntil(int key, BooleanSupplier c, int max) {
        act(() -> GameCanvas.canvas.keyPressed(key));
        boolean ok = until(c, max);
        // Released even when c never held, so no key stays down for the next test.
        act(() -> GameCanvas.canvas.keyReleased(key));
        assertTrue("key " + key + " held", ok);
    }

    /**
     * Presses each key and releases it once the game has taken the press and finished any screen
     * switch it made (a release during the switch is dropped; see JobsTest.job05).
     */
    static void press(int... keys) {
        for (int k : keys) {
            act(() -> GameCanvas.canvas.keyPressed(k));
            // Until the press is consumed and bit 4 of stateFlags is clear.
            waitFor("key " + k + " taken", () -> !Screen.keyPressed && (GameCanvas.stateFlags & 4) == 0, 5);
            // Released at once, not after another frame.
            GameCanvas.canvas.keyReleased(k);
        }
    }

    /** Switches to screen v as updateScreen does (or as exitGame does from the game). */
    static void open(int v) {
        act(() -> {
            GameCanvas.nextScreen = v;
            // From the game screens (27 and up) the switch goes through exitGame.
            if (GameCanvas.screenId >= 27) GameEngine.exitGame();
            else GameEngine.leaveScreen();
            // Set after leaving, as updateScreen does; the wait below ends when bit 2 clears.
            GameCanvas.stateFlags |= 6;
        });
        waitFor("screen " + v, () -> GameCanvas.screenId == v && (GameCanvas.stateFlags & 2) == 0, 10);
    }

    /** Starts the game on level, loaded directly as a portal does (28, the hub, as New game does); waits for play. */
    static void play(int level) {
        for (int attempt = 1; ; attempt++) {
            act(() -> GameEngine.saveState[1] = (byte) level);
            open(27);
            if (level != 28) GameEngine.gameFlags |= 0x4000000; // the map loads in the next frame
            // The same seed for a level, so each play starts alike.
            Draw.random.setSeed(level);
            if (until(() -> GameEngine.gameMode == 2 || GameEngine.gameMode == 10 || (GameEngine.gameFlags & 0x10) != 0, 60)
                    && GameEngine.currentLevel == level) {
                return;
            }
            // Up to three tries; the third failed load fails the test.
            assertTrue("play on level " + level, attempt < 3); // a frame that overran loads the world map
        }
    }
}

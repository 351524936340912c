/*
 * Runs a full-screen game on its own thread. start sizes the canvas, loads tables, fonts and
 * resources, selects screen 19 and launches run. run then ticks roughly every 83 ms until running
 * is cleared or a screen change arrives during teardown. The static stateFlags bit mask is shared
 * by the loop, paint, key callbacks and show/hide notifications to coordinate pausing, repainting,
 * screen switches and shutdown. When the loop ends it saves and frees everything and destroys the
 * midlet, and stop waits for bit 0x4000, which marks that end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static Graphics graphics;
	public static int width;
	public static int height;
	public static int screenId;
	public static int nextScreen;

	public static int frameCount;
	/**
	 * Volatile because the loop thread and the UI callbacks both read and write it. 0x1 marks a
	 * pending repaint, 0x20 the pause overlay, 0x2000 hidden, 0x1000 shutting down, 0x4000 loop
	 * finished, and 0x100 a tick that overran.
	 */
	public static volatile int stateFlags;
	public static char[] statusText;
	public static int[] statusLines;
	
	public static MainApp app;
	public static GameCanvas canvas;
	public static volatile boolean running;
	public static Display display;
	
	/**
	 * canvas must be assigned before this call, since it is read here but never set. The size is
	 * clamped to at least 128x160, so a 120x200 canvas becomes 128x200. screenW and screenH go
	 * only to Draw.init.
	 */
	public static void start(MainApp midlet, int screenW, int screenH)
	{
		System.gc();
		app = midlet;
		stateFlags = 0;
		canvas.setFullScreenMode(true);
		
		width = canvas.getWidth();
		width = Math.max(0x80, width);
		height = canvas.getHeight();
		height = Math.max(0xa0, height);
		
		
		Draw.init(app, screenW, screenH, 16, 16, 1);
		Draw.canvas = canvas;
		initEngine();
		loadStatusText();
		
		// Must be set before the thread starts, or run would leave its loop at once and shut down.
		running = true;
		new Thread(canvas).start();
	}
	
	/**
	 * Spins until run sets 0x4000 after shutdown, so it must not be called on the loop thread
	 * itself.
	 */
	public static void stop()
	{
		running = false;
		while((stateFlags & 0x4000) == 0) Thread.yield();
	}

	private static void shutdown()
	{
		// 0x1000 makes the key and show/hide callbacks ignore further events during teardown.
		stateFlags |= 0x0004 | 0x1000;
		stateFlags &= ~(0x0040 | 0x0020);
		
		GameEngine.resetMusic(0);
		unloadAll();
		clearStatusText();
		Draw.dispose();
		
		graphics = null;
		canvas = null;
		display = null;
	}
	
	public void run() {
        long timeStart;
        int delta;
        int screenResult;

        // Cleared so that stop waits for this run to finish rather than an earlier one.
        stateFlags &= ~0x4000;

        while (running) {
            if ((stateFlags & 0x2000) != 0) {
                // hidden: idle until shown again
                Thread.yield();
                continue;
            }
            timeStart = System.currentTimeMillis();

            stateFlags = stateFlags | 0x0001;
            stateFlags = stateFlags & ~0x0100;

            screenResult = checkPause();

            // A result of 1 from checkPause means the pause overlay is up with no key pressed,
            // so game logic is skipped and only a repaint is requested.
            if (screenResult != 1) {
                GameEngine.handlePending();
                delta = updateState();

                // A 2 means a key dismissed the pause overlay, so the game resumes.
                if (screenResult == 2)
                    stateFlags = stateFlags & ~0x0020;

                // updateState returns 1 only for a screen change requested while shutting down.
                if (delta == 1)
                    break;

                // Runs after updateState so a GC request raised by this tick is honoured in the
                // same tick.
                maybeCollectGarbage(delta);

                if (delta == 3) {
                    Draw.requestRepaint(canvas);
                } else {
                    stateFlags = stateFlags & ~0x0001;
                }
            } else {
                Draw.requestRepaint(canvas);
            }

            frameCount++;

            // The frame budget is 83 ms. A tick taking 30 ms sleeps 53 ms, while one taking 90 ms
            // skips sleeping and sets 0x100.
            timeStart = System.currentTimeMillis() - timeStart;
            try {
                if (timeStart < 83) {
                    Thread.sleep(83 - timeStart);
                } else if (timeStart > 83) {
                    stateFlags |= 0x0100;
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }

        running = false;
        // Runs before 0x4000 is set, so stop returns only once everything is saved and released.
        shutdown();
        stateFlags = (stateFlags | 0x2000 | 0x4000);
        app.notifyDestroyed();
    }

	private static void maybeCollectGarbage(int delta)
	{	
		boolean musicStarted = GameEngine.updateMusic(app);

		// Garbage is collected only when 0x0010 is set and updateMusic returned false. The bit is
		// cleared either way, so one request triggers at most one collection.
		if (( (stateFlags & 0x0010) != 0) 
			&& (!musicStarted))
			System.gc();

		stateFlags &= ~0x0010;
	}

	public void paint(Graphics g)
	{
		// While paused, drawPause paints the overlay instead of the view, and 0x40 stays set until
		// a real view has been painted.
		if((stateFlags & 0x2000) == 0)
		{
			Draw.setClip(g, 0, 0, width, height);
			if(drawPause(g) == 0)
			{
				paintView(g);
				stateFlags &= ~0x40;
			}

			stateFlags &= ~0x1;
		}
	}

	public void keyPressed(int kc)
	{
		// Presses are dropped during teardown and while a screen switch is pending (0x4).
		if((stateFlags & (0x1000 | 0x4)) != 0) return;
		sendKey(Draw.mapKey(canvas, kc), kc);
	}

	public void keyReleased(int kc)
	{
		// A release during a screen switch (0x4) still counts, or the key would stay held.
		if((stateFlags & 0x1000) != 0) return;
		releaseKey(Draw.mapKey(canvas, kc), kc);
	}
	
	public void showNotify()
	{
		if((stateFlags & 0x1000) == 0)
			stateFlags &= ~0x2000;
	}
	
	public void hideNotify()
	{
		// Hiding also raises the pause flag, so the overlay shows on return until a key is
		// pressed.
		if((stateFlags & 0x1000) != 0) return;
		stateFlags |= 0x2000;
		stateFlags |= 0x20;
		// The music is reset only while the loop is still alive, never after teardown has
		// finished.
		if((stateFlags & 0x4000) == 0)
			GameEngine.resetMusic(0x40);
	}
	
	public void playerUpdate(Player player, java.lang.String event, java.lang.Object eventData)
	{
		// Compared by reference against the library constant.
		if(event == PlayerListener.END_OF_MEDIA)
			stateFlags |= 0x10000;
	}
	
	private static void initEngine()
	{
		Screen.width = width;
		Screen.height = height;
		Screen.defaultWidth = width;
		Screen.defaultHeight = height;
		Screen.setViewSize(width, height);
		// Tables 78, 91 and 81 are loaded before setPanel, and Draw.setData receives them in the
		// order 78, 81, 91.
		int table78[] = Screen.loadInts(78);
		
		int table91[] = Screen.loadInts(91);
		int table81[] = Screen.loadInts(81);
		Draw.setData(table78, table81, table91);
		Screen.setPanel(Screen.width, Screen.height, true, 0, 0);
		
		if(GameEngine.loadSaveData())
			GameEngine.readSave();
		
		Screen.initFont(2);
		
		Screen.loadFont(0, 10, 95);
		Screen.loadFont(1, 9, 94);
		Screen.resetAll();
		Screen.initCache(60);
		GameEngine.loadResources();
		GameEngine.loadGameTables();
		GameEngine.loadHud();
		GameEngine.tick = 0;

		setScreen(19);
	}
	
	public static void loadStatusText()
	{
		Screen.loadText(133);
		statusText = Screen.textChars;
		statusLines = Screen.lineInfo;
	}
	
	public static void clearStatusText()
	{
		statusText = null;
		statusLines = null;
	}
	
	private static void unloadAll()
	{
		// Saves first, then leaves the current menu or game, then frees the HUD, tables,
		// resources, layers, cache and font.
		GameEngine.writeSave();

		// Screens below 27 are menus and 27 or above are game modes. The same split appears
		// in setScreen, updateState and paintView.
		if(screenId < 27)
			GameEngine.leaveScreen();
		else
			GameEngine.exitGame();

		GameEngine.releaseHud();
		GameEngine.unloadGameTables();
		GameEngine.unloadResources();
		Screen.resetLayers();
		Screen.clearCache();
		Screen.releaseFont();
		GameEngine.freeSaveData();
	}
	
	public static void setScreen(int id)
	{
		screenId = id;
		// Clearing 0x4 re-enables key presses. Menus also drop a pending GC request, since they
		// have just collected.
		stateFlags &= ~4;
		GameEngine.loadAnimationGroup(screenId);
		
		if(screenId < 27)
		{
			GameEngine.initScreen();
			Draw.setMode(2);
			System.gc();
			stateFlags &= ~0x10;
		}
		else GameEngine.enterGame();
	}
	
	/**
	 * Returns 0 when not paused and 2 when a held or newly pressed key dismisses the pause.
	 * Otherwise it returns 1 and consumes a bare keyPressed event.
	 */
	private static int checkPause()
	{	
		Screen.frameCounter = frameCount;
		if((stateFlags & 0x20) == 0)
			return 0;

		if(Screen.keyPressed)
		{
			if(Screen.keyState != 0 || Screen.pressedKeys != 0)
			{
				Screen.keyPressed = false;
				stateFlags |= 0x08 | 0x40;
				Screen.resetState();
				return 2;
			}
			
			Screen.keyPressed = false;
		}

		return 1;
	}
	
	private static int drawPause(Graphics g)
	{
		if((stateFlags & 0x20) == 0)
			return 0;

		Draw.setColor(g, 0);
		Draw.fillRect(g, 0, 0, Screen.width, Screen.height);

		// The current text tables are saved and put back around drawText, so the pause text uses
		// the tables from loadStatusText without changing what the game later draws with.
		char savedChars[] = Screen.textChars;
		int savedLines[] = Screen.lineInfo;
		Screen.setText(statusText, statusLines);
		Screen.drawText(g, 0, Screen.viewWidth >> 1, Screen.viewHeight >> 1, 0xf, 0, 0, 0);
		Screen.setText(savedChars, savedLines);
		
		return 1;
	}
	
	private static int updateState()
	{
		// Latches the keys gathered by the callbacks since the last tick and zeroes the
		// accumulators for the next one.
		Screen.keysPressed = Screen.pressedKeys;
		Screen.released = Screen.prevKeyState;
		Screen.pressedKeys = 0;
		Screen.prevKeyState = 0;

		if((stateFlags & 2) != 0)
		{
			stateFlags &= ~2;
			if((stateFlags & 0x1000) != 0) return 1;
			setScreen(nextScreen);
			return 0;
		}

		boolean res = (screenId < 27) ? GameEngine.updateScreen() : GameEngine.updateGame();
		// A true result maps to 0, which skips the repaint. A false result maps to 3, which asks
		// run for a repaint.
		return res ? 0 : 3;
	}
	
	private static void paintView(Graphics g)
	{
		if(screenId < 27)
			GameEngine.paintScreen(g);
		else{
			// On odd frames the game painter receives a null Graphics.
			if((Screen.frameCounter & 0x01) == 1)
				g = null;
			GameEngine.paintGame(g);
		}
	}
	private static void sendKey(int key, int kc)
	{
		Screen.setKey(key, true);
	}
	
	private static void releaseKey(int key, int kc)
	{
		Screen.setKey(key, false);
	}
}

/*
 * Drives the running game through Game's helpers: each test switches screens or starts a level,
 * presses keys between frames, and then checks the public static state of GameCanvas, GameEngine,
 * Screen, Draw and the creatures. All tests share one running game and one save. BeforeClass
 * starts them fresh once, and NAME_ASCENDING runs job01 to job23 in order, so a later job can read
 * what an earlier one left in saveState, such as the unit chosen in job10 and checked in job12.
 * job21 and job23 quit and then restart with start(false), which keeps the record store, so they
 * check what reached the save.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * One test per job of ../shared/gaps/jobs.md, on the shipped data, with MainApp running on
 * MicroEmulator's headless device. The tests run in job order from one fresh start; each brings
 * the game to its own screen first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void startFresh() {
        // Wipes the test home's record store before the first job, so job01 sees the first screen,
        // 19, and the record job11 reads back comes from this run.
        Game.start(true);
    }

    /**
     * screenState[20] is the highlighted row. Each menu entry keeps its item id in the low byte,
     * so the high bits are masked off. For example, job01's menu {0x2002, 3} gives 2 on row 0 and
     * 3 on row 1.
     */
    static int selected() {
        return GameEngine.menuItems[GameEngine.screenState[20]] & 0xff;
    }

    static Creature actor(int i) {
        return GameEngine.actors[i];
    }

    @Test
    public void job01_startRunsThePacedFrameLoopOnTheFirstScreen() {
        assertEquals(19, GameCanvas.screenId);
        long t = System.currentTimeMillis();
        Game.frames(7);
        // Seven frame boundaries span at least six frame intervals. At about 83 ms each that is
        // about 498 ms, so the 6 × 80 = 480 ms floor leaves room for timer jitter and still fails
        // an unpaced loop.
        assertTrue("83 ms per frame", System.currentTimeMillis() - t >= 6 * 80);
        assertTrue("menu painted", (GameCanvas.stateFlags & 0x80000) != 0);
        assertArrayEquals("no vibrator: sound on, sound off", new short[] {0x2002, 3}, GameEngine.menuItems);
    }

    @Test
    public void job02_soundQuestionAndOptionsSetTheSound() {
        // Reopens the sound question so its selection starts over. DOWN moves to item 3, which
        // job01's message names sound off, and RSK answers it.
        Game.open(19);
        Game.press(Game.DOWN);
        assertEquals(3, selected());
        Game.press(Game.RSK);
        Game.waitFor("splash after the question", () -> GameCanvas.screenId == 2, 5);
        assertTrue("muted", Draw.musicOff);
        assertEquals(0, GameEngine.optionBits & 0x20);
        // The options screen (20) turns sound on with FIRE. It sets option bit 0x20, clears
        // Draw.musicOff and makes track 120 the looping one.
        Game.open(20);
        Game.press(Game.FIRE);
        Game.waitFor("back to the menu", () -> GameCanvas.screenId == 6, 5);
        assertFalse("sound on", Draw.musicOff);
        assertEquals(0x20, GameEngine.optionBits & 0x20);
        assertEquals(120, GameEngine.loopTrack);
    }

    @Test
    public void job03_musicFollowsScreensAndResumesAfterAPause() {
        Game.open(20);
        Game.press(Game.FIRE); // sound on: the options screen's track 120
        Game.open(4); // no track of its own: 120 goes on
        assertEquals(120, GameEngine.loopTrack);
        assertTrue(Draw.musicLooping);
        // hideNotify is called inside act, between frames, so the loop never runs half-hidden. The
        // looping flag must drop while the canvas is hidden.
        Game.act(() -> GameCanvas.canvas.hideNotify());
        assertFalse("stopped while hidden", Draw.musicLooping);
        GameCanvas.canvas.showNotify();
        // showNotify alone does not restart the track. A key is pressed after it, and the test
        // then waits for track 120 to loop again with music flag 8 clear.
        Game.press(Game.FIRE);
        Game.waitFor("track started again", () -> Draw.musicLooping && GameEngine.pendingTrack == 120, 5);
        assertEquals(0, GameEngine.musicFlags & 8);
    }

    @Test
    public void job04_splashShowsItsPictureAndEndsByItself() {
        Game.open(2);
        assertEquals(32, GameEngine.screenImages[1].images[0].getHeight()); // /y.png
        // Twenty frames in, the splash still shows. It then leaves by itself for the main menu
        // within 60 more frames, with no key.
        Game.frames(20);
        assertEquals(2, GameCanvas.screenId);
        Game.waitFor("main menu after the splash", () -> GameCanvas.screenId == 6, 60);
    }

    @Test
    public void job05_mainMenuListLinksScreens() {
        Game.open(6);
        // The main menu has seven entries. One DOWN goes from Play to New game, and three UPs from
        // New game land on More.
        assertEquals(7, GameEngine.menuItems.length);
        assertEquals(7, selected()); // Play
        Game.press(Game.DOWN);
        assertEquals(17, selected()); // New game
        Game.press(Game.UP, Game.UP, Game.UP);
        assertEquals(16, selected()); // More
        // FIRE tapped as a player does: released right after the frame that took it
        Game.act(() -> GameCanvas.canvas.keyPressed(Game.FIRE));
        // Unlike press, this waits only for the press to be taken and not for stateFlags bit 4.
        // The release therefore arrives while the screen switches to menu 4, and the DOWN that
        // follows must still move that menu.
        Game.waitFor("FIRE taken", () -> !Screen.keyPressed, 5);
        GameCanvas.canvas.keyReleased(Game.FIRE);
        Game.waitFor("more menu", () -> GameCanvas.screenId == 4, 5);
        assertEquals(0, selected()); // Name
        Game.press(Game.DOWN);
        assertEquals("DOWN in the next menu", 10, selected()); // Code
        Game.press(Game.LSK);
        Game.waitFor("back", () -> GameCanvas.screenId == 6, 5);
    }

    @Test
    public void job06_nameEntryThenConfirmation() {
        Game.open(6);
        Game.press(Game.FIRE); // Play without a name goes to name entry
        Game.waitFor("name entry", () -> GameCanvas.screenId == 9, 5);
        Game.press(Game.LSK, Game.LSK, Game.LEFT); // "LE", cursor 'Z'
        Game.press(Game.RSK);
        Game.waitFor("name confirmation", () -> GameCanvas.screenId == 10, 5);
        Game.press(Game.RSK);
        Game.waitFor("code screen after the first name", () -> GameCanvas.screenId == 11, 5);
        byte[] s = GameEngine.saveState;
        // Saved name bytes 36..40 hold the three letters, and -1 fills the unused two slots. Byte
        // 42 becomes 1 once the first name is confirmed.
        assertArrayEquals(new byte[] {'L', 'E', 'Z', -1, -1}, Arrays.copyOfRange(s, 36, 41));
        assertEquals(1, s[42]);
    }

    @Test
    public void job07_scoreCodeFollowsTheChosenLevel() {
        Game.open(11);
        // The first three code symbols are letters counted from 'A', symbol 15 follows the chosen
        // level, and symbol 14 follows the unit. RIGHT changes only the level symbol from 0 to 1,
        // and DOWN makes symbol 14 equal 27.
        int[] code = RulesTest.codeSymbols();
        assertArrayEquals(new int[] {'L' - 65, 'A' - 65, 'N' - 65}, Arrays.copyOf(code, 3));
        assertEquals(0, code[15]); // level A
        Game.press(Game.RIGHT);
        code = RulesTest.codeSymbols();
        assertEquals(1, code[15]); // level B
        assertEquals('N' - 65, code[2]);
        Game.press(Game.DOWN);
        assertEquals(26 + 1, RulesTest.codeSymbols()[14]); // unit 1
    }

    @Test
    public void job08_creditsShowTheAppAndTheCompletion() {
        Game.open(12);
        String about = new String(GameEngine.menuText);
        assertTrue(about, about.contains("Game\u00a7") && about.contains("Version 1.0\u00a7") && about.contains("Vendor\u00a7"));
        // The completion value, a short at save offset 45, is set to 104 before the ending screen
        // (22) is built. That screen then reads Progress 50.
        Game.act(() -> Screen.writeShort(GameEngine.saveState, 45, (short) 104));
        Game.open(22);
        String end = new String(GameEngine.menuText);
        assertTrue(end, end.contains("Progress 50\u00a7%"));
    }

    @Test
    public void job09_shopBuysAnUpgrade() {
        Game.open(25);
        // The shop starts as {0, 5}. RIGHT makes entry 0 equal 5, and the first RSK opens the
        // confirmation (phase 1).
        assertArrayEquals(new short[] {0, 5}, GameEngine.menuItems);
        Game.press(Game.RIGHT);
        assertEquals(5, GameEngine.menuItems[0]);
        Game.press(Game.RSK);
        assertEquals(1, GameEngine.phase);
        int money = Screen.readInt(GameEngine.saveState, 31);
        // The second RSK buys: money, an int at offset 31, drops by 200, byte 54 becomes 1 and
        // phase goes to 4. The last RSK rebuilds the list without the bought item.
        Game.press(Game.RSK);
        assertEquals(money - 200, Screen.readInt(GameEngine.saveState, 31));
        assertEquals(1, GameEngine.saveState[54]);
        assertEquals(4, GameEngine.phase);
        Game.press(Game.RSK);
        Game.waitFor("shop rebuilt without the item", () -> GameEngine.menuItems.length == 1 && GameEngine.phase == 0, 5);
    }

    @Test
    public void job10_unitSelectionTakesOnlyOwnedUnits() {
        // Ownership is set in act before the screen opens, because the unit list is built when
        // screen 26 opens.
        Game.act(() -> GameEngine.saveState[57] = 1); // Dart owned
        Game.open(26);
        assertEquals(35, selected());
        Game.press(Game.DOWN, Game.DOWN, Game.RSK);
        assertEquals(37, selected());
        assertEquals("Hawk is not owned", 2, GameEngine.phase);
        // RSK dismisses the refusal, UP moves to the owned unit and RSK asks to confirm (phase 1).
        // The final RSK stores unit 9 at save byte 43 and returns to the menu.
        Game.press(Game.RSK, Game.UP, Game.RSK);
        assertEquals(1, GameEngine.phase);
        Game.press(Game.RSK);
        Game.waitFor("main menu", () -> GameCanvas.screenId == 6, 5);
        assertEquals(9, GameEngine.saveState[43]);
    }

    @Test
    public void job11_resetConfirmationClearsTheFlagAndSaves() {
        Game.act(() -> GameEngine.saveState[0] |= 1);
        Game.open(14);
        Game.press(Game.RSK);
        Game.waitFor("main menu", () -> GameCanvas.screenId == 6, 5);
        assertEquals(0, GameEngine.saveState[0] & 1);
        // The record is read straight from the store into a buffer as long as saveBuffer. Byte 626
        // matching saveState[0] shows that the cleared flag was written, not just changed in
        // memory.
        byte[] stored = new byte[GameEngine.saveBuffer.length];
        Draw.loadRecord(stored);
        assertArrayEquals(new byte[] {6, 16, 1}, Arrays.copyOf(stored, 3));
        assertEquals(GameEngine.saveState[0], stored[626]);
    }

    @Test
    public void job12_newGameLoadsTheHubAndPlays() {
        Game.open(6);
        // DOWN then RSK picks New game, the second row of the main menu, as in job05.
        Game.press(Game.DOWN, Game.RSK); // New game
        Game.waitFor("game", () -> GameCanvas.screenId == 27, 5);
        Game.waitFor("hub play", () -> GameEngine.gameMode == 10, 20);
        assertEquals(28, GameEngine.currentLevel);
        assertEquals(4, Screen.entryCount); // the player and three portals
        // Positions are compared after >> 8, which drops their low byte. The player starts on the
        // hub as the unit saved at byte 43.
        assertEquals(55, actor(0).positions[10] >> 8);
        assertEquals(GameEngine.saveState[43], actor(0).kind);
        // A map of thirty foes fills the 29 foe slots, 5 to 33, and leaves the last one out.
        Game.act(() -> {
            // Everything runs inside one act, so no frame sees the fake map. Each map object is
            // five shorts. This one uses word 0 for the type and sets words 3 and 4 to 20.
            short[] map = Screen.mapObjects;
            int entries = Screen.entryCount;
            Screen.mapObjects = new short[30 * 5];
            for (int i = 0; i < 30; i++) {
                Screen.mapObjects[i * 5] = (short) 0x8020; // foe type 1
                Screen.mapObjects[i * 5 + 3] = Screen.mapObjects[i * 5 + 4] = 20;
            }
            Screen.entryCount = 30;
            GameEngine.spawnFromMap(false);
            int foes = 0;
            for (int i = 5; i < 34; i++) {
                if ((actor(i).status & 8) != 0) foes++;
            }
            assertEquals(29, foes);
            // The hub's own map and count are put back and spawned again, so the level is as the
            // game left it.
            Screen.mapObjects = map;
            Screen.entryCount = entries;
            GameEngine.spawnFromMap(false);
        });
    }

    /**
     * Slots 15 to 18 of projectileState are checked, and -1 marks a free slot. Returns the first
     * used slot, or -1 when none is in flight.
     */
    static int playerShot() {
        for (int i = 15; i < 19; i++) {
            if (GameEngine.projectileState[i] != -1) return i;
        }
        return -1;
    }

    static void defeatEnemies() {
        // Deactivates each actor in slots 5..33 whose status has bit 8 set and bit 0x200 clear.
        // For example, 0x008 matches, while 0x208 and 0x200 do not.
        for (int i = 5; i < 34; i++) {
            if ((actor(i).status & 0x208) == 8) actor(i).deactivate(false);
        }
    }

    @Test
    public void job13_worldMapEntersTheLevelOfItsPortal() {
        // Level 0 is set as the current one, so the world map places the player on its portal at x
        // 24.
        Game.act(() -> {
            GameEngine.saveState[1] = 0;
            GameEngine.saveState[54] = 1; // Map travel owned
        });
        Game.open(27);
        Game.waitFor("world map menu", () -> GameCanvas.screenId == 28, 30);
        assertEquals(27, GameEngine.currentLevel);
        assertArrayEquals("visited: 0 and the hub", new short[] {0, 28}, GameEngine.visitedLevels);
        assertEquals(24, actor(0).positions[0] >> 8); // on the portal of level 0
        Game.press(Game.DOWN, Game.RSK); // Travel
        Game.waitFor("faded in on the portal", () -> (GameEngine.gameFlags & 0x8000000) != 0, 20);
        Game.frame();
        assertEquals("the key that chose Travel does not end it", 9, GameEngine.gameMode);
        Game.press(Game.RIGHT);
        // RIGHT walks the map cursor until the player stands on the hub's portal at (88, 88). LSK
        // then goes back to x 24 and ends travel.
        Game.waitFor("on the hub's portal", () -> actor(0).positions[0] >> 8 == 88 && actor(0).positions[1] >> 8 == 88, 40);
        Game.press(Game.LSK); // back to where travel started, and travel ends
        Game.waitFor("world map menu again", () -> GameCanvas.screenId == 28, 60);
        assertEquals(24, actor(0).positions[0] >> 8);
        assertEquals(31, selected()); // Enter
        Game.press(Game.RSK);
        Game.waitFor("enter confirmation", () -> GameCanvas.screenId == 34, 5);
        Game.press(Game.RSK);
        Game.waitFor("level 0 played", () -> GameEngine.currentLevel == 0 && GameEngine.gameMode == 2, 90);
    }

    @Test
    public void job14_playerMovesAndShoots() {
        Game.play(0);
        int x = actor(0).positions[0];
        // RIGHT is held for four frames. Only the whole position must grow, which any movement at
        // all satisfies.
        Game.hold(Game.RIGHT, 4);
        assertTrue("moved right", actor(0).positions[0] > x);
        Game.act(() -> GameCanvas.canvas.keyPressed(Game.FIRE));
        Game.waitFor("a shot", () -> playerShot() >= 0, 6);
        int shot = playerShot(), y = GameEngine.projectilePos[shot * 2 + 1];
        // act releases FIRE only after one more frame, so the shot has flown at least one frame
        // before its y is compared.
        Game.act(() -> GameCanvas.canvas.keyReleased(Game.FIRE));
        assertTrue("flies up", GameEngine.projectilePos[shot * 2 + 1] < y);
    }

    @Test
    public void job15_triggerShowsItsMessageAndAPortalChangesTheMap() {
        Game.play(0);
        // Gameflag 0x10 is the open message. The same flag is checked as closed in job20.
        Game.holdUntil(Game.LEFT, () -> (GameEngine.gameFlags & 0x10) != 0, 30);
        assertEquals(122, Screen.menuTextId);
        // The trigger's bit in the item flags stays set, so the trigger's message is not shown
        // again.
        assertTrue("shown once", Screen.getBit(GameEngine.saveState, 6, 0, 1, GameEngine.itemFlagOffset));
        Game.press(Game.LSK);
        Game.play(28);
        // Starting on the hub (28), walking left to x 42 or less reaches level 1's portal. Mode 8
        // is the portal being taken, which sets level 1 as current and the direct-load flag
        // Game.play also sets.
        Game.holdUntil(Game.LEFT, () -> actor(0).positions[0] >> 8 <= 42, 20); // on the portal of level 1
        Game.waitFor("portal taken", () -> GameEngine.gameMode == 8, 70);
        assertEquals(1, GameEngine.saveState[1]);
        assertTrue("level itself next", (GameEngine.gameFlags & 0x4000000) != 0);
        Game.waitFor("level 1", () -> GameEngine.currentLevel == 1, 40);
    }

    @Test
    public void job16_hudShowsSoftKeysAndCyclesTheCompass() {
        Game.play(0);
        assertEquals(6, GameEngine.hudLeft);
        assertEquals(2, GameEngine.hudRight);
        // LSK cycles save byte 47 through 0, 1, 2 and back to 0. At 2 the compass points to 192,
        // which is straight up in Draw's 256-step angles, where 64 is down.
        Game.press(Game.LSK);
        assertEquals(1, GameEngine.saveState[47]);
        Game.press(Game.LSK);
        assertEquals(2, GameEngine.saveState[47]);
        assertEquals(192, GameEngine.compassAngle);
        Game.press(Game.LSK);
        assertEquals(0, GameEngine.saveState[47]);
    }

    @Test
    public void job17_loseThenWinARound() {
        Game.play(0);
        Game.act(() -> {
            // With two lives, the player's loss drops byte 2 to 1. The kill on actor 5 must
            // already have reached levelScores[1] and the best score for this unit on level 0.
            GameEngine.saveState[2] = 2;
            actor(5).hit(1, 192); // a kill scores
            actor(0).deactivate(false);
        });
        assertTrue("lost", (GameEngine.gameFlags & 0x800) != 0);
        assertEquals(1, GameEngine.saveState[2]);
        assertEquals(5, GameEngine.saveState[35]);
        assertTrue(GameEngine.levelScores[1] > 0);
        assertEquals(GameEngine.levelScores[1], GameEngine.bestScore(GameEngine.saveState[43], (byte) 0));
        Game.waitFor("next round", () -> GameEngine.gameMode == 1, 90);
        Game.waitFor("play", () -> GameEngine.gameMode == 2, 30);
        assertEquals(5, GameEngine.saveState[29]);
        // Clearing the foes in the new round wins it. The asserts then check the bytes the win
        // sets, including the dialog queued as 152.
        Game.act(JobsTest::defeatEnemies);
        assertTrue("won", (GameEngine.gameFlags & 0x1000000) != 0);
        assertEquals(2, GameEngine.saveState[2]);
        assertEquals(2, Screen.readShort(GameEngine.saveState, 45));
        assertEquals(511, Screen.readInt(GameEngine.saveBuffer, 9)); // allies, item 6 and Dart unlocked
        assertEquals(152, GameEngine.pendingDialog);
        assertEquals(8, GameEngine.saveState[35]);
    }

    @Test
    public void job18_lastLevelsPortalEndsTheGame() {
        Game.play(25);
        // Menu state 34 is the open message box, the same one job20's intro message uses. LSK
        // closes it before the walk to the portal.
        Game.act(JobsTest::defeatEnemies);
        Game.waitFor("unlock message", () -> Screen.menuState == 34, 5);
        Game.press(Game.LSK);
        Game.holdUntil(Game.RIGHT, () -> actor(0).positions[0] >> 8 >= 88, 30);
        Game.waitFor("ending credits", () -> GameCanvas.screenId == 22, 100);
        // The ending sets bit 1 of saveState[0] and saves it. The record's byte 626 shows the bit
        // was stored.
        assertEquals(2, GameEngine.saveState[0] & 2);
        byte[] stored = new byte[GameEngine.saveBuffer.length];
        Draw.loadRecord(stored);
        assertEquals(2, stored[626] & 2);
    }

    @Test
    public void job19_inGameMenuFreezesThePlay() {
        Game.play(0);
        Game.press(Game.RSK);
        Game.waitFor("menu over the game", () -> GameCanvas.screenId == 28 && (GameEngine.gameFlags & 4) != 0, 5);
        assertEquals(25, selected()); // Resume
        // gameFlags bit 4 marks the menu over the game. The play tick must not move for three
        // frames while it is shown.
        int tick = GameEngine.tick;
        Game.frames(3);
        assertEquals(tick, GameEngine.tick);
        Game.press(Game.DOWN, Game.RSK);
        Game.waitFor("options over the game", () -> GameCanvas.screenId == 30, 5);
        Game.press(Game.LSK);
        Game.waitFor("back to the menu", () -> GameCanvas.screenId == 28, 5);
        Game.press(Game.RSK);
        Game.waitFor("play again", () -> GameCanvas.screenId == 27 && (GameEngine.gameFlags & 4) == 0, 5);
        Game.frames(2);
        assertTrue(GameEngine.tick > tick);
    }

    /**
     * Fails after 60 s instead of hanging the whole ordered run if the text never closes.
     */
    @Test(timeout = 60000)
    public void job20_messageRevealsThenClosesOnKeys() {
        Game.play(1);
        Game.waitFor("intro message", () -> Screen.menuState == 34, 5);
        assertEquals(120, Screen.menuTextId);
        Game.frames(2);
        assertEquals("intro waits", 1, GameEngine.gameMode);
        Game.press(Game.FIRE);
        // The first FIRE only completes the reveal (revealCount 0) and keeps the box open. The
        // second FIRE closes it.
        assertEquals("text shown whole", 0, Screen.revealCount);
        assertTrue((GameEngine.gameFlags & 0x10) != 0);
        Game.press(Game.FIRE);
        Game.waitFor("closed", () -> (GameEngine.gameFlags & 0x10) == 0, 5);
        Game.waitFor("play", () -> GameEngine.gameMode == 2, 30);
        // A word wider than the box after a break is cut where it overflows, losing no letter:
        // "ab", then 52 letters at 7 a row make 9 lines, 3 pages of 4.
        int[] pages = new int[1];
        Game.act(() -> {
            // The level's text and line table are kept and put back after the probe, so the game's
            // own message is not disturbed.
            char[] chars = Screen.textChars;
            int[] lines = Screen.lineInfo;
            Screen.setText("ab cdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz\0\0".toCharArray(), null);
            Screen.splitLines();
            // A null Graphics makes drawTextRows lay out the text without painting, because every
            // Draw member given null does nothing. Its result is the page count.
            pages[0] = Screen.drawTextRows(null, 0, 0, 0, 40, 0, -1, false);
            Screen.setText(chars, lines);
        });
        assertEquals(3, pages[0]);
    }

    @Test
    public void job21_saveIsRestoredAtTheNextStart() {
        Game.open(6);
        Game.act(() -> {
            Screen.writeInt(GameEngine.saveState, 31, 4321);
            GameEngine.saveState[5] = 3;
            GameEngine.saveState[38] = 'W';
        });
        Game.open(13);
        // Quitting is done with a raw keyPressed and no release, because the loop ends and the
        // canvas is torn down.
        Game.act(() -> GameCanvas.canvas.keyPressed(Game.RSK)); // yes, quit
        Game.awaitQuit();
        // start(false) keeps the record store. The first screen and the three values written
        // before quitting must come back from the save.
        Game.start(false);
        assertEquals(19, GameCanvas.screenId);
        assertEquals(4321, Screen.readInt(GameEngine.saveState, 31));
        assertEquals(3, GameEngine.saveState[5]);
        assertEquals('W', GameEngine.saveState[38]);
    }

    @Test
    public void job22_pauseFreezesTheScreenAndSwallowsTheResumingKey() {
        Game.open(2); // the splash counts down
        Game.frames(2);
        Game.act(() -> GameCanvas.canvas.hideNotify());
        // screenState[7] is the splash countdown. Over 300 ms hidden, the frame counter must not
        // move at all.
        int frame = GameCanvas.frameCount, count = GameEngine.screenState[7];
        sleep(300);
        assertEquals("hidden: the loop idles", frame, GameCanvas.frameCount);
        GameCanvas.canvas.showNotify();
        Game.frames(3);
        assertEquals("paused", count, GameEngine.screenState[7]);
        // After showNotify, three frames leave the countdown unchanged. The FIRE that follows only
        // clears pause flag 0x20 and does not leave the splash.
        Game.press(Game.FIRE);
        Game.frames(2);
        assertEquals("the key only resumed", 2, GameCanvas.screenId);
        assertEquals(0, GameCanvas.stateFlags & 0x20);
        assertTrue(GameEngine.screenState[7] < count);
    }

    /**
     * Wraps the checked InterruptedException so callers need no throws clause.
     */
    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void job23_quitFromTheGameSavesAndTearsDown() {
        Game.play(0);
        Game.act(() -> Screen.writeInt(GameEngine.saveState, 31, 1234));
        Game.press(Game.RSK);
        Game.waitFor("menu", () -> GameCanvas.screenId == 28, 5);
        Game.press(Game.UP);
        // In the in-game menu, UP from Resume reaches Quit (item 15).
        assertEquals(15, selected()); // Quit
        Game.press(Game.RSK);
        Game.waitFor("quit confirmation", () -> GameCanvas.screenId == 31, 5);
        Game.act(() -> GameCanvas.canvas.keyPressed(Game.RSK));
        Game.awaitQuit();
        // Stateflag 0x4000 stays set after teardown, and the screen buffer and saveState are
        // dropped. Money written in play must still be saved on quit, as start(false) shows.
        assertNotEquals(0, GameCanvas.stateFlags & 0x4000);
        assertNull(GameEngine.screenBytes);
        assertNull(GameEngine.saveState);
        Game.start(false);
        assertEquals(1234, Screen.readInt(GameEngine.saveState, 31));
    }
}

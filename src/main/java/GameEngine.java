/*
 * Runs a MIDP game's menus and play loop from one set of static state: music requests,
 * table-driven menu screens, level loading, actors, projectiles, particles, the save record and an
 * entry-code generator. A menu screen goes through initScreen, setupScreen, updateScreen and
 * paintScreen, then leaveScreen; each screen reads a 22-byte record from screenBytes into the
 * shared screenState array. Play begins with enterGame, and updateGame and paintGame then run once
 * per frame; a level loads over several advanceLoadStep calls that end in startLevel. A menu can
 * open over play through tryChangeScreen, which sets gameFlags bit 4 so that updateGame and
 * paintGame hand control to the screen code. Progress is kept in saveState, copied into
 * saveBuffer, summed and stored by writeSave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so menu, play and save code share one copy of all state. Arrays set to
 * null by the unload methods must be built again before any method that indexes them runs.
 */
public class GameEngine {
    /**
     * Track id queued by requestMusic and taken by updateMusic; -1 means nothing is queued.
     */
    public static int pendingTrack = -1;
    /**
     * Track last started as a loop. handlePending plays it again after a request, and updateMusic
     * skips a new request for it while it still loops, unless bit 8 forces a restart.
     */
    public static int loopTrack = -1;
    /**
     * Track last started as a one-shot. A second request for the same id is skipped until
     * handlePending, resetMusic or a loop start clears it.
     */
    public static int oneShotTrack = -1;
    /**
     * Request bits: 1 asks for a one-shot, 2 for a loop, 4 makes a loop play only once, 8 forces a
     * restart. 0x10 and 0x20 switch music on and off the next time updateMusic runs.
     */
    public static int musicFlags = 0;
    /**
     * Holds 22 bytes per screen id from resource 85; the menu tables start at byte 770.
     */
    public static byte[] screenBytes;
    /**
     * Holds two ints per screen id from resource 86, used as background colour and screen flag
     * word; banner tables of ten ints are read from index 70.
     */
    public static int[] screenInts;
    /**
     * Index 1 holds the current screen's picture. releaseScreenImages frees indices 1 and up and
     * leaves index 0 alone.
     */
    public static Frames[] screenImages;
    /**
     * Has 47 per-screen slots, cleared by initScreen. Slot 2 is the screen flag word, 0 and 1 are
     * the forward and back target screens, 20 is the selected index and 15 is the visible row
     * count.
     */
    public static int[] screenState;
    /**
     * Each entry packs a code byte above a text-id byte; choosing the entry copies the code into
     * screenState[0] as the next screen. Screen 25 stores plain unit indices here instead.
     */
    public static short[] menuItems;
    /**
     * Text and line table of the current screen. They are handed back to Screen.setText before
     * each update or paint because the game text uses the same Screen buffers.
     */
    public static char[] menuText;
    public static int[] menuLines;
    /**
     * Spare char buffer as long as the screen text; it is only created when screen flag 0x80000000
     * is set.
     */
    public static char[] shadowText;
    /**
     * Panel size last computed by layoutList for screens with flag 0x10000000. paintGame reuses it
     * when a menu is drawn over play.
     */
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Bit 1 is set once the shop layout has been drawn, so drawMenu and paintScreen skip the
     * background, money box and text until a key clears it.
     */
    public static int subState;
    /**
     * Shop step on screens 25 and 26. 0 is browsing and 1 is confirming; 2 and 3 go back to 0 on
     * the next accept key; 4 leaves on accept; 5 passes keys to the message box.
     */
    public static int phase;
    /**
     * While non-zero, paintScreen draws only the progress panel and handleAction ignores keys.
     */
    public static int transitionTimer;
    /**
     * Letter under the name-entry cursor, cycling from 'A' to '['. The value '[' stands for a
     * space.
     */
    public static char cursorChar;
    /**
     * Five bytes used by two kinds of screen. Screens 9 and 10 keep the typed name here (32 means
     * blank); screen 11 keeps the unit index in byte 0 and the level-letter index in byte 1.
     */
    public static byte[] nameBuffer;
    /**
     * Set when screen 10 is left with key -6, so that prepareState on screen 9 keeps the name
     * typed so far instead of loading it again from saveState.
     */
    public static boolean nameEntering;
    /**
     * Counts advanceLoadStep calls; paintGame passes it to the progress panel.
     */
    public static int loadStep;
    /**
     * Phase counter for the pulsing rectangles in drawParticles. Each play tick adds a step that
     * shrinks as saveState[29] grows.
     */
    public static int waveTick;
    /**
     * Resource ids for the six animation handles, indexed the same way as animationHandles.
     */
    public static byte[] animationIds;
    /**
     * Has 17 bytes per projectile type. Byte 0 is the first slot, 1 the group, 2 the limit, 3 and
     * 4 the size, 7 and 8 the colours, 12 the shrink, 13 the draw mode, 14 the segment count, 15
     * the flags and 16 the merge bonus.
     */
    public static byte[] projectileDefs;
    /**
     * Particle mode for each level index, read by startLevel.
     */
    public static byte[] particleModes;
    /**
     * Animation frame ids. Projectile type t uses eight entries from index 8 * (37 + t), one for
     * each eighth of a turn.
     */
    public static short[] animFrames;
    /**
     * Eight ints per unit: animation frame, handle index, y offset, top level, price, then the
     * unlock threshold at 6 and a text id at 7. drawBlast reads colours from index 110 onward.
     */
    public static int[] unitStats;
    /**
     * Six handle indices per group, -1 for an empty entry. releaseAnimationsExcept keeps the
     * handles of one group loaded.
     */
    public static byte[] animationGroups;
    /**
     * Walks through the projectile slots over several frames when more sprites are live than one
     * frame may draw.
     */
    public static int drawCursor;
    /**
     * Number of projectile sprites drawn in the current frame; paintGame resets it.
     */
    public static int drawCount;
    /**
     * Holds 34 actors: slot 0 is the player, 1-4 are allies and 5-33 are enemies, as spawnFromMap
     * assigns them.
     */
    public static Creature[] actors;
    /**
     * Six cached resource handles; -1 means not loaded.
     */
    public static int[] animationHandles;
    /**
     * Scratch ints passed to Creature.init and filled by Screen.getLayerView.
     */
    public static int[] actorParams;
    public static Frames[] hudSprites;
    /**
     * Two ints per slot (x, y) in 1/256 map units.
     */
    public static int[] projectilePos;
    /**
     * Two shorts per slot: index 2n is the forward speed, 2n + 1 a second speed used for pulling
     * and bouncing.
     */
    public static short[] projectileSpeed;
    /**
     * Packed state per slot; -1 marks a free slot.
     */
    public static int[] projectileState;
    /**
     * Live projectile count for each of the six groups, checked against the limit in each type's
     * definition.
     */
    public static byte[] projectileCounts;
    /**
     * Particle mode bits: 1 draws streaks, 2 pulsing rectangles, 4 falling dots, 8 dots drifting
     * in a band.
     */
    public static int particleMode;
    /**
     * Twelve particles of seven ints each, 84 ints in all.
     */
    public static int[] particles;
    /**
     * Per-actor data read through dataOffset, plus six ints per level from index 209: goal x and y
     * at +0 and +1, banner alignments at +4 and +5.
     */
    public static int[] spawnTable;
    /**
     * Has 14 ints per level: wave slot flags 0-7, formation values 8 and 9, wave count 10,
     * particle colours 11 and 12, and base spawn interval 13.
     */
    public static int[] levelConfig;
    /**
     * Play mode. 0 loads, 1 brings actors in, 2 and 10 are play, 7 is the map, 8 the exit
     * transition and 9 portal travel; 3, 4, 11 and 12 are one-step requests handled in updateGame.
     */
    public static int gameMode;
    /**
     * Play flag word. Bit 4 is a menu open over play, 0x10 a message, 0x100 a transition, 0x800
     * failed, 0x1000000 completed, 0x80000 paused, 0x10000 and 0x20000 the wave placement states.
     */
    public static int gameFlags;
    /**
     * Flags of the current wave slot from levelConfig. 0x8000 marks the end of all waves.
     */
    public static int waveFlags;
    public static int waveTimer;
    public static int waveSlot;
    public static int waveIndex;
    public static int spawnInterval;
    /**
     * Message id shown by flushPending on the next tick; -1 for none.
     */
    public static int pendingDialog;
    public static int dialogState;
    /**
     * Game text and its line table, loaded once per play session by enterGame.
     */
    public static char[] gameText;
    public static int[] gameTextOffsets;
    /**
     * What updateTransition does once the iris has closed: 0 to 4.
     */
    public static int exitAction;
    /**
     * Iris rectangle and growth. drawTransition and paintGame draw rings around this box.
     */
    public static int irisX;
    public static int irisY;
    public static int irisWidth;
    public static int irisHeight;
    public static int irisRadius;
    public static int irisSpeed;
    public static int irisColorFrom;
    public static int irisColorTo;
    /**
     * Colour filled over the play view for one frame when gameFlags bit 0x40000 is set.
     */
    public static int flashColor;
    /**
     * Ticks left in a pause started by setPauseMode.
     */
    public static int pauseTimer;
    /**
     * Colours for particles; drawBeacons also writes them while painting.
     */
    public static int particleColor;
    public static int particleHighlight;
    /**
     * Ticks since the last reset, used for banner timing, countdown steps and every-other-tick
     * effects.
     */
    public static int tick;
    /**
     * Ticks counted toward spawnInterval while waves spawn.
     */
    public static int spawnTick;
    /**
     * Level loaded now. 27 is the portal map; 28 is the level saveState[1] gets on a new game.
     */
    public static int currentLevel;
    /**
     * Sprite column of the left and right soft-key icons; -1 hides an icon.
     */
    public static int hudLeft;
    public static int hudRight;
    /**
     * Positions of '~' characters in gameText, -1 where unused.
     */
    public static short[] textMarkers;
    /**
     * Index 0 is zeroed at each fresh start; index 1 holds the best score loaded at start and
     * written back on exit or failure.
     */
    public static int[] levelScores;
    /**
     * Four blocks of 24 shorts built by buildArrows, one per direction.
     */
    public static short[] arrowGeometry;
    /**
     * Heading shown by the compass, 0-255.
     */
    public static int compassAngle;
    /**
     * One byte per map tile for the fire spread in updateBurningTiles.
     */
    public static byte[] burningTiles;
    /**
     * Screen size saved before a menu opens over play and restored after each menu paint.
     */
    public static int savedWidth;
    public static int savedHeight;
    /**
     * Start of the current level's 14 ints in levelConfig.
     */
    public static int levelConfigBase;
    /**
     * Portal centre that updatePortalTravel moves the player toward, in 1/256 units.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Set to 0 by enterGame.
     */
    public static int levelSelectState;
    /**
     * Levels whose portals are open on the map. Index 0 is the portal the player stands on or
     * travels to.
     */
    public static short[] visitedLevels;
    /**
     * Level chosen on screen 28; key -6 on the map rotates visitedLevels until it comes first.
     */
    public static int pendingTarget;
    /**
     * Bytes of chunk 6: a 6-byte header of flag counts, then the bit table read by isLocked.
     */
    public static byte[] lockData;
    /**
     * Current save record. Byte 0 holds flags, 1 the current level, 2-27 per-level counts, 28
     * difficulty, 31 money (int), 35 the restart countdown, 36-40 the name, 41 the cursor, 43 the
     * active unit, 45 progress (short), 47 the compass mode, 48 the level being played, and 49
     * onward unit levels.
     */
    public static byte[] saveState;
    /**
     * Whole stored data: a 9-byte header, the unlocked-unit mask at 9, best scores from 17 and the
     * record from 626.
     */
    public static byte[] saveBuffer;
    /**
     * Record length in bytes: 62 fixed bytes plus four flag sets, each rounded up to whole bytes.
     */
    public static int saveRecordSize;
    public static int saveDataSize;
    public static int saveSlot;
    /**
     * Byte offsets of the item, extra and level flag sets inside saveState.
     */
    public static int itemFlagOffset;
    public static int extraFlagOffset;
    public static int levelFlagOffset;
    /**
     * Flag counts read from the lockData header.
     */
    public static int levelFlagCount;
    public static int itemFlagCount;
    public static int baseFlagCount;
    public static int extraFlagCount;
    /**
     * Bit 1 means the device can vibrate, 2 that vibration is chosen, 4 is set on entering a
     * normal level, 0x20 that music is chosen.
     */
    public static int optionBits;
    public static int soundOption;
    /**
     * Code table from resource 79: ten scramble rows of 19 bytes, then five field lengths from
     * 190.
     */
    public static byte[] nameTable;
    /**
     * The 19 encoded code values before scrambling.
     */
    public static byte[] codeDigits;
    /**
     * One key byte followed by the 19 scrambled code values.
     */
    public static byte[] encodedName;
    /**
     * Text buffer and one-entry line table used to draw the code on screen 11.
     */
    public static char[] nameChars;
    public static int[] nameLength;
    /**
     * One-byte field used to encode the checksum as field 4.
     */
    public static byte[] checksumByte;
    /**
     * Unit, level letter and count digits encoded as field 3.
     */
    public static byte[] codeBytes;

    /**
     * Queues a track for updateMusic and records how to play it. Bit 1 asks for a one-shot and
     * drops any loop (2) or restart (8) request; bit 2 asks for a loop, drops a one-shot request
     * and keeps bit 4 only if the caller passes it. Example: requestMusic(5, 10) sets bits 2 and
     * 8, so updateMusic restarts track 5 even if it is already looping. An id of -1 changes
     * nothing.
     */
    public static void requestMusic(int id, int flags) {
        if (id == -1) {
            return;
        }
        if ((flags & 1) != 0) {
            musicFlags &= ~0xa;
        } else if ((flags & 2) != 0) {
            musicFlags &= ~1;
            if ((flags & 4) == 0) {
                musicFlags &= ~4;
            }
        }
        // Only the low four request bits are merged; callers set the on/off bits 0x10 and 0x20
        // directly.
        musicFlags |= flags & 0xf;
        pendingTrack = id;
    }

    /**
     * Applies pending on/off switches, then starts the queued track if there is one; returns true
     * only when a track was started. A loop request for the track already looping is dropped
     * unless bit 8 is set, and a one-shot request for the last one-shot is dropped. Bit 4 makes a
     * loop request play without looping.
     */
    public static boolean updateMusic(MIDlet midlet) {
        // Bits 0x10 and 0x20 act once: each is cleared after it sets the player's on/off state.
        if ((musicFlags & 0x10) != 0) {
            Draw.setMusicOff(false);
            musicFlags &= ~0x10;
        } else if ((musicFlags & 0x20) != 0) {
            Draw.setMusicOff(true);
            musicFlags &= ~0x20;
        }
        // Music changes only while music is on and a request is pending; flag 2 marks a looping
        // track and flag 1 a one-shot track.
        if (!Draw.musicOff && (musicFlags & 3) != 0 && pendingTrack != -1) {
            if ((musicFlags & 2) != 0) {
                // The request bits stay set when this returns, so the same check runs again on
                // later calls until another request replaces it.
                if ((musicFlags & 8) == 0 && pendingTrack == loopTrack && Draw.musicLooping) {
                    return false;
                }
                musicFlags &= ~8;
                loopTrack = pendingTrack;
                // Starting a loop forgets the last one-shot, so the same one-shot can be requested
                // again.
                oneShotTrack = -1;
                Draw.musicLooping = (musicFlags & 4) == 0;
            } else {
                if (pendingTrack == oneShotTrack) {
                    return false;
                }
                oneShotTrack = pendingTrack;
                Draw.musicLooping = false;
            }
            Draw.stopMusic();
            // Track paths are "/m" followed by the track id, for example "/m5".
            Draw.playMusic(midlet, new StringBuffer(4).append("/m").append(pendingTrack).toString());
            System.gc();
            // The request bits are cleared only here, once a track has actually started.
            musicFlags &= ~3;
            // Clears GameCanvas bit 8, the bit handlePending reads to replay the loop, so a fresh
            // start does not trigger a replay.
            GameCanvas.stateFlags &= ~8;
            return true;
        }
        return false;
    }

    /**
     * Stops playback and drops any queued id. Flag 0x40 keeps loopTrack and oneShotTrack, so later
     * requests for the same ids are still seen as repeats; without it both are forgotten.
     */
    public static void resetMusic(int flags) {
        Draw.stopMusic();
        Draw.musicLooping = false;
        if ((flags & 0x40) == 0) {
            loopTrack = -1;
            oneShotTrack = -1;
        }
        pendingTrack = -1;
    }

    /**
     * Reacts to GameCanvas state bits 0x10000 and 8 by queuing the last loop again with flags 10
     * (loop plus forced restart). It does not queue when music is off or the loop was set to play
     * once (bit 4). Bit 0x10000 also forgets the one-shot so it can play again; when both bits are
     * set, the bit-8 test decides. Both bits end cleared on every path through the method.
     */
    public static void handlePending() {
        if ((GameCanvas.stateFlags & 0x10008) == 0) {
            return;
        }
        if (isMusicOff()) {
            GameCanvas.stateFlags &= ~0x10008;
            return;
        }
        boolean request = false;
        if ((GameCanvas.stateFlags & 0x10000) != 0) {
            request = (musicFlags & 4) == 0 && oneShotTrack != -1;
            GameCanvas.stateFlags &= ~0x10000;
            oneShotTrack = -1;
        }
        if ((GameCanvas.stateFlags & 8) != 0) {
            request = (musicFlags & 4) == 0 && loopTrack != -1;
            GameCanvas.stateFlags &= ~8;
        }
        if (request) {
            requestMusic(loopTrack, 10);
        }
    }

    /**
     * Answers the way updateMusic will leave things: a pending on switch (0x10) wins over a
     * pending off switch (0x20). The player's current state is used only when neither switch is
     * pending.
     */
    public static boolean isMusicOff() {
        boolean off;
        if ((musicFlags & 0x10) != 0) {
            off = false;
        } else if ((musicFlags & 0x20) != 0) {
            off = true;
        } else {
            off = Draw.musicOff;
        }
        return off;
    }

    /**
     * Loads the screen tables and the name-code buffers. It must run before initScreen, which
     * indexes screenBytes and screenState.
     */
    public static void loadResources() {
        screenBytes = Screen.loadBytes(85);
        screenInts = Screen.loadInts(86);
        screenState = new int[47];
        screenImages = new Frames[3];
        nameBuffer = new byte[5];
        allocNameBuffers();
    }

    /**
     * Releases everything loadResources created, plus any screen pictures still held.
     */
    public static void unloadResources() {
        freeNameBuffers();
        nameBuffer = null;
        screenBytes = null;
        screenInts = null;
        screenState = null;
        releaseScreenImages();
        screenImages = null;
    }

    /**
     * Resets the per-screen state for GameCanvas.screenId, copies the screen's fields from its
     * table records, queues its music and builds its menu. Slots not listed below start at zero.
     * Runs on every screen change, including when setScreenCode opens a menu over play.
     */
    public static void initScreen() {
        transitionTimer = 0;
        subState = 0;
        phase = 0;
        for (int i = 0; i < screenState.length; i++) {
            screenState[i] = 0;
        }
        // Each screen has a 22-byte record in screenBytes and a 2-int record in screenInts,
        // chosen by GameCanvas.screenId.
        int base = GameCanvas.screenId * 22;
        screenState[0] = screenBytes[base + 0];
        screenState[1] = screenBytes[base + 1];
        screenState[3] = screenBytes[base + 2];
        screenState[5] = screenBytes[base + 3];
        screenState[42] = screenBytes[base + 4];
        screenState[6] = screenBytes[base + 5];
        screenState[35] = screenBytes[base + 6];
        // Byte 7 is a timeout in steps of 12 updates, read unsigned: a stored 5 gives 60 updates
        // before updateScreen counts it down to zero.
        screenState[7] = (screenBytes[base + 7] & 0xff) * 12;
        screenState[26] = screenBytes[base + 8];
        screenState[9] = screenBytes[base + 9];
        screenState[13] = screenBytes[base + 10];
        screenState[15] = screenBytes[base + 11];
        screenState[41] = screenBytes[base + 12];
        screenState[39] = screenBytes[base + 13];
        screenState[36] = screenBytes[base + 14];
        screenState[37] = screenBytes[base + 15];
        screenState[44] = screenBytes[base + 16];
        screenState[45] = screenBytes[base + 17];
        // The two ints are the background colour used by paintScreen and the screen flag word.
        int posBase = GameCanvas.screenId * 2;
        screenState[8] = screenInts[posBase + 0];
        screenState[2] = screenInts[posBase + 1];
        // Slot 4 is the font index for title and list text; every screen starts with font 0.
        screenState[4] = 0;
        screenState[43] = -1;
        // The soft-key icons are chosen before setupScreen, so they are set for the first paint.
        updateMenuOptions();
        int flags = 2;
        // A music id of -1 still goes through requestMusic with flag 4, which returns early on
        // -1.
        if (screenState[26] == -1) {
            flags |= 4;
        }
        requestMusic(screenState[26], flags);
        setupScreen();
    }

    /**
     * Tears down the current screen: frees its menu and picture and drops its text. For screen ids
     * below 27 it also releases animation handles outside the next screen's group. Screen.setText
     * runs first so Screen holds this screen's text again before unloadMenuText clears the text
     * buffers.
     */
    public static void leaveScreen() {
        Screen.setText(menuText, menuLines);
        menuItems = null;
        releaseScreenImages();
        unloadMenuText();
        // Screen ids 27 and above keep every loaded handle.
        if (GameCanvas.screenId < 27) {
            releaseAnimationsExcept(GameCanvas.nextScreen);
        }
        GameCanvas.stateFlags |= 0x10;
    }

    /**
     * Only picture slots from 1 up are released and cleared.
     */
    public static void releaseScreenImages() {
        if (screenImages != null) {
            for (int i = 1; i < screenImages.length; i++) {
                Draw.releaseFrames(screenImages[i]);
                screenImages[i] = null;
            }
        }
    }

    /**
     * Finishes building a screen from screenState: margins, picture, the upgrade list of screen 25
     * or the menu from its table, then the list or scroll-text layout. At the end it marks the
     * screen active and asks for a full redraw. Returns at once if no screen state is loaded.
     */
    public static void setupScreen() {
        if (screenState == null) {
            return;
        }
        // True whenever bit 0x1000 is set. The margins go to slot 31 (top) and slot 32 (bottom),
        // which layoutList subtracts from the usable height.
        if ((screenState[2] & 0x201000) != 0 && (screenState[2] & 0x1000) != 0) {
            screenState[31] = 64;
            screenState[32] = 20;
        }
        // With bit 0x2000000 the picture is a PNG named by the single character whose code is in
        // slot 6; otherwise slot 6 is a frames resource id. Slot 31 then becomes the picture
        // height, so the list starts below it.
        if ((screenState[2] & 8) != 0 && screenState[6] != -1) {
            if ((screenState[2] & 0x2000000) != 0) {
                int ch = screenState[6] & 0xff;
                if (ch == 121 && soundOption == 4) {
                    ch = 122;
                }
                String path = new StringBuffer().append("/").append((char) ch).append(".png").toString();
                screenImages[1] = (Frames) Draw.loadResource(GameCanvas.app, path, 2);
            } else {
                screenImages[1] = Draw.loadFrames(screenState[6], 0);
            }
            screenState[31] = screenImages[1].images[0].getHeight();
        }
        // Screens with bit 0x80 open message text 136 at once; updateScreen polls it each frame.
        if ((screenState[2] & 0x80) != 0) {
            Screen.showMessage(136, -1, Screen.width - 16, 0, 0, 16);
        }
        // Screen 25 lists, in unit order, each unit k that is unlocked (bit k of the int at
        // saveBuffer offset 9) and whose level saveState[49 + k] is still below its top level
        // unitStats[8k + 3]. The selection starts at index 0.
        if (GameCanvas.screenId == 25) {
            Screen.setColors(12255232, 16763904);
            screenState[20] = 0;
            int unlocked = Screen.readInt(saveBuffer, 9);
            // first pass counts the entries, second pass fills the array
            for (int pass = 0; pass <= 1; pass++) {
                int count = 0;
                for (int k = 0; k < 13; k++) {
                    boolean upgradable = saveState[49 + k] < unitStats[8 * k + 3];
                    if ((unlocked & 1 << k) != 0 && upgradable) {
                        if (pass == 1) {
                            menuItems[count] = (short) k;
                        }
                        count++;
                    }
                }
                if (pass == 0) {
                    menuItems = new short[count];
                }
            }
        }
        // Text is loaded before the menu is built, because handleListMenu and handleScrollBar
        // measure strings in it.
        loadMenuText();
        // Slot 39 names a menu table. prepareState runs its per-screen setup and may return a
        // different table (screen 28 does).
        int entry = screenState[39];
        if (entry != -1) {
            // Menu tables start at byte 770 of screenBytes and are 19 bytes each: a length, then len
            // item bytes, then len code bytes.
            int off = 770 + prepareState(entry & 0xff) * 19;
            // A length of 9 fills the 19-byte table exactly: 1 length byte, 9 text ids and 9
            // codes.
            byte len = screenBytes[off + 0];
            for (int pass = 0; pass <= 1; pass++) {
                int count = 0;
                for (int k = 0; k < len; k++) {
                    byte code = screenBytes[off + 1 + k + len];
                    boolean keep = true;
                    // With bit 0x8000000, code -1 hides an entry and code 8 is shown as code 20.
                    // Text 17 with code 18 stays hidden until optionBits bit 4 is set, which
                    // startLevel does on any level other than 28.
                    if ((screenState[2] & 0x8000000) != 0) {
                        switch (code) {
                            case -1:
                                keep = false;
                                break;
                            case 8:
                                code = 20;
                                break;
                            case 18:
                                if (screenBytes[off + 1 + k] == 17 && (optionBits & 4) == 0) {
                                    keep = false;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Screens 19, 20 and 30 hide entries whose code has bit 2 while optionBits
                        // bit 1 is clear. loadSaveData clears that bit when the device reports no
                        // vibration.
                        switch (GameCanvas.screenId) {
                            case 19:
                            case 20:
                            case 30:
                                if ((optionBits & 1) == 0 && (code & 2) != 0) {
                                    keep = false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (keep) {
                        if (pass == 1) {
                            // Puts the code in the high byte and the text id in the low byte;
                            // handleKeys and handleAction read them back with >> 8 and & 0xff.
                            menuItems[count] = (short) (code << 8 | screenBytes[off + 1 + k]);
                        }
                        count++;
                    }
                }
                if (pass == 0) {
                    menuItems = new short[count];
                }
            }
            // Two or fewer entries are shown one at a time, which puts the selection in slot 20 at
            // index 0.
            if (menuItems.length <= 2) {
                screenState[15] = 1;
            }
            // The selection index (slot 20) is the middle of the visible rows, or of the whole
            // list when slot 15 is 0. Example: 5 entries with no row limit give index 2.
            if (screenState[15] != 0) {
                screenState[20] = screenState[15] >> 1;
            } else {
                screenState[20] = menuItems.length >> 1;
            }
            // Rotates the list until the table's first entry sits at the selection index, so that
            // entry starts selected and the rest wrap around it.
            short first = menuItems[0];
            while (menuItems[screenState[20]] != first) {
                Screen.rotateForward(menuItems);
            }
        } else if ((screenState[2] & 0x20000c00) != 0) {
            prepareState(-1);
        }
        // Mode 0 of each handler is its layout pass.
        if ((screenState[2] & 0x4000) != 0) {
            handleListMenu(0, null);
        } else if ((screenState[2] & 0x8000) != 0) {
            handleScrollBar(0, null);
        }
        // Sets bit 1 to mark the screen active and bits 0x20 and 0x40 to force a full redraw.
        screenState[2] |= 0x61;
        // Clears GameCanvas bit 0x80000, which paintScreen sets again; updateScreen will not leave
        // the screen until it has been painted once.
        Screen.resetAnimation();
        GameCanvas.stateFlags &= ~0x80000;
    }

    /**
     * Per-frame screen logic: polls the message box, handles a key, refreshes the soft keys and
     * runs the timeout. Once the screen has been painted and slot 2 has a leave bit, it picks the
     * next screen and leaves, returning true only then. Bit 2 leaves forward to slot 0 and bit 4
     * back to slot 1; a target of -1 also sets GameCanvas bit 0x1000.
     */
    public static boolean updateScreen() {
        if (screenState == null) {
            return false;
        }
        // When the message started by a purchase (phase 5) closes, the shop goes to phase 4 if
        // unit 6 has reached its top level unitStats[51] (= 8 * 6 + 3); otherwise it goes back to
        // browsing.
        if ((screenState[2] & 0x80) != 0 && updateMessage() && phase == 5) {
            Screen.showMessage(136, -1, Screen.width - 16, 0, 0, 16);
            if (saveState[55] >= unitStats[51]) {
                phase = 4;
            } else {
                phase = 0;
            }
            subState = 0;
        }
        // Screen 5 asks to leave forward on every update.
        if (GameCanvas.screenId == 5) {
            screenState[2] |= 2;
        }
        // Game text and screen text share Screen's text buffers, so the screen's own text is put
        // back before any measuring or drawing.
        Screen.setText(menuText, menuLines);
        // Nothing further happens until setupScreen has set the active bit.
        if ((screenState[2] & 1) == 0) {
            return false;
        }
        handleKeys();
        updateMenuOptions();
        // Bit 0x80000 runs the timeout in slot 7; at zero, bit 0x10 turns it into a forward leave.
        if ((screenState[2] & 0x80000) != 0) {
            screenState[7]--;
            if (screenState[7] <= 0) {
                screenState[7] = 0;
                if ((screenState[2] & 0x10) != 0) {
                    screenState[2] |= 2;
                }
            }
        }
        // paintScreen sets GameCanvas bit 0x80000 and setupScreen clears it, so a screen is
        // painted at least once before it can be left.
        if ((GameCanvas.stateFlags & 0x80000) != 0 && (screenState[2] & 6) != 0) {
            // Sets GameCanvas bits 2 and 4 and drops the active bit, so the next updateScreen
            // returns before handling keys for this screen.
            GameCanvas.stateFlags |= 6;
            screenState[2] &= ~1;
            if ((screenState[2] & 2) != 0) {
                GameCanvas.nextScreen = screenState[0];
            } else {
                GameCanvas.nextScreen = screenState[1];
            }
            leaveScreen();
            if (GameCanvas.nextScreen == -1) {
                GameCanvas.stateFlags |= 0x1000;
            }
            return true;
        }
        return false;
    }

    /**
     * Chooses the soft-key icons for the current screen; -1 hides an icon. Outside screens 25 and
     * 26 they follow slot 3: bit 1 shows the right icon, and bits 0xc, 2 and 0x10 pick the left
     * one in that order. On screen 9 a non-empty name fixes the left icon. On the shop screens 25
     * and 26 the icons follow phase.
     */
    public static void updateMenuOptions() {
        hudLeft = -1;
        hudRight = -1;
        if (GameCanvas.screenId == 9 && saveState[41] != 0) {
            hudLeft = 4;
        }
        if (GameCanvas.screenId != 25 && GameCanvas.screenId != 26) {
            if (hudRight == -1 && (screenState[3] & 1) != 0) {
                hudRight = 0;
            }
            if (hudLeft == -1) {
                if ((screenState[3] & 0xc) != 0) {
                    hudLeft = 4;
                } else if ((screenState[3] & 2) != 0) {
                    hudLeft = 1;
                } else if ((screenState[3] & 0x10) != 0) {
                    hudLeft = 3;
                }
            }
        } else {
            switch (phase) {
                case 0:
                    hudRight = 0;
                    hudLeft = 1;
                    break;
                case 1:
                    hudRight = 0;
                    hudLeft = 4;
                    break;
                case 2:
                case 3:
                case 4:
                    hudRight = 0;
                    break;
                case 5:
                    hudRight = 0;
                    hudLeft = 3;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the active screen in layers. The order is background, optional inset frame, picture,
     * intro animation (screen 2), title box, list or scroll text, message box and soft keys.
     * drawMenu adds per-screen parts before (0x400) or after (0x800) the list. Slot 2 bit 0x40
     * requests the redraw and is cleared afterwards unless 0x100 keeps it, so without 0x100 the
     * screen repaints only when something sets 0x40 again.
     */
    public static void paintScreen(Graphics graphics) {
        if (screenState != null && (screenState[2] & 1) != 0) {
            if (graphics == null) {
                return;
            }
            // While transitionTimer runs, only the progress bar is shown: value 4 - timer on a
            // range from 0 to 3.
            if (transitionTimer != 0) {
                Draw.setColor(graphics, 0);
                Draw.fillRect(graphics, 0, 0, Screen.defaultWidth, Screen.defaultHeight);
                drawPanel(graphics, 4 - transitionTimer, 0, 3, false);
                return;
            }
            Screen.setText(menuText, menuLines);
            // Records that the screen has been painted, which lets updateScreen leave it.
            GameCanvas.stateFlags |= 0x80000;
            // GameCanvas bit 0x40 forces the redraw bits on.
            if ((GameCanvas.stateFlags & 0x40) != 0) {
                screenState[2] |= 0x60;
            }
            // The background is skipped while subState bit 1 is set, which keeps the shop drawing
            // from earlier frames.
            if ((screenState[2] & 0x40) != 0 && (subState & 1) == 0) {
                Draw.setColor(graphics, screenState[8]);
                Draw.fillRect(graphics, Screen.originX, Screen.originY, Screen.width, Screen.height + 4);
                // Bit 0x1000000 draws a second rectangle 2 pixels inside the background unless bit
                // 0x800000 is also set.
                if ((screenState[2] & 0x1000000) != 0 && (screenState[2] & 0x800000) == 0) {
                    Draw.setColor(graphics, 9139034);
                    Draw.fillRect(graphics, Screen.originX + 2, Screen.originY + 2, Screen.width - 4, Screen.height - 4 + 4);
                }
                if ((screenState[2] & 0x200) == 0) {
                    screenState[2] &= ~0x20;
                }
            }
            // Without the redraw bit nothing more is drawn this frame.
            if ((screenState[2] & 0x40) == 0) {
                return;
            }
            if ((screenState[2] & 0x400) != 0) {
                drawMenu(graphics);
            }
            if ((screenState[2] & 8) != 0 && screenState[6] != -1) {
                int mode = 0;
                // Screen 6 first measures the picture (null graphics); drawImage returns the
                // position with y in the high 16 bits and x in the low 16 bits. It then fills the
                // picture area with a vertical gradient, paints the background colour on both
                // sides and draws the picture in mode 2.
                if (GameCanvas.screenId == 6) {
                    int packed = Screen.drawImage(null, screenImages[1], (byte) screenState[35], 2);
                    int y = packed >> 16;
                    int x = packed & 0xffff;
                    Screen.fillGradientV(graphics, x, y, screenImages[1].images[0].getWidth(), screenImages[1].images[0].getHeight(), 9145326, 16777215, 8);
                    Draw.setColor(graphics, screenState[8]);
                    int width = screenImages[1].images[0].getWidth();
                    int height = screenImages[1].images[0].getHeight();
                    Draw.fillRect(graphics, Screen.originX, Screen.originY + y, x, height);
                    Draw.fillRect(graphics, Screen.originX + x + width, Screen.originY + y, Screen.width - x - width, height);
                    mode = 2;
                }
                Screen.drawImage(graphics, screenImages[1], (byte) screenState[35], mode);
            }
            // Screen 2 plays animation handle 5 one frame per paint, counting in slot 11; when
            // drawAnimation returns true it requests a forward leave.
            if (GameCanvas.screenId == 2) {
                if (!Screen.drawAnimation(graphics, Screen.defaultWidth >> 1, Screen.defaultHeight >> 1, 0, screenState[11], -1, true, 0, (byte[]) Screen.getResource(animationHandles[5]))) {
                    screenState[11]++;
                } else {
                    screenState[2] |= 2;
                }
            }
            // The title box is centred when slot 42 is 11. Otherwise it sits 124 pixels from the
            // right edge, centred within 80 pixels. Example: width 176 and text width 60 give x =
            // 52 + 10 = 62.
            if (screenState[5] != -1) {
                int textW = Screen.textWidth(screenState[4], screenState[5]);
                int textX;
                if (screenState[42] == 11) {
                    textX = Screen.width - textW >> 1;
                } else {
                    textX = Screen.width - 124;
                    if (80 > textW) {
                        textX += 80 - textW >> 1;
                    }
                }
                Screen.drawLabelBox(graphics, textX + Screen.originX - 8, 2 + Screen.originY, Screen.width - textX + 8, 14, 16711680, 0, 24);
                Screen.drawText(graphics, screenState[5], textX, 2, 0, 0, 0, screenState[4]);
            }
            if ((screenState[2] & 0x4000) != 0) {
                handleListMenu(2, graphics);
            } else if ((screenState[2] & 0x8000) != 0) {
                handleScrollBar(2, graphics);
            }
            if ((screenState[2] & 0x800) != 0) {
                drawMenu(graphics);
            }
            // The message box is drawn only once Screen.menuState reaches 34; screen 26 hides it
            // while browsing.
            if ((screenState[2] & 0x80) != 0 && Screen.menuState == 34 && (GameCanvas.screenId != 26 || phase != 0)) {
                Screen.drawMessage(graphics, Screen.frameCounter, 0, 0);
            }
            // Both bits 0x200000 and 0x400000 must be set for the soft-key icons to be drawn here.
            if ((screenState[2] & 0x600000) == 6291456) {
                drawHudButtons(graphics);
            }
            if ((screenState[2] & 0x100) == 0) {
                screenState[2] &= ~0x40;
            }
            // Bit 0x20000 leaves forward right after a full paint.
            if ((screenState[2] & 0x20000) != 0) {
                screenState[2] |= 2;
            }
            return;
        }
    }

    /**
     * Takes one pending key for the screen. Screens with bit 0x40000 first offer it to
     * handleAction; if that returns true, the result only reports whether the next screen is -1.
     * Otherwise the list or scroll handler gets the key, and a key they do not take moves the
     * selection or sets a leave bit. A full redraw is requested afterwards.
     */
    public static boolean handleKeys() {
        if (!Screen.keyPressed) {
            return false;
        }
        Screen.keyPressed = false;
        if (screenState == null) {
            return false;
        }
        if ((screenState[2] & 0x40000) != 0 && handleAction(Screen.keyCode, false, false)) {
            return GameCanvas.nextScreen == -1;
        }
        boolean handled = false;
        if ((screenState[2] & 0x4000) != 0) {
            handled = handleListMenu(3, null);
        } else if ((screenState[2] & 0x8000) != 0) {
            handled = handleScrollBar(3, null);
        }
        if (!handled) {
            // Key -6: slot 3 bits 2 or 4 go back; bits 8 or 0x10 go forward to the selected
            // entry's code.
            if (Screen.keyCode == -6) {
                if ((screenState[3] & 6) != 0) {
                    screenState[2] |= 4;
                } else if ((screenState[3] & 0x18) != 0) {
                    if (menuItems != null) {
                        screenState[0] = (byte) (menuItems[screenState[20]] >> 8);
                    }
                    screenState[2] |= 2;
                }
            } else if (Screen.keyCode != -7 && Screen.keyCode != Canvas.FIRE) {
                // keyState 2 and 4 move the selection on screens other than 25, keyState 16 and 8
                // on screen 25; this only happens in phase 0 on a list screen or screen 25. A move
                // reloads the timeout from the record, clears the drawn-once bit in subState and
                // zeroes slot 11.
                if (phase == 0 && (Screen.keyState == 2 && GameCanvas.screenId != 25 || Screen.keyState == 16 && GameCanvas.screenId == 25)) {
                    if ((screenState[2] & 0x4000) != 0 || GameCanvas.screenId == 25) {
                        screenState[7] = (screenBytes[GameCanvas.screenId * 22 + 7] & 0xff) * 12;
                        subState &= ~1;
                        Screen.rotateBackward(menuItems);
                        screenState[11] = 0;
                    }
                } else if (phase == 0 && (Screen.keyState == 4 && GameCanvas.screenId != 25 || Screen.keyState == 8 && GameCanvas.screenId == 25 && phase == 0)
                        && ((screenState[2] & 0x4000) != 0 || GameCanvas.screenId == 25)) {
                    screenState[7] = (screenBytes[GameCanvas.screenId * 22 + 7] & 0xff) * 12;
                    subState &= ~1;
                    Screen.rotateForward(menuItems);
                    screenState[11] = 0;
                }
            } else if ((screenState[3] & 1) != 0) {
                if (menuItems != null) {
                    screenState[0] = (byte) (menuItems[screenState[20]] >> 8);
                }
                screenState[2] |= 2;
            }
        }
        screenState[2] |= 0x60;
        return false;
    }

    /**
     * Draws a button whose width is rounded up to whole 16-pixel cells and returns its right edge;
     * with null graphics it only measures. Example: width 96 gives 6 cells and end = x + 96, while
     * width 20 gives end = x + 32. Widths of 16 or less also give 32, because both end cells are
     * always added. x = -1 centres the button on the screen.
     */
    public static int drawButtonRow(Graphics graphics, int x, int y, int width) {
        if (x == -1) {
            x = Screen.originX + (Screen.width - (width + 16 - 1) / 16 * 16 >> 1);
        }
        int end = x;
        int middle = (width + 16 - 1) / 16 - 2;
        end += 16;
        int n = 0;
        while (n < middle) {
            n++;
            end += 16;
        }
        end += 16;
        if (graphics != null) {
            // drawButton takes coordinates relative to the screen origin, so the origin is
            // subtracted again here.
            Screen.drawButton(graphics, 16711680, 16777215, x - Screen.originX, y - Screen.originY, end - x, 20, 2);
        }
        return end;
    }

    /**
     * Per-screen setup called by setupScreen; returns the menu table to use, unchanged except on
     * screen 28. Screen 9 loads the saved name and cursor, screen 11 builds the first code,
     * screens 22 and 12 set text parameters, and screens above 27 get panel sizing (bit
     * 0x10000000).
     */
    public static int prepareState(int mode) {
        switch (GameCanvas.screenId) {
            case 6:
                screenState[11] = 2048;
                screenState[2] |= 0x100000;
                break;
            case 9:
                {
                    // Finds the last used name position. The cursor goes one past it; when all
                    // five letters are used, the last letter is blanked and becomes the cursor
                    // letter. Example: a three-letter saved name gives last = 2, cursor position 3
                    // and the third letter as cursorChar.
                    int last = 0;
                    for (int i = 0; i < 5; i++) {
                        // When coming back from screen 10 with key -6, the buffer already holds
                        // the typed name, so only its last position is searched.
                        if (nameEntering) {
                            if (nameBuffer[i] != 32) {
                                last = i;
                            }
                        } else if (saveState[36 + i] != -1) {
                            last = i;
                            nameBuffer[i] = saveState[36 + i];
                        } else {
                            nameBuffer[i] = 32;
                        }
                    }
                    if (nameBuffer[last] != 32) {
                        cursorChar = (char) nameBuffer[last];
                    } else {
                        cursorChar = '[';
                    }
                    if (last < 4) {
                        last++;
                    } else {
                        nameBuffer[last] = 32;
                    }
                    saveState[41] = (byte) last;
                    if (saveState[41] == 0) {
                        screenState[3] |= 2;
                    }
                    nameEntering = false;
                    break;
                }
            case 11:
                {
                    // Blanks in the saved name are stored as -1 and become spaces (32) here.
                    for (int i = 0; i < 5; i++) {
                        if (saveState[36 + i] != -1) {
                            nameBuffer[i] = saveState[36 + i];
                        } else {
                            nameBuffer[i] = 32;
                        }
                    }
                    // nameTable[192] is the length of code field 2, the score digits, so the digit
                    // buffer exactly matches that field.
                    byte digits = nameTable[192];
                    byte[] digitBuf = new byte[digits];
                    // Splits the best score into decimal digits, most significant first: with 6
                    // digits, 1234 becomes 0,0,1,2,3,4.
                    int code = bestScore((byte) 8, (byte) 0);
                    for (int i = digits - 1; i >= 0; i--) {
                        digitBuf[i] = (byte) (code % 10);
                        code /= 10;
                    }
                    // Encodes the fixed prefix, the saved name, the digits and the unit/level
                    // bytes for unit 0, level 0. Later key presses re-encode only fields 2 and 3,
                    // so the prefix and name stay in codeDigits.
                    buildCode("LAN".getBytes(), nameBuffer, digitBuf, getCodeBytes(true), true);
                    // nameBuffer is then reused as the browsing cursor: index 0 is the unit (0-5)
                    // and index 1 the level letter (0-25), both starting at 0.
                    for (int i = 0; i < nameBuffer.length; i++) {
                        nameBuffer[i] = 0;
                    }
                    break;
                }
            case 22:
                // Progress as a percentage of 208, the most countProgress can store (26 levels
                // counted up to 8 each).
                Screen.setTextParam(0, 0, Screen.readShort(saveState, 45) * 100 / 208, null, 0, 0, false);
                // GameCanvas bit 0x4000000 sends the back key to screen 6 once and is then
                // cleared; updateTransition sets it when a level exits with action 2.
                if ((GameCanvas.stateFlags & 0x4000000) != 0) {
                    screenState[1] = 6;
                    GameCanvas.stateFlags &= 0xfbffffff;
                }
            // Screen 22 falls through to here, so it also receives the application name, version
            // and vendor parameters that screen 12 uses.
            case 12:
                {
                    String name = GameCanvas.app.getAppProperty("MIDlet-Name");
                    Screen.setTextParam(0, 0, 0, name.toCharArray(), 0, name.length(), false);
                    String version = GameCanvas.app.getAppProperty("MIDlet-Version");
                    Screen.setTextParam(0, 0, 0, version.toCharArray(), 0, version.length(), false);
                    String vendor = GameCanvas.app.getAppProperty("MIDlet-Vendor");
                    Screen.setTextParam(0, 0, 0, vendor.toCharArray(), 0, vendor.length(), false);
                    // Slot 18 is the first line of the current '$'-separated page drawn by
                    // drawMenu.
                    screenState[18] = 0;
                    break;
                }
            case 13:
            case 21:
            case 26:
                break;
            // Screen 28 picks its menu table from the play state: 6 unless gameMode is 6 or 7,
            // then 7 when saveState[54] is positive, otherwise 17.
            case 28:
                if (gameMode != 7 && gameMode != 6) {
                    mode = 6;
                } else if (saveState[54] > 0) {
                    mode = 7;
                } else {
                    mode = 17;
                }
                screenState[2] |= 0x10000000;
                break;
            default:
                if (GameCanvas.screenId > 27) {
                    screenState[2] |= 0x10000000;
                }
                break;
        }
        return mode;
    }

    /**
     * Per-screen reaction to a key. handleKeys calls it with the key code on screens flagged
     * 0x40000, and handleListMenu calls it with key 0 and pressed meaning accept. Returns true
     * only when the key was fully handled: option screens after a choice, or the shop screens
     * through handleMenuKey. Keys are ignored while transitionTimer runs.
     */
    public static boolean handleAction(int key, boolean pressed, boolean released) {
        if (transitionTimer != 0) {
            return false;
        }
        switch (GameCanvas.screenId) {
            case 6:
                if (key != -7 && key != Canvas.FIRE) {
                    break;
                }
                // On screen 6, while saveState[42] is not 1 (screen 10 sets it when a name is
                // committed), entry text 7 is replaced by code 9 with text 0. Entry 17 sets the
                // current level to 28.
                if ((menuItems[screenState[20]] & 0xff) == 7 && saveState[42] != 1) {
                    menuItems[screenState[20]] = 2304;
                }
                if ((menuItems[screenState[20]] & 0xff) == 17) {
                    saveState[1] = 28;
                }
                break;
            case 9:
                // Screen 9 letter picker. keyState 8 and 16 cycle cursorChar through 'A'..'[' with
                // wrap-around; key STAR or -6 deletes the last letter; FIRE or -7 appends
                // cursorChar, with '[' entering a space, up to five letters.
                if (key != Canvas.FIRE && key != -7) {
                    if (key != Canvas.KEY_STAR && key != -6) {
                        if ((Screen.keyState & 8) != 0) {
                            cursorChar--;
                            if (cursorChar < 'A') {
                                cursorChar = '[';
                            }
                            break;
                        }
                        if ((Screen.keyState & 0x10) != 0) {
                            cursorChar++;
                            if (cursorChar > '[') {
                                cursorChar = 'A';
                            }
                        }
                        break;
                    }
                    // Deleting at cursor p blanks byte p - 1 and moves back; at position 0, slot 3
                    // bit 2 is set again, bringing back its left icon.
                    if (saveState[41] > 0) {
                        int idx = saveState[41] - 1;
                        if (idx >= 0) {
                            nameBuffer[idx] = 32;
                        }
                        saveState[41]--;
                        if (saveState[41] == 0) {
                            screenState[3] |= 2;
                        }
                        Screen.resetAnimation();
                    }
                    break;
                }
                // Appending stops at five letters; the cursor animation restarts only while room
                // remains.
                if (saveState[41] < 5) {
                    char ch = cursorChar;
                    if (ch == '[') {
                        ch = ' ';
                    }
                    nameBuffer[saveState[41]] = (byte) ch;
                    saveState[41]++;
                    if ((screenState[3] & 2) != 0) {
                        screenState[3] &= ~2;
                    }
                    if (saveState[41] < 5) {
                        Screen.resetAnimation();
                    }
                }
                break;
            case 10:
                if (key != Canvas.FIRE && key != -7) {
                    if (key == -6) {
                        nameEntering = true;
                    }
                    break;
                }
                // Screen 10 commits the name, storing blanks (32) as -1. The first commit, while
                // saveState[42] is not yet 1, continues to screen 11.
                for (int i = 0; i < 5; i++) {
                    if (nameBuffer[i] != 32) {
                        saveState[36 + i] = nameBuffer[i];
                    } else {
                        saveState[36 + i] = -1;
                    }
                }
                if (saveState[42] != 1) {
                    screenState[0] = 11;
                }
                saveState[42] = 1;
                break;
            case 11:
                {
                    // Screen 11 browses codes. keyState 8 and 16 change the level letter 0-25 and
                    // keyState 2 and 4 the unit 0-5, each wrapping round. Only the digits and
                    // unit/level fields are encoded again; the prefix and name already in
                    // codeDigits are reused.
                    boolean moved = false;
                    if ((Screen.keyState & 8) != 0) {
                        nameBuffer[1]--;
                        if (nameBuffer[1] < 0) {
                            nameBuffer[1] = 25;
                        }
                        moved = true;
                    } else if ((Screen.keyState & 0x10) != 0) {
                        nameBuffer[1]++;
                        if (nameBuffer[1] > 25) {
                            nameBuffer[1] = 0;
                        }
                        moved = true;
                    } else if ((Screen.keyState & 2) != 0) {
                        nameBuffer[0]--;
                        if (nameBuffer[0] < 0) {
                            nameBuffer[0] = 5;
                        }
                        moved = true;
                    } else if ((Screen.keyState & 4) != 0) {
                        nameBuffer[0]++;
                        if (nameBuffer[0] > 5) {
                            nameBuffer[0] = 0;
                        }
                        moved = true;
                    }
                    if (moved) {
                        byte digits = nameTable[192];
                        byte[] digitBuf = new byte[digits];
                        // bestScore numbers units from 8, so cursor unit 0 is unit 8.
                        int code = bestScore((byte) (nameBuffer[0] + 8), nameBuffer[1]);
                        for (int i = digits - 1; i >= 0; i--) {
                            digitBuf[i] = (byte) (code % 10);
                            code /= 10;
                        }
                        buildCode(null, null, digitBuf, getCodeBytes(false), true);
                    }
                    break;
                }
            // Accepting on screens 13 and 31 requests gameMode 11, screen 32 mode 12, 33 mode 3
            // and 34 mode 4; updateGame acts on these modes.
            case 13:
            case 31:
                if (pressed) {
                    gameMode = 11;
                }
                break;
            case 14:
                // Screen 14: accepting the second entry clears saveState[0] bit 1 and saves at
                // once.
                if (pressed && screenState[20] == 1) {
                    saveState[0] &= ~1;
                    writeSave();
                }
                break;
            case 19:
            case 20:
            case 30:
                // Option screens: the chosen code replaces optionBits bits 2 and 0x20. With 0x20,
                // music is switched on and the screen's music (record byte 8) is queued again;
                // otherwise music is switched off. Vibration stays on only when bits 1 (device
                // support) and 2 (chosen) are both set, and turning it on vibrates once.
                if (pressed) {
                    optionBits &= ~0x22;
                    optionBits |= (byte) (menuItems[screenState[20]] >> 8);
                    if ((optionBits & 0x20) != 0) {
                        musicFlags |= 0x10;
                        requestMusic(screenBytes[8 + GameCanvas.screenId * 22], 10);
                    } else {
                        musicFlags |= 0x20;
                        resetMusic(0);
                    }
                    if ((optionBits & 3) == 3) {
                        Draw.vibrationOff = false;
                        Draw.vibrate(GameCanvas.display);
                    } else {
                        Draw.vibrationOff = true;
                    }
                    screenState[2] |= 2;
                    return true;
                }
                break;
            case 25:
            case 26:
                return handleMenuKey(Screen.keyCode);
            case 28:
                // On screen 28 in map mode 7, code 27 starts portal travel (gameMode 9) with the
                // first visited level as target.
                if ((byte) (menuItems[screenState[20]] >> 8) == 27 && pressed && gameMode == 7) {
                    pendingTarget = visitedLevels[0];
                    gameMode = 9;
                }
                break;
            case 32:
                if (pressed) {
                    gameMode = 12;
                }
                break;
            case 33:
                if (pressed) {
                    gameMode = 3;
                }
                break;
            case 34:
                if (pressed) {
                    gameMode = 4;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Shop key handling for screen 25 (upgrades) and screen 26 (unit choice), driven by phase.
     * Only keys -7, FIRE and -6 are taken; each clears subState bit 1 so the layout is drawn
     * again. Returns true for every taken key except -6 while browsing, which sets GameCanvas bit
     * 0x8000 and returns false.
     */
    public static boolean handleMenuKey(int key) {
        // Money is the int at saveState offset 31. menuItems[0] is the unit shown, because screen
        // 25 keeps the selection at index 0.
        int money = Screen.readInt(saveState, 31);
        int slotIndex = 49 + menuItems[0];
        if (key != -7 && key != Canvas.FIRE && key != -6) {
            return false;
        }
        subState &= ~1;
        switch (phase) {
            case 0:
                if (key != -7 && key != Canvas.FIRE) {
                    if (key == -6) {
                        GameCanvas.stateFlags |= 0x8000;
                        subState = 0;
                        return false;
                    }
                    break;
                }
                // Screen 26 confirms only a unit already owned (saveState[56 + n] > 0, where n is
                // the text id minus 35). Screen 25 confirms only when money covers the price
                // unitStats[8u + 4]. Otherwise phase 2 follows.
                if (GameCanvas.screenId == 26) {
                    if (saveState[56 + ((menuItems[screenState[20]] & 0xff) - 35)] > 0) {
                        phase = 1;
                        break;
                    }
                    phase = 2;
                    break;
                }
                if (Screen.readInt(saveState, 31) >= unitStats[8 * menuItems[0] + 4]) {
                    phase = 1;
                } else {
                    phase = 2;
                }
                subState = 0;
                break;
            case 1:
                {
                    if (key != -7 && key != Canvas.FIRE) {
                        if (key == -6) {
                            subState = 0;
                            phase = 0;
                        }
                        break;
                    }
                    // Confirming on screen 26 makes the selected code the active unit in
                    // saveState[43] and leaves the screen.
                    if (GameCanvas.screenId == 26) {
                        saveState[43] = (byte) (menuItems[screenState[20]] >> 8);
                        screenState[2] |= 2;
                        break;
                    }
                    // Unit 0 on screen 25 leaves without buying.
                    if (menuItems[0] == 0) {
                        screenState[2] |= 2;
                        break;
                    }
                    // Example: 700 money and a price of 250 leave 450, then the unit's level in
                    // saveState[49 + u] rises by one, giving phase 3 below the top level and phase
                    // 4 at it. Unit 6 instead shows message 137 plus its level from before the
                    // purchase and goes to phase 5.
                    int remaining = money - unitStats[8 * menuItems[0] + 4];
                    Screen.writeInt(saveState, 31, remaining);
                    if (menuItems[0] == 6) {
                        Screen.showMessage(137 + saveState[slotIndex], -1, Screen.width - 16, 0, 0, 16);
                    }
                    saveState[49 + menuItems[0]]++;
                    if (menuItems[0] == 6) {
                        phase = 5;
                    } else if (saveState[49 + menuItems[0]] < unitStats[8 * menuItems[0] + 3]) {
                        phase = 3;
                    } else {
                        phase = 4;
                    }
                    subState = 0;
                    break;
                }
            case 2:
            case 3:
                if (key != -7 && key != Canvas.FIRE) {
                    break;
                }
                phase = 0;
                subState = 0;
                break;
            case 4:
                if (key != -7 && key != Canvas.FIRE) {
                    break;
                }
                // Phase 4 leaves forward to the same screen id, so the shop is built again with
                // the updated list.
                screenState[2] |= 2;
                screenState[0] = GameCanvas.screenId;
                break;
            case 5:
                Screen.handleMessageKey(key);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Draws per-screen content the generic layers do not cover: the letter strip (9), the name
     * boxes (9 and 10), the code viewer (11), paged text (12 and 22) and the shop (25 and 26).
     * paintScreen calls it before or after the list depending on slot 2 bits 0x400 and 0x800.
     */
    public static void drawMenu(Graphics graphics) {
        int lineH = Screen.lineHeight(screenState[4]);
        switch (GameCanvas.screenId) {
            case 9:
                {
                    int y = Screen.height / 3 * 2;
                    int x = (Screen.width >> 1) - 35;
                    // Draws positions k = -3..3: letters at k = -3, -2, 0, 2 and 3, and the glyphs
                    // 177 and 179 beside the cursor letter. Neighbours wrap over the 27-letter
                    // range: with cursor 'A', k = -2 computes 64 and shows '[', and k = -3
                    // computes 63 and shows 'Z'.
                    int k = -3;
                    while (k < 4) {
                        int ch;
                        if (k == 0) {
                            ch = cursorChar;
                        } else if (k == 1) {
                            ch = 177;
                        } else if (k == -1) {
                            ch = 179;
                        } else if (k > 0) {
                            ch = cursorChar + k - 1;
                        } else {
                            ch = cursorChar + k + 1;
                        }
                        switch (ch) {
                            case 63:
                                ch = 90;
                                break;
                            case 64:
                                ch = 91;
                                break;
                            case 92:
                                ch = 65;
                                break;
                            case 93:
                                ch = 66;
                                break;
                            default:
                                break;
                        }
                        if (k == 0) {
                            Draw.setColor(graphics, 16711680);
                            Draw.drawRect(graphics, Screen.originX + x - 4, Screen.originY + y - 4, 13, 20);
                            Draw.setColor(graphics, 16777215);
                            Draw.fillRect(graphics, Screen.originX + x - 3, Screen.originY + y - 3, 12, 19);
                        }
                        // The space letter '[' is drawn as '_'.
                        if (ch == 91) {
                            ch = 95;
                        }
                        Screen.drawChar(graphics, (char) ch, x, y, 0, -1);
                        k++;
                        x += 10;
                    }
                }
            // Screen 9 falls through here, so the name boxes are drawn below its letter strip.
            case 10:
                {
                    int y = 73;
                    if (GameCanvas.screenId == 10) {
                        Screen.drawText(graphics, 18, Screen.width >> 1, 143, 15, 0, 0, 0);
                    }
                    int rowX = (Screen.width >> 1) - 48;
                    drawButtonRow(graphics, Screen.originX + rowX, Screen.originY + y, 96);
                    int x = Screen.width - 56 >> 1;
                    int textY = y + (20 - Screen.lineHeight(1) >> 1);
                    int i = 0;
                    // Letters are drawn 14 pixels apart up to the cursor position. The cursor
                    // shows cursorChar on two of every three frames and the stored byte otherwise;
                    // positions after the cursor are not drawn.
                    while (i < 5) {
                        char c = (char) nameBuffer[i];
                        boolean active = i == saveState[41];
                        if (active && Screen.frameCounter % 3 != 0) {
                            c = cursorChar;
                            if (c == '[') {
                                c = '_';
                            }
                        }
                        // Measuring the character first (null graphics returns its width) centres
                        // it on x.
                        Screen.drawChar(graphics, c, x - (Screen.drawChar(null, c, 0, 0, 1, -1) >> 1), textY, 1, -1);
                        if (active) {
                            break;
                        }
                        i++;
                        x += 14;
                    }
                    break;
                }
            case 11:
                {
                    // Code viewer: unit n uses stats at 8 * (n + 7) and ownership at saveState[56
                    // + n]. An unowned unit, or a code of 0, shows '?' instead of the picture or
                    // the code.
                    int statIdx = 8 * (nameBuffer[0] + 7);
                    if (saveState[56 + nameBuffer[0]] > 0) {
                        Screen.drawAnimation(graphics, Screen.originX + 16, Screen.originY + 103, unitStats[statIdx], 0, -1, true, 0, (byte[]) Screen.getResource(animationHandles[3]));
                    } else {
                        Screen.drawChar(graphics, '?', 12, 80, 1, -1);
                    }
                    Screen.drawChar(graphics, '\u00b2', 12, 60, 0, -1);
                    Screen.drawChar(graphics, '\u00b0', 12, 105, 0, -1);
                    int w = Screen.width - 45;
                    Draw.setColor(graphics, 65536);
                    Draw.fillRect(graphics, Screen.originX + 35, Screen.originY + 100, w, Screen.height - 110);
                    Draw.setColor(graphics, 12286736);
                    Draw.fillRect(graphics, Screen.originX + 35 + 3, Screen.originY + 100 + 3, w - 6, Screen.height - 110 - 6);
                    Screen.drawText(graphics, 5, 35 + (w >> 1), 110, 15, 0, 0, 0);
                    int code = bestScore((byte) (nameBuffer[0] + 8), nameBuffer[1]);
                    if (saveState[56 + nameBuffer[0]] > 0 && code > 0) {
                        // The 20 encoded values print as 4 lines of 5, with a fifth line only when
                        // the length is not a multiple of 4. Each value prints as a letter (0-25
                        // plus 65) or a digit (26-35 plus 22 gives '0'-'9'), followed by a space.
                        // Example: value 27 prints '1'.
                        int lineEnd = encodedName.length / 4;
                        int lines = 4;
                        if (encodedName.length % 4 != 0) {
                            lines++;
                        }
                        int textY = 100 + (Screen.height - 110 >> 1) + 10;
                        textY -= 20;
                        int pos = 0;
                        // Each line is written into nameChars with nameLength as a one-line table
                        // (length in the high 16 bits, start 0); the screen text is put back
                        // afterwards.
                        Screen.setText(nameChars, nameLength);
                        for (int line = 0; line < lines; line++) {
                            int out = 0;
                            for (; pos < encodedName.length && pos < lineEnd; pos++) {
                                byte b = encodedName[pos];
                                nameChars[out++] = (char) (b + (b >= 0 && b <= 25 ? 65 : 22));
                                nameChars[out++] = ' ';
                            }
                            int textX = 35 + (w >> 1);
                            nameLength[0] = out << 16 | 0;
                            Screen.drawText(graphics, 0, textX, textY, 15, 0, 0, 0);
                            lineEnd += encodedName.length / 4;
                            textY += Screen.lineHeight(0) - 2;
                        }
                        Screen.setText(menuText, menuLines);
                    } else {
                        Screen.drawChar(graphics, '?', 35 + (w >> 1), 100 + (Screen.height - 110 - Screen.lineHeight(1) >> 1), 1, 0);
                    }
                    int bx = 35 + (w >> 1) - 40;
                    drawButtonRow(graphics, Screen.originX + bx, Screen.originY + 80, 80);
                    bx += 40;
                    Screen.drawChar(graphics, '\u00b3', bx - 18, 83, 0, -1);
                    Screen.drawChar(graphics, '\u00b1', bx + 20, 82, 0, -1);
                    Screen.drawText(graphics, 6, bx, 90, 15, 0, 0, 0);
                    Screen.drawChar(graphics, (char) (65 + nameBuffer[1]), bx + 12, 83, 0, -1);
                    Screen.drawNumber(graphics, code, bx - 8, 96, 6, false, -1, 0);
                    break;
                }
            case 12:
            case 22:
                {
                    // Shows one page: the lines from slot 18 up to the next line starting with
                    // '$'. Every 48 frames slot 18 moves past that marker. A start beyond the last
                    // line is clamped and sets the back bit, which ends the screen.
                    int start = screenState[18];
                    if (start < 0) {
                        start = 0;
                    } else if (start >= Screen.lineInfo.length) {
                        start = Screen.lineInfo.length - 1;
                        screenState[2] |= 4;
                    }
                    int from = start;
                    int len = 0;
                    while (start < Screen.lineInfo.length && Screen.textChars[Screen.lineInfo[start] & 0xffff] != '$') {
                        start++;
                        len++;
                    }
                    if (Screen.frameCounter != 0 && Screen.frameCounter % 48 == 0) {
                        screenState[18] = start + 1;
                    }
                    // The first call counts the page's lines (null graphics) so the second can
                    // centre it vertically.
                    int lines = Screen.drawText(null, from, 0, 0, 11, len << 24 | Screen.width, 0, 0);
                    Screen.drawText(graphics, from, Screen.width >> 1, Screen.height - lineH * lines >> 1, 11, len << 24 | Screen.width, 0, 0);
                    break;
                }
            // Screen 26 marks its layout as drawn and, while browsing, restarts Screen's
            // animation. In other phases it falls through to the shared shop code, which returns
            // before drawing anything for screen 26.
            case 26:
                {
                    subState |= 1;
                    if (phase == 0) {
                        Screen.animFrame = 0;
                        Screen.animRestart = true;
                        Screen.animStep = 1;
                        break;
                    }
                }
            case 25:
                if (Screen.menuState == 34) {
                    int anim;
                    // The animation id is 14 + unit while browsing and 26 + phase otherwise. It
                    // restarts only when the id changes, and never in phase 5.
                    if (phase == 0) {
                        anim = 14 + menuItems[0];
                    } else {
                        anim = 26 + phase;
                    }
                    if (Screen.animId != anim && phase != 5) {
                        Screen.animFrame = 0;
                        Screen.animRestart = true;
                        Screen.animStep = 1;
                        Screen.animId = anim;
                    }
                    int baseY = Screen.menuHeight;
                    if (GameCanvas.screenId == 26) {
                        return;
                    }
                    if (phase != 5) {
                        // Money box at the top right, drawn only until subState bit 1 marks the
                        // layout as drawn.
                        if ((subState & 1) == 0) {
                            int screenW = Screen.width;
                            int labelW = Screen.textWidth(0, 34) + 2;
                            int boxW = labelW + 24;
                            int boxX = screenW - boxW;
                            Screen.drawLabelBox(graphics, boxX + Screen.originX - 1, baseY + Screen.originY, boxW + 1, lineH, 16763904, 0, 8);
                            Screen.drawText(graphics, 34, boxX, baseY, 0, 0, 0, 0);
                            Screen.drawNumber(graphics, Screen.readInt(saveState, 31), boxX + labelW, baseY, 6, false, -1, 0);
                        }
                        int rowW = drawButtonRow(null, 0, 0, 48);
                        int rowX = Screen.width - rowW >> 1;
                        int rowY = Screen.height >> 1;
                        drawButtonRow(graphics, Screen.originX + rowX, Screen.originY + rowY, 48);
                        int frame = unitStats[8 * menuItems[0] + 0];
                        // The unit animation is drawn on odd frame counts only, offset down by
                        // unitStats[8u + 2].
                        if (frame != -1 && (Screen.frameCounter & 1) != 0) {
                            Screen.drawAnimation(graphics, Screen.originX + (Screen.width >> 1), Screen.originY + (Screen.height >> 1) + unitStats[8 * menuItems[0] + 2], frame, 0, -1, true,
                                    0, (byte[]) Screen.getResource(animationHandles[unitStats[8 * menuItems[0] + 1]]));
                        }
                        if (phase == 0) {
                            Screen.drawChar(graphics, '\u00b3', rowX - Screen.drawChar(null, '\u00b3', 0, 0, screenState[4], -1), rowY - 6 + 10, 0, -1);
                            Screen.drawChar(graphics, '\u00b1', rowX + rowW, rowY - 6 + 10, 0, -1);
                        }
                        if ((subState & 1) == 0) {
                            int textY = rowY + (20 + screenState[37]);
                            Screen.drawText(graphics, 1 + menuItems[0], (Screen.width >> 1) - 1, textY, 11, 0, 0, 0);
                            // Price line with price, current level and top level, shown only for
                            // units with a positive price.
                            if (unitStats[8 * menuItems[0] + 4] > 0) {
                                int priceY = textY + (lineH - 2);
                                int center = Screen.width >> 1;
                                int priceLabelW = Screen.textWidth(0, 31);
                                int priceX = center - (priceLabelW + 24);
                                Screen.drawText(graphics, 31, priceX + 1, priceY, 0, 0, 0, 0);
                                Screen.drawNumber(graphics, unitStats[8 * menuItems[0] + 4], priceX + priceLabelW, priceY, 4, false, -1, 0);
                                int levelX = Screen.width >> 1;
                                Screen.drawText(graphics, 32, levelX - 1, priceY, 0, 0, 0, 0);
                                int valueX = levelX + Screen.textWidth(0, 32);
                                Screen.drawNumber(graphics, saveState[49 + menuItems[0]], valueX, priceY, 2, false, -1, 0);
                                valueX += 8;
                                int slashEnd = Screen.drawChar(graphics, '/', valueX, priceY, 0, -1);
                                Screen.drawNumber(graphics, unitStats[8 * menuItems[0] + 3], slashEnd, priceY, 2, false, -1, 0);
                            }
                        }
                    }
                    // Marks the shop layout as drawn; later paints keep it until a key clears the
                    // bit.
                    subState |= 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Text resources are numbered from 116. Slot 9 holds the offset, read unsigned, or -1 for no
     * text.
     */
    public static void loadMenuText() {
        if (screenState[9] == -1) {
            return;
        }
        Screen.loadText((screenState[9] & 0xff) + 116);
        menuText = Screen.textChars;
        menuLines = Screen.lineInfo;
        if ((screenState[2] & 0x80000000) != 0) {
            shadowText = new char[Screen.textChars.length];
        }
    }

    /**
     * Clears Screen's text buffers and forgets the screen's references to them.
     */
    public static void unloadMenuText() {
        Screen.clearTextBuffers();
        menuText = null;
        menuLines = null;
        shadowText = null;
    }

    /**
     * Sets Screen's panel and records the edges of the saved play view centred on the default
     * screen: slot 34 is left, 33 is right minus 16 and 38 is bottom. Example: default width 176
     * and saved width 160 give left 8 and slot 33 = 152.
     */
    public static void setPanelSize(int width, int height, boolean flag, int alignX, int alignY) {
        Screen.setPanel(width, height, flag, alignX, alignY);
        int left = Screen.defaultWidth - savedWidth >> 1;
        screenState[34] = left;
        screenState[33] = left + savedWidth - 16;
        screenState[38] = (Screen.defaultHeight - savedHeight >> 1) + savedHeight;
    }

    /**
     * Scrolling text pane with three modes: 0 lays out, 2 draws, 3 moves one line per key. Slot 16
     * is the first line shown and slot 14 its largest allowed value, total lines minus visible
     * lines; 10 lines with 6 visible give 4. Always returns false, so handleKeys still handles the
     * soft keys.
     */
    public static boolean handleScrollBar(int mode, Graphics graphics) {
        if (mode == 0) {
            screenState[16] = 0;
            screenState[17] = Screen.width - 16 - screenState[36] * 2;
            // The format word carries the wrap width in its low bits; slot 11 later also carries
            // the visible line count in bits 16-23 for the draw call.
            int format = 0xff000000 | screenState[17];
            screenState[14] = Screen.drawText(null, screenState[13], 0, 0, 11, format, 0, screenState[4]);
            int visible = layoutList(0);
            screenState[14] -= visible;
            screenState[11] = 0xff000000 | (visible & 0xff) << 16 | screenState[17];
        } else if (mode == 2) {
            Screen.drawText(graphics, screenState[13], (Screen.width >> 1) - screenState[44], screenState[31] + screenState[45], 11, screenState[11], screenState[16], screenState[4]);
            // The up and down glyphs appear only when more text lies above or below.
            if (screenState[16] > 0) {
                Screen.drawChar(graphics, '\u00b2', Screen.width - screenState[44] - Screen.drawChar(null, '\u00b2', 0, 0, screenState[4], -1),
                        screenState[31] + screenState[45] - Screen.lineHeight(screenState[4]), screenState[4], -1);
            }
            if (screenState[16] < screenState[14]) {
                Screen.drawChar(graphics, '\u00b0', Screen.width - screenState[44] - Screen.drawChar(null, '\u00b0', 0, 0, screenState[4], -1),
                        Screen.height - screenState[32] - screenState[45] - 6 - 1, screenState[4], -1);
            }
        } else if (mode == 3) {
            if (Screen.keyState == 2) {
                if (screenState[16] > 0) {
                    screenState[16]--;
                }
            } else if (Screen.keyState == 4 && screenState[16] < screenState[14]) {
                screenState[16]++;
            }
        }
        return false;
    }

    /**
     * List menu with modes 0 (first layout, counting entries), 4 (layout again), 2 (draw) and 3
     * (key). Mode 3 passes -7 or FIRE to handleAction as accept and returns its result; the other
     * modes return false. Layout sets slot 17 to the widest entry plus twice the padding, capped
     * at the screen width less padding unless bit 0x800000 is set.
     */
    public static boolean handleListMenu(int mode, Graphics graphics) {
        if (mode != 0 && mode != 4) {
            if (mode == 2) {
                drawItemList(graphics);
            } else if (mode == 3) {
                return handleAction(0, Screen.keyCode == -7 || Screen.keyCode == Canvas.FIRE, Screen.keyCode == -6);
            }
        } else {
            if (mode == 0) {
                // With bit 0x800000, slot 21 adds one pixel to each row in layoutList's height
                // estimate.
                screenState[21] = (screenState[2] & 0x800000) != 0 ? 1 : 0;
                screenState[14] = menuItems.length;
            }
            screenState[17] = 0;
            for (int i = 0; i < menuItems.length; i++) {
                int w = Screen.textWidth(screenState[4], menuItems[i] & 0xff);
                if (w > screenState[17]) {
                    screenState[17] = w;
                }
            }
            screenState[17] += 2 * screenState[36];
            if ((screenState[2] & 0x800000) == 0) {
                int maxW = Screen.width - 2 * screenState[36];
                if (maxW < screenState[17]) {
                    screenState[17] = maxW;
                }
            }
            layoutList(screenState[37]);
        }
        return false;
    }

    /**
     * Draws the visible window of the list and returns the height used; with null graphics it only
     * measures, which layoutList relies on. Once the selection passes the last visible row, the
     * window ends at it. Example: 6 entries, 3 rows and selection 4 show entries 2, 3 and 4.
     */
    public static int drawItemList(Graphics graphics) {
        int first = screenState[20] < screenState[15] ? 0 : screenState[20] - screenState[15] + 1;
        int y = screenState[19];
        int arrowW = Screen.drawChar(null, '\u00b2', Screen.width >> 1, y, 0, Screen.width);
        int arrowX = -(1 + (Screen.width - arrowW >> 1));
        int shown = 0;
        for (int idx = first; shown < screenState[15] && idx < menuItems.length; idx++, shown++) {
            boolean selected = idx == screenState[20];
            int unit;
            int font;
            int boxX;
            int boxW;
            int arrowGap;
            int rowH;
            boolean visible;
            // Screen 26 rows are 20-pixel unit buttons, unit n = code - 8, each drawn in full only
            // if owned. Other screens use 8-pixel text rows, with font 1 for the selection below
            // screen 27 and on 30.
            if (GameCanvas.screenId == 26) {
                unit = (menuItems[idx] >> 8) - 8;
                font = 0;
                int textW = 0;
                boxX = Screen.width - textW >> 1;
                boxW = textW + 16;
                arrowGap = 8;
                rowH = 20;
                visible = saveState[56 + unit] > 0;
            } else if (GameCanvas.screenId > 27 && GameCanvas.screenId != 30) {
                unit = 0;
                font = 0;
                int textW = Screen.textWidth(1, menuItems[idx] & 0xff);
                boxX = Screen.width - textW >> 1;
                boxW = textW + 16;
                arrowGap = 8;
                rowH = 8;
                visible = true;
            } else {
                unit = 0;
                font = selected ? 1 : 0;
                int textW = Screen.textWidth(1, menuItems[idx] & 0xff);
                boxX = Screen.width - textW >> 1;
                boxW = textW + 16;
                arrowGap = 8;
                rowH = 8;
                visible = true;
            }
            // An up glyph goes above the first row when exactly two entries exist, or above every
            // row when one row is shown at a time.
            if (menuItems.length == 2 && idx == 0 || screenState[15] == 1 && menuItems.length > 1) {
                Screen.drawChar(graphics, '\u00b2', arrowX, y + screenState[37], 0, Screen.width);
                y += arrowGap;
            }
            if (GameCanvas.screenId == 26 && graphics != null) {
                int statIdx = 8 * (7 + unit);
                if (visible) {
                    Screen.drawButton(graphics, 0, 9139034, boxX - 46, y, 92, 20, 1);
                    Screen.drawButton(graphics, 0, 16777215, boxX - 46, y, 20, 20, 1);
                } else {
                    Screen.drawButton(graphics, 16777215, 0, boxX - 46, y, 92, 20, 1);
                    Screen.drawButton(graphics, 16777215, 0, boxX - 46, y, 20, 20, 1);
                    Screen.drawText(graphics, 42, (Screen.width >> 1) - 36, y + 3 + screenState[37], 11, 0, 0, font);
                    Screen.drawText(graphics, 41, (Screen.width >> 1) - 1 + 10, y + 3 + screenState[37], 11, 0, 0, font);
                }
                if (visible) {
                    Screen.drawText(graphics, unitStats[statIdx + 7],
                            Screen.drawText(graphics, 44, (Screen.width >> 1) - 46 + 20, y + screenState[37] + 8, 65536, 0, 0, font),
                            y + screenState[37] + 8, 0, 0, 0, font);
                    Screen.drawAnimation(graphics, Screen.originX + (Screen.width >> 1) - 38, Screen.originY + y + 20 - 3, unitStats[statIdx + 0], 0, -1, true, 0,
                            (byte[]) Screen.getResource(animationHandles[unitStats[statIdx + 1]]));
                }
            } else if (selected && (GameCanvas.screenId < 27 || GameCanvas.screenId == 30)) {
                // On menu screens the selected row gets a button behind it, with the text centred
                // in its 20-pixel height.
                int rowY = y + arrowGap;
                int rowX = Screen.width - drawButtonRow(null, 0, 0, boxW) >> 1;
                drawButtonRow(graphics, Screen.originX + rowX, Screen.originY + rowY + screenState[37], boxW);
                y = rowY + (20 - Screen.lineHeight(font) >> 1);
            }
            if (visible) {
                Screen.drawText(graphics, menuItems[idx] & 0xff, (Screen.width >> 1) - 1 + (GameCanvas.screenId != 26 ? 0 : 10),
                        y + screenState[37], 11, 0, 0, font);
            }
            if (menuItems.length > 1 || graphics == null) {
                y += rowH;
                // Glyphs bracket the selection, one before it and one after it; their height is
                // counted in the returned total.
                if (idx + 1 == screenState[20]) {
                    Screen.drawChar(graphics, '\u00b2', arrowX, y + screenState[37], 0, Screen.width);
                    y += arrowGap;
                }
                if (selected) {
                    if (GameCanvas.screenId != 26 && (GameCanvas.screenId < 27 || GameCanvas.screenId == 30)) {
                        y += 20 - rowH;
                    }
                    Screen.drawChar(graphics, '\u00b0', arrowX, y + screenState[37], 0, Screen.width);
                    if (GameCanvas.screenId != 26) {
                        y += rowH;
                    } else {
                        y += arrowGap;
                    }
                }
            }
        }
        return y - screenState[19];
    }

    /**
     * Fits the list between the top and bottom margins (slots 31 and 32). It measures the list's
     * height, sizes the panel for screens with bit 0x10000000 and reduces the visible row count
     * when the list does not fit. It then sets the list top in slot 19: centred, or against the
     * bottom when slot 41 is 14. Returns the visible row count. A row limit of 0 first becomes the
     * entry count.
     */
    public static int layoutList(int spacing) {
        int rowH = 2 * spacing + Screen.lineHeight(screenState[4]);
        screenState[19] = 0;
        if (screenState[15] == 0) {
            screenState[15] = screenState[14];
        }
        int visible = screenState[15];
        int extra = (screenState[2] & 0x800000) != 0 ? 8 : rowH;
        int total;
        if ((screenState[2] & 0x4000) != 0) {
            total = drawItemList(null);
        } else {
            // Example: 4 rows of height 12 with 1 extra pixel each, plus extra 12, give 4 * 13 +
            // 12 = 64.
            total = screenState[15] * (rowH + screenState[21]) + extra;
        }
        if ((screenState[2] & 0x10000000) != 0) {
            panelWidth = screenState[17] + screenState[46] + 4;
            if ((screenState[2] & 0x4000) != 0) {
                panelHeight = total + extra + screenState[31] + screenState[32] + screenState[37] * 2;
            } else {
                panelHeight = screenState[15] * rowH + 8 + 20;
            }
            setPanelSize(panelWidth, panelHeight, false, screenBytes[GameCanvas.screenId * 22 + 18], screenBytes[GameCanvas.screenId * 22 + 19]);
        }
        int available = Screen.height - screenState[31] - screenState[32];
        if (total > available || screenState[14] > screenState[15]) {
            if (total > available) {
                // Scroll text reserves 2 * (6 + 2 * slot 45) for its arrows and fits as many lines
                // as remain.
                if ((screenState[2] & 0x4000) == 0) {
                    total = 2 * (6 + 2 * screenState[45]);
                    visible = (available - total) / (extra + screenState[21]);
                }
                if (visible > screenState[15]) {
                    visible = screenState[15];
                } else {
                    screenState[15] = visible;
                }
            } else {
                if ((screenState[2] & 0x4000) == 0) {
                    total = 2 * (6 + 2 * screenState[45]);
                }
                visible = screenState[15];
            }
        }
        if (screenState[41] == 14) {
            screenState[19] = Screen.height - (screenState[32] + total);
        } else {
            // Centred placement: top margin, plus half the unused height, plus the row spacing.
            screenState[19] += screenState[31] + (available - total) / 2 + spacing;
        }
        return visible;
    }

    /**
     * Loads every table play needs and allocates the actor and projectile arrays; play code
     * indexes all of them.
     */
    public static void loadGameTables() {
        hudSprites = new Frames[3];
        animationIds = Screen.loadBytes(82);
        particleModes = Screen.loadBytes(84);
        animFrames = Screen.loadShorts(88);
        levelConfig = Screen.loadInts(83);
        spawnTable = Screen.loadInts(89);
        projectileDefs = Screen.loadBytes(80);
        unitStats = Screen.loadInts(90);
        animationGroups = Screen.loadBytes(87);
        initActorArrays();
    }

    /**
     * releaseAnimationsExcept(35) keeps only the handles listed for group 35.
     */
    public static void unloadGameTables() {
        if (hudSprites != null) {
            for (int i = 0; i < hudSprites.length; i++) {
                Draw.releaseFrames(hudSprites[i]);
                hudSprites[i] = null;
            }
        }
        releaseAnimationsExcept(35);
        freeActorArrays();
        unitStats = null;
        animationIds = null;
        particleModes = null;
        animFrames = null;
        levelConfig = null;
        projectileDefs = null;
        animationGroups = null;
        hudSprites = null;
        animationHandles = null;
    }

    public static void resetLoadStep() {
        loadStep = 0;
    }

    /**
     * Loads a level over several frames, one step per updateGame call. Step 0 loads the map and
     * repeats while loadLevelMap returns true; step 1 places actors, step 2 allocates the
     * burning-tile map and step 4 starts the level. Step 3 only advances. startLevel changes
     * gameMode from 0, which ends the loading.
     */
    public static void advanceLoadStep() {
        switch (loadStep) {
            case 0:
                if (loadLevelMap()) {
                    return;
                }
                break;
            case 1:
                spawnFromMap(true);
                break;
            case 2:
                allocTileFlags();
                break;
            case 4:
                startLevel();
                break;
            default:
                break;
        }
        loadStep++;
    }

    /**
     * Allocates 34 actor slots (createActors fills them later) and 28 projectile slots, and marks
     * all six animation handles unloaded.
     */
    public static void initActorArrays() {
        actorParams = new int[32];
        animationHandles = new int[6];
        for (int i = 0; i < animationHandles.length; i++) {
            animationHandles[i] = -1;
        }
        clearActorParams();
        actors = new Creature[34];
        allocProjectiles(28);
    }

    /**
     * Frees the projectile arrays and stops and drops every actor.
     */
    public static void freeActorArrays() {
        freeProjectiles();
        clearActorParams();
        actorParams = null;
        destroyActors();
        actors = null;
    }

    public static void clearActorParams() {
        if (actorParams != null) {
            for (int i = 0; i < actorParams.length; i++) {
                actorParams[i] = 0;
            }
        }
    }

    /**
     * Picks the map to load: the level in saveState[1] when that is 28 or gameFlags bit 0x4000000
     * is set, otherwise level 27. Map resources are numbered from 49, so level 27 is resource 76.
     * A true result from Screen.loadMap repeats the load step.
     */
    public static boolean loadLevelMap() {
        int borderIndex;
        if (saveState[1] != 28 && (gameFlags & 0x4000000) == 0) {
            borderIndex = 0;
            currentLevel = 27;
        } else {
            borderIndex = 7;
            currentLevel = saveState[1];
        }
        return Screen.loadMap(currentLevel + 49, -1, -1, 0, borderIndex);
    }

    /**
     * Loads a cached resource once; an index that is already loaded is left as it is.
     */
    public static void loadAnimation(int index) {
        if (animationHandles[index] == -1) {
            animationHandles[index] = Screen.loadCached(animationIds[index] & 0xff, -1, 3);
        }
    }

    /**
     * Loads the handles listed for a group, up to six, skipping -1 entries.
     */
    public static void loadAnimationGroup(int group) {
        int base = group * 6;
        for (int i = 0; i < 6; i++) {
            int idx = i + base;
            if (animationGroups[idx] != -1) {
                loadAnimation(animationGroups[idx]);
            }
        }
    }

    /**
     * Returns true when at least one handle was released.
     */
    public static boolean releaseAnimationsExcept(int group) {
        boolean released = false;
        int base = group * 6;
        for (int i = 0; i < animationHandles.length; i++) {
            if (animationHandles[i] != -1) {
                boolean unused = true;
                for (int k = 0; k < 6 && group >= 0; k++) {
                    // Keeps every handle that belongs to the given group and frees all the others;
                    // a negative group (quitting) keeps none.
                    if (i == animationGroups[k + base]) {
                        unused = false;
                        break;
                    }
                }
                if (unused) {
                    Screen.releaseCached(animationHandles[i], 3);
                    animationHandles[i] = -1;
                    released = true;
                }
            }
        }
        return released;
    }

    public static void createActors() {
        for (int i = 0; i < 34; i++) {
            actors[i] = new Creature();
        }
    }

    /**
     * Places actors from the map object list, five shorts per object: a header (kind in bits
     * 13-15, id in bits 0-12) and a rectangle. Spawn objects (kind 0x8000) take their type from id
     * bits 5-12. Type 8 becomes the player in slot 0, types below 8 become enemies from slot 5 (at
     * most 29), and types 9 to 18 become allies in slots 1-4. With includePlayer false only
     * enemies are placed, and the player and allies keep their state.
     */
    public static void spawnFromMap(boolean includePlayer) {
        int allies = 0;
        int enemies = 0;
        int offset = 0;
        syncLevelCount();
        for (int i = 0; i < 34; i++) {
            // Clears the active bit (8) first, so only actors placed again end up active.
            if (i > 4 || includePlayer) {
                actors[i].status &= ~8;
            }
        }
        int n = 0;
        while (n < Screen.entryCount) {
            int id = Screen.mapObjects[offset] & 0x1fff;
            int kind = Screen.mapObjects[offset] & 0xe000;
            int p = offset;
            p++;
            short x1 = Screen.mapObjects[p++];
            short y1 = Screen.mapObjects[p++];
            short x2 = Screen.mapObjects[p++];
            short y2 = Screen.mapObjects[p++];
            // (x2 - x1) * 128 >> 8 is half the width, so cx is the midpoint; x from 40 to 60 gives
            // 50. Positions are stored shifted up by 8.
            int cx = x1 + ((x2 - x1) * 128 >> 8);
            int cy = y1 + ((y2 - y1) * 128 >> 8);
            if (kind == 32768) {
                if ((id & 0x1fe0) >> 5 == 8 && includePlayer) {
                    actorParams[0] = 0;
                    actorParams[3] = 0;
                    actors[0].init(actorParams);
                    actors[0].status |= 8;
                    actors[0].kind = saveState[43];
                    actors[0].positions[10] = cx << 8;
                    actors[0].positions[11] = cy << 8;
                    actors[0].team = 0;
                } else if ((id & 0x1fe0) >> 5 < 8 && enemies < 29) {
                    actorParams[0] = 5 + enemies;
                    actorParams[3] = 2;
                    int slot = 5 + enemies;
                    actors[slot].init(actorParams);
                    actors[slot].chainSlot = 5 + enemies;
                    actors[slot].status |= 8;
                    int type = (id & 0x1fe0) >> 5;
                    // Enemy types up to 6 are raised by the difficulty in saveState[28] and capped
                    // at 6, while type 7 is kept. Example: type 4 with difficulty 3 becomes 6.
                    if (type <= 6) {
                        type += saveState[28];
                        if (type > 6) {
                            type = 6;
                        }
                    }
                    actors[slot].kind = type;
                    actors[slot].positions[10] = cx << 8;
                    actors[slot].positions[11] = cy << 8;
                    actors[slot].team = 2;
                    enemies++;
                } else if ((id & 0x1fe0) >> 5 <= 18 && allies < 4 && includePlayer) {
                    actorParams[0] = 1 + allies;
                    actorParams[3] = 1;
                    int slot = 1 + allies;
                    actors[slot].init(actorParams);
                    actors[slot].status |= 8;
                    actors[slot].kind = (id & 0x1fe0) >> 5;
                    actors[slot].positions[10] = cx << 8;
                    actors[slot].positions[11] = cy << 8;
                    actors[slot].team = 1;
                    allies++;
                }
            }
            n++;
            offset += 5;
        }
    }

    public static void resetActors() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].reset();
                }
            }
        }
    }

    /**
     * Stops and drops every actor object; createActors must run before the actors are used again.
     */
    public static void destroyActors() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].stop();
                    actors[i] = null;
                }
            }
        }
    }

    /**
     * Gives an actor the resource data of one loaded handle and starts it at sequence 0.
     */
    public static void assignAnimation(int actor, int handle) {
        actors[actor].data = (byte[]) Screen.getResource(animationHandles[handle]);
        actors[actor].setSequence(0);
    }

    /**
     * Each slot gets two position ints, two speed shorts and one packed state int; there are six
     * group counters.
     */
    public static void allocProjectiles(int count) {
        projectilePos = new int[count * 2];
        projectileState = new int[count];
        projectileSpeed = new short[count * 2];
        projectileCounts = new byte[6];
        clearProjectiles();
    }

    public static void freeProjectiles() {
        projectileSpeed = null;
        projectilePos = null;
        projectileState = null;
        projectileCounts = null;
    }

    public static void clearProjectiles() {
        for (int i = 0; i < projectileState.length; i++) {
            projectileState[i] = -1;
        }
        for (int i = 0; i < projectileSpeed.length; i++) {
            projectileSpeed[i] = 0;
        }
        for (int i = 0; i < projectileCounts.length; i++) {
            projectileCounts[i] = 0;
        }
    }

    /**
     * Starts a projectile whose 17-byte definition gives its first slot (byte 0), group (byte 1)
     * and limit (byte 2). The group count must be below the limit, except for type 13, which after
     * the increment always takes its first slot. Otherwise it uses the first free slot among the
     * first limit - 1 slots; if those are busy, the last slot of the range is taken whatever it
     * holds. Example: first slot 3 and limit 4 try slots 3, 4 and 5, then fall back to 6. Returns
     * false only when the group is full.
     */
    public static boolean spawnProjectile(int x, int y, int anim, int angle, int speed, int frame, int type, int power) {
        int def = type * 17;
        byte group = projectileDefs[def + 1];
        int limit = projectileDefs[def + 2];
        if (type != 13 && projectileCounts[group] >= limit) {
            return false;
        }
        projectileCounts[group]++;
        byte firstSlot = projectileDefs[def + 0];
        int slot;
        if (type == 13 && projectileCounts[group] >= 1) {
            slot = firstSlot;
        } else {
            limit--;
            int n = 0;
            for (slot = firstSlot; n < limit && projectileState[slot] != -1; slot++, n++) {}
        }
        setProjectile(x, y, anim, angle, speed, frame, type, power, slot);
        return true;
    }

    // state layout: frame bits 0-7, animation 8-10, angle 11-18, type 19-23, power 24-31
    public static void setProjectile(int x, int y, int anim, int angle, int speed, int frame, int type, int power, int slot) {
        projectilePos[slot * 2 + 0] = x;
        projectilePos[slot * 2 + 1] = y;
        projectileSpeed[slot * 2 + 0] = (short) speed;
        projectileSpeed[slot * 2 + 1] = 0;
        projectileState[slot] = (frame & 0xff) << 0 | (anim & 7) << 8 | (angle & 0xff) << 11 | (type & 0x1f) << 19 | (power & 0xff) << 24;
    }

    /**
     * Advances every live projectile one tick. It moves the shot along its heading, applies
     * type-specific steering, bounces or stops it at walls, lets some types spawn others, advances
     * its animation frame and writes the packed state back. A freed slot lowers its group counter.
     * Positions are in 1/256 units, where a 10-unit tile is 2560.
     */
    public static void updateProjectiles() {
        for (int i = 0; i < projectileState.length; i++) {
            int state = projectileState[i];
            int xIdx = i * 2 + 0;
            int yIdx = i * 2 + 1;
            if (state != -1) {
                int anim = state >> 8 & 7;
                int frame = state >> 0 & 0xff;
                int angle = state >> 11 & 0xff;
                int type = state >> 19 & 0x1f;
                int power = state >> 24 & 0xff;
                byte flags = projectileDefs[type * 17 + 15];
                byte drawMode = projectileDefs[type * 17 + 13];
                byte group = projectileDefs[type * 17 + 1];
                int speedIdx = i * 2 + 0;
                Creature player = actors[0];
                // Sprite frame for the heading's eighth of a turn: angle >> 5 gives 0-7.
                short animFrame = animFrames[8 * (37 + type) + (angle >> 5)];
                frame++;
                int oldX = projectilePos[xIdx];
                int oldY = projectilePos[yIdx];
                // Forward speed is capped: 2560 or more drops to 2400.
                if (projectileSpeed[speedIdx] >= 2560) {
                    projectileSpeed[speedIdx] = 2400;
                }
                // Type 12, the type spawned at hits and walls, never moves.
                if (type != 12) {
                    projectilePos[xIdx] += Draw.cosMul(projectileSpeed[speedIdx], angle);
                    projectilePos[yIdx] += Draw.sinMul(projectileSpeed[speedIdx], angle);
                }
                switch (type) {
                    // Types 4 and 6 are pulled toward the level goal, with the second speed capped
                    // near 480 or 960, while their forward speed falls by 160 per tick down to 0.
                    case 4:
                    case 6:
                        pullTowardGoal(i, type == 6 ? 960 : 480);
                        if (projectileSpeed[speedIdx] > 0) {
                            projectileSpeed[speedIdx] -= 160;
                            break;
                        }
                        projectileSpeed[speedIdx] = 0;
                        break;
                    case 5:
                        // Type 5 turns to face the player on ticks where bit 2 of tick is set, two
                        // of every four ticks.
                        if ((tick & 2) != 0) {
                            angle = Draw.angleTo(player.positions[0] - projectilePos[xIdx], player.positions[1] - projectilePos[yIdx]);
                        }
                        break;
                    case 9:
                    case 10:
                        // Types 9 and 10 turn toward angle 64 by 6 per tick, then fall through to
                        // slow down like type 11, to a floor of 160.
                        angle = turnToward(angle, 64, 6);
                    case 11:
                        if (projectileSpeed[speedIdx] - 160 > 160) {
                            projectileSpeed[speedIdx] -= 160;
                        } else {
                            projectileSpeed[speedIdx] = 160;
                        }
                        break;
                    case 14:
                        // Type 14 with no power left is removed before anything else happens to
                        // it.
                        if (power == 0) {
                            projectileState[i] = -1;
                            projectileCounts[group]--;
                            continue;
                        }
                        break;
                    default:
                        break;
                }
                // Types whose flags have bit 0x20 or 0x40 collide with the map in tiles below type
                // 5, and type 17 sets a flammable tile (type 2 or 4) burning. With flag 0x40 the
                // shot reflects off the wall and its second speed v becomes -(v + 38) / 2, so 0
                // becomes -19. Without that flag it is removed and leaves a type 12 shot. Type 14
                // also loses one power per bounce.
                if (type != 13 && (flags & 0x60) != 0) {
                    int tile = tileTypeAt(projectilePos[xIdx], projectilePos[yIdx], 10);
                    if (tile < 5) {
                        if ((tile == 2 || tile == 4) && type == 17) {
                            burningTiles[tileIndexAt(projectilePos[xIdx], projectilePos[yIdx], 10)] = 2;
                        }
                        int wall = moveTowards(projectilePos, xIdx, yIdx, oldX, oldY, angle, true, true);
                        if (wall != -1) {
                            if ((flags & 0x40) == 0) {
                                projectileState[i] = -1;
                                projectileCounts[group]--;
                                spawnProjectile(projectilePos[xIdx], projectilePos[yIdx], 0, 0, 0, 0, 12, 1);
                                continue;
                            }
                            angle = reflectAngle(angle, wall);
                            projectileSpeed[i * 2 + 1] = (short) -(projectileSpeed[i * 2 + 1] + 38 >> 1);
                            if (type == 14) {
                                spawnProjectile(projectilePos[xIdx], projectilePos[yIdx], 0, 0, 0, 0, 12, 1);
                                power--;
                            }
                        }
                    }
                }
                switch (type) {
                    case 7:
                    case 8:
                        // Types 7 and 8 that reach open space (tile type 5 or more) within their
                        // first five frames split into two shots of type 10 or 6, at random
                        // headings between 128 and 256 and speed 1280.
                        if (frame < 5 && tileTypeAt(projectilePos[xIdx], projectilePos[yIdx], 10) >= 5) {
                            for (int k = 0; k < 2; k++) {
                                spawnProjectile(projectilePos[xIdx], projectilePos[yIdx], 0, Screen.random(128, 256), 1280, 0, type == 7 ? 10 : 6, 1);
                            }
                        }
                        break;
                    case 9:
                        // Type 9 leaves a type 10 shot at its position every tick.
                        spawnProjectile(projectilePos[xIdx], projectilePos[yIdx], 0, 0, 0, 0, 10, 1);
                        break;
                    case 14:
                        if (power == 0) {
                            projectileState[i] = -1;
                            projectileCounts[group]--;
                            continue;
                        }
                        break;
                    default:
                        {
                            // Types 15 and 17, while moving, emit a type 11 shot backwards on even
                            // ticks: heading + 128, jittered by up to 16, at speed 1600.
                            if (type != 15 && type != 17 || projectileSpeed[speedIdx] == 0 || (tick & 1) != 0) {
                                break;
                            }
                            spawnProjectile(projectilePos[xIdx], projectilePos[yIdx], 0, wrapAngle(angle + 128 + Screen.random(-16, 16)), 1600, 0, 11, 1);
                            break;
                        }
                }
                // An animated shot ends with its animation: types 7 and up are removed and lower
                // types loop from frame 0. Draw mode 2 shots never end this way.
                if (drawMode != 2 && frame >= Screen.getFrameCount(animFrame, (byte[]) Screen.getResource(animationHandles[anim]))) {
                    if (type >= 7) {
                        projectileState[i] = -1;
                        projectileCounts[group]--;
                        continue;
                    }
                    frame = 0;
                }
                projectileState[i] = (frame & 0xff) << 0 | (anim & 7) << 8 | (angle & 0xff) << 11 | (type & 0x1f) << 19 | (power & 0xff) << 24;
            }
        }
    }

    /**
     * Mirrors heading angle at a wall whose normal is wall, using r = d - 2 (d·n) n / |n|² with
     * both vectors taken from Draw.cos and Draw.sin shifted down by 8. A zero-length normal counts
     * as length 1 to avoid dividing by zero. Example: heading 0 against normal 128 comes back as
     * 128.
     */
    public static int reflectAngle(int angle, int wall) {
        int dx = Draw.cos(angle) >> 8;
        int dy = Draw.sin(angle) >> 8;
        int nx = Draw.cos(wall) >> 8;
        int ny = Draw.sin(wall) >> 8;
        int lengthSq = nx * nx + ny * ny;
        if (lengthSq == 0) {
            lengthSq = 1;
        }
        int dot = (2 * (dx * nx + dy * ny) << 8) / lengthSq;
        return wrapAngle(Draw.angleTo(-((dot * nx >> 8) - dx), -((dot * ny >> 8) - dy)));
    }

    /**
     * Checks every pair of active actors whose boxes overlap; each box is the position plus the
     * vertices offsets (left, top, right, bottom). The masks 1 << team skip pairs of team 0 and 1
     * (3), two team 1 (2) and two team 2 (4). A team 0 and team 2 pair (5) calls hit on both
     * actors; a team 1 and team 2 pair (6) does so only when the team 1 actor is kind 15 with
     * status 0x400. A kind 14 actor does not call hit on its partner. The first actor of a pair
     * also needs status 0x20000.
     */
    public static void resolveActorCollisions() {
        for (int i = 0; i < 34; i++) {
            Creature first = actors[i];
            if ((first.status & 8) != 0 && (first.status & 0x200) == 0 && (first.status & 0x20000) != 0 && first.kind != 7 && (first.status & 0x800000) == 0) {
                for (int k = i + 1; k < 34; k++) {
                    Creature second = actors[k];
                    if ((second.status & 8) != 0 && (second.status & 0x200) == 0 && second.kind != 7 && (second.status & 0x800000) == 0) {
                        int teams = 1 << second.team | 1 << first.team;
                        if (teams != 3 && teams != 2 && teams != 4 && second.positions[0] + second.vertices[2] >= first.positions[0] + first.vertices[0]
                                && second.positions[1] + second.vertices[3] >= first.positions[1] + first.vertices[1]
                                && second.positions[0] + second.vertices[0] <= first.positions[0] + first.vertices[2]
                                && second.positions[1] + second.vertices[1] <= first.positions[1] + first.vertices[3]) {
                            boolean playerAndEnemy = teams == 5;
                            Creature other;
                            if (second.team != 0 && (second.team == 1 || playerAndEnemy)) {
                                other = second;
                            } else {
                                other = first;
                            }
                            if (playerAndEnemy || other.kind == 15 && (other.status & 0x400) != 0 && teams == 6) {
                                if (first.kind != 14) {
                                    second.hit(-1, -1);
                                }
                                if (second.kind != 14) {
                                    first.hit(-1, -1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests each live projectile against each actor it may hit, treating both as circles. A shot
     * has (defs byte 14) segments spaced size apart behind its head, where size is byte 3 plus
     * power. An actor's circle sits reach (spawnTable offset 9) ahead along its heading, with the
     * box width plus offset 8 as its diameter. Example: size 6 and target size 10 hit within
     * radius 8, that is when dx² + dy² ≤ 64.
     */
    public static void checkProjectileHits() {
        for (int i = 0; i < projectileState.length; i++) {
            if (projectileState[i] != -1) {
                int type = projectileState[i] >> 19 & 0x1f;
                if (type != 17 || projectileSpeed[i * 2 + 0] > 0) {
                    byte flags = projectileDefs[type * 17 + 15];
                    if (flags != 0) {
                        boolean destroyed = false;
                        int pos = i * 2;
                        int angle = projectileState[i] >> 11 & 0xff;
                        for (int seg = 0; seg < projectileDefs[type * 17 + 14]; seg++) {
                            for (int a = 0; a < 34; a++) {
                                Creature target = actors[a];
                                // Target filter: team 0 needs flag 8 and team 2 needs flag 0x10;
                                // team 1 needs status 0x400 or flag 2. Type 2 never hits team 1,
                                // type 6 hits only team 0, and kind 16 with status 0x400 needs
                                // flag 1.
                                if ((target.status & 8) != 0 && (type != 2 || target.team != 1) && (target.status & 0x200) == 0
                                        && (target.status & 0x20000) != 0
                                        && (target.team != 1 || (target.status & 0x400) != 0 || (flags & 2) != 0)
                                        && ((flags & 8) != 0 || target.team != 0) && ((flags & 0x10) != 0 || target.team != 2)
                                        && (target.kind != 16 || (target.status & 0x400) == 0 || (flags & 1) != 0)
                                        && (type != 6 || target.team == 0)) {
                                    int anim = projectileState[i] >> 8 & 7;
                                    int frame = projectileState[i] >> 0 & 0xff;
                                    int power = projectileState[i] >> 24 & 0xff;
                                    int size = projectileDefs[type * 17 + 3] + power;
                                    int px = (projectilePos[pos + 0] >> 8) - Draw.cosMul(seg * size, angle);
                                    int py = (projectilePos[pos + 1] >> 8) - Draw.sinMul(seg * size, angle);
                                    int reach = spawnTable[target.dataOffset + 9];
                                    int targetSize = (target.vertices[2] - target.vertices[0] >> 8) + spawnTable[target.dataOffset + 8];
                                    int tx = (target.positions[0] >> 8) + Draw.cosMul(reach, target.targetHeading);
                                    int ty = (target.positions[1] >> 8) + Draw.sinMul(reach, target.targetHeading);
                                    int dx = px - tx;
                                    int dx2 = dx * dx;
                                    int dy = py - ty;
                                    int dy2 = dy * dy;
                                    int radius = targetSize + size >> 1;
                                    if (radius * radius >= dx2 + dy2) {
                                        // A kind 16 target in animState 2 sends the shot back as
                                        // type 2 (0x100000 is 2 << 19) with reversed heading,
                                        // frame and animation 0, and speed at least 240.
                                        if (target.kind == 16 && target.animState == 2) {
                                            projectileState[i] = 0 | (wrapAngle(angle + 128) & 0xff) << 11 | 0x100000 | (power & 0xff) << 24;
                                            if (projectileSpeed[i * 2 + 0] <= 240) {
                                                projectileSpeed[i * 2 + 0] = 240;
                                            }
                                            spawnProjectile(projectilePos[i * 2 + 0], projectilePos[i * 2 + 1], 0, 0, 0, 0, 12, 1);
                                        } else if (type != 14 && type != 17 && type != 16) {
                                            destroyed = true;
                                        }
                                        // Type 14, and type 17 against team 2 or an active kind
                                        // 15, pass through and lose power: 17 loses 2, and 14
                                        // loses 1 and is deflected by up to 32. At zero power they
                                        // end as well.
                                        if (type == 14 || type == 17 && (target.team == 2 || target.kind == 15 && (target.status & 0x400) != 0)) {
                                            if (type == 14) {
                                                angle = wrapAngle(angle + Screen.random(32, -32));
                                            }
                                            if (power > 0) {
                                                if (type == 17) {
                                                    power -= 2;
                                                } else {
                                                    power--;
                                                }
                                            }
                                            if (power <= 0) {
                                                destroyed = true;
                                            } else {
                                                projectileState[i] = (frame & 0xff) << 0 | (anim & 7) << 8 | (angle & 0xff) << 11
                                                        | (type & 0x1f) << 19 | (power & 0xff) << 24;
                                            }
                                        }
                                        spawnProjectile(projectilePos[pos + 0], projectilePos[pos + 1], 0, 0, 0, 0, 12, 1);
                                        target.hit(type, angle);
                                        // A destroyed shot stops testing actors; the segment loop
                                        // then frees its slot and lowers its group count.
                                        if (destroyed) {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (destroyed) {
                                projectileCounts[projectileDefs[type * 17 + 1]]--;
                                projectileState[i] = -1;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests pairs of live projectiles that have flag 4, each slot against higher slots, segment by
     * segment. Two shots that both have flag 1, or both flag 2, pass through each other unless one
     * is type 17 or both are type 14. Two type 14 shots deflect each other. Any other contact
     * merges the pair into one type 17 shot in the survivor's slot and frees the other slot,
     * leaving a type 12 shot there.
     */
    public static void checkProjectileCollisions() {
        for (int i = 0; i < projectileState.length; i++) {
            boolean done = false;
            if (projectileState[i] != -1) {
                int type = projectileState[i] >> 19 & 0x1f;
                byte flags = projectileDefs[type * 17 + 15];
                if ((flags & 4) != 0) {
                    int radius = projectileDefs[type * 17 + 3] + (projectileState[i] >> 24 & 0xff) >> 1;
                    int pos = i * 2;
                    int angle = projectileState[i] >> 11 & 0xff;
                    for (int seg = 0; seg < projectileDefs[type * 17 + 14]; seg++) {
                        int px = (projectilePos[pos + 0] >> 8) - Draw.cosMul(seg * radius, angle);
                        int py = (projectilePos[pos + 1] >> 8) - Draw.sinMul(seg * radius, angle);
                        for (int other = i + 1; other < projectileState.length; other++) {
                            boolean hit = false;
                            if (projectileState[other] != -1) {
                                int otherType = projectileState[other] >> 19 & 0x1f;
                                byte otherFlags = projectileDefs[otherType * 17 + 15];
                                if ((otherFlags & 4) != 0) {
                                    int otherPos = other * 2;
                                    int otherAngle = projectileState[other] >> 11 & 0xff;
                                    if (otherType == 17 || type == 17
                                            || ((otherFlags & 2) == 0 || (flags & 2) == 0) && ((otherFlags & 1) == 0 || (flags & 1) == 0)
                                            || otherType == type && type == 14) {
                                        int otherRadius = projectileDefs[otherType * 17 + 3] + (projectileState[other] >> 24 & 0xff) >> 1;
                                        for (int otherSeg = 0; otherSeg < projectileDefs[otherType * 17 + 14]; otherSeg++) {
                                            int ox = (projectilePos[otherPos + 0] >> 8) - Draw.cosMul(otherSeg * otherRadius, otherAngle);
                                            int oy = (projectilePos[otherPos + 1] >> 8) - Draw.sinMul(otherSeg * otherRadius, otherAngle);
                                            int dx = px - ox;
                                            int dx2 = dx * dx;
                                            int dy = py - oy;
                                            int dy2 = dy * dy;
                                            int sum = otherRadius + radius;
                                            if (sum * sum >= dx2 + dy2) {
                                                hit = true;
                                                break;
                                            }
                                        }
                                        if (hit) {
                                            if (otherType == type && type == 14) {
                                                // two bouncing shots deflect each other and lose power
                                                angle = wrapAngle(angle + Screen.random(32, -32));
                                                int anim = projectileState[i] >> 8 & 7;
                                                int frame = projectileState[i] >> 0 & 0xff;
                                                int power = projectileState[i] >> 24 & 0xff;
                                                if (power > 0) {
                                                    power--;
                                                }
                                                if (power == 0) {
                                                    projectileState[i] = -1;
                                                    projectileCounts[0]--;
                                                    done = true;
                                                } else {
                                                    projectileState[i] = (frame & 0xff) << 0 | (anim & 7) << 8 | (angle & 0xff) << 11
                                                            | (type & 0x1f) << 19 | (power & 0xff) << 24;
                                                }
                                                int newAngle = wrapAngle(otherAngle + Screen.random(32, -32));
                                                int otherAnim = projectileState[other] >> 8 & 7;
                                                int otherFrame = projectileState[other] >> 0 & 0xff;
                                                int otherPower = projectileState[other] >> 24 & 0xff;
                                                if (otherPower > 0) {
                                                    otherPower--;
                                                }
                                                if (otherPower == 0) {
                                                    projectileState[other] = -1;
                                                    projectileCounts[0]--;
                                                    break;
                                                }
                                                projectileState[other] = (otherFrame & 0xff) << 0 | (otherAnim & 7) << 8 | (newAngle & 0xff) << 11
                                                        | (otherType & 0x1f) << 19 | (otherPower & 0xff) << 24;
                                                break;
                                            }
                                            done = true;
                                            int speed;
                                            int power;
                                            int removed;
                                            int removedType;
                                            int survivor;
                                            // With no type 17 involved, the result is a still type
                                            // 17 shot of power 1; the first shot is removed if it
                                            // has flag 0x10, otherwise the other one is.
                                            if (otherType != 17 && type != 17) {
                                                angle = 0;
                                                speed = 0;
                                                power = 1;
                                                if ((flags & 0x10) != 0) {
                                                    removed = i;
                                                    removedType = type;
                                                    survivor = other;
                                                } else {
                                                    survivor = i;
                                                    removed = other;
                                                    removedType = otherType;
                                                }
                                            } else {
                                                // True exactly when otherType is not 17, so the type
                                                // 17 shot survives, and of two type 17 shots the
                                                // higher slot does. Power is both powers plus the
                                                // removed type's bonus (defs byte 16); 3 + 2 + 1
                                                // gives 6. The heading comes from the removed shot
                                                // unless that was type 17, and the speed is the
                                                // survivor's plus 80.
                                                if (otherType != 17 && (otherType != 17 || otherType != type)) {
                                                    survivor = i;
                                                    removed = other;
                                                    removedType = otherType;
                                                } else {
                                                    survivor = other;
                                                    removed = i;
                                                    removedType = type;
                                                }
                                                power = (projectileState[survivor] >> 24 & 0xff) + (projectileState[removed] >> 24 & 0xff)
                                                        + projectileDefs[removedType * 17 + 16];
                                                if (removedType == 17) {
                                                    angle = projectileState[survivor] >> 11 & 0xff;
                                                } else {
                                                    angle = projectileState[removed] >> 11 & 0xff;
                                                }
                                                speed = projectileSpeed[survivor * 2 + 0] + 80;
                                            }
                                            setProjectile(projectilePos[survivor * 2 + 0], projectilePos[survivor * 2 + 1], 0, angle, speed, 0, 17, power, survivor);
                                            spawnProjectile(projectilePos[removed * 2 + 0], projectilePos[removed * 2 + 1], 0, 0, 0, 0, 12, 1);
                                            projectileCounts[projectileDefs[removedType * 17 + 1]]--;
                                            projectileState[removed] = -1;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Once this slot has merged or ended, its remaining segments are skipped.
                        if (done) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the straight move from (oldX, oldY) to the position in pos against tile edges. On a
     * hit it puts the crossing point back in pos and returns the wall's normal angle: 192 for a
     * top edge, 64 for bottom, 128 for left, 0 for right, or a slope angle. Returns -1 when the
     * move is free. Tile types 5 and up are open, 3 and 4 go to slideAlongSlope, and lower types
     * stop the move.
     */
    public static int moveTowards(int[] pos, int xIdx, int yIdx, int oldX, int oldY, int angle, boolean slopes, boolean slide) {
        int result = -1;
        int newTile = tileIndexAt(pos[xIdx], pos[yIdx], 10);
        int oldTile = tileIndexAt(oldX, oldY, 10);
        int oldType = tileTypeAt(oldX, oldY, 10);
        // A move that stays inside one open tile needs no test.
        if (newTile == oldTile && oldType >= 5) {
            return -1;
        }
        int newType = tileTypeAt(pos[xIdx], pos[yIdx], 10);
        if (oldType >= 3 && oldType < 5 && slopes) {
            result = slideAlongSlope(oldX, oldY, pos[xIdx], pos[yIdx], oldX, oldY, pos, xIdx, yIdx);
        }
        int newX = pos[xIdx];
        int newY = pos[yIdx];
        int fromX = oldX;
        int fromY = oldY;
        int dx = newX - fromX;
        int dy = newY - fromY;
        boolean horizontal;
        if (dx * dx > dy * dy) {
            horizontal = true;
        } else {
            horizontal = false;
        }
        // The work is done in whole units shifted by 40 (four tiles) at both ends; every write
        // back into pos subtracts the 40 and shifts up by 8 again.
        int nx = newX >> 8;
        int ny = newY >> 8;
        int ox = fromX >> 8;
        int oy = fromY >> 8;
        nx += 40;
        ox += 40;
        ny += 40;
        oy += 40;
        // Tile column, row and edges of the new point in the shifted space. Example: 53 units
        // becomes 93, giving column 9 with edges 90 and 99.
        int col = nx / 10;
        int row = ny / 10;
        int left = col * 10;
        int right = left + 10 - 1;
        int top = row * 10;
        int bottom = top + 10 - 1;
        if (result == -1) {
            // In the same column the move can only cross a top or bottom edge.
            if (col == ox / 10) {
                if (newType >= 5) {
                    result = -1;
                } else if (newType >= 3) {
                    result = slideAlongSlope(pos[xIdx], pos[yIdx], pos[xIdx], pos[yIdx], oldX, oldY, pos, xIdx, yIdx);
                } else if (Screen.intersect(nx, ny, ox, oy, left, top, right, top, pos, xIdx, yIdx) == 1) {
                    result = 192;
                } else if (Screen.intersect(nx, ny, ox, oy, left, bottom, right, bottom, pos, xIdx, yIdx) == 1) {
                    result = 64;
                }
                if (result == 64 || result == 192) {
                    pos[xIdx] = pos[xIdx] - 40 << 8;
                    pos[yIdx] = pos[yIdx] - 40 << 8;
                }
            }
            // In the same row a left or right edge is tested, when the move is mostly horizontal
            // or nothing has been hit yet.
            if (row == oy / 10 && (horizontal || result == -1)) {
                if (newType >= 5) {
                    result = -1;
                } else if (newType >= 3) {
                    result = slideAlongSlope(pos[xIdx], pos[yIdx], pos[xIdx], pos[yIdx], oldX, oldY, pos, xIdx, yIdx);
                } else if (Screen.intersect(nx, ny, ox, oy, left, top, left, bottom, pos, xIdx, yIdx) == 1) {
                    result = 128;
                } else if (Screen.intersect(nx, ny, ox, oy, right, top, right, bottom, pos, xIdx, yIdx) == 1) {
                    result = 0;
                }
                if (result == 128 || result == 0) {
                    pos[xIdx] = pos[xIdx] - 40 << 8;
                    pos[yIdx] = pos[yIdx] - 40 << 8;
                }
            }
            if (row != oy / 10 && col != ox / 10) {
                // diagonal move across a tile corner: test both the horizontal and vertical edge
                result = -1;
                int sideResult = -1;
                int cx = pos[xIdx] >> 8;
                int cy = pos[yIdx] >> 8;
                int px = oldX >> 8;
                int py = oldY >> 8;
                cx += 40;
                px += 40;
                cy += 40;
                py += 40;
                int minX;
                int maxX;
                if (cx > px) {
                    minX = px;
                    maxX = cx;
                } else {
                    minX = cx;
                    maxX = px;
                }
                int minY;
                int maxY;
                if (cy > py) {
                    minY = py;
                    maxY = cy;
                } else {
                    minY = cy;
                    maxY = py;
                }
                int edgeLeft = minX / 10 * 10;
                int edgeX = maxX / 10 * 10;
                int edgeRight = edgeX + 10;
                int edgeTop = minY / 10 * 10;
                int edgeY = maxY / 10 * 10;
                int edgeBottom = edgeY + 10;
                if (cx < px) {
                    edgeX--;
                }
                if (cy < py) {
                    edgeY--;
                }
                edgeRight--;
                edgeBottom--;
                if (Screen.intersect(cx, cy, px, py, edgeLeft, edgeY, edgeRight, edgeY, pos, xIdx, yIdx) == 1) {
                    left = pos[xIdx] - 40 << 8;
                    top = pos[yIdx] - 40 << 8;
                    int hitType = tileTypeAt(left, top, 10);
                    if (hitType >= 5) {
                        result = -1;
                    } else if (hitType >= 3) {
                        result = slideAlongSlope(left, top, cx - 40 << 8, cy - 40 << 8, oldX, oldY, pos, xIdx, yIdx);
                        if (result != -1) {
                            left = pos[xIdx];
                            top = pos[yIdx];
                        }
                    } else if (cy < py) {
                        result = 64;
                    } else {
                        result = 192;
                    }
                }
                if (Screen.intersect(cx, cy, px, py, edgeX, edgeTop, edgeX, edgeBottom, pos, xIdx, yIdx) == 1) {
                    right = pos[xIdx] - 40 << 8;
                    bottom = pos[yIdx] - 40 << 8;
                    int hitType = tileTypeAt(right, bottom, 10);
                    if (hitType >= 5) {
                        sideResult = -1;
                    } else if (hitType >= 3) {
                        sideResult = slideAlongSlope(right, bottom, cx - 40 << 8, cy - 40 << 8, oldX, oldY, pos, xIdx, yIdx);
                        if (sideResult != -1) {
                            right = pos[xIdx];
                            bottom = pos[yIdx];
                        }
                    } else if (cx < px) {
                        sideResult = 0;
                    } else {
                        sideResult = 128;
                    }
                }
                // Chooses between the two edge hits. With no hit, the new point is restored; with
                // one hit, that hit is used. With both, the code keeps the hit whose one-unit step
                // along its normal lands in a tile of type above 2.
                pos[xIdx] = cx << 8;
                pos[yIdx] = cy << 8;
                // 10240 is 40 << 8, which removes the shift from the restored point.
                if (sideResult == -1 && result == -1) {
                    pos[xIdx] -= 10240;
                    pos[yIdx] -= 10240;
                    result = -1;
                } else if (sideResult == -1 && sideResult != result) {
                    pos[xIdx] = left;
                    pos[yIdx] = top;
                } else if (result == -1 && sideResult != result) {
                    pos[xIdx] = right;
                    pos[yIdx] = bottom;
                    result = sideResult;
                } else {
                    int stepX = Draw.cosMul(256L, result);
                    int stepY = Draw.sinMul(256L, result);
                    if (stepX > 0) {
                        stepX = 256;
                    }
                    if (stepX < 0) {
                        stepX = -256;
                    }
                    if (stepY > 0) {
                        stepY = 256;
                    }
                    if (stepY < 0) {
                        stepY = -256;
                    }
                    if (slide || stepX == 0 || stepY == 0) {
                        cx = left + stepX;
                        cy = top + stepY;
                    }
                    if (tileTypeAt(cx, cy, 10) > 2) {
                        pos[xIdx] = left;
                        pos[yIdx] = top;
                    } else {
                        pos[xIdx] = right;
                        pos[yIdx] = bottom;
                        result = sideResult;
                    }
                }
            }
        }
        // Pushes the hit point one unit (256) off the wall along the normal, using only the sign
        // of each axis; without slide, only straight normals move it. If the point still ends in a
        // tile of type 2 or lower, the move is undone to the old position.
        if (result != -1) {
            int stepX = Draw.cosMul(256L, result);
            int stepY = Draw.sinMul(256L, result);
            if (stepX > 0) {
                stepX = 256;
            }
            if (stepX < 0) {
                stepX = -256;
            }
            if (stepY > 0) {
                stepY = 256;
            }
            if (stepY < 0) {
                stepY = -256;
            }
            if (slide || stepX == 0 || stepY == 0) {
                pos[xIdx] += stepX;
                pos[yIdx] += stepY;
            }
            if (tileTypeAt(pos[xIdx], pos[yIdx], 10) <= 2) {
                pos[xIdx] = oldX;
                pos[yIdx] = oldY;
            }
        }
        return result;
    }

    /**
     * Tests the segment from (fromX, fromY) to (toX, toY) against the diagonal of the sloped tile
     * at (tileX, tileY). Angles 32 and 160 use the diagonal from bottom-left to top-right, and 96
     * and 224 the one from top-left to bottom-right. Returns -1 when the segment misses. Otherwise
     * it returns the slope angle, with pos set to the crossing point, or to the start point when
     * intersect reports 2.
     */
    public static int slideAlongSlope(int tileX, int tileY, int fromX, int fromY, int toX, int toY, int[] pos, int xIdx, int yIdx) {
        int slope = tileSlope(tileIndexAt(tileX, tileY, 10));
        int tx = tileX >> 8;
        int ty = tileY >> 8;
        int ax = fromX >> 8;
        int ay = fromY >> 8;
        int bx = toX >> 8;
        int by = toY >> 8;
        tx += 40;
        ty += 40;
        ax += 40;
        ay += 40;
        bx += 40;
        by += 40;
        int left = tx / 10 * 10;
        int right = left + 10 - 1;
        int top = ty / 10 * 10;
        int bottom = top + 10 - 1;
        int angle = slopeAngle(slope);
        switch (angle) {
            case 32:
            case 160:
                {
                    // The first call passes null and only classifies the crossing; the second
                    // call, made on a hit, writes the point into pos.
                    int hit = Screen.intersect(ax, ay, bx, by, left, bottom, right, top, null, xIdx, yIdx);
                    if (hit == 1) {
                        Screen.intersect(ax, ay, bx, by, left, bottom, right, top, pos, xIdx, yIdx);
                        pos[xIdx] = pos[xIdx] - 40 << 8;
                        pos[yIdx] = pos[yIdx] - 40 << 8;
                        break;
                    }
                    if (hit != 2) {
                        return -1;
                    }
                    pos[xIdx] = ax - 40 << 8;
                    pos[yIdx] = ay - 40 << 8;
                    break;
                }
            case 96:
            case 224:
                {
                    int hit = Screen.intersect(ax, ay, bx, by, left, top, right, bottom, null, xIdx, yIdx);
                    if (hit == 1) {
                        Screen.intersect(ax, ay, bx, by, left, top, right, bottom, pos, xIdx, yIdx);
                        pos[xIdx] = pos[xIdx] - 40 << 8;
                        pos[yIdx] = pos[yIdx] - 40 << 8;
                        break;
                    }
                    if (hit != 2) {
                        return -1;
                    }
                    pos[xIdx] = ax - 40 << 8;
                    pos[yIdx] = ay - 40 << 8;
                    break;
                }
            default:
                break;
        }
        return angle;
    }

    /**
     * Puts y onto the sloped floor of the tile under pos, measured from the tile's top-left in
     * 1/256 units; with updateBottom it also sets pos[yIdx + 2]. For slopes 0 and 3, y falls as x
     * grows: cell top - inCell + 2304 (9 units). For slopes 1 and 2 it rises: cell top + inCell.
     * Example: x = 23 units gives inCell 768, so slope 0 puts y 6 units below the cell top.
     * Returns the slope angle, or -1 when the tile is not type 3 or 4.
     */
    public static int snapToSlope(int[] pos, int xIdx, int yIdx, boolean updateBottom, int offset) {
        int slope = tileSlope(tileIndexAt(pos[xIdx], pos[yIdx] + offset, 10));
        int type = tileTypeAt(pos[xIdx], pos[yIdx] - offset, 10);
        if (type < 5 && type >= 3) {
            if (type >= 3) {
                int cellX = (pos[xIdx] >> 8) / 10 * 10;
                int cellY = (pos[yIdx] >> 8) / 10 * 10 << 8;
                int inCell = (pos[xIdx] >> 8) - cellX << 8;
                if (slope == 0) {
                    pos[yIdx] = cellY - inCell + 2304;
                    if (updateBottom) {
                        pos[yIdx + 2] = pos[yIdx];
                    }
                } else if (slope == 2) {
                    pos[yIdx] = cellY + inCell;
                    if (updateBottom) {
                        pos[yIdx + 2] = pos[yIdx] - 256;
                    }
                } else if (slope == 1) {
                    pos[yIdx] = cellY + inCell;
                    if (updateBottom) {
                        pos[yIdx + 2] = pos[yIdx] - 256;
                    }
                } else {
                    pos[yIdx] = cellY - inCell + 2304;
                    if (updateBottom) {
                        pos[yIdx + 2] = pos[yIdx];
                    }
                }
                return slopeAngle(slope);
            }
            return -1;
        }
        return -1;
    }

    /**
     * Maps a tile's two slope bits to a wall normal angle: 0 gives 160, 1 gives 96, 2 gives 224
     * and any other value 32.
     */
    public static int slopeAngle(int slope) {
        if (slope == 0) {
            return 160;
        }
        if (slope == 2) {
            return 224;
        }
        if (slope == 1) {
            return 96;
        }
        return 32;
    }

    /**
     * Moves a projectile toward the level's goal point at spawnTable[209 + 6 * level] by its
     * second speed, which grows by 62 per tick and is clamped once above maxSpeed. angleTo gives
     * the direction from goal to shot, so subtracting the step moves the shot closer. Example:
     * level 3 reads its goal from indices 227 and 228.
     */
    public static void pullTowardGoal(int slot, int maxSpeed) {
        int speedIdx = slot * 2 + 1;
        if (projectileSpeed[speedIdx] <= maxSpeed) {
            projectileSpeed[speedIdx] += 62;
        } else {
            projectileSpeed[speedIdx] = (short) maxSpeed;
        }
        int goal = 209 + 6 * currentLevel;
        int pos = slot * 2;
        int angle = Draw.angleTo(projectilePos[pos + 0] - (spawnTable[goal + 0] << 8), projectilePos[pos + 1] - (spawnTable[goal + 1] << 8));
        projectilePos[pos + 0] -= Draw.cosMul(projectileSpeed[speedIdx], angle);
        projectilePos[pos + 1] -= Draw.sinMul(projectileSpeed[speedIdx], angle);
    }

    /**
     * Turns angle by step toward target the shorter way round, and returns target itself when
     * within step of it. Example: 250 toward 64 with step 6 has forward 70 against backward 186,
     * so the result 256 wraps to 0.
     */
    public static int turnToward(int angle, int target, int step) {
        if (angle <= target + step && angle >= target - step) {
            return target;
        }
        int forward = target - angle;
        int backward = angle - target;
        if (forward < 0) {
            forward += 256;
        }
        if (backward < 0) {
            backward += 256;
        }
        int result;
        if (forward < backward) {
            result = angle + step;
        } else {
            result = angle - step;
        }
        return wrapAngle(result);
    }

    /**
     * Brings an angle into 0-255 by adding or subtracting one full turn (256), so inputs must lie
     * between -256 and 511. Example: 300 gives 44 and -10 gives 246.
     */
    public static int wrapAngle(int angle) {
        if (angle > 255) {
            angle -= 256;
        } else if (angle < 0) {
            angle += 256;
        }
        return angle;
    }

    /**
     * Returns the tile type at a position in 1/256 units on a grid of scale units; positions off
     * the map count as type 1. Example: x = 5120 with scale 10 is column 2.
     */
    public static int tileTypeAt(int x, int y, int scale) {
        int col = x / scale >> 8;
        int row = y / scale >> 8;
        if (col < Screen.layerData[1] && col >= 0 && row >= 0 && row < Screen.layerData[2]) {
            return Draw.tileAt(Screen.tileLayers[0], col, row);
        }
        return 1;
    }

    /**
     * Reads the two slope bits (bits 8-9) of a tile cell; an off-map index of -1 gives slope 0.
     */
    public static int tileSlope(int index) {
        if (index < 0) {
            return 0;
        }
        return Screen.tileLayers[0].cells[index] >> 8 & 3;
    }

    /**
     * Returns the flat index row * width + column, or -1 off the map. Example: column 2, row 3 on
     * a 20-wide map gives 62.
     */
    public static int tileIndexAt(int x, int y, int scale) {
        int col = x / scale >> 8;
        int row = y / scale >> 8;
        if (col < Screen.layerData[1] && col >= 0 && row >= 0 && row < Screen.layerData[2]) {
            return row * Screen.layerData[1] + col;
        }
        return -1;
    }

    /**
     * Draws the projectile slots from from up to to. Animated types use their per-heading frame,
     * while draw mode 2 or a flag value of 45 draw a filled blast. paintGame calls it for slots
     * 0-2 before the actors and 3-27 after them. A still type 17 shot also shows animation 260,
     * stepped by compassAngle.
     */
    public static void drawProjectiles(Graphics graphics, int from, int to) {
        if (graphics == null) {
            return;
        }
        for (int i = from; i < to; i++) {
            int state = projectileState[i];
            if (state != -1) {
                int frame = state >> 0 & 0xff;
                int anim = state >> 8 & 7;
                int angle = state >> 11 & 0xff;
                int type = state >> 19 & 0x1f;
                int power = state >> 24 & 0xff;
                int def = type * 17;
                byte drawMode = projectileDefs[def + 13];
                byte flags = projectileDefs[def + 15];
                short rotation;
                // Draw mode 1 rotates the sprite by a value looked up from the heading's eighth.
                if (drawMode == 1) {
                    rotation = animFrames[angle >> 5];
                } else {
                    rotation = 0;
                }
                int pos = i * 2;
                int x = Screen.originX + Screen.mapToScreenX(0, projectilePos[pos + 0] >> 8);
                int y = Screen.originY + Screen.mapToScreenY(0, projectilePos[pos + 1] >> 8);
                int speedIdx = i * 2 + 0;
                if (type == 17 && projectileSpeed[speedIdx] == 0) {
                    Screen.drawAnimation(graphics, x, y, 260, compassAngle >> 6, -1, true, 0, (byte[]) Screen.getResource(animationHandles[0]));
                }
                if (drawMode != 2 && flags != 45) {
                    // only a limited number of sprites is drawn per frame, continuing from the last drawn one
                    if (drawCursor <= i && drawCount <= 8) {
                        short animFrame = animFrames[8 * (37 + type) + (angle >> 5)];
                        if (type == 13) {
                            Screen.drawAnimation(graphics, x, y, 0, (projectileSpeed[speedIdx] >> 8) + (angle >> 5 >> 1) * 10, -1, true, 0,
                                    (byte[]) Screen.getResource(animationHandles[4]));
                        }
                        Screen.drawAnimation(graphics, x, y, animFrame, frame, -1, true, rotation, (byte[]) Screen.getResource(animationHandles[anim]));
                        // The test allows counts 0 to 8, so at most nine sprites are drawn per
                        // frame; when the limit is hit, paintGame keeps drawCursor for the next
                        // frame.
                        drawCount++;
                        drawCursor++;
                        if (drawCursor >= projectileState.length) {
                            drawCursor = 0;
                        }
                    }
                } else {
                    drawBlast(graphics, x, y, def, power);
                }
            }
        }
    }

    /**
     * Draws a filled ellipse of width 2 + defs byte 3 + power and height 2 + byte 4 + power. It
     * alternates each tick between colour byte 7 at full size and colour byte 8 shrunk by byte 12;
     * colours index unitStats from 110.
     */
    public static void drawBlast(Graphics graphics, int x, int y, int def, int power) {
        int colorIdx = 0;
        int w = 2 + projectileDefs[def + 3] + power;
        int h = 2 + projectileDefs[def + 4] + power;
        byte shrink = projectileDefs[def + 12];
        int colorBase;
        if ((tick & 1) != 0) {
            colorBase = def + 7;
        } else {
            colorBase = def + 8;
            w -= shrink;
            h -= shrink;
        }
        Screen.fillArc(graphics, x, y, w, h, 0, 360, unitStats[110 + projectileDefs[colorBase + colorIdx]]);
    }

    /**
     * Seeds 12 particles of 7 ints (x, y, dx, dy, streak x, streak y, then 128) inside the layer's
     * view rectangle, layerData 10-13. Mode bit 8 narrows the area to a 20-unit band 70 below the
     * top. Bits 4 and 8 make dots moving 1-3 per tick, with bit 4 also setting the downward speed;
     * bit 1 alone makes streaks with dy 30-40. A streak's offset is length * speed >> 8: length 64
     * and dy 32 give 8.
     */
    public static void initParticles(int mode) {
        int dy = 0;
        particleMode = mode;
        int left = Screen.layerData[10];
        int width = Screen.layerData[12];
        int top;
        int height;
        if ((particleMode & 8) == 0) {
            top = Screen.layerData[11];
            height = Screen.layerData[13];
        } else {
            top = Screen.layerData[11] + 70;
            height = 20;
        }
        if ((particleMode & 0xd) != 0) {
            for (int i = 0; i < 84; i += 7) {
                particles[i + 0] = Screen.random(left, left + width);
                particles[i + 1] = Screen.random(top, top + height);
                int dx;
                if ((particleMode & 0xc) != 0) {
                    dx = Screen.random(1, 3);
                    particles[i + 2] = dx;
                    if ((particleMode & 4) != 0) {
                        particles[i + 3] = dx;
                        dy = dx;
                    }
                } else {
                    dx = Screen.random(1, 2);
                    particles[i + 2] = dx;
                    dy = Screen.random(30, 40);
                    particles[i + 3] = dy;
                }
                int length = Screen.random(40, 80);
                particles[i + 4] = length * dx >> 8;
                particles[i + 5] = length * dy >> 8;
                particles[i + 6] = 128;
            }
        }
    }

    /**
     * Drops the particle array; drawParticles then draws nothing until enterGame allocates it
     * again.
     */
    public static void clearParticles() {
        particles = null;
        particleMode = 0;
    }

    /**
     * Draws and moves the particles, so they move only while the frame is painted. Bit 2 draws
     * eight pulsing rectangles centred 55 units into the map view. Dot modes draw a small cross,
     * with a highlight on bigger dots; streak mode draws lines. A particle more than 48 units past
     * either side, or below the bottom, is put back above the top, or at x 0 for bit 8.
     */
    public static void drawParticles(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        if (particleMode != 0 && particles != null) {
            int left = Screen.layerData[10];
            int top = Screen.layerData[11];
            int width = Screen.layerData[12];
            int height = Screen.layerData[13];
            int baseX = Screen.originX;
            int baseY = Screen.originY;
            if ((particleMode & 2) != 0) {
                int offsetX = 55;
                int offsetY = 55;
                int ringW = 80;
                int ringH = 80;
                baseX = ringW >> 1;
                baseY = ringH >> 1;
                for (int i = 0; i < 8; i++) {
                    int minW = 30;
                    int minH = 30;
                    int w = minW + baseX;
                    int h = minH + baseY;
                    int phaseAngle = i + waveTick + 128;
                    int sizeW = w + (baseX * Draw.cos(phaseAngle) >> 16);
                    int sizeH = h + (baseY * Draw.cos(phaseAngle) >> 16);
                    Screen.drawOffsetRect(graphics, Screen.blendColor(particleHighlight, particleColor, i * 32), Screen.mapOffsetX + offsetX - (sizeW >> 1), Screen.mapOffsetY + offsetY - (sizeW >> 1), sizeW, sizeH);
                }
            }
            if ((particleMode & 0xd) != 0) {
                int minX = left - 48;
                int maxX = left + width + 48;
                for (int i = 0; i < 84; i += 7) {
                    Draw.setColor(graphics, particleColor);
                    int x = baseX + Screen.mapToScreenX(0, particles[i + 0]);
                    int y = baseY + Screen.mapToScreenY(0, particles[i + 1]);
                    int endX = x + particles[i + 4];
                    int endY = y + particles[i + 5];
                    if ((particleMode & 0xc) != 0) {
                        Draw.fillRect(graphics, x - (particles[i + 2] >> 1), y, particles[i + 2] + (particles[i + 2] >> 1),
                                particles[i + 2] - (particles[i + 2] >> 1));
                        if (particles[i + 2] > 1) {
                            Draw.fillRect(graphics, x, y - (particles[i + 2] >> 1), particles[i + 2] - (particles[i + 2] >> 1),
                                    particles[i + 2] + (particles[i + 2] >> 1));
                            Draw.setColor(graphics, particleHighlight);
                            if (particles[i + 2] > 2) {
                                Draw.fillRect(graphics, x, y, 2, 2);
                            }
                        }
                        if ((particleMode & 4) != 0) {
                            // Falling dots drift sideways along a sine of their height, scaled by
                            // their size.
                            int drift = (Draw.sin((i << 1) + y / particles[i + 3] * 28) >> 16) * particles[i + 2];
                            particles[i + 0] += drift;
                            particles[i + 1] += particles[i + 3];
                        } else {
                            particles[i + 0] += 1 + (particles[i + 2] >> 1 << 1);
                        }
                    } else {
                        Draw.drawLine(graphics, x, y, endX, endY);
                        particles[i + 0] += particles[i + 2];
                        particles[i + 1] += particles[i + 3];
                    }
                    if (particles[i + 0] < minX || particles[i + 0] > maxX || particles[i + 1] > top + height) {
                        particles[i + 6] = 128;
                        if ((particleMode & 8) == 0) {
                            particles[i + 0] = Screen.random(minX, maxX);
                            particles[i + 1] = top - Screen.random(minX, maxX);
                        } else {
                            particles[i + 0] = 0;
                        }
                    }
                }
            }
            return;
        }
    }

    public static void loadHud() {
        hudSprites[0] = Draw.loadFrames(12, 0);
    }

    /**
     * Drops the game text and frees all three HUD sprite slots.
     */
    public static void releaseHud() {
        Screen.setText(null, null);
        gameTextOffsets = null;
        gameText = null;
        for (int i = 0; i < 3; i++) {
            Draw.releaseFrames(hudSprites[i]);
            hudSprites[i] = null;
        }
    }

    /**
     * Prepares play: loads the game text (resource 128) and records its '~' positions, builds the
     * edge arrows, creates the actor objects and resets the load steps. updateGame then loads the
     * level while gameMode is 0. gameFlags starts at 10, bits 2 and 8.
     */
    public static void enterGame() {
        GameCanvas.stateFlags &= 0xfbffffff;
        Screen.loadText(128);
        gameText = Screen.textChars;
        gameTextOffsets = Screen.lineInfo;
        pendingDialog = -1;
        dialogState = 0;
        gameFlags = 10;
        gameMode = 0;
        levelSelectState = 0;
        levelScores = new int[2];
        textMarkers = new short[186];
        arrowGeometry = new short[96];
        particles = new int[84];
        updateTextMarkers(true);
        buildArrows();
        createActors();
        resetLoadStep();
    }

    /**
     * Ends play, frees the per-session arrays and releases animation handles outside the next
     * screen's group.
     */
    public static void exitGame() {
        cleanupGame();
        arrowGeometry = null;
        levelScores = null;
        textMarkers = null;
        visitedLevels = null;
        burningTiles = null;
        clearParticles();
        releaseAnimationsExcept(GameCanvas.nextScreen);
    }

    /**
     * Frees the level but only resets the actor objects, so they can be reused by the next load.
     */
    public static void cleanupGame() {
        Screen.releaseLayers();
        Screen.clearTextBuffers();
        resetActors();
        visitedLevels = null;
        burningTiles = null;
        clearActorParams();
        gameMode = 0;
        GameCanvas.stateFlags |= 0x10;
    }

    /**
     * One byte per map tile: 0 is idle, 2 burning, and 3 lit during the current pass; see
     * updateBurningTiles.
     */
    public static void allocTileFlags() {
        gameFlags &= ~0x400;
        burningTiles = new byte[Screen.layerData[2] * Screen.layerData[1]];
    }

    /**
     * Precomputes 24 shorts of arrow geometry for each of the four directions 0, 64, 128 and 192.
     * Each block holds the unit normal (0-1), points along the centre line toward the screen edge
     * (2-9), a corner anchor and step (10-13, 18-19) and offset points (14-17, 20-21). The corner
     * is chosen from side - 32: 32, 96 and 160 pick three corners, and the first direction (-32)
     * takes the fourth.
     */
    public static void buildArrows() {
        int angle = 0;
        for (int n = 0; n < 4; n++) {
            int base = n * 24;
            int side = angle & ~0x3f;
            int normal = side + 64;
            arrowGeometry[base + 0] = (short) Draw.cosMul(1L, normal);
            arrowGeometry[base + 1] = (short) Draw.sinMul(1L, normal);
            int halfLen = 12;
            int centerX = Screen.width >> 1;
            int centerY = Screen.height >> 1;
            int x1 = Screen.originX + centerX - Draw.cosMul(halfLen, normal);
            int y1 = Screen.originY + centerY - Draw.sinMul(halfLen, normal);
            int x2 = Screen.originX + centerX + Draw.cosMul(halfLen, normal);
            int y2 = Screen.originY + centerY + Draw.sinMul(halfLen, normal);
            arrowGeometry[base + 2] = (short) (x1 + Draw.cosMul(centerX, side));
            arrowGeometry[base + 3] = (short) (y1 + Draw.sinMul(centerY, side));
            arrowGeometry[base + 4] = (short) (x1 + Draw.cosMul(centerX - 7, side));
            arrowGeometry[base + 5] = (short) (y1 + Draw.sinMul(centerY - 7, side));
            int offX = Draw.cosMul(centerX - 8, side);
            int offY = Draw.sinMul(centerY - 8, side);
            int ax = x1 + offX;
            int ay = y1 + offY;
            int bx = x2 + offX;
            int by = y2 + offY;
            arrowGeometry[base + 6] = (short) ax;
            arrowGeometry[base + 7] = (short) ay;
            arrowGeometry[base + 8] = (short) bx;
            arrowGeometry[base + 9] = (short) by;
            side -= 32;
            int cornerX;
            int cornerY;
            if (side == 32) {
                cornerX = Screen.width - 14;
                cornerY = Screen.height;
            } else if (side == 96) {
                cornerX = 0;
                cornerY = Screen.height - 14;
            } else if (side == 160) {
                cornerX = 0;
                cornerY = 0;
            } else {
                cornerX = Screen.width;
                cornerY = 0;
            }
            int stepX = Draw.cosMul(16L, normal) + Draw.sinMul(4L, normal);
            int stepY = Draw.sinMul(16L, normal) + Draw.cosMul(4L, normal);
            // If stepping from the corner would leave the screen, the step is taken back from the
            // corner instead.
            if (cornerX + stepX <= 0 || cornerX + stepX >= Screen.width) {
                cornerX -= stepX;
            }
            if (cornerY + stepY <= 0 || cornerY + stepY >= Screen.height) {
                cornerY -= stepY;
            }
            arrowGeometry[base + 10] = (short) cornerX;
            arrowGeometry[base + 11] = (short) cornerY;
            arrowGeometry[base + 12] = (short) stepX;
            arrowGeometry[base + 13] = (short) stepY;
            arrowGeometry[base + 14] = (short) (cornerX + 2 * arrowGeometry[base + 0] + 2 * arrowGeometry[base + 1]);
            arrowGeometry[base + 15] = (short) (cornerY + 2 * arrowGeometry[base + 1] + 2 * arrowGeometry[base + 0]);
            arrowGeometry[base + 16] = (short) (cornerX + 4 * -arrowGeometry[base + 1]);
            arrowGeometry[base + 17] = (short) (cornerY + 4 * arrowGeometry[base + 0]);
            arrowGeometry[base + 18] = (short) stepX;
            arrowGeometry[base + 19] = (short) stepY;
            arrowGeometry[base + 20] = (short) (arrowGeometry[base + 16] + 2 * arrowGeometry[base + 1] + 2 * arrowGeometry[base + 0]);
            arrowGeometry[base + 21] = (short) (arrowGeometry[base + 17] + 2 * arrowGeometry[base + 1] + 2 * arrowGeometry[base + 0]);
            angle += 64;
        }
    }

    /**
     * Final load step. It records the played level in saveState[48], marks it visited, clears the
     * item flags and fits the map view, at most 110 square, centred with border bits for uncovered
     * sides. It then resets wave and actor state. Level 28 and normal levels start in gameMode 1;
     * level 27 starts in mode 7 with the player placed on the portal of the last level. Last, it
     * clears transient flags and projectiles, queues the level music and shows the intro dialog.
     */
    public static void startLevel() {
        saveState[48] = saveState[1];
        Screen.setBit(saveState, currentLevel, 0, 1, levelFlagOffset);
        for (int i = 0; i < 37; i++) {
            Screen.clearBit(saveState, i, 0, 1, itemFlagOffset);
        }
        Screen.setLayerView(0, Math.min(110, Screen.width), Math.min(110, Screen.height), true);
        Screen.getLayerView(0, actorParams);
        Screen.mapWidth = actorParams[0];
        Screen.mapHeight = actorParams[1];
        Screen.mapOffsetX = Screen.width - Screen.mapWidth >> 1;
        Screen.mapOffsetY = Screen.height - Screen.mapHeight >> 1;
        // Border bits are 0x80 left, 0x20 right, 0x10 top and 0x40 bottom; each is set when the
        // map leaves that side uncovered, and paintGame fills those sides.
        Screen.borderFlags &= ~0xf0;
        if (Screen.mapWidth < Screen.width) {
            if (Screen.mapOffsetX > 0) {
                Screen.borderFlags |= 0x80;
            }
            if (Screen.width - Screen.mapWidth - Screen.mapOffsetX > 0) {
                Screen.borderFlags |= 0x20;
            }
        }
        if (Screen.mapHeight < Screen.height) {
            if (Screen.mapOffsetY > 0) {
                Screen.borderFlags |= 0x10;
            }
            if (Screen.height - Screen.mapHeight - Screen.mapOffsetY > 0) {
                Screen.borderFlags |= 0x40;
            }
        }
        saveState[29] = 0;
        waveSlot = 0;
        waveTimer = 0;
        waveIndex = 0;
        waveFlags = 0;
        for (int i = 0; i < actors.length; i++) {
            // After a completed level, bit 0x80000000 keeps the player and allies as they are, so
            // only enemies respawn.
            if ((i > 4 || (gameFlags & 0x80000000) == 0) && (actors[i].status & 8) != 0) {
                actors[i].respawn(true);
            }
        }
        particleMode = 0;
        waveTick = 0;
        if (currentLevel == 28) {
            gameMode = 1;
            Screen.centerCamera(0, 0, 0, false, true);
        } else {
            optionBits |= 4;
            if (currentLevel == 27) {
                gameMode = 7;
                gameFlags &= 0xf7ffffff;
                Creature player = actors[0];
                // Collects the open portals into visitedLevels and marks their tiles, then rotates
                // the list until the level just left is first.
                drawLabels(null, true);
                if (saveState[1] < 27) {
                    while (visitedLevels[0] != saveState[1]) {
                        Screen.rotateBackward(visitedLevels);
                    }
                }
                // Runs portal travel with instant set until it reports arrival, placing the player
                // on that portal before the first frame.
                while (updatePortalTravel(true)) {}
                Screen.centerCamera(0, player.positions[0] >> 8, player.positions[1] >> 8, false, true);
            } else {
                if ((gameFlags & 0x80000000) == 0) {
                    // A fresh start zeroes the score and loads the best score for the active unit;
                    // a restart after completing keeps both.
                    saveState[30] = 0;
                    levelScores[0] = 0;
                    levelScores[1] = bestScore(saveState[43], saveState[1]);
                }
                Screen.centerCamera(0, 0, 0, false, true);
                int mode = particleModes[saveState[1]] & 0xff;
                if (mode != 0) {
                    initParticles(mode);
                }
                // Each level has 14 config ints; ints 11 and 12 are the particle colours.
                levelConfigBase = saveState[1] * 14;
                particleColor = levelConfig[levelConfigBase + 11];
                particleHighlight = levelConfig[levelConfigBase + 12];
                gameMode = 1;
            }
        }
        updateCompass();
        // 0x74fc77ff clears bits 0x80000000, 0x8000000, 0x2000000, 0x1000000, 0x20000, 0x10000,
        // 0x8000 and 0x800.
        gameFlags &= 0x74fc77ff;
        clearProjectiles();
        Screen.resetAnimation();
        tick = 0;
        spawnTick = 0;
        if (Screen.musicTrack != -1) {
            requestMusic(Screen.musicTrack, 2);
        } else {
            resetMusic(0);
        }
        // With no intro dialog, Draw.setMode(2) runs at once; otherwise resumeGame calls it when
        // the dialog closes.
        pendingDialog = Screen.introDialog;
        if (pendingDialog == -1) {
            Draw.setMode(2);
        }
    }

    /**
     * Best scores are ints in saveBuffer from offset 17, 25 per unit, starting at unit 8. Example:
     * unit 9, level 3 reads offset 17 + 100 + 12 = 129.
     */
    public static int bestScore(byte unit, byte level) {
        return Screen.readInt(saveBuffer, 17 + (unit - 8) * 25 * 4 + level * 4);
    }

    /**
     * Compass mode saveState[47]: 1 follows the player's heading, while 0 and 2 point at angle
     * 192.
     */
    public static void updateCompass() {
        if (saveState[47] != 0 && saveState[47] != 2) {
            compassAngle = actors[0].targetHeading;
        } else {
            compassAngle = 192;
        }
    }

    /**
     * Walks the portal objects (kind 0x4000, level = id - 49). Collect mode builds visitedLevels
     * from portals whose level flag is set and marks each such portal's tile. With graphics it
     * draws the letter 'A' + level on the other portals and stops after one pass. Does nothing
     * without graphics unless collecting.
     */
    public static void drawLabels(Graphics graphics, boolean collect) {
        if (graphics == null && !collect) {
            return;
        }
        int offsetX = Screen.layerData[10] - Screen.mapOffsetX;
        int offsetY = Screen.layerData[11] - Screen.mapOffsetY + 8;
        int count = 0;
        int filled = 0;
        // first pass counts the portals, second pass fills the list
        for (int pass = 0; pass <= 1; pass++) {
            int offset = 0;
            int n = 0;
            while (n < Screen.entryCount) {
                int id = Screen.mapObjects[offset] & 0x1fff;
                if ((Screen.mapObjects[offset] & 0xe000) == 16384) {
                    int level = (id & 0x1ff) - 49;
                    short x1 = Screen.mapObjects[offset + 1];
                    short y1 = Screen.mapObjects[offset + 2];
                    short x2 = Screen.mapObjects[offset + 3];
                    short y2 = Screen.mapObjects[offset + 4];
                    if (collect && Screen.getBit(saveState, level, 0, 1, levelFlagOffset)) {
                        if (pass == 1) {
                            int cx = x1 + x2 >> 1;
                            int cy = y1 + y2 >> 1;
                            int tileBase;
                            if (saveState[2 + level] < 8) {
                                tileBase = 5;
                            } else {
                                tileBase = 10;
                            }
                            // The new tile type is the current one plus 5, or plus 10 once the
                            // level's count saveState[2 + level] reaches 8.
                            int tile = tileTypeAt(cx << 8, cy << 8, 16) + tileBase;
                            int index = tileIndexAt(cx << 8, cy << 8, 16);
                            int col = cx / 16;
                            int row = cy / 16;
                            Draw.setTile(Screen.tileLayers[Screen.activeLayer], col, row, tile, tileSlope(index), true);
                            visitedLevels[filled] = (short) level;
                            filled++;
                        } else {
                            count++;
                        }
                    } else if (graphics != null) {
                        Screen.drawChar(graphics, (char) (65 + level), (x1 + x2 >> 1) - offsetX, (y1 + y2 >> 1) - offsetY, 0, 0);
                    }
                }
                n++;
                offset += 5;
            }
            if (pass == 0 && collect) {
                visitedLevels = new short[count];
            }
            if (graphics != null) {
                break;
            }
        }
    }

    /**
     * Sums the per-level counts saveState[2..27], each capped at 8, so the most is 26 * 8 = 208;
     * the sum is also stored as a short at offset 45.
     */
    public static int countProgress() {
        int total = 0;
        for (int i = 2; i <= 27; i++) {
            if (saveState[i] < 8) {
                total += saveState[i];
            } else {
                total += 8;
            }
        }
        Screen.writeShort(saveState, 45, (short) total);
        return total;
    }

    /**
     * saveState[28] mirrors the count of the current level, saveState[2 + saveState[1]];
     * spawnFromMap and updateSpeed use it as the difficulty.
     */
    public static void syncLevelCount() {
        saveState[28] = saveState[saveState[1] + 2];
    }

    /**
     * Shows a queued message once, then clears the queue.
     */
    public static void flushPending() {
        if (pendingDialog == -1) {
            return;
        }
        showDialog(pendingDialog);
        pendingDialog = -1;
    }

    /**
     * Moves the player between portals on the map; returns false on arrival and true while travel
     * goes on. Bit 0x8000000 means standing on a portal: FIRE or -7 sets gameMode 7, -6 picks
     * pendingTarget and confirms it (0x20000000), and keyState 8 or 16 rotate to the next portal
     * and start travel. Travel first finds the portal of visitedLevels[0] and calls
     * player.fade(-64) until it returns true, then moves there and calls fade(64).
     */
    public static boolean updatePortalTravel(boolean instant) {
        Creature player = actors[0];
        if ((gameFlags & 0x8000000) != 0) {
            if (Screen.keyCode != Canvas.FIRE && Screen.keyCode != -7) {
                if (Screen.keyCode == -6) {
                    // When the level is picked, the list is rotated until the pending target is
                    // first, which is what the travel code later reads.
                    while (visitedLevels[0] != pendingTarget) {
                        Screen.rotateBackward(visitedLevels);
                    }
                    gameFlags &= 0xe7ffffff;
                    gameFlags |= 0x20000000;
                } else if ((Screen.keyState & 8) != 0) {
                    Screen.rotateBackward(visitedLevels);
                    gameFlags &= 0xe7ffffff;
                } else if ((Screen.keyState & 0x10) != 0) {
                    Screen.rotateForward(visitedLevels);
                    gameFlags &= 0xe7ffffff;
                }
            } else {
                gameMode = 7;
            }
        } else {
            int offset = 0;
            int n = 0;
            // Until bit 0x10000000 is set, the target is looked up again on each call.
            if ((gameFlags & 0x10000000) == 0) {
                while (n < Screen.entryCount) {
                    int id = Screen.mapObjects[offset] & 0x1fff;
                    if ((Screen.mapObjects[offset] & 0xe000) == 16384 && (id & 0x1ff) - 49 == visitedLevels[0]) {
                        targetX = Screen.mapObjects[offset + 1] + Screen.mapObjects[offset + 3] >> 1 << 8;
                        targetY = Screen.mapObjects[offset + 2] + Screen.mapObjects[offset + 4] >> 1 << 8;
                        if (player.fade(-64)) {
                            gameFlags |= 0x10000000;
                        }
                        return true;
                    }
                    n++;
                    offset += 5;
                }
                return true;
            }
            // Halves the remaining distance each call, with each axis step capped at 3936, just
            // under 16 units. Example: 5120 away gives a step of 2560, then 1280. Within 160
            // (0.625 units) the player snaps to the target.
            int stepX = targetX - player.positions[0] >> 1;
            int stepY = targetY - player.positions[1] >> 1;
            if (stepX >= 4096) {
                stepX = 3936;
            }
            if (stepX <= -4096) {
                stepX = -3936;
            }
            if (stepY >= 4096) {
                stepY = 3936;
            }
            if (stepY <= -4096) {
                stepY = -3936;
            }
            player.positions[0] += stepX;
            player.positions[1] += stepY;
            if (Math.abs(targetX - player.positions[0]) <= 160 && Math.abs(targetY - player.positions[1]) <= 160) {
                player.positions[0] = targetX;
                player.positions[1] = targetY;
                // With instant set, arrival does not wait for fade(64).
                if (player.fade(64) || instant) {
                    gameFlags &= 0xefffffff;
                    gameFlags |= 0x8000000;
                    if ((gameFlags & 0x20000000) != 0) {
                        gameFlags &= 0xdfffffff;
                        gameMode = 7;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Play keys. With a message open they go to the message box. During modes 1, 2 and 10, -7
     * opens screen 28 over play and -6 cycles the compass mode through 0, 1 and 2.
     */
    public static void handleInputCommands() {
        if (!Screen.keyPressed) {
            return;
        }
        Screen.keyPressed = false;
        if ((gameFlags & 0x10) != 0) {
            Screen.handleMessageKey(Screen.keyCode);
        } else if (gameMode == 10 || gameMode == 2 || gameMode == 1) {
            if (Screen.keyCode == -7) {
                tryChangeScreen(true, 28);
            } else if (Screen.keyCode == -6) {
                saveState[47]++;
                if (saveState[47] > 2) {
                    saveState[47] = 0;
                }
                updateCompass();
            }
        }
    }

    /**
     * Sets every active enemy in slots 5-33 to kind 7, or back to kind 0 when reset is true, and
     * restarts its state. The non-reset call also sets bit 0x2000000 and zeroes tick, which
     * updateGame uses to reset after 120 ticks. Both calls end with die(false) on the player.
     */
    public static void setAllActorsAnim(boolean reset) {
        int type;
        if (reset) {
            type = 0;
        } else {
            type = 7;
            gameFlags |= 0x2000000;
            tick = 0;
        }
        for (int i = 5; i < 34; i++) {
            Creature actor = actors[i];
            if ((actor.status & 8) != 0 && (actor.status & 0x200) == 0) {
                actor.kind = type;
                actor.resetState();
            }
        }
        actors[0].die(false);
    }

    /**
     * Ends the level as won; does nothing after a failure (bit 0x800). Raises the level count (up
     * to 99) and updates progress. Reaching 208 on level 25 for the first time shows dialog 135;
     * otherwise units whose threshold unitStats[8i + 6] is reached are unlocked with dialog 152.
     * Then it frees slots 3-14 and sets the countdown saveState[35] to 10 minus the count, at
     * least 3; count 4 gives 6.
     */
    public static void completeLevel() {
        if ((gameFlags & 0x800) != 0) {
            return;
        }
        tick = 0;
        // Clears 0x2000000 and 0x800000, then sets 0x1000000 and 0x20000.
        gameFlags &= 0xfd7fffff;
        gameFlags |= 0x1020000;
        waveFlags = 32768;
        actors[0].die(false);
        int unlocked = Screen.readInt(saveBuffer, 9);
        if (saveState[saveState[1] + 2] < 99) {
            saveState[saveState[1] + 2]++;
        }
        syncLevelCount();
        int progress = countProgress();
        if (progress >= 208 && saveState[1] == 25 && (saveState[0] & 4) == 0) {
            saveState[0] |= 4;
            pendingDialog = 135;
        } else {
            for (int i = 0; i < 13; i++) {
                if ((unlocked & 1 << i) == 0) {
                    int needed = unitStats[i * 8 + 6];
                    if (progress >= needed && needed != -1) {
                        unlocked |= 1 << i;
                        Screen.writeInt(saveBuffer, 9, unlocked);
                        pendingDialog = 152;
                    }
                }
            }
        }
        for (int i = 3; i < 15; i++) {
            if (projectileState[i] != -1) {
                projectileState[i] = -1;
            }
        }
        saveState[35] = (byte) (10 - saveState[saveState[1] + 2]);
        if (saveState[35] <= 3) {
            saveState[35] = 3;
        }
    }

    /**
     * Marks the level failed (0x800, plus 0x20000) and writes levelScores[1] back as the best
     * score for the active unit. The countdown becomes 5 and the level count drops by one, not
     * below 0. 0xfc7fffff clears 0x2000000, 0x1000000 and 0x800000.
     */
    public static void failLevel() {
        gameFlags |= 0x20800;
        waveFlags = 32768;
        gameFlags &= 0xfc7fffff;
        tick = 0;
        Screen.writeInt(saveBuffer, 17 + (saveState[43] - 8) * 25 * 4 + currentLevel * 4, levelScores[1]);
        saveState[35] = 5;
        if (saveState[saveState[1] + 2] > 0) {
            saveState[saveState[1] + 2]--;
        }
        syncLevelCount();
    }

    /**
     * Picks play soft-key icons; while a menu is open (bit 4), the menu's own choice is left in
     * place.
     */
    public static void updateHudButtons() {
        if ((gameFlags & 4) != 0) {
            return;
        }
        hudRight = -1;
        hudLeft = -1;
        if ((gameFlags & 0x8000000) != 0 && gameMode == 9) {
            hudLeft = 4;
            hudRight = 0;
        } else if ((gameFlags & 0x10) != 0) {
            if (Screen.menuRow < Screen.lineCount - 1) {
                hudLeft = 3;
            }
            hudRight = 0;
        } else if (gameMode == 10 || gameMode == 2 || gameMode == 1) {
            hudLeft = 6;
            hudRight = 2;
        }
    }

    /**
     * Spawn interval: config int 13 minus the difficulty, at least 1, times 1 + saveState[29].
     * Example: base 5 and saveState[29] = 2 give 15.
     */
    public static void updateSpeed() {
        int base = levelConfig[levelConfigBase + 13] - saveState[28];
        if (base < 1) {
            base = 1;
        }
        spawnInterval = base + base * saveState[29];
    }

    public static boolean updateGame() {
        if (gameMode == 0) {
            advanceLoadStep();
            return true;
        }
        if ((gameFlags & 0x80000) == 0) {
            if ((gameFlags & 4) != 0) {
                updateScreen();
                if ((GameCanvas.stateFlags & 2) != 0) {
                    if (GameCanvas.nextScreen < 27) {
                        exitGame();
                        return false;
                    }
                    setScreenCode(GameCanvas.nextScreen);
                }
                Screen.setText(gameText, gameTextOffsets);
                return false;
            }
            handleInputCommands();
            flushPending();
            if ((gameFlags & 0x10) != 0) {
                if (updateMessage()) {
                    resumeGame();
                }
            } else if ((gameFlags & 0x100) != 0) {
                updateTransition();
            } else {
                if (Screen.inputMode == 1 && (Screen.keyState & 0x40) == 0 && tick > 0) {
                    return false;
                }
                switch (gameMode) {
                    case 1:
                        {
                            boolean allReady = true;
                            int limit = 5 + saveState[29] + 1;
                            for (int i = 0; i < 5; i++) {
                                Creature actor = actors[i];
                                if ((actor.status & 8) != 0) {
                                    actor.fade(24);
                                }
                            }
                            actors[0].updateActor();
                            if (limit > actors.length) {
                                limit = actors.length;
                            }
                            int i;
                            for (i = 5; i < limit; i++) {
                                Creature actor = actors[i];
                                if ((actor.status & 8) == 0) {
                                    if (i < 5 || !allReady) {
                                        continue;
                                    }
                                    if (currentLevel == 28) {
                                        gameMode = 10;
                                    } else {
                                        gameMode = 2;
                                        updateSpeed();
                                    }
                                } else if (i == limit - 1) {
                                    saveState[29]++;
                                }
                                if ((actor.status & 8) != 0) {
                                    actor.aimAtPlayer();
                                }
                                if (actor.energy != 255) {
                                    allReady = false;
                                    actor.fade(32);
                                }
                            }
                            if (i >= 5 && allReady && i == actors.length) {
                                gameMode = 2;
                            }
                            gameFlags &= ~0x200;
                            break;
                        }
                    case 10:
                        spawnInterval = 1;
                    case 2:
                        {
                            if (tick >= 36) {
                                gameFlags |= 0x200;
                            }
                            int tickStep;
                            if (saveState[29] > 1) {
                                tickStep = 30 / saveState[29];
                            } else {
                                tickStep = 15;
                            }
                            waveTick += tickStep;
                            updateBurningTiles();
                            updateProjectiles();
                            if ((gameFlags & 0x1000800) == 0 && (gameFlags & 0x200) != 0) {
                                if ((gameFlags & 0x30000) == 0) {
                                    spawnTick++;
                                    if (spawnTick % spawnInterval == 0) {
                                        updateSpeed();
                                        gameFlags |= 0x10000;
                                    }
                                }
                                int area = levelConfig[levelConfigBase + 8] * levelConfig[levelConfigBase + 9];
                                if ((gameFlags & 0x10000) != 0 && (gameFlags & 0x800000) == 0) {
                                    int spawned = 0;
                                    for (int i = 5; i < 34 && spawned < 8; i++) {
                                        waveFlags = levelConfig[levelConfigBase + waveSlot];
                                        Creature actor = actors[i];
                                        actor.status &= ~0x4000;
                                        if ((actor.status & 8) != 0) {
                                            if (actor.moveInFormation(area, true)) {
                                                gameFlags &= ~0x10000;
                                                gameFlags |= 0x20000;
                                            } else {
                                                gameFlags &= ~0x20000;
                                                gameFlags |= 0x10000;
                                                waveSlot++;
                                                spawned++;
                                                if (waveSlot >= 8 || (waveFlags & 0x1000) != 0) {
                                                    waveSlot = 0;
                                                    waveIndex++;
                                                    if (waveIndex >= levelConfig[levelConfigBase + 10]) {
                                                        gameFlags &= ~0x10000;
                                                        gameFlags |= 0x20000;
                                                        waveFlags = 32768;
                                                        break;
                                                    }
                                                }
                                                i = 5;
                                            }
                                        }
                                    }
                                }
                            }
                            boolean allPlaced = true;
                            for (int i = 0; i < 34; i++) {
                                Creature actor = actors[i];
                                if ((actor.status & 8) != 0) {
                                    if (i >= 5 && (gameFlags & 0x20000) != 0 && (gameFlags & 0x800000) == 0 && !actor.moveInFormation(levelConfig[levelConfigBase + 8], false)) {
                                        allPlaced = false;
                                    }
                                    if (i >= 5 && (gameFlags & 0x1000800) != 0) {
                                        actor.fade(-64);
                                    } else {
                                        actor.updateActor();
                                    }
                                }
                            }
                            if ((gameFlags & 0x1000800) == 0 && (gameFlags & 0x2000000) != 0 && tick >= 120) {
                                gameFlags &= 0xfdffffff;
                                setAllActorsAnim(true);
                            }
                            checkProjectileCollisions();
                            checkProjectileHits();
                            resolveActorCollisions();
                            if ((gameFlags & 0x20000) != 0 && (gameFlags & 0x800000) == 0) {
                                if ((waveFlags & 0x8000) != 0) {
                                    waveTimer = 0;
                                    waveSlot = 0;
                                    boolean allHome = true;
                                    for (int i = 5; i < 34; i++) {
                                        Creature actor = actors[i];
                                        if ((actor.status & 8) != 0) {
                                            if (actor.positions[0] == actor.positions[10] && actor.positions[1] == actor.positions[11]) {
                                                if ((actor.status & 0x4000) == 0) {
                                                    actor.respawn(false);
                                                }
                                            } else {
                                                allHome = false;
                                            }
                                        }
                                    }
                                    if (allHome) {
                                        gameFlags &= ~0x20000;
                                        waveIndex = 0;
                                        spawnTick = 0;
                                    }
                                } else {
                                    waveTimer++;
                                    spawnTick = 0;
                                    if (allPlaced && (waveTimer >= levelConfig[levelConfigBase + 9] || (waveFlags & 0x400) != 0)) {
                                        waveTimer = 0;
                                        if ((waveFlags & 0x20000) == 0) {
                                            if ((waveFlags & 0x800) != 0) {
                                                waveSlot++;
                                                if (waveSlot >= 8 || (waveFlags & 0x1000) != 0) {
                                                    waveIndex++;
                                                    if (waveIndex >= levelConfig[levelConfigBase + 10]) {
                                                        gameFlags &= ~0x10000;
                                                        gameFlags |= 0x20000;
                                                        waveFlags = 32768;
                                                    }
                                                    waveSlot = 0;
                                                }
                                            }
                                            if ((waveFlags & 0x8000) == 0) {
                                                gameFlags &= ~0x20000;
                                            }
                                        }
                                    }
                                }
                            }
                            if (waveSlot >= 8) {
                                waveSlot = 0;
                            }
                            if ((gameFlags & 0x1000800) != 0 && saveState[35] <= 0 && (gameFlags & 0x20000) == 0) {
                                spawnFromMap((gameFlags & 0x1000000) == 0);
                                if ((gameFlags & 0x1000000) == 0) {
                                    levelScores[0] = 0;
                                } else {
                                    gameFlags |= 0x80000000;
                                }
                                startLevel();
                                return false;
                            }
                            tick++;
                            Creature player = actors[0];
                            if ((gameFlags & 0x20000) == 0 && (player.energy >= 255 || (gameFlags & 0x800) != 0) && tick % 12 == 0) {
                                saveState[35]--;
                            }
                            break;
                        }
                    case 3:
                        {
                            gameFlags &= 0xfbffffff;
                            Creature player = actors[0];
                            irisX = player.positions[0] >> 8;
                            irisY = player.positions[1] >> 8;
                            irisWidth = 10;
                            irisHeight = 10;
                            irisX += Screen.mapOffsetX - 5;
                            irisY += Screen.mapOffsetY - 5;
                            startTransition(1);
                            break;
                        }
                    case 4:
                        {
                            Creature player = actors[0];
                            gameFlags |= 0x4000000;
                            player.control(true);
                            break;
                        }
                    case 9:
                        {
                            actors[0].control(false);
                            updatePortalTravel(false);
                        }
                    case 7:
                        {
                            Creature player = actors[0];
                            player.control(false);
                            if ((gameFlags & 0x8000000) != 0) {
                                syncLevelCount();
                            }
                            if (gameMode == 7 && player.fade(32)) {
                                player.status |= 0x20000;
                                tryChangeScreen(true, 28);
                            }
                            Screen.centerCamera(0, player.positions[0] >> 8, player.positions[1] >> 8, false, true);
                            break;
                        }
                    case 11:
                    case 12:
                        if (actors[0].fade(-37)) {
                            if (gameMode == 11) {
                                startTransition(0);
                                break;
                            }
                            startTransition(4);
                        }
                        break;
                    default:
                        break;
                }
                updateCompass();
            }
        } else {
            pauseTimer--;
            if (pauseTimer <= 0) {
                setPauseMode(false, 1);
            }
        }
        updateHudButtons();
        return false;
    }

    public static void updateBurningTiles() {
        for (int i = 0; i < burningTiles.length; i++) {
            if (burningTiles[i] == 2) {
                // Rows and columns are recovered from the flat tile index using the map width in
                // layerData[1].
                int row = i / Screen.layerData[1];
                int col = i - row * Screen.layerData[1];
                int fromRow = row - 1;
                int fromCol = col - 1;
                int toRow = fromRow + 3;
                int toCol = fromCol + 3;
                // fire spreads to flammable neighbours
                for (int r = fromRow; r < toRow; r++) {
                    if (r >= 0 && r < Screen.layerData[2]) {
                        for (int c = fromCol; c < toCol; c++) {
                            if (c >= 0 && c < Screen.layerData[1]) {
                                int idx = r * Screen.layerData[1] + c;
                                int y = r * 2560;
                                int x = c * 2560;
                                if (idx != i && burningTiles[idx] <= 0 && (tileTypeAt(x, y, 10) == 2 || tileTypeAt(x, y, 10) == 4)) {
                                    if (idx < i) {
                                        burningTiles[idx] = 2;
                                    } else {
                                        burningTiles[idx] = 3;
                                    }
                                }
                            }
                        }
                    }
                }
                Draw.setTile(Screen.tileLayers[Screen.activeLayer], col, row, 9, 0, true);
                spawnProjectile(col * 2560 + 1280, row * 2560 + 1280, 0, 0, 0, 0, 10, 0);
            }
            if (burningTiles[i] > 0) {
                burningTiles[i]--;
            }
        }
    }

    public static void paintGame(Graphics graphics) {
        if (drawCount <= 8) {
            drawCursor = 0;
        }
        drawCount = 0;
        Screen.setText(gameText, gameTextOffsets);
        if ((GameCanvas.stateFlags & 0x40) != 0) {
            gameFlags |= 0x100000;
        }
        if ((gameFlags & 0x400000) != 0) {
            drawPanel(graphics, loadStep, 4, 4, true);
            return;
        }
        if ((gameFlags & 4) != 0) {
            if ((GameCanvas.stateFlags & 0x40) == 0 && (screenState[2] & 0x40) == 0) {
                return;
            }
            Screen.setPanel(savedWidth, savedHeight, false, 0, 0);
        }
        if ((gameFlags & 0x100000) == 0 || (gameFlags & 0x10) == 0) {
            switch (gameMode) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    {
                        Screen.drawLayer(0, graphics, Screen.scrollX, Screen.scrollY, false);
                        if (saveState[29] != 0) {
                            drawParticles(graphics);
                        }
                        if (gameMode == 7 || gameMode == 9) {
                            drawLabels(graphics, false);
                        }
                        if ((Screen.borderFlags & 0xf0) != 0) {
                            if (currentLevel == 27) {
                                Draw.setColor(graphics, 0);
                            } else {
                                Draw.setColor(graphics, Screen.borderColor);
                            }
                            if ((Screen.borderFlags & 0x80) != 0) {
                                Draw.fillRect(graphics, Screen.originX, Screen.originY, Screen.mapOffsetX, Screen.height);
                            }
                            if ((Screen.borderFlags & 0x20) != 0) {
                                Draw.fillRect(graphics, Screen.originX + Screen.mapOffsetX + Screen.mapWidth, Screen.originY, Screen.width - Screen.mapWidth - Screen.mapOffsetX, Screen.height);
                            }
                            if ((Screen.borderFlags & 0x10) != 0) {
                                Draw.fillRect(graphics, Screen.originX, Screen.originY, Screen.width, Screen.mapOffsetY);
                            }
                            if ((Screen.borderFlags & 0x40) != 0) {
                                Draw.fillRect(graphics, Screen.originX, Screen.originY + Screen.mapHeight + Screen.mapOffsetY, Screen.width, Screen.height - Screen.mapHeight - Screen.mapOffsetY);
                            }
                        }
                        if ((gameFlags & 0x40000) != 0) {
                            gameFlags &= ~0x40000;
                            Draw.setColor(graphics, flashColor);
                            Draw.fillRect(graphics, Screen.originX, Screen.originY, Screen.width, Screen.height);
                        }
                        if ((gameFlags & 0x100) == 0 && ((gameFlags & 0x1000000) != 0 || currentLevel == 28)) {
                            drawBeacons(graphics);
                        }
                        if ((gameFlags & 0x1000800) == 0 && (gameMode == 2 || gameMode == 10)) {
                            actors[0].drawAim(graphics);
                        }
                        drawProjectiles(graphics, 0, 3);
                        for (int i = 1; i < 34; i++) {
                            Creature actor = actors[i];
                            if ((actor.status & 8) != 0) {
                                actor.draw(graphics);
                            }
                        }
                        drawProjectiles(graphics, 3, 28);
                        if (gameMode == 10) {
                            drawBanner(graphics, 12, 0, 2, 0, 0);
                        }
                        Creature player = actors[0];
                        if ((player.status & 8) != 0 && (player.status & 0x200) == 0) {
                            player.draw(graphics);
                        }
                        int geometry = 209 + 6 * currentLevel;
                        int align = spawnTable[geometry + 4];
                        int alignTo = spawnTable[geometry + 5];
                        if (gameMode == 1 && currentLevel != 28) {
                            if (saveState[currentLevel + 2] < 8) {
                                drawBanner(graphics, 5, 0, 0, align, alignTo);
                            } else {
                                drawBanner(graphics, 13, 0, 0, align, alignTo);
                            }
                        } else if ((gameFlags & 0x2000000) != 0) {
                            if (tick <= 24) {
                                drawBanner(graphics, 4, 0, -tick, 0, 0);
                            }
                        } else if ((gameFlags & 0x1000000) != 0) {
                            int banner;
                            if (saveState[currentLevel + 2] < 8) {
                                banner = 0;
                            } else if (saveState[currentLevel + 2] < 99) {
                                banner = 1;
                            } else {
                                banner = 2;
                            }
                            drawBanner(graphics, banner, 0, 0, align, alignTo);
                        } else if ((gameFlags & 0x800) != 0) {
                            drawBanner(graphics, 3, 0, 0, align, alignTo);
                        } else if (tick <= 36 && (gameFlags & 0x40000000) != 0) {
                            drawBanner(graphics, 10, 0, -tick, 0, 0);
                        } else if (gameMode == 2 && tick <= 36 && (gameFlags & 0x200) == 0) {
                            drawBanner(graphics, 6, 0, -(tick << 3), 0, 0);
                        } else if (gameMode == 9 && (gameFlags & 0x8000000) != 0) {
                            drawBanner(graphics, 7, 0, 24, 0, 0);
                        } else if (gameMode == 7) {
                            if (saveState[saveState[1] + 2] < 8) {
                                drawBanner(graphics, 11, 0, 24, 0, 0);
                            } else {
                                drawBanner(graphics, 14, 0, 24, 0, 0);
                            }
                        }
                        if (tick >= 36) {
                            gameFlags &= 0xbfffffff;
                        }
                        if (gameMode == 1 && irisRadius != 0) {
                            int rings = 1 + irisRadius / 32;
                            for (int i = 0; i <= 1 + irisRadius / 32; i++) {
                                int r = irisRadius + i;
                                Screen.drawOffsetRect(graphics, Screen.blendColor(irisColorTo, irisColorFrom, i * (256 / rings)), irisX - r, irisY - r, irisWidth + 2 * r, irisHeight + 2 * r);
                            }
                        }
                        drawHudButtons(graphics);
                        break;
                    }
                default:
                    break;
            }
        }
        if ((gameFlags & 0x10) != 0) {
            Screen.drawMessage(graphics, Screen.frameCounter, 0, 0);
            gameFlags |= 0x100000;
            drawHudButtons(graphics);
        } else if ((gameFlags & 4) != 0) {
            if (GameCanvas.screenId != 30) {
                setPanelSize(panelWidth, panelHeight, false, screenBytes[GameCanvas.screenId * 22 + 18], screenBytes[GameCanvas.screenId * 22 + 19]);
            }
            paintScreen(graphics);
            Screen.setPanel(savedWidth, savedHeight, false, 0, 0);
            drawHudButtons(graphics);
            Screen.setText(gameText, gameTextOffsets);
        }
        Screen.scrollX = 0;
        Screen.scrollY = 0;
        if ((gameFlags & 0x100) != 0) {
            drawTransition(graphics);
        }
    }

    public static void drawHudButtons(Graphics graphics) {
        int y = Screen.originY + Screen.height - 20;
        if (hudRight != -1) {
            int x = Screen.originX + Screen.width - 16;
            Draw.drawRegion(graphics, hudSprites[0], x, y, Graphics.TOP | Graphics.LEFT, 48 + hudRight * 16, 0, 16, 20, 0);
        }
        if (hudLeft != -1) {
            if (hudLeft == 6) {
                int frame;
                int step;
                if (saveState[47] == 1) {
                    frame = 485;
                    step = compassAngle >> 6;
                } else if (saveState[47] == 2) {
                    frame = 499;
                    step = 0;
                } else {
                    frame = 525;
                    step = 0;
                }
                Screen.drawAnimation(graphics, Screen.originX, Screen.originY + Screen.height, frame, step, -1, true, 0, (byte[]) Screen.getResource(animationHandles[0]));
            } else {
                Draw.drawRegion(graphics, hudSprites[0], Screen.originX, y, Graphics.TOP | Graphics.LEFT, 48 + hudLeft * 16, 0, 16, 20, 0);
            }
        }
    }

    // '~' placeholders in the game text are remembered once and restored before each draw
    public static void updateTextMarkers(boolean collect) {
        int count = 0;
        if (collect) {
            for (int i = 0; i < textMarkers.length; i++) {
                textMarkers[i] = -1;
            }
            for (int i = 0; i < gameText.length; i++) {
                if (gameText[i] == '~') {
                    textMarkers[count] = (short) i;
                    count++;
                }
            }
        } else {
            for (int i = 0; i < textMarkers.length; i++) {
                if (textMarkers[i] != -1) {
                    gameText[textMarkers[i]] = '~';
                }
            }
        }
    }

    public static int drawBanner(Graphics graphics, int banner, int offsetX, int offsetY, int align, int alignTo) {
        int base = 70 + banner * 10;
        int textH = 0;
        for (int i = 0; i < 10; i += 2) {
            if (screenInts[base + i] != -1) {
                textH += 8;
            }
        }
        int y;
        if (align == 1) {
            y = 8 + offsetY;
        } else if (align == 4) {
            y = Screen.height - textH - 20 + offsetY;
        } else {
            y = (Screen.height - textH - 20 >> 1) + offsetY;
        }
        updateTextMarkers(false);
        int i;
        for (i = 0; i < 10; i += 2) {
            if (screenInts[base + i] != -1) {
                boolean title = i == 0;
                boolean blinkOn = title && (gameMode != 1 && gameMode != 2 || (Screen.frameCounter & 2) != 0);
                int font = title ? 1 : 0;
                int x = (Screen.width >> 1) + offsetX;
                if (screenInts[base + i + 1] != -1) {
                    int param = screenInts[base + i + 1];
                    if (param == 1) {
                        Screen.setTextParam(screenInts[base + i], 0, 65 + saveState[param], null, 0, 0, true);
                    } else {
                        int value;
                        if (param == -2) {
                            value = bestScore(saveState[43], saveState[1]);
                        } else {
                            value = saveState[param];
                        }
                        Screen.setTextParam(screenInts[base + i], 0, value, null, 0, 0, false);
                    }
                }
                if (blinkOn || !title) {
                    Screen.drawText(graphics, screenInts[base + i], x, y, 11, 0, 0, font);
                }
                if (title) {
                    if (align == alignTo) {
                        y += 20;
                    } else {
                        int restH = 0;
                        for (int k = 2; k < 10; k += 2) {
                            if (screenInts[base + k] != -1) {
                                restH += 8;
                            }
                        }
                        if (alignTo == 1) {
                            y = 8;
                        } else if (alignTo == 4) {
                            y = Screen.height - restH - 16;
                        } else {
                            y = (Screen.height - restH >> 1) - 8;
                        }
                    }
                }
                y += 8;
            }
        }
        return i;
    }

    public static void drawBeacons(Graphics graphics) {
        for (int n = 0; n < Screen.entryCount; n++) {
            int offset = n * 5;
            int id = Screen.mapObjects[offset] & 0x1fff;
            if ((Screen.mapObjects[offset] & 0xe000) == 16384) {
                int frame;
                if ((id & 0x1ff) - 49 < currentLevel) {
                    particleColor = 65535;
                    particleHighlight = 16777215;
                    frame = 517;
                } else {
                    particleColor = 16711680;
                    particleHighlight = 16776960;
                    frame = 509;
                }
                offset++;
                int x1 = Screen.originX + Screen.mapObjects[offset++];
                int y1 = Screen.originY + Screen.mapObjects[offset++];
                int x2 = Screen.originX + Screen.mapObjects[offset++];
                int y2 = Screen.originY + Screen.mapObjects[offset++];
                int w = x2 - x1;
                Draw.setColor(graphics, particleColor);
                Draw.drawRect(graphics, x1 - Screen.layerData[10] + Screen.mapOffsetX, y1 - Screen.layerData[11] + Screen.mapOffsetY, x2 - x1 - 1, y2 - y1 - 1);
                for (int k = 0; k < 2; k++) {
                    int inset = (Screen.frameCounter + w / 2 * k) % w;
                    Draw.setColor(graphics, Screen.blendColor(particleColor, particleHighlight, 256 * inset / w));
                    Draw.drawRect(graphics, x1 + (inset >> 1) - Screen.layerData[10] + Screen.mapOffsetX, y1 + (inset >> 1) - Screen.layerData[11] + Screen.mapOffsetY,
                            x2 - x1 - 1 - inset, y2 - y1 - 1 - inset);
                }
                Screen.drawAnimation(graphics, (x1 + x2 >> 1) + Screen.mapOffsetX - Screen.layerData[10], (y1 + y2 >> 1) + Screen.mapOffsetY - Screen.layerData[11], frame,
                        Screen.frameCounter & 1, -1, true, 0, (byte[]) Screen.getResource(animationHandles[0]));
            }
        }
        drawLabels(graphics, false);
    }

    public static void setPauseMode(boolean paused, int duration) {
        if (paused) {
            if (duration == 0) {
                return;
            }
            pauseTimer = duration;
            gameFlags |= 0x80000;
        } else {
            gameFlags &= ~0x80000;
        }
    }

    public static boolean tryChangeScreen(boolean allowed, int screen) {
        if ((gameFlags & 4) == 0 && allowed) {
            savedWidth = Screen.width;
            savedHeight = Screen.height;
            setPauseMode(true, 1);
            setScreenCode(screen);
            gameFlags &= ~0x100000;
            return true;
        }
        return false;
    }

    public static void setScreenCode(int screen) {
        GameCanvas.stateFlags &= ~6;
        GameCanvas.screenId = screen;
        // Screens 27 and -1 go back to the game; any other screen opens a menu over it.
        if (screen != 27 && screen != -1) {
            gameFlags |= 4;
            initScreen();
        } else {
            gameFlags &= ~0x100004;
            setPauseMode(true, 1);
            leaveScreen();
            Screen.resetAnimation();
            // The key that closed the menu is spent: updatePortalTravel stops on FIRE or RSK in
            // keyCode without waiting for a key event.
            Screen.keyCode = 0;
        }
    }

    public static void startTransition(int action) {
        Creature player = actors[0];
        irisRadius = 0;
        irisSpeed = 0;
        tick = 0;
        spawnTick = 0;
        spawnInterval = 10;
        exitAction = action;
        if (exitAction != 1) {
            irisColorFrom = 255;
            irisColorTo = 0;
            irisX = Screen.toScreenX(0, player.positions[0]) >> 8;
            irisY = Screen.toScreenY(0, player.positions[1]) >> 8;
            irisWidth = 10;
            irisHeight = 10;
            irisX -= 5;
            irisY -= 5;
        }
        gameFlags |= 0x100;
        gameMode = 8;
        saveState[1] = saveState[48];
    }

    public static void updateTransition() {
        irisSpeed++;
        if (irisSpeed > 10) {
            irisSpeed = 10;
        }
        irisRadius += irisSpeed;
        spawnInterval--;
        if (spawnInterval <= 1) {
            spawnInterval = 1;
        }
        tick += irisSpeed;
        if (irisRadius >= Screen.height + 10) {
            irisX = Screen.width;
            gameFlags &= ~0x100;
            if (currentLevel <= 25) {
                Screen.writeInt(saveBuffer, 17 + (saveState[43] - 8) * 25 * 4 + currentLevel * 4, levelScores[1]);
            }
            switch (exitAction) {
                case 0:
                    writeSave();
                    exitGame();
                    GameCanvas.stateFlags |= 0x1006;
                    break;
                case 1:
                    cleanupGame();
                    gameMode = 0;
                    loadStep = 0;
                    break;
                case 2:
                    writeSave();
                    GameCanvas.nextScreen = 6;
                    GameCanvas.stateFlags |= 0x4000006;
                    exitGame();
                    break;
                case 3:
                    saveState[0] |= 2;
                    writeSave();
                    GameCanvas.nextScreen = 22;
                    GameCanvas.stateFlags |= 6;
                    exitGame();
                    break;
                case 4:
                    writeSave();
                    GameCanvas.nextScreen = 6;
                    GameCanvas.stateFlags |= 6;
                    exitGame();
                    break;
                default:
                    break;
            }
        }
    }

    public static void drawTransition(Graphics graphics) {
        int rings = 1 + 8 * irisRadius / (Screen.height >> 1);
        for (int i = 0; i <= rings; i++) {
            int r = irisRadius + i;
            Screen.drawOffsetRect(graphics, Screen.blendColor(irisColorFrom, irisColorTo, i * 256 / rings), irisX - r, irisY - r, irisWidth + 2 * r, irisHeight + 2 * r);
            if (exitAction != 1 && i == rings) {
                Screen.fillAround(graphics, irisColorTo, irisX - r, irisY - r, irisWidth + 2 * r, irisHeight + 2 * r);
            }
        }
        if ((gameFlags & 0x4000000) != 0) {
            int spacing = 32;
            int size = rings >> 1;
            for (int i = 0; i < 8; i++) {
                int angle = spacing * i + tick;
                Screen.fillArc(graphics, Screen.originX + irisX + (irisWidth >> 1) + Draw.cosMul(tick >> 3, angle),
                        Screen.originY + irisY + (irisHeight >> 1) + Draw.sinMul(tick >> 3, angle), 4 + size, 4 + size, 0, 360, 16776960);
                Screen.fillArc(graphics, Screen.originX + irisX + (irisWidth >> 1) + Draw.cosMul(tick >> 3, angle),
                        Screen.originY + irisY + (irisHeight >> 1) + Draw.sinMul(tick >> 3, angle), size, size, 0, 360, 16777215);
            }
        }
    }

    public static boolean updateMessage() {
        if (!Screen.updateMenu()) {
            if (Screen.menuState == 31) {
                Screen.menuState = 34;
            }
            return false;
        }
        return true;
    }

    public static void showDialog(int message) {
        showDialogNow(message);
    }

    public static void showDialogNow(int message) {
        gameFlags |= 0x10;
        Screen.showMessage(message, -1, Screen.width - 16, 0, 0, 16);
    }

    public static void resumeGame() {
        gameFlags &= ~0x100010;
        gameFlags |= 2;
        Draw.setMode(2);
    }

    public static void drawPanel(Graphics graphics, int value, int min, int max, boolean flag) {
        Screen.setText(GameCanvas.statusText, GameCanvas.statusLines);
        Screen.drawText(graphics, 1, Screen.width >> 1, Screen.height >> 1, 15, 0, 0, 0);
        int x = Screen.originX + 10;
        int y = Screen.originY + Screen.height - 3 - 10;
        int w = Screen.width - 20;
        Draw.setColor(graphics, 16777215);
        Draw.drawRect(graphics, x, y, w, 10);
        Draw.setColor(graphics, 16759552);
        int done = value - min;
        int range = max - min;
        Draw.fillRect(graphics, x + 1, y + 1, (w - 1) * Math.min(done, range) / range, 9);
    }

    public static boolean loadSaveData() {
        boolean valid = true;
        Chunk resource = Draw.openChunk(6);
        if (resource != null) {
            lockData = Draw.readBytes(resource, Draw.chunkLength(resource));
            resource.data = null;
            Draw.setBitSource(lockData);
            levelFlagCount = Draw.readBits(8);
            itemFlagCount = Draw.readBits(8);
            baseFlagCount = Draw.readBits(16);
            extraFlagCount = Draw.readBits(16);
        }
        saveRecordSize = 62 + (baseFlagCount + 7 >> 3);
        itemFlagOffset = saveRecordSize;
        saveRecordSize += itemFlagCount + 7 >> 3;
        extraFlagOffset = saveRecordSize;
        saveRecordSize += extraFlagCount + 7 >> 3;
        levelFlagOffset = saveRecordSize;
        saveRecordSize += levelFlagCount + 7 >> 3;
        saveDataSize = saveRecordSize;
        saveBuffer = new byte[saveDataSize + 626];
        saveState = new byte[saveRecordSize];
        Draw.loadRecord(saveBuffer);
        if (!readSaveHeader(true)) {
            valid = false;
            resetSaveState(true);
            optionBits = 2;
            soundOption = 0;
        }
        if (Draw.hasVibration(GameCanvas.display)) {
            optionBits |= 1;
        } else {
            optionBits &= ~1;
            Draw.vibrationOff = true;
        }
        return valid;
    }

    public static void freeSaveData() {
        lockData = null;
        saveState = null;
        saveBuffer = null;
    }

    public static void readSave() {
        Draw.loadRecord(saveBuffer);
        transferRecord(saveSlot, 0);
    }

    public static void writeSave() {
        transferRecord(saveSlot, 1);
        writeSaveHeader();
    }

    private static void transferRecord(int slot, int direction) {
        Draw.setBitSource(saveBuffer);
        Draw.bitPosition = 626 + slot * saveRecordSize << 3;
        if (direction == 0) {
            for (int i = 0; i < saveRecordSize; i++) {
                saveState[i] = (byte) Draw.readBits(8);
            }
        } else if (direction == 1) {
            for (int i = 0; i < saveRecordSize; i++) {
                Draw.writeBits(saveState[i] & 0xff, 8);
            }
        }
    }

    public static boolean readSaveHeader(boolean loadOptions) {
        Draw.setBitSource(saveBuffer);
        Draw.bitPosition = 0;
        byte magic1 = (byte) Draw.readBits(8);
        byte magic2 = (byte) Draw.readBits(8);
        byte magic3 = (byte) Draw.readBits(8);
        byte options = (byte) Draw.readBits(8);
        if (loadOptions) {
            optionBits = options;
        }
        soundOption = (byte) Draw.readBits(8);
        int stored = (Draw.readBits(16) << 16) + Draw.readBits(16);
        if (magic1 == 6 && magic2 == 16 && magic3 == 1) {
            int sum = checksum(9, saveDataSize + 617);
            if (sum == stored && (optionBits & 2) != 0) {
                Draw.vibrationOff = false;
            }
            return sum == stored;
        }
        return false;
    }

    public static void writeSaveHeader() {
        Draw.setBitSource(saveBuffer);
        Draw.bitPosition = 0;
        Draw.writeBits(6, 8);
        Draw.writeBits(16, 8);
        Draw.writeBits(1, 8);
        if (Draw.vibrationOff) {
            optionBits &= ~2;
        } else {
            optionBits |= 2;
        }
        Draw.writeBits(optionBits, 8);
        Draw.writeBits(soundOption, 8);
        int sum = checksum(9, saveDataSize + 617);
        Draw.writeBits(sum >> 16, 16);
        Draw.writeBits(sum & 0xffff, 16);
        Draw.saveRecord(saveBuffer);
    }

    public static int checksum(int from, int length) {
        int sum = 0;
        for (int i = from; i < from + length; i++) {
            sum += saveBuffer[i] & 0xff;
        }
        return sum;
    }

    public static boolean isLocked(int id) {
        Draw.setBitSource(lockData);
        Draw.bitPosition = (6 + levelFlagCount * 4 << 3) + (id - 116);
        return Draw.readBits(1) != 0;
    }

    public static void resetSaveState(boolean full) {
        for (int i = 0; i < saveState.length; i++) {
            saveState[i] = 0;
        }
        Screen.writeInt(saveState, 31, 500);
        saveState[0] = 0;
        int unlocked = 161;
        saveState[56] = 1;
        Screen.writeInt(saveBuffer, 9, unlocked);
        Screen.setBit(saveState, 0, 0, 1, levelFlagOffset);
        saveState[1] = 28;
        Screen.setBit(saveState, saveState[1], 0, 1, levelFlagOffset);
        saveState[43] = 8;
        saveState[0] = 0;
        saveState[36] = 76;
        saveState[37] = 69;
        saveState[38] = 65;
        saveState[39] = 32;
        saveState[40] = 32;
    }

    public static void allocNameBuffers() {
        nameTable = Screen.loadBytes(79);
        codeDigits = new byte[19];
        encodedName = new byte[20];
        nameChars = new char[32];
        nameLength = new int[1];
        checksumByte = new byte[1];
        codeBytes = new byte[4];
    }

    public static void freeNameBuffers() {
        codeBytes = null;
        checksumByte = null;
        nameLength = null;
        nameChars = null;
        codeDigits = null;
        nameTable = null;
    }

    public static void buildCode(byte[] prefix, byte[] name, byte[] digits, byte[] extra, boolean scramble) {
        if (prefix != null) {
            encodeField(0, prefix, false);
        }
        if (name != null) {
            encodeField(1, name, false);
        }
        if (digits != null) {
            encodeField(2, digits, true);
        }
        if (extra != null) {
            encodeField(3, extra, false);
        }
        byte key = (byte) (Screen.frameCounter % 10);
        encodedName[0] = key;
        for (int i = 0; i < codeDigits.length; i++) {
            byte value = codeDigits[i];
            if (scramble) {
                value += nameTable[key * 19 + i];
                if (value > 35) {
                    value -= 36;
                }
                if (value < 0) {
                    value += 36;
                }
            }
            encodedName[i + 1] = value;
        }
    }

    public static void encodeField(int field, byte[] data, boolean withChecksum) {
        int sum = 0;
        int f = 0;
        int pos = 0;
        for (; f < field; f++) {
            pos += nameTable[190 + f];
        }
        byte len = nameTable[190 + f];
        for (int i = 0; i < len && i < data.length && pos < codeDigits.length; i++, pos++) {
            int value = data[i];
            if (withChecksum) {
                if (sum > 0) {
                    sum -= value;
                } else {
                    sum += value;
                }
            }
            if (value >= 65 && value <= 90) {
                value -= 65;
            } else if (value >= 48 && value <= 57) {
                value -= 48;
            } else if (value >= 0 && value < 10) {
                value += 26;
            }
            codeDigits[pos] = (byte) value;
        }
        if (withChecksum && field != 4) {
            if (sum < 0) {
                sum = -sum;
            }
            checksumByte[0] = (byte) sum;
            encodeField(4, checksumByte, false);
        }
    }

    public static byte[] getCodeBytes(boolean first) {
        byte unit;
        byte level;
        if (!first) {
            unit = nameBuffer[0];
            level = nameBuffer[1];
        } else {
            unit = 0;
            level = 0;
        }
        byte count = saveState[level + 2];
        codeBytes[0] = unit;
        codeBytes[1] = (byte) (level + 65);
        codeBytes[3] = (byte) (count % 10);
        byte tens = (byte) (count / 10);
        codeBytes[2] = tens;
        return codeBytes;
    }
}

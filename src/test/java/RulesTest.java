/*
 * Checks the game's core rules by calling its static code and data directly: the save record and
 * its checksum, the scrambled score code, menu building, tile and projectile collisions, tier and
 * progress changes on a win or loss, fixed-point angle maths, bit streams and palette swaps, text
 * placeholders, and the reference-counted resource cache. A single class-wide setup loads the game
 * and a teardown quits it. All tests share the static state of GameEngine, Screen and GameCanvas.
 * Most tests set the fields they assert on first, and the menu and cache tests restore the fields
 * they replace in finally blocks.
 */
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, called straight on the game's code with its shipped data loaded by
 * a started MainApp that plays level 0 and is then hidden, so its loop idles.
 */
public class RulesTest {
    @BeforeClass
    public static void loadLevel0AndHide() {
        Game.start(true);
        Game.play(0);
        // With the loop idle, the game's own frames should not change the static fields that the
        // tests write and then read back.
        Game.act(() -> GameCanvas.canvas.hideNotify());
    }

    @AfterClass
    public static void quit() {
        Game.quit();
    }

    @Test
    public void saveRecordRoundTripsAndItsChecksumGuardsIt() {
        // Offsets 31 and 36 of saveState are given values that differ from those seen after the
        // failed load below, so the round trip can be told apart from a reset.
        Screen.writeInt(GameEngine.saveState, 31, 4242);
        GameEngine.saveState[36] = 'Q';
        Screen.writeInt(GameEngine.saveBuffer, 17, 999); // a best score, in the header area
        GameEngine.writeSave();
        byte[] b = GameEngine.saveBuffer;
        // The first three header bytes are fixed and do not depend on the state written.
        assertArrayEquals(new byte[] {6, 16, 1}, Arrays.copyOf(b, 3));
        int sum = 0;
        // Each byte is masked with 255 so that it adds 0..255. A stored -1 counts as 255, not -1.
        for (int i = 9; i < b.length; i++) sum += b[i] & 255;
        // The sum is stored big-endian in bytes 5..8, so a record whose bytes 9.. all sum to 300
        // holds 0,0,1,44 there.
        assertEquals("checksum of bytes 9.., high half first", sum, (b[5] & 255) << 24 | (b[6] & 255) << 16 | (b[7] & 255) << 8 | b[8] & 255);

        // Wiping saveState means the values asserted after readSave can only have come from the
        // stored record.
        Arrays.fill(GameEngine.saveState, (byte) 0);
        assertTrue(GameEngine.loadSaveData());
        GameEngine.readSave();
        assertEquals(4242, Screen.readInt(GameEngine.saveState, 31));
        assertEquals('Q', GameEngine.saveState[36]);
        assertEquals(999, GameEngine.bestScore((byte) 8, (byte) 0));

        // A record that is stored, altered and stored again makes loadSaveData see a bad checksum.
        byte[] stored = new byte[b.length];
        Draw.loadRecord(stored);
        // Flipping the low bit shifts the byte sum by exactly one, so the stored checksum no
        // longer matches.
        stored[stored.length - 1] ^= 1;
        Draw.saveRecord(stored);
        assertFalse("a changed byte fails the checksum", GameEngine.loadSaveData());
        // A failed load leaves saveState holding these values instead of the 4242 and 'Q' written
        // earlier.
        assertEquals(500, Screen.readInt(GameEngine.saveState, 31));
        assertEquals('L', GameEngine.saveState[36]);
        assertEquals(28, GameEngine.saveState[1]);
    }

    /** Symbols of the code, unscrambled with the key it carries. */
    static int[] codeSymbols() {
        // Element 0 holds the key, which picks one 19-entry row of nameTable.
        int key = GameEngine.encodedName[0];
        int[] s = new int[19];
        for (int i = 0; i < 19; i++) {
            assertTrue("symbol in 0..35", GameEngine.encodedName[i + 1] >= 0 && GameEngine.encodedName[i + 1] <= 35);
            // floorMod keeps the result in 0..35 when the table entry is larger. For example,
            // encoded 3 minus table 10 gives 29, not -7.
            s[i] = Math.floorMod(GameEngine.encodedName[i + 1] - GameEngine.nameTable[key * 19 + i], 36);
        }
        return s;
    }

    @Test
    public void scoreCodeHoldsItsFieldsScrambledByItsKey() {
        // The key is taken from the frame counter. Here 17 gives key 7, and 3 gives key 3 further
        // down.
        Screen.frameCounter = 17;
        GameEngine.buildCode("LAN".getBytes(), "ALICE".getBytes(), new byte[] {1, 2, 3, 4, 5, 6}, new byte[] {2, 'C', 1, 7}, true);
        assertEquals(7, GameEngine.encodedName[0]);
        // LAN, ALICE, digits 0..9 as 26..35, checksum |1-2+3-4+5-6| = 3, unit 2, level C, 1 and 7 wins
        int[] code = {11, 0, 13, 0, 11, 8, 2, 4, 27, 28, 29, 30, 31, 32, 28, 2, 27, 33, 29};
        assertArrayEquals(code, codeSymbols());

        Screen.frameCounter = 3;
        // The null fields keep their symbols, so only indices 8..18 change. The scores become
        // 26,26,26,26,26,35, the unit stays 28, 'D' gives 3, the wins stay 27,33, and the checksum
        // |0-0+0-0+0-9| = 9 is written as 35.
        GameEngine.buildCode(null, null, new byte[] {0, 0, 0, 0, 0, 9}, new byte[] {2, 'D', 1, 7}, true);
        assertEquals(3, GameEngine.encodedName[0]);
        int[] again = code.clone();
        System.arraycopy(new int[] {26, 26, 26, 26, 26, 35, 28, 3, 27, 33, 35}, 0, again, 8, 11);
        assertArrayEquals("null fields keep their symbols", again, codeSymbols());

        GameEngine.buildCode(null, null, null, null, false);
        // With the last argument false, the stored bytes are the plain symbols with no key offset.
        assertArrayEquals(again, Arrays.copyOfRange(toInts(GameEngine.encodedName), 1, 20));
    }

    static int[] toInts(byte[] b) {
        int[] r = new int[b.length];
        // Every symbol is in 0..35, so widening the signed bytes cannot turn one negative.
        for (int i = 0; i < b.length; i++) r[i] = b[i];
        return r;
    }

    @Test
    public void menuListIsBuiltFromTheScreensTableAroundTheSelectedRow() {
        try {
            menuLists();
        } finally {
            // This runs even when an assertion fails, so the other tests never see a menu screen
            // left selected.
            GameCanvas.screenId = 27;
        }
    }

    static void menuLists() {
        GameCanvas.screenId = 6;
        GameEngine.initScreen();
        int sel = GameEngine.screenState[20];
        assertEquals("middle of 7 rows", 3, sel);
        int[] texts = {7, 17, 8, 9, 11, 16, 15}, codes = {5, 5, 25, 26, 20, 4, 13};
        for (int k = 0; k < 7; k++) {
            // Each item packs the row's code in the high byte and its text in the low byte. Table
            // row k is placed at (sel + k) % 7, so row 0 (5 << 8 | 7 = 1287) sits at index 3, the
            // selected row.
            assertEquals(codes[k] << 8 | texts[k], GameEngine.menuItems[(sel + k) % 7]);
        }
        GameCanvas.screenId = 26; // 3 rows shown
        GameEngine.initScreen();
        assertEquals(1, GameEngine.screenState[20]);
        assertEquals(8 << 8 | 35, GameEngine.menuItems[1]);

        GameCanvas.screenId = 19;
        GameEngine.optionBits |= 1; // a vibrator: all four sound choices
        GameEngine.initScreen();
        assertEquals(4, GameEngine.menuItems.length);
        // The option bit is cleared again so that the second build, and any later test, sees the
        // reduced list.
        GameEngine.optionBits &= ~1;
        GameEngine.initScreen();
        assertArrayEquals(new short[] {0x2002, 3}, GameEngine.menuItems);
    }

    @Test
    public void shotsStopAtWallsBounceWhenAllowedAndCancelEachOther() {
        // level 0: walls round the edge, a flammable ceiling over columns 3..7, open floor inside
        assertEquals(5, GameEngine.tileTypeAt(55 << 8, 55 << 8, 10));
        assertEquals(2, GameEngine.tileTypeAt(55 << 8, 5 << 8, 10));
        assertEquals(1, GameEngine.tileTypeAt(5 << 8, 55 << 8, 10));
        assertEquals("off the map is solid", 1, GameEngine.tileTypeAt(-20 << 8, 55 << 8, 10));
        int[] p = {55 << 8, 30 << 8};
        // With nothing in the way, the call returns -1 and leaves p where it started.
        assertEquals(-1, GameEngine.moveTowards(p, 0, 1, 55 << 8, 45 << 8, 192, true, true));
        assertArrayEquals(new int[] {55 << 8, 30 << 8}, p);
        p = new int[] {55 << 8, 5 << 8};
        // On a hit, the call returns the angle the struck surface faces and moves p back out of
        // the tile.
        assertEquals("ceiling faces down", 64, GameEngine.moveTowards(p, 0, 1, 55 << 8, 15 << 8, 192, true, true));
        assertEquals(55 << 8, p[0]);
        assertTrue("kept out of the ceiling", p[1] >= 10 << 8 && p[1] < 15 << 8);

        int[] st = GameEngine.projectileState;
        GameEngine.clearProjectiles();
        // The call returns true when a free slot takes the shot.
        assertTrue(GameEngine.spawnProjectile(55 << 8, 14 << 8, 0, 192, 1440, 0, 1, 1));
        GameEngine.updateProjectiles();
        // A -1 in this word marks the slot as free.
        assertEquals("stopped at the ceiling", -1, st[15]);
        assertEquals(0, GameEngine.projectileCounts[0]);

        GameEngine.clearProjectiles();
        GameEngine.spawnProjectile(55 << 8, 14 << 8, 0, 192, 1440, 0, 14, 3);
        GameEngine.updateProjectiles();
        // Bits 11..18 of the word hold the heading. Bits 24 and up read 2 after the one bounce.
        assertEquals("bounced down", 64, st[15] >> 11 & 255);
        assertEquals(2, st[15] >>> 24);

        GameEngine.clearProjectiles();
        // The fifth spawn finds group 0 full and adds nothing.
        for (int i = 0; i < 5; i++) GameEngine.spawnProjectile(55 << 8, 55 << 8, 0, 192, 0, 0, 1, 1);
        assertEquals("four player shots at most", 4, GameEngine.projectileCounts[0]);
        GameEngine.clearProjectiles();
        GameEngine.spawnProjectile(55 << 8, 55 << 8, 0, 192, 0, 0, 1, 1);
        // The two shots sit one unit apart with opposite headings (192 and 64), so the collision
        // check cancels both.
        GameEngine.spawnProjectile(55 << 8, 56 << 8, 0, 64, 0, 0, 3, 1);
        GameEngine.checkProjectileCollisions();
        assertEquals(-1, st[15]);
        assertEquals("a harmless stub of type 17", 17 << 19 | 1 << 24, st[3]);
        assertEquals(0, GameEngine.projectileSpeed[6]);
        assertArrayEquals(new byte[] {0, 1, 1, 0, 0, 0}, GameEngine.projectileCounts); // the spark is in group 2
    }

    static void resetRound() {
        // These bits must be cleared because flags left by the previous round stop completeLevel
        // from counting; the final assertion of the win-and-loss test shows this after a failLevel
        // call.
        GameEngine.gameFlags &= ~0x1020800;
        GameEngine.pendingDialog = -1;
    }

    @Test
    public void winAndLossKeepTiersProgressUnlocksAndBestScores() {
        byte[] s = GameEngine.saveState;
        // Level 25 stores its tier at s[27], because the tiers of levels 0..25 sit at offsets
        // 2..27.
        s[1] = 25;
        GameEngine.currentLevel = 25;
        s[43] = 8;
        Arrays.fill(s, 2, 27, (byte) 8);
        s[27] = 7;
        resetRound();
        GameEngine.completeLevel();
        assertEquals(8, s[27]);
        assertEquals(8, s[28]);
        assertEquals("all 26 levels at 8", 208, Screen.readShort(s, 45));
        assertEquals(4, s[0] & 4);
        assertEquals("final message", 135, GameEngine.pendingDialog);
        assertEquals(3, s[35]);

        // The unlock bits in the header are set to a known value before the second win adds to
        // them.
        Screen.writeInt(GameEngine.saveBuffer, 9, 161);
        // Tier 98 rises to 99 and then stays there, while progress adds no more than 8 per level.
        s[27] = 98;
        resetRound();
        GameEngine.completeLevel();
        assertEquals(99, s[27]);
        assertEquals("final message only once; unlocks instead", 152, GameEngine.pendingDialog);
        assertEquals("up to Hawk (needs 3)", 0x3ff, Screen.readInt(GameEngine.saveBuffer, 9));
        resetRound();
        GameEngine.completeLevel();
        assertEquals("tier stops at 99", 99, s[27]);
        assertEquals("progress counts 8 at most", 208, Screen.readShort(s, 45));
        s[27] = 3;
        resetRound();
        GameEngine.completeLevel();
        // The win raises the tier from 3 to 4, and 10 - 4 = 6. Progress becomes 25 levels at 8
        // plus 4, which is 204.
        assertEquals("countdown 10 - tier", 6, s[35]);
        assertEquals(25 * 8 + 4, Screen.readShort(s, 45));

        s[27] = 1;
        GameEngine.levelScores[1] = 777;
        resetRound();
        // Each loss lowers the tier by one. Tier 1 goes to 0, and a second loss keeps it at 0.
        GameEngine.failLevel();
        assertEquals(0, s[27]);
        assertEquals(5, s[35]);
        GameEngine.failLevel();
        assertEquals("tier stops at 0", 0, s[27]);
        assertEquals(777, GameEngine.bestScore((byte) 8, (byte) 25));
        GameEngine.completeLevel();
        assertEquals("a lost round is not won", 0, s[27]);
    }

    @Test
    public void angleMathsAgreeWithSinAndCos() {
        for (int a = 0; a < 256; a++) {
            // A full turn is 256 steps and sin returns 16.16 fixed point, so 65536 is 1.0. With a
            // radius of 2^20, angleTo recovers every step exactly.
            assertEquals(a, Draw.angleTo(Draw.cosMul(1 << 20, a), Draw.sinMul(1 << 20, a)));
            assertEquals(-Draw.sin(a), Draw.sin(a + 128));
            assertEquals(Draw.sin(a + 64), Draw.cos(a));
            long s = Draw.sin(a), c = Draw.cos(a);
            // The tolerance 2^19 against 2^32 allows a relative error of about 1/8192.
            assertEquals(1L << 32, s * s + c * c, 1L << 19);
        }
        assertEquals(65536, Draw.sin(64));
        assertEquals(0, Draw.sin(128));
        assertEquals(0, Draw.angleTo(0, 0));
        // atan2(100, 300) is about 18.43 degrees, and 18.43 × 256 / 360 ≈ 13.1, which rounds to
        // step 13.
        assertEquals("rounds to the nearest step", 13, Draw.angleTo(300, 100));
        for (int n : new int[] {0, 1, 2, 3, 4, 15, 16, 17, 99, 1 << 20, 123456789, Integer.MAX_VALUE}) {
            long r = Draw.sqrt(n);
            // Computing in long keeps (r + 1)^2 from overflowing when n is Integer.MAX_VALUE.
            assertTrue(n + "", r * r <= n && (r + 1) * (r + 1) > n);
        }
        assertEquals(0, Draw.sqrt(-4));
    }

    @Test
    public void bitStreamIsMostSignificantFirstAndRecolorSwapsThePalette() {
        byte[] b = {(byte) 0xA5, 0x0F};
        Draw.setBitSource(b);
        // Reads take the highest bit first. 0xA5 is 1010 0101, so 4 bits give 0xA, and the next 8
        // bits span both bytes: 0101 then 0000, giving 0x50.
        assertEquals(0xA, Draw.readBits(4));
        assertEquals(0x50, Draw.readBits(8));
        assertEquals(0xF, Draw.readBits(4));
        assertEquals("past the end", 0, Draw.readBits(3));
        Draw.setBitPosition(6);
        // This writes 1, 0, 1 into bits 6 and 7 of byte 0 (…01 becomes …10, so 0xA5 becomes 0xA6)
        // and into the top bit of byte 1 (0x0F becomes 0x8F).
        Draw.writeBits(0b101, 3);
        assertArrayEquals("only bits 6..8 change", new byte[] {(byte) 0xA6, (byte) 0x8F}, b);

        Frames sheet = Draw.loadFrames(7, 0);
        byte[] pal = Draw.loadPalette(7);
        assertEquals(0x22AA44, Draw.paletteColor(pal, 5));
        Draw.setPaletteEntry(pal, 5, 0x123456);
        // The recolored copy uses the edited palette and makes index 4 clear. The asserts on the
        // original sheet show that it is left unchanged.
        Frames swapped = Draw.recolor(sheet, pal, 4);
        assertEquals(0xFF123456, pixel(swapped, 1, 1)); // index 5
        assertEquals(0xFF22AA44, pixel(sheet, 1, 1));
        assertEquals("index 4 made clear", 0, pixel(swapped, 9, 1) >>> 24);
        assertEquals(0xFFDD2222, pixel(sheet, 9, 1));
        assertEquals("index 0 stays clear", 0, pixel(swapped, 20, 12) >>> 24);
    }

    static int pixel(Frames f, int x, int y) {
        int[] p = new int[1];
        // MIDP getRGB fills one ARGB value for a 1×1 area of the first frame image.
        f.images[0].getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    static String fill(String text, int line, int group, int value, String chars, boolean asChar) {
        // The trailing NUL ends the text for splitLines.
        Screen.setText((text + "\0").toCharArray(), null);
        Screen.splitLines();
        Screen.setTextParam(line, group, value, chars == null ? null : chars.toCharArray(), 0, chars == null ? 0 : chars.length(), asChar);
        return new String(Screen.textChars, 0, text.length());
    }

    @Test
    public void placeholdersTakeNumbersTextAndLettersGroupByGroup() {
        // Group 0 is the four-wide run, so "42" fills two cells and the last lone '~' stays as it
        // is.
        assertEquals("Score 42\u00a7\u00a7 ~", fill("Score ~~~~ ~", 0, 0, 42, null, false));
        assertEquals("A ~~ B 7\u00a7\u00a7", fill("A ~~ B ~~~", 0, 1, 7, null, false));
        assertEquals("~~\nAB\u00a7 ~", fill("~~\n~~~ ~", 1, 0, 0, "AB", false));
        // With asChar set, the value is written as one character, 'C'.
        assertEquals("no ~\nLevel C", fill("no ~\nLevel ~", 1, 0, 'C', null, true));
    }

    @Test
    public void cacheCountsReferencesAndSharesSheetsBetweenTables() {
        // initCache replaces these arrays, so the game's own cache is put back in the finally
        // block.
        int[] keys = Screen.cacheKeys, refs = Screen.refCounts;
        Object[] objects = Screen.cacheObjects;
        try {
            Screen.initCache(8);
            int a = Screen.loadCached(13, -1, 0);
            assertEquals(a, Screen.loadCached(13, -1, 0));
            // A second load of the same key reuses the slot and only raises its count.
            assertEquals(2, Screen.refCounts[a]);
            assertFalse(Screen.releaseCached(a, 0));
            assertNotNull(Screen.getResource(a));
            // Release returns true only when the count reaches zero and the object is dropped. A
            // free slot or -1 gives false.
            assertTrue(Screen.releaseCached(a, 0));
            assertNull(Screen.getResource(a));
            assertFalse("already free", Screen.releaseCached(a, 0));
            assertFalse(Screen.releaseCached(-1, 0));

            int t1 = Screen.loadCached(92, -1, 3), t2 = Screen.loadCached(93, -1, 3);
            byte[] d1 = (byte[]) Screen.getResource(t1), d2 = (byte[]) Screen.getResource(t2);
            // Bytes 1 and 2 of a loaded table hold the slots of the sheet and atlas that the table
            // loaded for itself.
            int sheet = d1[1], atlas = d1[2];
            assertArrayEquals("both tables use sheet 7 and atlas 96", new byte[] {d1[1], d1[2]}, new byte[] {d2[1], d2[2]});
            assertEquals(2, Screen.refCounts[sheet]);
            assertEquals(2, Screen.refCounts[atlas]);
            assertEquals(t1, Screen.loadCached(92, -1, 3));
            assertEquals(2, Screen.refCounts[t1]);
            assertEquals("a table found again takes no new sheet reference", 2, Screen.refCounts[sheet]);
            assertFalse(Screen.releaseCached(t1, 3));
            assertTrue(Screen.releaseCached(t1, 3));
            // Freeing one table drops the sheet's count to 1, and the other table keeps it loaded.
            assertEquals(1, Screen.refCounts[sheet]);
            assertNotNull("still used by the other table", Screen.getResource(sheet));
            assertTrue(Screen.releaseCached(t2, 3));
            // With every table released, their sheet and atlas are freed as well, and the lowest
            // free slot is 0 again.
            assertEquals(0, Screen.findFreeSlot());
            assertEquals(-1, Screen.cacheKeys[sheet]);
            assertNull(Screen.getResource(atlas));
        } finally {
            Screen.cacheKeys = keys;
            Screen.refCounts = refs;
            Screen.cacheObjects = objects;
        }
    }
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Platform layer: drawing, images and palettes, resources, tile layers, bit stream, integer maths,
 * music, vibration, the save record and key mapping. Every member that takes a Graphics does
 * nothing when it is null, because paintGame is passed null on odd frames.
 */
public class Draw {

    /**
     * Passed to each new player as its listener; dispose sets it to null.
     */
    public static GameCanvas canvas;
    public static Random random = new Random();
    /**
     * Counted in bits, not bytes; readBits and writeBits move it on by n.
     */
    public static int bitPosition;
    public static boolean musicOff;
    public static boolean musicLooping;
    public static boolean vibrationOff;

    private static MIDlet app;
    /**
     * Kept by reference, so writeBits changes the caller's array in place.
     */
    private static byte[] bitSource;
    /**
     * The current track, or null; stopMusic closes it and clears the field.
     */
    private static Player player;

    /**
     * Keeps the MIDlet, whose class loads the resources. The view size (110 by 110), tile size
     * (16 by 16) and layer count (1) are not needed, because paintLayer draws straight from the
     * tileset.
     */
    public static void init(MIDlet midlet, int viewWidth, int viewHeight, int tileWidth, int tileHeight, int layers) {
        app = midlet;
    }

    /**
     * Takes the tables loaded from resources 78, 81 and 91. Nothing in the game reads them back
     * through Draw, so they are not kept.
     */
    public static void setData(int[] table78, int[] table81, int[] table91) {
    }

    // Runs last in shutdown: closes any player still open and drops every reference.
    public static void dispose() {
        // Closes the player before canvas goes, since the player holds canvas as its listener.
        stopMusic();
        bitSource = null;
        app = null;
        canvas = null;
    }

    // Paints now, so the frame is drawn inside the update loop's time budget.
    public static void requestRepaint(Canvas c) {
        c.repaint();
        // serviceRepaints blocks until the queued paint has run; repaint alone only queues it, and
        // the paint could land after the next update.
        c.serviceRepaints();
    }

    // Always called with 2; nothing reads the mode back.
    public static void setMode(int mode) {
    }

    // Called with 2 when a map has finished loading; nothing reads it back.
    public static void setLoadState(int state) {
    }

    /**
     * Turns a key code into what Screen.setKey expects: soft keys stay -6 (left) and -7
     * (right), '#', '*', '0' and the diagonals '1', '3', '7', '9' keep their raw codes, '5' is
     * FIRE (8), and every other key becomes its game action UP, LEFT, RIGHT, DOWN or FIRE when it
     * has one. The raw codes are tested first, since some devices give 1/3/7/9 GAME_A..GAME_D.
     */
    public static int mapKey(Canvas c, int keyCode) {
        switch (keyCode) {
            case -6:
            case -7:
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                return keyCode;
            // '5' gives FIRE even on a device that gives it no game action.
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
        }
        // getGameAction throws IllegalArgumentException for a code the device does not know; such
        // a key then passes through raw.
        try {
            int action = c.getGameAction(keyCode);
            if (action == Canvas.UP || action == Canvas.LEFT || action == Canvas.RIGHT || action == Canvas.DOWN
                    || action == Canvas.FIRE) {
                return action;
            }
        } catch (IllegalArgumentException e) {
            // not a key code this device knows
        }
        // Unknown keys, and keys whose action is GAME_A to GAME_D, keep their raw code.
        return keyCode;
    }

    public static void setColor(Graphics g, int rgb) {
        if (g != null) g.setColor(rgb);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) g.drawRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) g.drawLine(x1, y1, x2, y2);
    }

    public static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        if (g != null) g.drawArc(x, y, w, h, start, arc);
    }

    public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        if (g != null) g.fillArc(x, y, w, h, start, arc);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        if (g != null) g.setClip(x, y, w, h);
    }

    /**
     * Draws part of f.images[0] with the destination given before the source, unlike MIDP.
     * transform is a Sprite.TRANS_ value: 0 none, 1 flipped vertically, 2 mirrored, 3 both.
     * anchor is always TOP | LEFT. The source is cut to the image, since MIDP throws for a
     * region outside it; what is cut off one edge moves the destination by the same amount on the
     * side where the transform puts that edge. An empty region draws nothing.
     */
    public static void drawRegion(Graphics g, Frames f, int x, int y, int anchor, int srcX, int srcY, int w, int h,
            int transform) {
        if (g == null || f == null) return;
        Image img = f.images[0];
        // The source cut to the image, from (x0, y0) up to but not including (x1, y1).
        int x0 = Math.max(srcX, 0);
        int y0 = Math.max(srcY, 0);
        int x1 = Math.min(srcX + w, img.getWidth());
        int y1 = Math.min(srcY + h, img.getHeight());
        // Also keeps the width and height handed to MIDP above zero.
        if (x1 <= x0 || y1 <= y0) return;
        // Example: srcX -4, w 16 on a 32-wide image gives x0 0 and x1 12. Unmirrored, x moves 4
        // right; mirrored, the cut columns would show on the right, so x stays.
        x += (transform & 2) != 0 ? srcX + w - x1 : x0 - srcX;
        y += (transform & 1) != 0 ? srcY + h - y1 : y0 - srcY;
        g.drawRegion(img, x0, y0, x1 - x0, y1 - y0, transform, x, y, anchor);
    }

    // Resources are one per id in the jar: "/<id>.dat" for chunks and "/<id>.png" for images.

    // Reads a whole jar resource through the given class; null when it is missing or unreadable.
    private static byte[] readResource(Class owner, String path) {
        // A path starting with '/' is looked up from the jar root, not the class's package.
        InputStream in = owner.getResourceAsStream(path);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read returns at least one byte or -1 at the end, so > 0 stops only at the end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A resource only partly read counts as missing.
            return null;
        }
    }

    // "/<id><suffix>" from the MIDlet's jar.
    private static byte[] readResource(int id, String suffix) {
        // Example: id 78 and ".dat" give "/78.dat".
        return readResource(app.getClass(), new StringBuffer(8).append('/').append(id).append(suffix).toString());
    }

    private static byte[] readPng(int id) {
        return readResource(id, ".png");
    }

    // Returns resource id read whole into a private array at position 0, or null when it is missing.
    public static Chunk openChunk(int id) {
        byte[] data = readResource(id, ".dat");
        if (data == null) return null;
        // position keeps its default of 0.
        Chunk c = new Chunk();
        c.data = data;
        return c;
    }

    // Steps over the 7-byte header in front of tables and palettes.
    public static void skipHeader(Chunk c) {
        // The header bytes are not read or checked; only the position moves.
        c.position += 7;
    }

    // The whole length of the resource, wherever position is.
    public static int chunkLength(Chunk c) {
        return c.data.length;
    }

    // Returns a fresh copy of the next n bytes and moves past them.
    public static byte[] readBytes(Chunk c, int n) {
        byte[] bytes = new byte[n];
        // With fewer than n bytes left this throws ArrayIndexOutOfBoundsException before position
        // changes.
        System.arraycopy(c.data, c.position, bytes, 0, n);
        c.position += n;
        return bytes;
    }

    // Images are 16-colour indexed PNGs; a palette is 48 bytes, with the RGB of entry i at 3i.

    private static Frames frames(byte[] png, int resourceId) {
        Frames f = new Frames();
        // createImage decodes at once; bytes it cannot decode throw IllegalArgumentException.
        f.images = new Image[] { Image.createImage(png, 0, png.length) };
        f.resourceId = resourceId;
        return f;
    }

    // Loads image resource id; n is always 0 and unused. Returns null when the image is missing.
    public static Frames loadFrames(int id, int n) {
        byte[] png = readPng(id);
        return png == null ? null : frames(png, id);
    }

    // type 2, the only one used: the PNG at path (for example "/y.png"), with resourceId -1.
    public static Object loadResource(MIDlet midlet, String path, int type) {
        // type is not read: every path is decoded as a PNG from the MIDlet's jar.
        return frames(readResource(midlet.getClass(), path), -1);
    }

    // Accepts null. A recolored copy has its own images array and is not affected.
    public static void releaseFrames(Frames f) {
        // Only the image goes; resourceId stays, so getPalette still works on a released Frames.
        if (f != null) f.images = null;
    }

    /**
     * Returns a new Frames showing src's image with palette in place of the first 16 PLTE
     * entries, made by rewriting the PNG and decoding it again. With k >= 0 palette index k also
     * becomes fully transparent (a tRNS chunk is patched or added); -1 keeps the transparency.
     */
    public static Frames recolor(Frames src, byte[] palette, int k) {
        // Starts from the resource's bytes, not from src's image, so recolors of a copy do not
        // stack.
        byte[] png = readPng(src.resourceId);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 8-byte PNG signature goes through as it is; chunks begin at offset 8.
        out.write(png, 0, 8);
        // A negative k counts as done from the start, so no tRNS is patched or added.
        boolean alphaDone = k < 0;
        // Stops once fewer than 8 bytes remain for a length and a type.
        for (int p = 8; p + 8 <= png.length; ) {
            int len = readInt(png, p);
            int type = readInt(png, p + 4);
            byte[] body = new byte[len];
            System.arraycopy(png, p + 8, body, 0, len);
            if (type == 0x504C5445) { // PLTE
                // Only the first min(len, palette.length) bytes change; with a 48-byte palette,
                // entries past 15 keep their colours.
                System.arraycopy(palette, 0, body, 0, Math.min(len, palette.length));
            } else if (type == 0x74524E53 && !alphaDone) { // tRNS
                body = clearAlpha(body, k);
                alphaDone = true;
            } else if (type == 0x49444154 && !alphaDone) { // IDAT without a tRNS before it
                writeChunk(out, 0x74524E53, clearAlpha(new byte[0], k));
                alphaDone = true;
            }
            // Every chunk is written again with a new CRC, whether or not it changed; the old CRC
            // is never copied.
            writeChunk(out, type, body);
            // 4 bytes length, 4 type, len data and 4 CRC.
            p += 12 + len;
        }
        // Keeps src's resourceId, so getPalette on the copy gives the resource's palette, not the
        // new one.
        return frames(out.toByteArray(), src.resourceId);
    }

    // Alpha table at least k + 1 long: new entries are opaque and entry k is transparent.
    private static byte[] clearAlpha(byte[] alpha, int k) {
        // Example: k 3 on a 2-entry table gives 4 entries: the two old alphas, 255, then 0.
        byte[] a = new byte[Math.max(alpha.length, k + 1)];
        for (int i = 0; i < a.length; i++) {
            a[i] = i < alpha.length ? alpha[i] : (byte) 255;
        }
        // Written last, so it wins over an old alpha or the opaque fill.
        a[k] = 0;
        return a;
    }

    private static void writeChunk(ByteArrayOutputStream out, int type, byte[] body) {
        byte[] c = new byte[12 + body.length];
        writeInt(c, 0, body.length);
        writeInt(c, 4, type);
        System.arraycopy(body, 0, c, 8, body.length);
        // CRC-32 of type and data; CLDC has no java.util.zip.
        int crc = -1;
        // From 4: the CRC covers type and data, not the length.
        for (int i = 4; i < 8 + body.length; i++) {
            crc ^= c[i] & 255;
            for (int b = 0; b < 8; b++) {
                // Reflected CRC-32 polynomial, one bit at a time; -(crc & 1) is all ones only when
                // the low bit is set, so the XOR applies just then.
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        // The final inversion, stored big-endian like every PNG integer.
        writeInt(c, 8 + body.length, ~crc);
        out.write(c, 0, c.length);
    }

    private static int readInt(byte[] b, int p) {
        // Big-endian, as PNG stores it; & 255 stops each signed byte from spreading its sign.
        return (b[p] & 255) << 24 | (b[p + 1] & 255) << 16 | (b[p + 2] & 255) << 8 | b[p + 3] & 255;
    }

    private static void writeInt(byte[] b, int p, int v) {
        // High byte first; each cast keeps only the low 8 bits.
        b[p] = (byte) (v >> 24);
        b[p + 1] = (byte) (v >> 16);
        b[p + 2] = (byte) (v >> 8);
        b[p + 3] = (byte) v;
    }

    // The first 16 PLTE entries of image resource id, as a fresh palette.
    public static byte[] loadPalette(int resourceId) {
        byte[] png = readPng(resourceId);
        // Always 48 bytes: a shorter PLTE leaves the rest 0, a longer one is cut to 16 entries.
        byte[] palette = new byte[48];
        // Each step skips 12 bytes of framing plus the chunk's own length.
        for (int p = 8; p + 8 <= png.length; p += 12 + readInt(png, p)) {
            if (readInt(png, p + 4) == 0x504C5445) {
                System.arraycopy(png, p + 8, palette, 0, Math.min(readInt(png, p), 48));
                break;
            }
        }
        return palette;
    }

    // f's own palette, read again from the image resource it was loaded from.
    public static byte[] getPalette(Frames f) {
        return loadPalette(f.resourceId);
    }

    public static void setPaletteEntry(byte[] palette, int index, int color) {
        // Takes 0xRRGGBB, and the casts drop bits above 23. Example: index 2 writes bytes 6, 7 and
        // 8.
        palette[index * 3] = (byte) (color >> 16);
        palette[index * 3 + 1] = (byte) (color >> 8);
        palette[index * 3 + 2] = (byte) color;
    }

    // Entry index as 0xRRGGBB.
    public static int paletteColor(byte[] palette, int index) {
        // & 255 keeps bytes of 128 and up from turning the result negative.
        return (palette[index * 3] & 255) << 16 | (palette[index * 3 + 1] & 255) << 8 | palette[index * 3 + 2] & 255;
    }

    public static int packColor(int r, int g, int b) {
        // Nothing is masked, so each part must be 0 to 255 or it runs into the next. Example:
        // (255, 128, 0) gives 0xFF8000.
        return r << 16 | g << 8 | b;
    }

    // A tile layer keeps its geometry in state[0..3], its view origin in state[4..5] and its view
    // size in state[12..13].

    /**
     * Stores tile (1-based, 0 is empty) in the low byte and orient in bits 8 and up: 2 mirrors, 1
     * flips vertically, 8 is priority. GameEngine.tileSlope reads the orientation back as
     * cells[i] >> 8 & 3. The layer is drawn fresh every time, so redraw needs no work.
     */
    public static void setTile(TileLayer l, int col, int row, int tile, int orient, boolean redraw) {
        // Row-major with state[0] cells a row. tile must be 0 to 255, or it runs into the
        // orientation bits. Example: tile 5 mirrored (orient 2) stores 0x205.
        l.cells[row * l.state[0] + col] = (short) (tile | orient << 8);
    }

    // The tile number without the orientation and priority bits.
    public static int tileAt(TileLayer l, int col, int row) {
        // & 255 also drops the sign a short cell takes from orientation bits of 128 and up.
        return l.cells[row * l.state[0] + col] & 255;
    }

    // View origin and size in map pixels; the origin may lie outside the map.
    public static void setView(TileLayer l, int x, int y, int w, int h) {
        l.state[4] = x;
        l.state[5] = y;
        // A width or height of 0 makes paintLayer use the whole map in that direction.
        l.state[12] = w;
        l.state[13] = h;
    }

    /**
     * Draws the view of the map with its top-left corner at (x, y), clipped to the view, and puts
     * the previous clip back. Before the first setView the view is the whole map. Tile t is cell
     * t - 1 of the tileset, counted along its rows.
     */
    public static void paintLayer(TileLayer l, Graphics g, int x, int y) {
        if (g == null) return;
        int[] s = l.state;
        int tw = s[2];
        int th = s[3];
        int vx = s[4];
        int vy = s[5];
        int vw = s[12] != 0 ? s[12] : s[8];
        int vh = s[13] != 0 ? s[13] : s[9];
        // Tiles in a tileset row; the image to the right of the last whole tile is never used.
        int perRow = l.tileset.images[0].getWidth() / tw;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect narrows the current clip rather than replacing it, so the layer stays inside
        // what the caller allowed.
        g.clipRect(x, y, vw, vh);
        // Last column that reaches into the view, no further than the map's last one. Example:
        // tiles 16 wide, vx 20, vw 110: columns 1 to 8.
        int lastCol = Math.min(s[0] - 1, (vx + vw - 1) / tw);
        int lastRow = Math.min(s[1] - 1, (vy + vh - 1) / th);
        // Math.max keeps a view origin left of or above the map from reading a negative cell.
        for (int row = Math.max(0, vy / th); row <= lastRow; row++) {
            for (int col = Math.max(0, vx / tw); col <= lastCol; col++) {
                int cell = l.cells[row * s[0] + col];
                // Tile numbers start at 1, so an empty cell gives -1 and is skipped.
                int t = (cell & 255) - 1;
                if (t >= 0) {
                    // Example: cell value 6 on a tileset 4 tiles wide is t 5, column 1, row 1.
                    // Only the two flip bits reach drawRegion, never the priority bit.
                    drawRegion(g, l.tileset, x + col * tw - vx, y + row * th - vy, Graphics.TOP | Graphics.LEFT, t % perRow * tw, t / perRow * th,
                            tw, th, cell >> 8 & 3);
                }
            }
        }
        // Restores the clip exactly as it was before clipRect.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Runs after the tileset frames were released, so it only drops the references.
    public static void releaseLayer(TileLayer l) {
        l.cells = null;
        l.tileset = null;
    }

    // The bit stream reads the most significant bit first: bit k is bit 7 - (k & 7) of byte k >> 3.

    public static void setBitSource(byte[] src) {
        bitSource = src;
        // A new source is always read from its first bit.
        bitPosition = 0;
    }

    public static void setBitPosition(int bit) {
        bitPosition = bit;
    }

    // The next n bits as an unsigned value; bits past the end read as 0.
    public static int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++, bitPosition++) {
            int b = bitPosition >> 3;
            // bits past the end still move bitPosition on. Example: a first byte of 0xA0, read 3
            // bits from 0, gives binary 101, that is 5. For n over 32 the earliest bits are
            // shifted out.
            value = value << 1 | (b < bitSource.length ? bitSource[b] >> (7 - (bitPosition & 7)) & 1 : 0);
        }
        return value;
    }

    // Overwrites the next n bits with the low n bits of value.
    public static void writeBits(int value, int n) {
        // Highest of the n bits first, in the order readBits reads them. Writing past the end of
        // bitSource throws ArrayIndexOutOfBoundsException.
        for (int i = n - 1; i >= 0; i--, bitPosition++) {
            int mask = 1 << (7 - (bitPosition & 7));
            if ((value >> i & 1) != 0) {
                bitSource[bitPosition >> 3] |= mask;
            } else {
                bitSource[bitPosition >> 3] &= ~mask;
            }
        }
    }

    // Angles have 256 steps per turn, 0 right and 64 down, and are taken & 255.

    // sin of 0..64 steps in 16.16, exact at 0 and 64.
    private static final int[] SIN = {
        0, 1608, 3216, 4821, 6424, 8022, 9616, 11204, 12785, 14359, 15924, 17479, 19024, 20557, 22078,
        23586, 25080, 26558, 28020, 29466, 30893, 32303, 33692, 35062, 36410, 37736, 39040, 40320, 41576,
        42806, 44011, 45190, 46341, 47464, 48559, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
        57022, 57798, 58538, 59244, 59914, 60547, 61145, 61705, 62228, 62714, 63162, 63572, 63944, 64277,
        64571, 64827, 65043, 65220, 65358, 65457, 65516, 65536
    };

    // tan of k + 0.5 steps in 16.16: the ratios where angleTo's rounding moves from k to k + 1.
    private static final int[] TAN = {
        804, 2414, 4026, 5644, 7268, 8901, 10545, 12202, 13874, 15564, 17273, 19005, 20762, 22546, 24360,
        26208, 28093, 30018, 31986, 34002, 36071, 38196, 40382, 42636, 44963, 47369, 49863, 52451, 55144,
        57950, 60880, 63947
    };

    // 16.16
    public static int sin(int a) {
        // Any int, negative too, becomes a step 0 to 255.
        a &= 255;
        int half = a & 127;
        // The second half-turn repeats the first with the sign flipped, and steps past 64 mirror
        // about 64. Example: a 200 gives half 72, index 56, result -64827.
        int v = SIN[half > 64 ? 128 - half : half];
        return a < 128 ? v : -v;
    }

    public static int cos(int a) {
        // A quarter turn ahead: cos(0) is sin(64), 65536.
        return sin(a + 64);
    }

    // v * cos(a), in v's own units.
    public static int cosMul(long v, int a) {
        // The long keeps v times 65536 from overflowing; the shift rounds toward minus infinity.
        // Example: cosMul(100, 0) is 100.
        return (int) (v * cos(a) >> 16);
    }

    public static int sinMul(long v, int a) {
        // Example: sinMul(100, 192) is -100.
        return (int) (v * sin(a) >> 16);
    }

    // The angle 0..255 from the origin towards (dx, dy), rounded to the nearest step; 0 for (0, 0).
    public static int angleTo(int dx, int dy) {
        // Abs of a long, so Integer.MIN_VALUE does not stay negative.
        long ax = Math.abs((long) dx);
        long ay = Math.abs((long) dy);
        long hi = Math.max(ax, ay);
        if (hi == 0) return 0;
        // The smaller side over the larger, 0 to 1 in 16.16; the long keeps << 16 from
        // overflowing.
        long ratio = (Math.min(ax, ay) << 16) / hi;
        int a = 0;
        while (a < 32 && ratio >= TAN[a]) a++;
        // Nearer the vertical: counted back from 64, straight down.
        if (ay > ax) a = 64 - a;
        if (dx < 0) a = 128 - a;
        // Example: (0, -5) gives ratio 0, then 64, then 192, straight up. 256 - 0 comes out as 0
        // through & 255.
        if (dy < 0) a = 256 - a;
        return a & 255;
    }

    // floor of the square root; 0 for n <= 0.
    public static int sqrt(int n) {
        int root = 0;
        // Two bits a step from bit 30, with no division. Example: 17 gives 4. A negative n never
        // passes the test, so it gives 0.
        for (int bit = 1 << 30; bit != 0; bit >>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /**
     * Plays the track at path (no extension), looping when musicLooping is set, with the canvas
     * as listener so the end of a one-shot track reaches GameCanvas.playerUpdate. Tracks are MIDI.
     */
    public static void playMusic(MIDlet midlet, String path) {
        // path is read from the jar through midlet's class, whole, before a player is made.
        byte[] b = readResource(midlet.getClass(), path);
        if (b == null) return;
        // Any failure from createPlayer to start goes to stopMusic, which closes a player already
        // made.
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(b), "audio/midi");
            player.realize();
            player.prefetch();
            // -1 loops with no end; 1 plays once, and its END_OF_MEDIA event goes to the listener.
            player.setLoopCount(musicLooping ? -1 : 1);
            player.addPlayerListener(canvas);
            player.start();
        } catch (Exception e) {
            // no sound on this device
            stopMusic();
        }
    }

    // Stops and closes the current track; safe when nothing plays.
    public static void stopMusic() {
        if (player != null) {
            // A closed player cannot be used again, so the field is cleared with it.
            player.close();
            player = null;
        }
    }

    // true switches music off: updateMusic starts new tracks only while musicOff is false.
    public static void setMusicOff(boolean off) {
        musicOff = off;
    }

    // The short pulse that confirms vibration was switched on.
    public static void vibrate(Display d) {
        // Display.vibrate returns false and does nothing on a device without a vibrator, so no
        // hasVibration check is needed.
        if (!vibrationOff) d.vibrate(200);
    }

    // Vibrates for ms milliseconds; count is always 1.
    public static void vibrate(Display d, int ms, int count) {
        if (!vibrationOff) d.vibrate(ms);
    }

    // MIDP 2.0: vibrate(0) returns false when there is no vibrator.
    public static boolean hasVibration(Display d) {
        // Passing 0 also stops any vibration in progress.
        return d.vibrate(0);
    }

    // The save is one record in record store "save".

    // Copies the saved record into buf; leaves buf as it is when there is none.
    public static void loadRecord(byte[] buf) {
        try {
            // With false a missing store throws, a RecordStoreException, so reading never creates
            // the store.
            RecordStore rs = RecordStore.openRecordStore("save", false);
            try {
                // Record ids start at 1, and the save is the only record added.
                byte[] record = rs.getRecord(1);
                // A longer record is cut to buf; a shorter one leaves the end of buf as it was.
                // getRecord gives null for an empty record.
                if (record != null) System.arraycopy(record, 0, buf, 0, Math.min(record.length, buf.length));
            } finally {
                // In finally, so every open is matched by a close even when getRecord throws.
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // no save yet
        }
    }

    public static void saveRecord(byte[] buf) {
        try {
            // true creates the store on the first save.
            RecordStore rs = RecordStore.openRecordStore("save", true);
            try {
                // The first addRecord in a new store takes id 1; later saves overwrite id 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buf, 0, buf.length);
                } else {
                    rs.setRecord(1, buf, 0, buf.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // the save is lost, as on a full store
        }
    }
}

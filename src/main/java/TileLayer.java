/**
 * Holds a grid of columns by rows short cells drawn from a tileset and records the layout in a
 * 30-slot state array. Slots 0-3 hold the constructor's sizes, 4-5 start at 0, 6-7 start at 1, 8-9
 * hold the grid's pixel size (20 columns of 16 pixels give 320), and 10-11 hold Integer.MAX_VALUE.
 */
public class TileLayer {
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    public int offsetX;
    public int offsetY;
    public int scaleX;
    public int scaleY;
    public int pixelWidth;
    public int pixelHeight;
    public Frames tileset;
    public short[] cells;
    public int[] state;

    public TileLayer(int columns, int rows, Frames tileset, int tileWidth, int tileHeight) {
        this.tileset = tileset;
        this.cells = new short[columns * rows];
        this.state = new int[30];
        this.state[0] = columns;
        this.state[1] = rows;
        this.state[2] = tileWidth;
        this.state[3] = tileHeight;
        this.state[4] = this.state[5] = 0;
        this.state[6] = this.state[7] = 1;
        this.state[8] = columns * tileWidth;
        this.state[9] = rows * tileHeight;
        this.state[10] = Integer.MAX_VALUE;
        this.state[11] = Integer.MAX_VALUE;
    }
}

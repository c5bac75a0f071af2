/*
 * Holds a grid of tile indices and draws the part of it near a given point. setTile stores an
 * index, and the first time an index is used it cuts that tile from AnimationTask's shared sheet
 * into a cached frame over a background colour. paint draws those frames for nonzero cells, offset
 * by the origin, so a tile must go through setTile before it can be painted.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap { // draws tiles

    public int rows;
    public int columns;
    public int originY;
    public int originX;
    private int[][] tiles;
    private int tileWidth;
    private int tileHeight;
    private boolean init;
    

    public TileMap(int columns, int rows, int tileWidth, int tileHeight)
    {	
        // The sheet must split evenly into tiles of the given size, or construction fails.
        if (AnimationTask.tilesImage.getWidth() % tileWidth != 0 || AnimationTask.tilesImage.getHeight() % tileHeight != 0) throw new IllegalArgumentException();
        this.columns = columns;
        this.rows = rows;
        this.tiles = new int[rows][columns];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.init = true;
    }

    public final void setTile(int column, int row, int tileIndex)
    {
        if (column < 0 || column >= this.columns || row < 0 || row >= this.rows) throw new IndexOutOfBoundsException();
        // Index 0 marks an empty cell and index n uses frame n-1, so tileCount itself is still
        // valid.
        if (tileIndex > AnimationTask.tileCount) throw new IndexOutOfBoundsException();
        
        this.tiles[row][column] = tileIndex;
        
        tileIndex--;
        if (tileIndex >= 0 && AnimationTask.tileFrames[tileIndex] == null)   // skip empty tiles and frames that have already been created
        {
        	try
        	{
                  AnimationTask.tileFrames[tileIndex] = Image.createImage(this.tileWidth, this.tileHeight);
                  Graphics g = AnimationTask.tileFrames[tileIndex].getGraphics();
                  g.setColor(0xBEDDF3);
                  g.fillRect(0, 0, 16, 16);
                  // Shifts the sheet so the wanted tile lands at the frame's corner; e.g. with 8
                  // tiles per row, index 10 is column 2, row 1, drawn at (-32, -16).
                  g.drawImage(AnimationTask.tilesImage, -((tileIndex) % AnimationTask.tilesPerRow) * 16, -((tileIndex) / AnimationTask.tilesPerRow) * 16, Graphics.LEFT | Graphics.TOP);
        	}
        	catch(Exception e)
        	{
        		System.out.println("ex while creating a frame of index" + tileIndex);
        	}
        }
    }


    public final void setOrigin(int x, int y)
    {
        this.originX = x;
        this.originY = y;
    }

    public final void paint(Graphics g, int x, int y)  // draw grid
    {
        if (g == null) throw new NullPointerException();

        int left, right, top, bottom;
        int tileIndex;
        if (init)
        {	
            // Turns the offset from the origin into the first tile column; e.g. x=40, originX=-8
            // gives (40+8)/16 = 3.
            left  = (x - originX)/16;
            top = (y - originY)/16;
            if (left < 0) left = 0;
            if (top < 0) top = 0;
            // only a block of 12 x 14 tiles is drawn
            right = left + 12;
            bottom = top + 14;
            if (right > this.columns) right = this.columns;
            if (bottom > this.rows) bottom = this.rows;

            for (int col = left; col < right; col++)
            {
                for (int row = top; row < bottom; row++)
                {
                    if ((tileIndex = tiles[row][col]) > 0) g.drawImage(AnimationTask.tileFrames[tileIndex-1], this.originX + col*16, this.originY + row*16, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
}

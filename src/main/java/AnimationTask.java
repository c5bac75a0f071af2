import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

/**
 * Runs every 75 ms from GameScreen.startLevel. The first run builds the current stage's tile
 * layers; every run then counts ticks, so ticks > 0 tells the story page that the stage is loaded.
 */
public final class AnimationTask extends TimerTask {

    /**
     * The shared tile sheet, loaded once: 16 x 16 tiles, one flat colour each. Tiles are 1 wall, 2
     * floor, 3 lift door and 4 ground.
     */
    public static Image tilesImage;
    public static int tilesPerRow;
    public static int tileCount;
    public static Image[] tileFrames;
    public volatile int ticks;
    private final TileMap[] layers;

    /**
     * Per stage, its layers as originX, originY, columns, rows. The mall gets one floor a layer,
     * the beaches one third of their width each, and the boss stage a single layer.
     */
    private static final int[][] mallLayers = {{0, 9, 80, 20}, {0, 329, 80, 20}, {0, 649, 80, 20}};
    private static final int[][][] stageLayers = {mallLayers, mallLayers,
            {{0, 0, 70, 14}, {1120, 0, 70, 14}, {2240, 0, 70, 14}},
            {{0, 0, 66, 14}, {1056, 0, 66, 14}, {2112, 0, 66, 14}},
            {{0, 0, 31, 14}}};
    /**
     * Per stage, blocks of one tile as x, y, width, height in px and the tile, drawn where
     * Enemy.setLevelLayout puts its platforms. The mall has side walls, floors whose tops are at y
     * 249, 569 and 889, and the lift doors of GameScreen.doorRects standing on them. The beaches'
     * ground fills the bottom of the view down to the platform at y 208; stage 3 adds the ledges
     * at y 176 with gaps between them.
     */
    private static final int[][] mall = {{0, 0, 16, 900, 1}, {1264, 0, 16, 944, 1}, {16, 249, 1248, 90, 2},
            {16, 569, 1248, 90, 2}, {16, 889, 1248, 90, 2}, {1184, 105, 48, 144, 3}, {1184, 425, 48, 144, 3},
            {1184, 745, 48, 144, 3}};
    private static final int[][][] stageBlocks = {mall, mall,
            {{0, 0, 16, 224, 1}, {3344, 0, 16, 208, 1}, {16, 192, 3344, 32, 4}},
            {{0, 0, 16, 224, 1}, {3136, 0, 16, 208, 1}, {16, 192, 896, 32, 4}, {896, 176, 208, 48, 4},
                    {1184, 176, 240, 48, 4}, {1504, 176, 240, 48, 4}, {1840, 176, 1056, 48, 4},
                    {3008, 176, 128, 48, 4}},
            {{0, 0, 16, 224, 1}, {480, 0, 16, 208, 1}, {16, 192, 480, 32, 4}}};

    public AnimationTask(TileMap[] layers) {
        this.layers = layers;
    }

    public void run() {
        if (ticks == 0) {
            try {
                loadLayers();
            } catch (IOException ex) {
                ex.printStackTrace();
                return;
            }
        }
        ticks++;
    }

    private void loadLayers() throws IOException {
        if (tilesImage == null) {
            tilesImage = Image.createImage("/tiles.png");
            tilesPerRow = tilesImage.getWidth() / 16;
            tileCount = tilesPerRow * (tilesImage.getHeight() / 16);
            tileFrames = new Image[tileCount];
        }
        int[][] bounds = stageLayers[GameScreen.stage];
        int[][] blocks = stageBlocks[GameScreen.stage];
        for (int i = 0; i < layers.length; i++) {
            TileMap layer = new TileMap(bounds[i][2], bounds[i][3], 16, 16);
            layer.setOrigin(bounds[i][0], bounds[i][1]);
            // A tile takes the last block that holds its top-left corner.
            for (int col = 0; col < layer.columns; col++) {
                for (int row = 0; row < layer.rows; row++) {
                    int x = layer.originX + col * 16;
                    int y = layer.originY + row * 16;
                    for (int b = 0; b < blocks.length; b++) {
                        if (x >= blocks[b][0] && x < blocks[b][0] + blocks[b][2] && y >= blocks[b][1]
                                && y < blocks[b][1] + blocks[b][3]) {
                            layer.setTile(col, row, blocks[b][4]);
                        }
                    }
                }
            }
            layers[i] = layer;
        }
    }
}

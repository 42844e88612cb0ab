/**
 * Keeps a scrolling view over a tile map and draws each frame of it. Callers set a target with
 * centerOn, scrollHorizontal, scrollVertical or focusTile. Each update moves scrollX and scrollY
 * toward that target and calls the map's addBlock and removeBlock when the cell at the view centre
 * changes. renderFrame applies any shake and copies the map from a wrapping offscreen tile buffer,
 * which redrawRegion refills only where new columns or rows come into view. It then builds a
 * depth-sorted list of map sprites, nearby fighters, the shot icon, trail points and the target
 * mark, and draws that list in order. init must run after construction and before any call that
 * reads the map, createBuffer must run before the first renderFrame, and much of the state is
 * static and shared with other classes.
 */
public final class SceneCamera {
   
    /**
     * Only stores the loop and clears the fade flag; the map, limits and draw arrays are set later
     * by init.
     */
    public SceneCamera(GameLoop main) {
        mainLoop = main;
        fading = false;
    }

    /**
     * Source of the tile map that init reads.
     */
    private GameLoop mainLoop;
    private TileMap map;
    private Fighter[] fighters;
    /**
     * Negative pixel offset that centres a map narrower than the board; 0 when the map is at least
     * as wide. renderFrame adds it to the view position, and isAtTarget treats a nonzero value as
     * "this axis does not scroll".
     */
    public int x;
    public int y;
    /**
     * Pixel position of the view's top-left corner inside the map, kept within 0..maxScrollX by
     * every scrolling method.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Largest scroll position: map size in pixels minus board size. For example, 40 columns and a
     * 240-pixel board give 320 - 240 = 80.
     */
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Scroll position that moveTowardTarget approaches, clamped to 0..max when set.
     */
    private int targetX;
    private int targetY;
    /**
     * Pixels moved per update. Only the magnitude is used when stepping, and 0 stops motion on
     * that axis.
     */
    public int speedX;
    public int speedY;
    /**
     * Centre cell most recently passed to map.addBlock, kept so the matching removeBlock can be
     * sent when the centre moves.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * Map cell (via map.toCellX/Y) under the board's centre pixel. renderFrame searches the 3 by 3
     * cells around it for fighters.
     */
    public static int tileX;
    public static int tileY;
    public Image2[] tileImages;
    /**
     * Column and row of each map sprite, parallel to spriteList. The list is kept ordered by row,
     * which renderFrame relies on for depth sorting.
     */
    public static byte[] spriteTileX;
    public static byte[] spriteTileY;
    public static AnimationCursor[] spriteList;
    /**
     * Pixel offset added to a map sprite's cell position for drawing and sorting; init sets it to
     * 0 horizontally and 8 vertically.
     */
    public static int spriteBaseX;
    public static int spriteBaseY;
    public static int spriteCount;
    /**
     * One entry per map cell, row-major, holding that cell's position in spriteList or -1 when the
     * cell has no sprite.
     */
    public static short[] spriteIndex;
    /**
     * Length of the current frame's draw list. drawTypes holds 0 for a map sprite, 1 for a
     * fighter, 2 for the shot icon, 3 for a trail point and 4 for the target mark, and drawIds
     * holds the index for that type. Both arrays hold 200 entries.
     */
    public int drawCount;
    private byte[] drawTypes;
    private byte[] drawIds;
    /**
     * True while black bars at the top and bottom of the board are growing, held, or shrinking.
     */
    public static boolean fading;
    /**
     * Current bar height in pixels, 0..8; fadeStep is the signed change per updateFade call.
     */
    public static int fadeHeight;
    public static int fadeStep;
    /**
     * Pixel positions of the five trail points, refilled by renderFrame and read back when drawing
     * and sorting type-3 entries.
     */
    public static int[] trailX;
    public static int[] trailY;
    public static AnimationCursor trailSprite;
    public static AnimationCursor markerOff;
    public static AnimationCursor markerOn;
    public static AnimationCursor[] targetSprites;
    public static int targetSpriteIndex;
    /**
     * Size of the offscreen tile buffer in pixels. createBuffer recomputes both as the board size
     * rounded down to whole tiles plus two tiles.
     */
    private static int bufferWidth = 256;
    private static int bufferHeight = 336;
    public static Image2 offscreenImage;
    public static Canvas offscreenGraphics;
    /**
     * When set, the next redrawRegion paints every visible tile instead of only newly exposed
     * ones.
     */
    public static boolean fullRedraw;
    /**
     * Column and row range last drawn into the offscreen buffer, compared by redrawRegion to find
     * what is new.
     */
    private static int drawnMinCol;
    private static int drawnMinRow;
    private static int drawnMaxCol;
    private static int drawnMaxRow;
    /**
     * Shake state: the maximum random jitter per axis, frames left, whether it runs until stopped,
     * whether it is active, and the scroll position it jitters around.
     */
    public static int shakeRangeX;
    public static int shakeRangeY;
    public static int shakeTimer;
    public static boolean shakeEndless;
    public static boolean shaking;
    public static int shakeBaseX;
    public static int shakeBaseY;

    /**
     * Drops the references to the tile images, sprite tables, draw list and offscreen buffer. init
     * and createBuffer must run again before the view can draw.
     */
    public final void controllerFree() {
        if(tileImages != null) {
            for(int index = 0; index < tileImages.length; index++)
                tileImages[index] = null;

            tileImages = null;
        }
        trailX = null;
        trailY = null;
        spriteTileX = null;
        spriteTileY = null;
        spriteList = null;
        spriteIndex = null;
        drawTypes = null;
        drawIds = null;
        offscreenImage = null;
        offscreenGraphics = null;
    }

    /**
     * Returns the unsigned byte (0..255) found after the first 25 bytes of a resource. It returns
     * -1 if opening, skipping or reading throws.
     */
    public static final int readHeaderByte(String path) {
        int value = -1;
        try
        {
            DataReader data = Platform.openResource(path);
            data.skip(25);
            value = data.readByte() & 0xff;
            data.close();
        }
        catch(Exception exception)
        {
            // an unreadable resource leaves -1
        }
        return value;
    }

    /**
     * One movement step per call; rendering is separate, in renderFrame.
     */
    public final void update() {
        moveTowardTarget();
    }

    /**
     * Aims the view so the given map pixel sits at the board centre. For example, with a 320-pixel
     * board, pixelY 500 and scrollY 0, the vertical delta is 500 - 160 - 0 = 340, which
     * scrollVertical then clamps to maxScrollY.
     */
    public final void centerOn(int pixelX, int pixelY, int speedX, int speedY) {
        scrollVertical((pixelY - (GameScreen.boardHeight >>> 1)) - scrollY, speedY);
        scrollHorizontal((pixelX - (GameScreen.boardWidth >>> 1)) - scrollX, speedX);
    }

    /**
     * A zero delta returns at once, leaving any earlier target and speed in place. Otherwise the
     * target is clamped to 0..maxScrollY, so a request past the map edge stops at the edge.
     */
    public final void scrollVertical(int deltaY, int speed) {
        if(deltaY == 0)
            return;
        targetY = scrollY + deltaY;
        if(targetY < 0)
            targetY = 0;
        else if(targetY > maxScrollY)
            targetY = maxScrollY;
        speedY = speed;
    }

    public final void scrollHorizontal(int deltaX, int speed) {
        if(deltaX == 0)
        {
            return;
        } else
        {
            targetX = scrollX + deltaX;
            if(targetX < 0)
                targetX = 0;
            else
            if(targetX > maxScrollX)
                targetX = maxScrollX;
            speedX = speed;
            return;
        }
    }

    /**
     * Returns the speed it stores so a call can be used inside an expression.
     */
    public final int setSpeedX(int speed) {
        speedX = speed;
        return speed;
    }

    public final int setSpeedY(int speed) {
        speedY = speed;
        return speed;
    }

    /**
     * Jumps the view at once, setting scroll and target together, so the given cell sits about
     * mid-board. Cells outside the map are ignored. halfSpan is the number of tiles from the left
     * edge to the centre: a 240-pixel board gives (232 >>> 4) + 1 = 15, so column 20 puts column 5
     * at the left edge (scrollX 40). Columns 15 and below snap to 0. When col + halfSpan reaches
     * the last column, the view snaps to maxScrollX. Rows work the same way.
     */
    public final void focusTile(int col, int row) {
        if(col < 0 || col >= map.mapWidth || row < 0 || row >= map.mapHeight)
            return;
        boolean atEdge = false;
        int first;
        int halfSpan;
        if((first = col - (halfSpan = ((GameScreen.boardWidth - 8) >>> 4) + 1)) < 0)
            first = 0;
        scrollX = first << 3;
        targetX = scrollX;
        if(first == 0)
        {
            atEdge = true;
            scrollX = (targetX = 0);
        }
        if(!atEdge)
        {
            int last;
            if((last = col + halfSpan) >= map.mapWidth)
                last = map.mapWidth - 1;
            if(last == map.mapWidth - 1)
                scrollX = (targetX = maxScrollX);
        }
        atEdge = false;
        if((first = row - (halfSpan = ((GameScreen.boardHeight - 8) >>> 4) + 1)) < 0)
            first = 0;
        scrollY = first << 3;
        targetY = scrollY;
        if(first == 0)
        {
            atEdge = true;
            scrollY = (targetY = 0);
        }
        if(!atEdge)
        {
            int last;
            if((last = row + halfSpan) >= map.mapHeight)
                last = map.mapHeight - 1;
            if(last == map.mapHeight - 1)
                scrollY = (targetY = maxScrollY);
        }
        // Same centre-cell bookkeeping as moveTowardTarget, so the map is told about the jump
        // immediately.
        tileX = map.toCellX(scrollX + (GameScreen.boardWidth >> 1) >> 3);
        tileY = map.toCellY(scrollY + (GameScreen.boardHeight >> 1) >> 3);
        if(tileX != lastTileX || tileY != lastTileY)
        {
            map.addBlock(tileX, tileY);
            map.removeBlock(lastTileX, lastTileY);
            lastTileX = tileX;
            lastTileY = tileY;
        }
    }

    /**
     * Reports arrival only on the axes that scroll. A nonzero x or y marks a map smaller than the
     * board on that axis, so that axis is ignored, and when both are nonzero the view counts as
     * arrived at once.
     */
    public final boolean isAtTarget() {
        if(x == 0 && y == 0)
        {
            if(scrollX == targetX && scrollY == targetY)
                return true;
        } else
        if(x == 0)
        {
            if(scrollX == targetX)
                return true;
        } else
        if(y == 0)
        {
            if(scrollY == targetY)
                return true;
        } else
        {
            return true;
        }
        return false;
    }

    /**
     * Reads the map and fighter pool, derives scroll limits and centring offsets, resets the view
     * to the top-left corner and registers its centre cell with the map. For example, a 20-column
     * map is 160 pixels wide; on a 240-pixel board x becomes -(120 - 80) = -40.
     */
    public final void init() {
        map = mainLoop.map;
        fighters = WorldState.objectPool;
        maxScrollX = (map.mapWidth * 8) - GameScreen.boardWidth;
        maxScrollY = (map.mapHeight * 8) - GameScreen.boardHeight;
        x = 0;
        if(map.mapWidth << 3 < GameScreen.boardWidth)
            x = -(GameScreen.boardWidth / 2 - ((map.mapWidth << 3) / 2));
        y = 0;
        if(map.mapHeight << 3 < GameScreen.boardHeight)
            y = -(GameScreen.boardHeight / 2 - ((map.mapHeight << 3) / 2));
        scrollX = 0;
        targetX = 0;
        scrollY = 0;
        targetY = 0;
        tileX = map.toCellX(scrollX + (GameScreen.boardWidth >> 1) >> 3);
        tileY = map.toCellY(scrollY + (GameScreen.boardHeight >> 1) >> 3);
        lastTileX = tileX;
        lastTileY = tileY;
        map.addBlock(tileX, tileY);
        // Draw-list capacity; each frame's visible sprites, fighters and markers must fit in 200
        // entries.
        drawTypes = new byte[200];
        drawIds = new byte[200];
        // initSprites reads cells through map.getTileId while map.tileIds is still set; the array
        // is dropped only afterwards.
        initSprites();
        for(int index = 0; index < map.tileIds.length; index++)
            map.tileIds[index] = null;

        map.tileIds = null;
        loadTrailSprite();
        loadMarkerSprites();
    }

    /**
     * For example, scrollX 10, targetX 25 and speedX 4 give steps of 4, 4 and 4 to reach 22; then
     * the remaining 3 is less than 4, so the last step is 3 and scrollX lands on 25. The result is
     * clamped to the scroll limits after each step.
     */
    private void moveTowardTarget() {
        int stepX = 0;
        int stepY = 0;
        if(scrollX != targetX && speedX != 0)
        {
            // The final step is shortened so the scroll lands exactly on the target rather than
            // overshooting. Both axes use the absolute speed because shaking can pass a negative
            // speed.
            if(Math.abs(scrollX - targetX) < Math.abs(speedX))
                stepX = targetX - scrollX;
            else
                stepX = targetX > scrollX ? Math.abs(speedX) : -Math.abs(speedX);
            scrollX += stepX;
            if(scrollX < 0)
                scrollX = 0;
            else
            if(scrollX > maxScrollX)
                scrollX = maxScrollX;
        }
        if(scrollY != targetY && speedY != 0)
        {
            if(Math.abs(scrollY - targetY) < Math.abs(speedY))
                stepY = targetY - scrollY;
            else
                stepY = targetY > scrollY ? Math.abs(speedY) : -Math.abs(speedY);
            scrollY += stepY;
            if(scrollY < 0)
                scrollY = 0;
            else
            if(scrollY > maxScrollY)
                scrollY = maxScrollY;
        }
        // The centre cell is recomputed only after a real move, and addBlock/removeBlock are sent
        // only when that cell differs from the last one, so a still view makes no map calls.
        if(stepX != 0 || stepY != 0)
        {
            tileX = map.toCellX(scrollX + (GameScreen.boardWidth >> 1) >> 3);
            tileY = map.toCellY(scrollY + (GameScreen.boardHeight >> 1) >> 3);
            if(tileX != lastTileX || tileY != lastTileY)
            {
                map.addBlock(tileX, tileY);
                map.removeBlock(lastTileX, lastTileY);
                lastTileX = tileX;
                lastTileY = tileY;
            }
        }
    }

    /**
     * Growing bars stay at full height, with fading still true, until startFade(false) shrinks
     * them.
     */
    public static final void startFade(boolean grow) {
        if(grow)
            fadeStep = 2;
        else
            fadeStep = -2;
        fading = true;
    }

    /**
     * Draws the bars straight onto the screen, so it has to be called after the frame's other
     * drawing. Growing from 0 gives 2, 4, 6, 8 and then stays at 8. Shrinking from 8 gives 6, 4,
     * 2, 0, and only reaching 0 clears fading.
     */
    public static final void updateFade() {
        fadeHeight += fadeStep;
        if(fadeStep > 0)
        {
            if(fadeHeight >= 8)
                fadeHeight = 8;
        } else
        if(fadeHeight <= 0)
        {
            fadeHeight = 0;
            fading = false;
        }
        GameScreen.screenGraphics.setColor(0);
        GameScreen.screenGraphics.fillRect(0, 0, GameScreen.boardWidth, fadeHeight);
        GameScreen.screenGraphics.fillRect(0, GameScreen.boardHeight - fadeHeight, GameScreen.boardWidth, fadeHeight);
    }

    /**
     * renderFrame fills the five trail slots each frame.
     */
    public static final void loadTrailSprite() {
        trailSprite = GameScreen.meshes.getFrame(244);
        trailX = new int[5];
        trailY = new int[5];
    }

    /**
     * renderFrame picks one of the three target frames through targetSpriteIndex, so that index
     * must stay within 0..2.
     */
    public static final void loadMarkerSprites() {
        markerOn = GameScreen.meshes.getFrame(442);
        markerOff = GameScreen.meshes.getFrame(448);
        targetSprites = new AnimationCursor[3];
        targetSprites[0] = GameScreen.meshes.getFrame(262, false);
        targetSprites[1] = GameScreen.meshes.getFrame(263, false);
        targetSprites[2] = GameScreen.meshes.getFrame(264, false);
    }

    /**
     * Turns a map pixel into a board pixel with the same scrollX + x shift that renderFrame uses
     * for the view.
     */
    public final void drawMarker(Canvas graphics, int px, int py, boolean active) {
        px -= (scrollX + x);
        py -= (scrollY + y);
        if(active)
            markerOn.drawFrame(graphics, px, py, 0);
        else
            markerOff.drawFrame(graphics, px, py, 0);
    }

    /**
     * Sizes the buffer one tile larger than the board on each side of each axis. For example, a
     * 240x320 board gives (30 + 2) * 8 = 256 by (40 + 2) * 8 = 336, so every column and row a view
     * can touch fits without wrapping onto itself. The buffer is cleared with the background and
     * marked for a full redraw.
     */
    public static final void createBuffer() {
        bufferHeight = ((GameScreen.boardHeight / 8 + 2) * 8);
        bufferWidth = ((GameScreen.boardWidth / 8 + 2) * 8);
        offscreenImage = Platform.createMutableImage(bufferWidth, bufferHeight);
        offscreenGraphics = offscreenImage.getGraphics();
        GameScreen.paintBackground(offscreenGraphics, false);
        fullRedraw = true;
    }

    /**
     * Finds the tile range under the view, clamped to the map, and brings the buffer up to date.
     * The view's pixels are then copied to the screen, in one to four pieces depending on whether
     * they cross the buffer's right and bottom edges.
     */
    public final void redrawRegion(int viewX, int viewY) {
        int minCol = viewX >> 3;
        int minRow = viewY >> 3;
        int maxCol = (viewX + GameScreen.boardWidth) - 1 >> 3;
        int maxRow = (viewY + GameScreen.boardHeight) - 1 >> 3;
        if(minCol < 0)
            minCol = 0;
        if(minRow < 0)
            minRow = 0;
        if(maxCol >= map.mapWidth)
            maxCol = map.mapWidth - 1;
        if(maxRow >= map.mapHeight)
            maxRow = map.mapHeight - 1;
        if(fullRedraw)
        {
            fullRedraw = false;
            drawTiles(minCol, minRow, maxCol, maxRow);
            drawnMinCol = minCol;
            drawnMinRow = minRow;
            drawnMaxCol = maxCol;
            drawnMaxRow = maxRow;
        } else
        {
            // only the columns and rows newly in view are drawn into the wrapping buffer
            if(drawnMinCol != minCol || drawnMaxCol != maxCol)
            {
                int fromCol;
                int toCol;
                if(drawnMinCol < minCol || drawnMaxCol < maxCol)
                {
                    fromCol = drawnMaxCol + 1;
                    toCol = maxCol;
                } else
                {
                    fromCol = minCol;
                    toCol = drawnMinCol - 1;
                }
                drawTiles(fromCol, minRow, toCol, maxRow);
                drawnMinCol = minCol;
                drawnMaxCol = maxCol;
            }
            if(drawnMinRow != minRow || drawnMaxRow != maxRow)
            {
                int fromRow;
                int toRow;
                if(drawnMinRow < minRow || drawnMaxRow < maxRow)
                {
                    fromRow = drawnMaxRow + 1;
                    toRow = maxRow;
                } else
                {
                    fromRow = minRow;
                    toRow = drawnMinRow - 1;
                }
                drawTiles(minCol, fromRow, maxCol, toRow);
                drawnMinRow = minRow;
                drawnMaxRow = maxRow;
            }
        }
        // Buffer coordinates repeat every bufferWidth and bufferHeight pixels. wrapX is where the
        // view's right edge lands in the buffer; if it is not to the right of srcX, the view
        // crosses the buffer's right edge. For example, bufferWidth 256, boardWidth 240 and viewX
        // 100 give srcX 100 and wrapX 84. That yields a 156-pixel piece from buffer x 100 and an
        // 84-pixel piece from buffer x 0, placed at screen x 156.
        int srcX = viewX % bufferWidth;
        int srcY = viewY % bufferHeight;
        int wrapX = (viewX + GameScreen.boardWidth) % bufferWidth;
        int wrapY = (viewY + GameScreen.boardHeight) % bufferHeight;
        if(wrapX > srcX)
        {
            if(wrapY > srcY)
            {
                drawBufferRegion(srcX, srcY, GameScreen.boardWidth, GameScreen.boardHeight, 0, 0);
            } else
            {
                drawBufferRegion(srcX, srcY, GameScreen.boardWidth, GameScreen.boardHeight - wrapY, 0, 0);
                drawBufferRegion(srcX, 0, GameScreen.boardWidth, wrapY, 0, 0 + GameScreen.boardHeight - wrapY);
            }
        } else
        if(wrapY > srcY)
        {
            drawBufferRegion(srcX, srcY, GameScreen.boardWidth - wrapX, GameScreen.boardHeight, 0, 0);
            drawBufferRegion(0, srcY, wrapX, GameScreen.boardHeight, GameScreen.boardWidth - wrapX, 0);
        } else
        {
            drawBufferRegion(srcX, srcY, GameScreen.boardWidth - wrapX, GameScreen.boardHeight - wrapY, 0, 0);
            drawBufferRegion(srcX, 0, GameScreen.boardWidth - wrapX, wrapY, 0, 0 + GameScreen.boardHeight - wrapY);
            drawBufferRegion(0, srcY, wrapX, GameScreen.boardHeight - wrapY, GameScreen.boardWidth - wrapX, 0);
            drawBufferRegion(0, 0, wrapX, wrapY, GameScreen.boardWidth - wrapX, 0 + GameScreen.boardHeight - wrapY);
        }
    }

    /**
     * Paints map cells into the wrapping buffer at (column * 8, row * 8) modulo the buffer size.
     * The low byte of a cell is the tile number: 0 gives a black square and n draws tileImages[n -
     * 1]. tileImages must therefore hold every tile the map uses before this runs.
     */
    public final void drawTiles(int minCol, int minRow, int maxCol, int maxRow) {
        int drawY = (minRow << 3) % bufferHeight;
        int startX = (minCol << 3) % bufferWidth;
        for(int row = minRow; row <= maxRow; row++)
        {
            int drawX = startX;
            int cell;
            for(int col = minCol; col <= maxCol; col++)
            {
                int tile = (cell = map.tileData[row][col]) & 0xff;
                if(tile != 0)
                {
                    tile--;
                    // the two top bits of a cell select the tile's transform
                    int transform;
                    // Both bits give 1, only the top bit gives 2 and only the next bit gives 3.
                    // The value is passed straight to drawRegion, and 0 uses a plain drawImage.
                    if((cell & 0xc0000000) == 0xc0000000)
                        transform = 1;
                    else
                    if((cell & 0x80000000) != 0)
                        transform = 2;
                    else
                    if((cell & 0x40000000) != 0)
                        transform = 3;
                    else
                        transform = 0;
                    if(transform == 0)
                        offscreenGraphics.drawImage(tileImages[tile], drawX, drawY, 0);
                    else
                        offscreenGraphics.drawRegion(tileImages[tile], 0, 0, 8, 8, transform, drawX, drawY, 0);
                } else
                {
                    offscreenGraphics.setColor(0);
                    offscreenGraphics.fillRect(drawX, drawY, 8, 8);
                }
                // A single subtraction is enough to wrap because positions move by 8 and both
                // buffer sizes are multiples of 8.
                drawX += 8;
                if(drawX >= bufferWidth)
                    drawX -= bufferWidth;
            }

            drawY += 8;
            if(drawY >= bufferHeight)
                drawY -= bufferHeight;
        }

    }

    /**
     * Clips the screen to the destination rectangle and draws the whole buffer offset so buffer
     * point (srcX, srcY) lands on (destX, destY). The clip is left set, so later drawing must
     * reset it.
     */
    public static final void drawBufferRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        GameScreen.screenGraphics.setClip(destX, destY, width, height);
        GameScreen.screenGraphics.drawImage(offscreenImage, destX - srcX, destY - srcY, 0);
    }

    /**
     * Depth adjustment added to a fighter's y when sorting the draw list; listed types sort 8
     * pixels earlier or later, all others use 0.
     */
    public static final int getSpriteOffset(int type) {
        switch(type)
        {
            default:
                return 0;

            case 25:
            case 26:
                return -8;

            case 41:
                return 8;

            case 4:
                return -8;

            case 14:
            case 46:
                return -8;
        }
    }

    /**
     * Draws one frame: shake jitter, tiles, then every visible item in ascending depth. Each
     * insertion keeps drawTypes and drawIds sorted by their y key, so later entries draw over
     * earlier ones.
     */
    public final void renderFrame() {
        // The view is captured before shaking changes scroll, so the jitter shows only after the
        // next update moves to the new target.
        int viewX = scrollX;
        int viewY = scrollY;
        if(shaking)
        {
            // Each frame restarts from the shake base and aims at base plus a random shift, with
            // the shift as speed, so one update covers it in a single step. A shift of 0 returns
            // early and leaves the view on the base. When the timer reaches -1 the frame still
            // jitters and then stops, so duration 2 runs for 4 frames.
            int shift = GameScreen.randomRange(-shakeRangeX, shakeRangeX);
            scrollX = shakeBaseX;
            scrollHorizontal(shift, shift);
            shift = GameScreen.randomRange(-shakeRangeY, shakeRangeY);
            scrollY = shakeBaseY;
            scrollVertical(shift, shift);
            if(!shakeEndless && shakeTimer < 0)
                stopShake();
            shakeTimer--;
        }
        // A map smaller than the board is drawn at a shifted view, so the background must repaint
        // the uncovered margin every frame.
        if(x != 0 || y != 0)
        {
            viewX += x;
            viewY += y;
            GameScreen.screenGraphics.setClip(0, 0, GameScreen.boardWidth, GameScreen.boardHeight);
            GameScreen.paintBackground(GameScreen.screenGraphics, false);
        }
        redrawRegion(viewX, viewY);
        // drawBufferRegion left the clip on its last piece; sprites need the full board.
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.boardWidth, GameScreen.boardHeight);
        // Fighters are gathered only from the 3 by 3 cells around the centre cell.
        int minCol = tileX - 1;
        int minRow = tileY - 1;
        int maxCol = tileX + 1;
        int maxRow = tileY + 1;
        drawCount = 0;
        int index;
        // spriteTileY is in ascending order, so the visible map sprites enter the list already
        // sorted by depth and form the base the later binary insertions rely on.
        for(index = 0; index < spriteCount; index++)
            if(!isOffScreen(GameScreen.meshes.frameBounds[spriteList[index].sequence], (spriteTileX[index] << 3) + spriteBaseX, (spriteTileY[index] << 3) + spriteBaseY))
                drawIds[drawCount++] = (byte)index;

        // mark every visible map sprite as type 0 by doubling copies
        drawTypes[0] = 0;
        // For example, drawCount 5 copies 1 entry (2 filled), then 2 (4 filled), then only 1,
        // because doubling would pass 5.
        int filled = 1;
        while(filled < drawCount) 
        {
            int length = filled;
            if(filled << 1 > drawCount)
                length = drawCount - filled;
            System.arraycopy(drawTypes, 0, drawTypes, filled, length);
            filled <<= 1;
        }
        for(int row = minRow; row <= maxRow; row++)
        {
            for(int col = minCol; col <= maxCol; col++)
            {
                // Walks the cell's chain through map.getNextInCell until the id is not positive.
                // Fighters with flag 0x40, with no current frame, or outside the view are passed
                // over.
                for(int id = map.getCellHead(col, row); id > 0;)
                {
                    Fighter fighter;
                    if(((fighter = fighters[id]).flags & 0x40) != 0)
                    {
                        id = map.getNextInCell(id);
                    } else
                    {
                        int fighterY = (fighter.gridY << 3) + fighter.offsetY;
                        AnimationCursor animationcursor = fighter.currentFrame();
                        if(animationcursor == null)
                        {
                            id = map.getNextInCell(id);
                        } else
                        {
                            short bounds[] = GameScreen.meshes.frameBounds[animationcursor.sequence];
                            int fighterX = (fighter.gridX << 3) + fighter.offsetX;
                            if(isOffScreen(bounds, fighterX, fighterY))
                            {
                                id = map.getNextInCell(id);
                            } else
                            {
                                int sortY = fighterY + getSpriteOffset(fighter.type);
                                // binary search for the insertion point by depth
                                int low = 0;
                                int high;
                                // Equal keys move right, so a new item lands after existing items
                                // of the same depth and draws over them. On exit high is low - 1,
                                // and high++ gives the insertion slot. For example, keys [8, 16,
                                // 16, 24] and a new key 16 give slot 3.
                                for(high = drawCount - 1; low <= high;)
                                {
                                    int mid;
                                    int midY;
                                    if(drawTypes[mid = (high + low) >> 1] == 1)
                                    {
                                        Fighter other = fighters[drawIds[mid] & 0xff];
                                        midY = (other.gridY << 3) + other.offsetY + getSpriteOffset(other.type);
                                    } else
                                        midY = (spriteTileY[drawIds[mid] & 0xff] << 3) + spriteBaseY;
                                    if(sortY < midY)
                                        high = mid - 1;
                                    else
                                        low = mid + 1;
                                }

                                high++;
                                // Shifts the tail one slot right to open the insertion slot; the
                                // list is bounded by the 200-entry arrays.
                                for(int move = drawCount - 1; move >= high; move--)
                                {
                                    drawTypes[move + 1] = drawTypes[move];
                                    drawIds[move + 1] = drawIds[move];
                                }

                                drawTypes[high] = 1;
                                drawIds[high] = (byte)id;
                                drawCount++;
                                id = map.getNextInCell(id);
                            }
                        }
                    }
                }

            }

        }

        // Shot coordinates are kept 256 times finer than pixels, so >> 8 gives pixels. The list
        // holds only types 0 and 1 here, which is why only those two keys are read.
        if(GameScreen.shotState != -1)
        {
            int cursorY = GameScreen.shotY >> 8;
            AnimationCursor cursor = GameScreen.shotIcons[GameScreen.shotState];
            short cursorBounds[] = GameScreen.meshes.frameBounds[cursor.sequence];
            if(!isOffScreen(cursorBounds, GameScreen.shotX >> 8, cursorY))
            {
                int low = 0;
                int high;
                for(high = drawCount - 1; low <= high;)
                {
                    int mid;
                    int midY;
                    if(drawTypes[mid = (high + low) >> 1] == 1)
                    {
                        Fighter other = fighters[drawIds[mid] & 0xff];
                        midY = (other.gridY << 3) + other.offsetY + getSpriteOffset(other.type);
                    } else
                        midY = (spriteTileY[drawIds[mid] & 0xff] << 3) + spriteBaseY;
                    if(cursorY < midY)
                        high = mid - 1;
                    else
                        low = mid + 1;
                }

                high++;
                for(int move = drawCount - 1; move >= high; move--)
                {
                    drawTypes[move + 1] = drawTypes[move];
                    drawIds[move + 1] = drawIds[move];
                }

                drawTypes[high] = 2;
                drawIds[high] = 0;
                drawCount++;
            }
        }
        // Places five points evenly between the partner and the last object by dividing the gap
        // into sixths. For example, partner (0, 0) and object (60, 30) give steps of 10 and 5 and
        // points (10, 5) through (50, 25). Division truncates toward zero. Every point is stored
        // even if it is off screen, because drawing and later sorting read trailY.
        if(WorldState.lastObject != null)
        {
            int pointX = WorldState.lastObject.partner.getPixelX();
            int pointY = WorldState.lastObject.partner.getPixelY();
            int stepX = (WorldState.lastObject.getPixelX() - pointX) / 6;
            int stepY = (WorldState.lastObject.getPixelY() - pointY) / 6;
            for(index = 0; index < 5; index++)
            {
                pointX += stepX;
                pointY += stepY;
                trailX[index] = pointX;
                trailY[index] = pointY;
                AnimationCursor trail = trailSprite;
                short trailBounds[] = GameScreen.meshes.frameBounds[trail.sequence];
                if(!isOffScreen(trailBounds, pointX, pointY))
                {
                    int low = 0;
                    int high;
                    for(high = drawCount - 1; low <= high;)
                    {
                        int mid;
                        int midY;
                        if(drawTypes[mid = (high + low) >> 1] == 1)
                        {
                            Fighter other = fighters[drawIds[mid] & 0xff];
                            midY = (other.gridY << 3) + other.offsetY + getSpriteOffset(other.type);
                        } else
                        if(drawTypes[mid] == 0)
                            midY = (spriteTileY[drawIds[mid] & 0xff] << 3) + spriteBaseY;
                        else
                        if(drawTypes[mid] == 2)
                            midY = GameScreen.shotY >> 8;
                        else
                            midY = trailY[drawIds[mid] & 0xff];
                        if(pointY < midY)
                            high = mid - 1;
                        else
                            low = mid + 1;
                    }

                    high++;
                    for(int move = drawCount - 1; move >= high; move--)
                    {
                        drawTypes[move + 1] = drawTypes[move];
                        drawIds[move + 1] = drawIds[move];
                    }

                    drawTypes[high] = 3;
                    drawIds[high] = (byte)index;
                    drawCount++;
                }
            }

        }
        // Map target coordinates also carry 8 fractional bits. The mark is inserted last, so any
        // type other than 1, 0 or 2 met during the search is a trail point.
        if(MapController.targetX >= 0 && MapController.targetY >= 0)
        {
            int markY = MapController.targetY >> 8;
            AnimationCursor mark = targetSprites[targetSpriteIndex];
            short markBounds[] = GameScreen.meshes.frameBounds[mark.sequence];
            if(!isOffScreen(markBounds, MapController.targetX >> 8, markY))
            {
                int low = 0;
                int high;
                for(high = drawCount - 1; low <= high;)
                {
                    int mid;
                    int midY;
                    if(drawTypes[mid = (high + low) >> 1] == 1)
                    {
                        Fighter other = fighters[drawIds[mid] & 0xff];
                        midY = (other.gridY << 3) + other.offsetY + getSpriteOffset(other.type);
                    } else
                    if(drawTypes[mid] == 0)
                        midY = (spriteTileY[drawIds[mid] & 0xff] << 3) + spriteBaseY;
                    else
                    if(drawTypes[mid] == 2)
                        midY = GameScreen.shotY >> 8;
                    else
                        midY = trailY[drawIds[mid] & 0xff];
                    if(markY < midY)
                        high = mid - 1;
                    else
                        low = mid + 1;
                }

                high++;
                for(int move = drawCount - 1; move >= high; move--)
                {
                    drawTypes[move + 1] = drawTypes[move];
                    drawIds[move + 1] = drawIds[move];
                }

                drawTypes[high] = 4;
                drawIds[high] = (byte)index;
                drawCount++;
            }
        }
        // A fighter facing direction 3 uses direction 1's frames mirrored with flip 1. A direction
        // beyond the frame row falls back to 0, and a frameIndex past the table draws nothing. Any
        // type not matched here, meaning 4, is the target mark, drawn at MapController's position.
        for(int slot = 0; slot < drawCount; slot++)
            if(drawTypes[slot] == 1)
            {
                Fighter fighter;
                byte direction;
                int flip;
                if((fighter = fighters[drawIds[slot] & 0xff]).defaultDirection == 3)
                {
                    direction = 1;
                    flip = 1;
                } else
                {
                    direction = fighter.defaultDirection;
                    flip = 0;
                }
                AnimationCursor frame;
                if(fighter.frameIndex < fighter.frames.length) 
                {
                    if(direction > fighter.frames[fighter.frameIndex].length - 1)
                        direction = 0;
                    frame = fighter.frames[fighter.frameIndex][direction];
                } else
                {
                    frame = null;
                }
                if(frame != null)
                {
                    int drawX = ((fighter.gridX << 3) - viewX) + fighter.offsetX;
                    int drawY = ((fighter.gridY << 3) - viewY) + fighter.offsetY;
                    // odd positive hitBlink values skip drawing, making the fighter blink
                    if(fighter.hitBlink <= 0 || (fighter.hitBlink & 1) == 0)
                        frame.drawFrame(GameScreen.screenGraphics, drawX, drawY, flip);
                }
            } else
            if(drawTypes[slot] == 0)
            {
                int sprite = drawIds[slot] & 0xff;
                spriteList[sprite].drawFrame(GameScreen.screenGraphics, (spriteTileX[sprite] << 3) + spriteBaseX - viewX, (spriteTileY[sprite] << 3) + spriteBaseY - viewY, 0);
            } else
            if(drawTypes[slot] == 2)
            {
                GameScreen.shotIcons[GameScreen.shotState].drawFrame(GameScreen.screenGraphics, (GameScreen.shotX >> 8) - viewX, (GameScreen.shotY >> 8) - viewY, 0);
            } else
            if(drawTypes[slot] == 3)
            {
                int point = drawIds[slot] & 0xff;
                trailSprite.drawFrame(GameScreen.screenGraphics, trailX[point] - viewX, trailY[point] - viewY, 0);
            } else
            {
                targetSprites[targetSpriteIndex].drawFrame(GameScreen.screenGraphics, (MapController.targetX >> 8) - viewX, (MapController.targetY >> 8) - viewY, 0);
            }

        if(GameScreen.currentLevel == 3)
            if(GameScreen.screenWidth <= 240)
            {
                GameScreen.screenGraphics.setColor(0);
                GameScreen.screenGraphics.fillRect(167, 0, 100, 272);
            }
    }

    /**
     * bounds holds the frame's left, top, right and bottom offsets from its anchor point. The item
     * is off screen when its right or bottom edge lies before the view or its left or top edge
     * lies at or past the view's far side. Only scrollX and scrollY are compared, without the x
     * and y centring offsets.
     */
    public final boolean isOffScreen(short bounds[], int px, int py) {
        return (bounds[2] + px < scrollX || bounds[3] + py < scrollY || bounds[0] + px >= scrollX + GameScreen.boardWidth || bounds[1] + py >= scrollY + GameScreen.boardHeight);
    }

    /**
     * Advances animations separately from drawing, so off-screen items keep time. Pool objects
     * from index 1 with nonzero subState advance the frame that renderFrame would pick, using the
     * same direction fallback, and every map sprite advances too.
     */
    public static final void tickSprites() {
        int count = WorldState.objectPool.length;
        for(int index = 1; index < count; index++)
            if(WorldState.objectPool[index].subState != 0)
            {
                byte direction;
                if(WorldState.objectPool[index].defaultDirection == 3)
                    direction = 1;
                else
                    direction = WorldState.objectPool[index].defaultDirection;
                AnimationCursor animationcursor;
                if(WorldState.objectPool[index].frameIndex < WorldState.objectPool[index].frames.length) 
                {
                    if(direction > WorldState.objectPool[index].frames[WorldState.objectPool[index].frameIndex].length - 1)
                        direction = 0;
                    animationcursor = WorldState.objectPool[index].frames[WorldState.objectPool[index].frameIndex][direction];
                } else
                {
                    animationcursor = null;
                }
                if(animationcursor != null)
                    animationcursor.advance();
            }

        for(int index = 0; index < spriteCount; index++)
            spriteList[index].advance();

    }

    /**
     * The base is the current scroll, so the jitter stays around where the view was when the shake
     * began. Duration 0 stops shaking and vibration, a negative duration runs until stopShake with
     * the largest vibration length, and a positive one counts frames.
     */
    public final void startShake(int duration, int rangeX, int rangeY) {
        shakeBaseX = scrollX;
        shakeBaseY = scrollY;
        if(duration == 0)
        {
            shaking = false;
            GameScreen.vibrate(0);
            return;
        }
        if(duration < 0)
        {
            shakeEndless = true;
            GameScreen.vibrate(0x7fffffff);
        } else
        {
            shakeEndless = false;
            shakeTimer = duration;
            // The phone vibrates for the duration times 50 milliseconds.
            GameScreen.vibrate(duration * 50);
        }
        shaking = true;
        shakeRangeX = rangeX;
        shakeRangeY = rangeY;
    }

    /**
     * Ends any shake at once and stops vibration; scroll stays wherever the last jitter step moved
     * it.
     */
    public final void stopShake() {
        shaking = false;
        shakeEndless = false;
        GameScreen.vibrate(0);
    }

    /**
     * Values are read from the command's fields and passed through unchanged, and an unmatched
     * kind does nothing.
     */
    public final void handleCommand(PackedId command) {
        int kind = command.getLowBits();
        // The command kind is tested as distinct values, not as combined flags. For kind 16,
        // valueB is the duration and valueC and valueD the shake range in x and y.
        if(kind == 8)
        {
            GameScreen.showDialog(1, null, GameScreen.getLevelText(command.valueC), command.valueB, -1);
            GameScreen.enqueueSound((byte)21, (byte)1);
        } else
        if(kind == 64)
        {
            GameScreen.showDialog(0, GameScreen.getLevelText(command.valueB), GameScreen.getLevelText(command.valueC), -1, -1);
            GameScreen.enqueueSound((byte)4, (byte)1);
        } else
        if(kind == 1)
            GameScreen.showMessage(GameScreen.getLevelText(command.valueB));
        else
        if(kind == 32)
            GameScreen.setParticleType(command.valueB);
        else
        if(kind == 16)
            startShake(command.valueB, command.valueC, command.valueD);
    }

    /**
     * Scans the map row by row and gives each cell with a nonzero tile id a looping animation,
     * frame id minus one, so the list comes out sorted by row and then column. Every cell index
     * starts at -1 and is set only where a sprite is made. The tables hold 256 sprites.
     */
    public final void initSprites() {
        spriteTileX = new byte[256];
        spriteTileY = new byte[256];
        spriteList = new AnimationCursor[256];
        spriteIndex = new short[map.mapWidth * map.mapHeight];
        spriteCount = 0;
        spriteBaseX = 0;
        spriteBaseY = 8;
        for(int row = 0; row < map.mapHeight; row++)
        {
            for(int col = 0; col < map.mapWidth; col++)
                spriteIndex[(row * map.mapWidth) + col] = -1;

        }

        for(int row = 0; row < map.mapHeight; row++)
        {
            for(int col = 0; col < map.mapWidth; col++)
            {
                int tileId;
                if((tileId = map.getTileId(col, row)) != 0)
                {
                    spriteTileX[spriteCount] = (byte)col;
                    spriteTileY[spriteCount] = (byte)row;
                    spriteList[spriteCount] = GameScreen.meshes.getFrame(tileId - 1);
                    spriteList[spriteCount].setLooping(true);
                    spriteIndex[(row * map.mapWidth) + col] = (short)spriteCount;
                    spriteCount++;
                }
            }

        }

    }

    /**
     * Adds an animated sprite to an empty map cell and returns its list position, or -1 if the
     * list is at 255, the cell is outside the map or it already has one. The returned position can
     * change when later sprites are inserted.
     */
    public final int addSprite(int col, int row, int animationId, boolean looping, boolean forward) {
        if(spriteCount >= 255)
            return -1;
        if(col < 0 || row < 0 || col >= map.mapWidth || row >= map.mapHeight)
            return -1;
        int cell = (row * map.mapWidth) + col;
        if(spriteIndex[cell] >= 0)
            return -1;
        int spriteRow = row;
        int pos = 0;
        // Finds the first sprite on a later row, so the new one goes after all sprites on rows up
        // to its own and row order holds. For example, rows [2, 5, 5, 9] and a new row 5 give
        // position 3.
        for(pos = 0; pos < spriteCount && spriteRow >= spriteTileY[pos]; pos++);
        int move = spriteCount - 1;
        for(move = spriteCount - 1; move >= pos; move--)
        {
            spriteTileX[move + 1] = spriteTileX[move];
            spriteTileY[move + 1] = spriteTileY[move];
            spriteList[move + 1] = spriteList[move];
        }

        spriteTileX[pos] = (byte)col;
        spriteTileY[pos] = (byte)row;
        spriteList[pos] = GameScreen.meshes.getFrame(animationId);
        spriteList[pos].setLooping(looping);
        // Forward starts at frame 0; otherwise the animation runs in reverse from its last frame.
        if(forward)
        {
            spriteList[pos].clearReverse();
            spriteList[pos].setFrameIndex(0);
        } else
        {
            spriteList[pos].setReverse();
            spriteList[pos].setFrameIndex(spriteList[pos].getFrameCount() - 1);
        }
        // Every cell pointing at or beyond the insertion point moves up by one to follow the
        // shifted entries; the new cell is set only afterwards so it is not bumped.
        for(int index = 0; index < spriteIndex.length; index++)
            if(spriteIndex[index] >= pos)
                spriteIndex[index]++;

        spriteIndex[cell] = (short)pos;
        spriteCount++;
        return pos;
    }

    /**
     * Swaps the animation of the sprite already at the cell, keeping its list position and row
     * order, and returns that position or -1 if the cell has none. The start frame and direction
     * follow the same rule as addSprite.
     */
    public final int replaceSprite(int col, int row, int animationId, boolean looping, boolean forward) {
        if(spriteCount < 1)
            return -1;
        int cell = (row * map.mapWidth) + col;
        int pos;
        if((pos = spriteIndex[cell]) < 0 || pos >= spriteCount)
        {
            return -1;
        } else
        {
            spriteList[pos] = GameScreen.meshes.getFrame(animationId);
            spriteList[pos].setLooping(looping);
            if(forward)
            {
                spriteList[pos].clearReverse();
                spriteList[pos].setFrameIndex(0);
            } else
            {
                spriteList[pos].setReverse();
                spriteList[pos].setFrameIndex(spriteList[pos].getFrameCount() - 1);
            }
            return pos;
        }
    }


}

/*
 * Runs a board of falling four-cell pieces for a MIDP GameCanvas. Pieces move in pixel steps and
 * lock into a grid of tile offsets, full rows are swept away with a spark animation, and random
 * bonus items change the fall speed, the score or the countdown. setup sizes everything from the
 * tile image and the canvas and has to run first; update and drawPlayfield do nothing before it.
 * Each frame update stores the key states, finishes any row clear and calls moveBlock, which tests
 * the piece against grid and, once it locks, calls prepareRowClear and createBlock for the next
 * piece. drawPlayfield, drawBoard and drawMessage render this shared state, and drawPlayfield also
 * advances the bonus animation and applies a bonus the piece touches.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Piece cells, the bonus and the clearing row are kept in board pixels with (0, 0) at the board's
 * top-left; drawing adds offsetX, offsetY and baseOffsetY. grid is indexed [row][column].
 */
final class PlayField {

    /**
     * Seven shapes, each with four orientations of four cells. Entries 4 * rotation to 4 *
     * rotation + 3 hold the column offsets, in tiles, of one orientation. Shape 0 spans columns 0
     * to 3 in orientations 1 and 3, which is why rotateBlock pulls it back two tiles at the right
     * wall.
     */
    private static final int[][] shapeX = {
        {0, 0, 0, 0, 0, 1, 2, 3,   0, 0, 0, 0, 0, 1, 2, 3}, 
        {0, 1, 1, 0, 0, 1, 1, 0,   0, 1, 1, 0, 0, 1, 1, 0},
        {0, 0, 0, 1, 0, 1, 2, 2,   0, 1, 1, 1, 0, 1, 2, 0}, 
        {1, 1, 1, 0, 0, 1, 2, 2,   0, 0, 0, 1, 0, 1, 2, 0}, 
        {0, 0, 0, 1, 0, 1, 2, 1,   1, 0, 1, 1, 0, 1, 2, 1},
        {0, 0, 1, 1, 0, 1, 1, 2,   0, 0, 1, 1, 0, 1, 1, 2},
        {1, 0, 1, 0, 2, 1, 1, 0,   1, 0, 1, 0, 2, 1, 1, 0}};

    /**
     * Row offsets laid out the same way as shapeX. createBlock and the preview read only the first
     * four entries, orientation 0.
     */
    private static final int[][] shapeY = {
        {0, 1, 2, 3,   0, 0, 0, 0,   0, 1, 2, 3,   0, 0, 0, 0},
        {0, 0, 1, 1,   0, 0, 1, 1,   0, 0, 1, 1,   0, 0, 1, 1}, 
        {0, 1, 2, 2,   2, 2, 2, 1,   0, 0, 1, 2,   1, 1, 1, 2}, 
        {0, 1, 2, 2,   1, 1, 1, 2,   0, 1, 2, 0,   2, 2, 2, 1}, 
        {0, 1, 2, 1,   1, 1, 1, 0,   0, 1, 2, 1,   1, 1, 1, 2}, 
        {0, 1, 1, 2,   1, 1, 0, 0,   0, 1, 1, 2,   1, 1, 0, 0},
        {0, 1, 1, 2,   1, 1, 0, 0,   0, 1, 1, 2,   1, 1, 0, 0}};

    /**
     * One (x, y) tile shift per orientation, at 2 * rotation and 2 * rotation + 1, added to every
     * cell by rotateBlock. For shape 0, orientation 1 shifts by (-1, 2), so its four-wide row
     * lands one column left and two rows down from baseX, baseY.
     */
    private static final int[][] kickOffsets = {
        {0, 0, -1, 2, 0, 0, -1, 2},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0, 0}, 
        {0, 0, -1, 0, -1, 0, -1, 0},
        {0, 0, 0, 0, 0, 0, 0, 0}, 
        {0, 0, 0, 0, 0, 0, 0, 0}};
    private GameCanvas canvas;
    private int anchorFlags;
    /**
     * Set by createBlock; update keeps it set only while keyRotate stays held, and the fast drop
     * waits until it clears.
     */
    private boolean spawning;
    private boolean sliding;
    private boolean initialized;
    private Image tileImage;
    private Image sidePanelImage;
    private Image bonusImage0;
    private Image bonusImage1;
    private Image bonusImage2;
    private Image bonusImage3;
    private Image floorImage;
    private int randomSeed;
    private int viewWidth;
    private int boardBottom;
    private int boardWidth;
    private int boardHeight;
    private int offsetX;
    private int offsetY;
    private int offsetTop;
    private int columnCount;
    private int rowCount;
    private int shapeIndex;
    private int fallSpeed;
    private int fallInterval;
    private int slideStep;
    private int speedChange;
    private int bonusTicks;
    private int bonusFrames;
    private int bonusFrame;
    private int speedChangeTicks;
    private int bonusType;
    private boolean hasBonusImage0;
    private boolean hasBonusImage1;
    private boolean hasBonusImage2;
    private boolean hasBonusImage3;
    private int tileSize;
    private int pieceRows;
    /**
     * Pixel offset of the piece's tile in the tile strip, shape index times tileSize; also the
     * value written into grid when the piece locks.
     */
    private int tileOffset;
    private int sweepDirection;
    /**
     * Per-column countdown for the clear sweep. A column's cell in the clearing row disappears
     * once its value drops below 10, and its sparks are drawn while the value is 0 to 9.
     */
    private int columnFlash[];
    private int clearRowY;
    private int clearTimer;
    private int clearTimerMax;
    /**
     * Vertical pixels to apply in the current moveBlock call; moveBlock sets it back to 0 at the
     * end of each call it runs.
     */
    private int fallOffset;
    private int slideDelta;
    /**
     * Distance slid so far in the current one-tile sideways move, between -tileSize and tileSize;
     * slideDelta is the step applied per frame.
     */
    private int slideOffset;
    private int baseX;
    private int baseY;
    private int rotation;
    private int bonusX;
    private int bonusY;
    /**
     * baseX at the start of moveBlock, so rollback can return the piece to it.
     */
    private int pendingShift;
    private int cellX0;
    private int cellY0;
    private int cellX1;
    private int cellY1;
    private int cellX2;
    private int cellY2;
    private int cellX3;
    private int cellY3;
    private int cellCol0;
    private int cellRow0;
    private int cellCol1;
    private int cellRow1;
    private int cellCol2;
    private int cellRow2;
    private int cellCol3;
    private int cellRow3;
    /**
     * Consecutive frames the piece has rested on something; it locks once the count passes 8.
     */
    private int stuckCount;
    private int cellSize;
    /**
     * Set while rotateBlock makes the three turns back, so those turns skip the collision test.
     */
    private boolean restoringRotation;
    private boolean gameOver;
    private boolean levelEnded;
    private int nextPieceType;
    private int nextPieceRow;
    /**
     * Each cell is -1 when empty or holds the tileOffset of the piece that locked there.
     */
    private int grid[][];

    private int[][][] sparkVectors;
    private int score;
    private int secondsLeft;
    private int level;
    private int levelScore;
    private int fillStep;
    private int fillHeight;
    private int animY;
    private int levelEndTimer;
    private int notifyTimer;
    private int fullRowCount;
    private int scoreFlash;
    private int frameCounter;
    private int nextSpawnDelay;
    /**
     * 0 while playing, 1 once the level fills up, 2 after game over.
     */
    private int status;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyDown;
    private boolean keyRotate;
    private boolean keyDrop;
    private boolean active;
    private boolean keyFire;
    private boolean keyLeftHeld;
    private boolean keyRightHeld;
    private boolean keyDownHeld;
    private boolean keyOther;
    private boolean rowsClearing;
    private long frameTick;
    private long lastTick;
    private int baseOffsetY;
    /**
     * Grid drawing offset for one frame, set by the spark loop in drawPlayfield and used on its
     * next call.
     */
    private int shakeX;
    private int shakeY;

    public PlayField(GameCanvas gameCanvas) {
        canvas = gameCanvas;
        anchorFlags = Graphics.TOP | Graphics.LEFT;
        initialized = false;
    }

    /**
     * Sizes the board from the tile image and the canvas, stores the images, empties the grid and
     * resets all counters and timers. It must run before update or any draw call. The parameters
     * floorImageUnused and bgImageUnused are not read.
     */
    public final void setup(int width, int height, int level,
            Image tileImage,
            Image floorImageUnused,
            Image sidePanelImage,
            Image floorImage,
            Image bonusImage0,
            Image bonusImage1,
            Image bonusImage2,
            Image bonusImage3,
            Image bgImageUnused) {

        this.tileImage = tileImage;
        this.sidePanelImage = sidePanelImage;
        this.bonusImage0 = bonusImage0;
        this.bonusImage1 = bonusImage1;
        this.bonusImage2 = bonusImage2;
        this.bonusImage3 = bonusImage3;
        this.floorImage = floorImage;
        hasBonusImage0 = this.bonusImage0 != null;
        hasBonusImage1 = this.bonusImage1 != null;
        hasBonusImage2 = this.bonusImage2 != null;
        hasBonusImage3 = this.bonusImage3 != null;

        // The tile image is one tile wide, with its tiles stacked down it, so its width gives the
        // tile size.
        tileSize = this.tileImage.getWidth();
        viewWidth = width;
        // With a view height of 200 and tiles of 12, boardBottom is 200 + 18 = 218.
        boardBottom = height + tileSize * 3 / 2;

        offsetX = (canvas.width - viewWidth) / 2;
        offsetY = -tileSize;
        offsetTop = (canvas.height - height) / 2;
        // Leaves two tiles plus half the side margin out of the canvas width, rounded down to
        // whole tiles. Canvas and view 176 wide with tiles of 12 give (176 - 24 - 0) / 12 = 12
        // columns, so 144 pixels.
        boardWidth = tileSize * ((canvas.width - (tileSize << 1) - (canvas.width - viewWidth) / 2) / tileSize);

        int floorH = this.floorImage == null ? 0 : this.floorImage.getHeight();
        int rows = (height - floorH) / tileSize;
        // The row count comes from height, while the round-up test uses boardBottom. Height 200,
        // tile 12 and no floor give rows 16; 218 % 12 is 2, so boardHeight is 204 and rowCount 17.
        boardHeight = (boardBottom - floorH) % tileSize == 0
                ? tileSize * rows
                : tileSize * (rows + 1);

        // With a floor image, baseOffsetY moves the grid so that its bottom meets the top of the
        // floor at boardBottom - floorH.
        baseOffsetY = floorH == 0 ? 0 : boardBottom - boardHeight - floorH;
        columnCount = boardWidth / tileSize;
        rowCount = boardHeight / tileSize;

        // cellSize is the preview cell size for the three side panel widths that drawBoard lays
        // out. Any other width leaves it at its earlier value, 0 on the first setup.
        if (this.sidePanelImage.getWidth() == 39) {
            cellSize = 8;
        }
        if (this.sidePanelImage.getWidth() == 32) {
            cellSize = 8;
        }
        if (this.sidePanelImage.getWidth() == 23) {
            cellSize = 5;
        }

        grid = new int[rowCount][columnCount];
        columnFlash = new int[columnCount];

        // -1 marks an empty cell everywhere in this class.
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                grid[r][c] = -1;
            }
        }

        // fallInterval here, and fallSpeed below, are set again by applyLevel at the end of setup.
        fallInterval = 2;
        // A sideways move steps a quarter tile per frame; tiles of 12 move 3 pixels for four
        // frames.
        slideStep = tileSize >> 2;
        pieceRows = this.tileImage.getHeight() / tileSize;
        // clearTimerMax equals the largest start value that prepareRowClear gives columnFlash (10
        // + columnCount - 1), so the clear timer and the column sweep end on the same frame. A
        // clearTimer at its maximum means no clear is running.
        clearTimerMax = columnCount - 1 + 10;
        clearTimer = clearTimerMax;
        sweepDirection = 0;

        // All bonus images are taken to have the frame count of the first present one. With none
        // present, bonusFrames keeps its earlier value.
        if (hasBonusImage0) {
            bonusFrames = this.bonusImage0.getHeight() / tileSize;
        } else if (hasBonusImage1) {
            bonusFrames = this.bonusImage1.getHeight() / tileSize;
        } else if (hasBonusImage2) {
            bonusFrames = this.bonusImage2.getHeight() / tileSize;
        } else if (hasBonusImage3) {
            bonusFrames = this.bonusImage3.getHeight() / tileSize;
        }

        // A bonusFrame equal to bonusFrames means no bonus is shown.
        bonusFrame = bonusFrames;

        speedChangeTicks = 4;
        this.level = level;
        score = 0;
        levelScore = 0;
        notifyTimer = 0;
        fullRowCount = 0;
        scoreFlash = 0;
        frameCounter = 0;
        frameTick = 0L;

        // This draw happens before the clock seeds randomSeed, so it comes from the previous seed
        // state, 0 on the first setup.
        nextSpawnDelay = nextRandom(4);
        randomSeed = (int) System.currentTimeMillis();
        secondsLeft = 59;
        speedChange = 0;
        gameOver = false;
        levelEnded = false;
        lastTick = 0L;
        // fillStep is 10% of boardHeight, truncated, so a level can take 11 clears. boardHeight
        // 192 gives fillStep 19, and ten clears reach only 190.
        fillStep = boardHeight * 10 / 100;
        fillHeight = 0;
        animY = 0;
        levelEndTimer = 0;

        // The newFall draw in createBlock also fills nextPieceType for the preview panel.
        createBlock(nextRandom(7), nextRandom(pieceRows), true);

        status = 0;

        if (boardBottom < 160) {
            fallSpeed = 1;
        } else {
            fallSpeed = 2;
        }

        // Sets the speeds for this level and resets fillHeight, levelScore and status.
        applyLevel();

        initialized = true;
        spawning = false;
        sliding = false;
        rowsClearing = false;
    }

    // Linear congruential generator limited to 15 bits
    private int nextRandom(int max) {
        // A max of 0 returns 0 without advancing the seed.
        if (max == 0) {
            return 0;
        }
        randomSeed *= 12345;
        randomSeed += 1103515245;
        randomSeed &= 0x7fff;
        // The masked seed is never negative, so a positive max gives 0 to max - 1. From seed 0 the
        // next seed is 20077, and nextRandom(7) returns 1.
        return randomSeed % max;
    }

    /**
     * Picks fallSpeed, the pixels per gravity step, and fallInterval, the frames between steps,
     * and clears the per-level fill and score. Level 1 repeats setup's choice by board size. Any
     * level outside 1 to 8 gets 4 pixels every frame. Level 2 is 3 pixels every third frame, about
     * one pixel a frame.
     */
    private void applyLevel() {
        levelEnded = false;
        fillHeight = 0;
        levelScore = 0;

        switch (level) {
            default:
                fallSpeed = 4;
                fallInterval = 1;
                break;
            case 1:
                if (boardBottom < 160) {
                    fallSpeed = 1;
                } else {
                    fallSpeed = 2;
                }
                fallInterval = 2;
                break;
            case 2:
                fallSpeed = 3;
                fallInterval = 3;
                break;
            case 3:
                fallSpeed = 2;
                fallInterval = 1;
                break;
            case 4:
                fallSpeed = 3;
                fallInterval = 2;
                break;
            case 5:
                fallSpeed = 4;
                fallInterval = 3;
                break;
            case 6:
                fallSpeed = 4;
                fallInterval = 2;
                break;
            case 7:
                fallSpeed = 3;
                fallInterval = 1;
                break;
            case 8:
                fallSpeed = 5;
                fallInterval = 2;
                break;
        }

        status = 0;
    }

    /**
     * 2 is set when a piece locks with a cell in row 0, and 1 when fillHeight reaches boardHeight.
     */
    public final int getStatus() {
        return status;
    }

    /**
     * Shows one message at a time, by priority: game over, then levelEndTimer, scoreFlash,
     * notifyTimer. Only the chosen timer counts down, so a lower one waits its turn.
     */
    public final void drawMessage(Graphics g) {
        int textId = -1;

        if (gameOver) {
            textId = 29;
        } else if (levelEndTimer > 0) {
            textId = 30;
            levelEndTimer--;
        } else if (scoreFlash > 0) {
            textId = 32;
            scoreFlash--;
        } else if (notifyTimer > 0) {
            textId = bonusType + 33;
            notifyTimer--;
        }

        if (textId != -1) {
            String text = canvas.getText(textId);
            // reserved keeps room for texts 28 and 6 plus 4 pixels. A message that does not fit in
            // the remaining width is skipped, though its timer has already counted down this
            // frame.
            int reserved = 4 + canvas.textWidth(canvas.getText(28), 1, false)
                    + canvas.textWidth(canvas.getText(6), 1, false);

            if (canvas.textWidth(text, 1, false) > canvas.width - reserved) {
                return;
            }

            // Centred across viewWidth and drawn lineHeight + 5 pixels above boardBottom.
            canvas.drawText(g, text,
                    (viewWidth - canvas.textWidth(text, 1, false) >> 1) + offsetX,
                    boardBottom - canvas.lineHeight - 5 + offsetY,
                    1, Graphics.TOP,
                    0, 0);
        }
    }

    /**
     * Starts a piece of the given shape in orientation 0, may place a bonus, then runs one
     * moveBlock step. newFall true also draws the next piece for the preview; update passes false
     * to make the current piece again after a row clear.
     */
    private void createBlock(int shape, int row, boolean newFall) {
        if (gameOver) {
            return;
        }
        System.out.println("create block");
        shape = (shape > 6 || shape < 0) ? 0 : shape;   // total shapes = 7
        // the tile row follows the shape index; the row argument is not used
        row = (shape >= pieceRows || shape < 0) ? 0 : shape;

        shapeIndex = shape;
        // The piece's tile sits tileOffset pixels down the tile strip, and drawing the strip that
        // far up inside a one-tile clip shows it.
        tileOffset = row * tileSize;

        if (newFall) {
            nextPieceType = nextRandom(7);
            nextPieceRow = nextRandom(pieceRows);
        }

        spawning = true;

        // The cells start at the shape's orientation-0 offsets, 3 pixels above the tile rows.
        cellX0 = shapeX[shapeIndex][0] * tileSize;
        cellY0 = shapeY[shapeIndex][0] * tileSize - 3;
        cellX1 = shapeX[shapeIndex][1] * tileSize;
        cellY1 = shapeY[shapeIndex][1] * tileSize - 3;
        cellX2 = shapeX[shapeIndex][2] * tileSize;
        cellY2 = shapeY[shapeIndex][2] * tileSize - 3;
        cellX3 = shapeX[shapeIndex][3] * tileSize;
        cellY3 = shapeY[shapeIndex][3] * tileSize - 3;

        baseX = 0;
        baseY = 0;
        slideOffset = 0;
        // The first moveBlock lifts the piece about four tiles above its start cells; its rows are
        // clamped to 0 for the grid tests while it falls back in. With tiles of 12, shape 0's
        // first cell at y -3 plus -48 plus fallSpeed 2 on a gravity frame ends at y -49.
        fallOffset = -(tileSize << 2);

        // slideDelta is borrowed to move all cells and baseX right by (columnCount >> 2) + 1
        // tiles, then cleared so moveBlock starts with no slide. 12 columns of 12 pixels give 4
        // tiles, 48 pixels.
        slideDelta = ((columnCount >> 2) + 1) * tileSize;
        rotation = 0;
        stuckCount = 0;

        cellX0 += slideDelta;
        cellX1 += slideDelta;
        cellX2 += slideDelta;
        cellX3 += slideDelta;
        baseX += slideDelta;

        slideDelta = 0;

        // Counts created pieces. When it goes below 0 a bonus is tried and a new delay of 0 to 3
        // is drawn, so a try comes every 1 to 4 pieces.
        nextSpawnDelay--;
        if (nextSpawnDelay < 0) {
            // place a bonus item on a free cell unless rows are being cleared
            if (clearTimer >= clearTimerMax) {
                // Up to columnCount random tries for a cell that is empty and has an empty cell
                // above it.
                int attempts = columnCount;
                while (attempts > 0) {
                    // bonusX stays below the last column. bonusY starts at row 4, so bonusY - 1 is
                    // always a valid index and the bonus never appears in the top rows.
                    bonusX = nextRandom(columnCount - 1);
                    bonusY = 4 + nextRandom(rowCount - 4);
                    attempts--;
                    if (grid[bonusY][bonusX] == -1 && grid[bonusY - 1][bonusX] == -1) {
                        break;
                    }
                }

                // With no bonus image loaded, nothing is placed and bonusFrame stays at
                // bonusFrames, so no bonus shows.
                if (attempts > 0) {
                    int available = 0;
                    int[] types = new int[4];

                    if (hasBonusImage0) {
                        types[available++] = 0;
                    }
                    if (hasBonusImage1) {
                        types[available++] = 1;
                    }
                    if (hasBonusImage2) {
                        types[available++] = 2;
                    }
                    if (hasBonusImage3) {
                        types[available++] = 3;
                    }

                    if (available != 0) {
                        bonusType = types[nextRandom(available)];
                        // Stored in pixels from here on, matching the piece coordinates that the
                        // hit test in drawPlayfield compares against.
                        bonusX *= tileSize;
                        bonusY *= tileSize;
                        bonusTicks = 0;
                        // A bonusFrame below bonusFrames makes the bonus visible, and bonusTicks
                        // then counts ticks until it expires.
                        bonusFrame = 0;
                    }
                }
            }

            nextSpawnDelay = nextRandom(4);
        }

        moveBlock();
    }

    /**
     * Advances the piece one frame. It applies gravity and the current slide, undoes a sideways
     * move that hits a wall or a filled cell, snaps the piece against filled columns, and counts
     * resting frames until the piece locks into grid. Nothing happens while rowsClearing is set.
     */
    private void moveBlock() {
        System.out.println("brickAY " + cellY0);
        if (!rowsClearing) {
            if (sliding && slideOffset == 0) {
                sliding = false;
            }

            // Gravity applies only on frames where frameCounter is a multiple of fallInterval. With
            // fallInterval 3 and fallSpeed 4 the piece drops 4 pixels every third frame.
            if (frameCounter % fallInterval == 0) {
                fallOffset += fallSpeed + speedChange;
            }

            // Capping the drop at one tile per frame keeps a cell from passing a filled row,
            // because the grid test below looks only at the two rows a cell overlaps.
            fallOffset = fallOffset > tileSize ? tileSize : fallOffset;

            // With tiles of 14 and slideStep 3, slideOffset runs 3, 6, 9, 12, and then 15 is cut
            // to 14 by trimming that frame's slideDelta to 2.
            slideOffset += slideDelta;
            if (slideOffset > tileSize) {
                slideDelta += tileSize - slideOffset;
                slideOffset = tileSize;
            } else if (slideOffset < -tileSize) {
                slideDelta -= slideOffset + tileSize;
                slideOffset = -tileSize;
            }

            pendingShift = baseX;

            // Once the piece has rested, stuckCount stays above 0 until it locks, so gravity stays
            // off for that piece and rotateBlock refuses to turn it.
            if (stuckCount > 0) {
                fallOffset = 0;
            }

            cellX0 += slideDelta;
            cellY0 += fallOffset;
            cellX1 += slideDelta;
            cellY1 += fallOffset;
            cellX2 += slideDelta;
            cellY2 += fallOffset;
            cellX3 += slideDelta;
            cellY3 += fallOffset;

            baseX += slideDelta;
            baseY += fallOffset;

            // A cell past either wall undoes this frame's sideways move.
            if (cellX0 < 0 || cellX1 < 0 || cellX2 < 0 || cellX3 < 0) {
                rollback();
            }

            int maxX = boardWidth - tileSize;
            if (cellX0 > maxX || cellX1 > maxX || cellX2 > maxX || cellX3 > maxX) {
                rollback();
            }

            // The left column and the top and bottom rows each cell overlaps; a cell between two
            // rows is tested in both. Negative y gives row 0 or less, clamped to 0.
            cellCol0 = cellX0 / tileSize;
            cellCol1 = cellX1 / tileSize;
            cellCol2 = cellX2 / tileSize;
            cellCol3 = cellX3 / tileSize;

            cellRow0 = cellY0 / tileSize;
            cellRow1 = cellY1 / tileSize;
            cellRow2 = cellY2 / tileSize;
            cellRow3 = cellY3 / tileSize;

            cellRow0 = cellRow0 < 0 ? 0 : cellRow0;
            cellRow1 = cellRow1 < 0 ? 0 : cellRow1;
            cellRow2 = cellRow2 < 0 ? 0 : cellRow2;
            cellRow3 = cellRow3 < 0 ? 0 : cellRow3;

            int row0b = (cellY0 + tileSize - 1) / tileSize;
            int row1b = (cellY1 + tileSize - 1) / tileSize;
            int row2b = (cellY2 + tileSize - 1) / tileSize;
            int row3b = (cellY3 + tileSize - 1) / tileSize;

            row0b = row0b < 0 ? 0 : row0b;
            row1b = row1b < 0 ? 0 : row1b;
            row2b = row2b < 0 ? 0 : row2b;
            row3b = row3b < 0 ? 0 : row3b;

            row0b = row0b >= rowCount ? rowCount - 1 : row0b;
            row1b = row1b >= rowCount ? rowCount - 1 : row1b;
            row2b = row2b >= rowCount ? rowCount - 1 : row2b;
            row3b = row3b >= rowCount ? rowCount - 1 : row3b;

            // Only the first overlapping cell triggers a rollback; after one shift, shiftBlock
            // returns early while baseX is positive.
            if (grid[cellRow0][cellCol0] != -1 || grid[row0b][cellCol0] != -1) {
                rollback();
            } else if (grid[cellRow1][cellCol1] != -1 || grid[row1b][cellCol1] != -1) {
                rollback();
            } else if (grid[cellRow2][cellCol2] != -1 || grid[row2b][cellCol2] != -1) {
                rollback();
            } else if (grid[cellRow3][cellCol3] != -1 || grid[row3b][cellCol3] != -1) {
                rollback();
            }

            // The right-hand column each cell overlaps when it is not on a tile boundary. If that
            // column is filled, the piece moves left by the cell's sub-tile remainder and sits
            // flush beside it: x 40 with tiles of 12 checks column 4 and moves left 4 to 36.
            cellCol0 = (cellX0 + tileSize - 1) / tileSize;
            cellCol1 = (cellX1 + tileSize - 1) / tileSize;
            cellCol2 = (cellX2 + tileSize - 1) / tileSize;
            cellCol3 = (cellX3 + tileSize - 1) / tileSize;

            if (grid[cellRow0][cellCol0] != -1 || grid[row0b][cellCol0] != -1) {
                shiftBlock(cellX0 % tileSize);
            } else if (grid[cellRow1][cellCol1] != -1 || grid[row1b][cellCol1] != -1) {
                shiftBlock(cellX1 % tileSize);
            } else if (grid[cellRow2][cellCol2] != -1 || grid[row2b][cellCol2] != -1) {
                shiftBlock(cellX2 % tileSize);
            } else if (grid[cellRow3][cellCol3] != -1 || grid[row3b][cellCol3] != -1) {
                shiftBlock(cellX3 % tileSize);
            }

            // Recomputed after any shift for the resting and locking tests below.
            cellCol0 = cellX0 / tileSize;
            cellCol1 = cellX1 / tileSize;
            cellCol2 = cellX2 / tileSize;
            cellCol3 = cellX3 / tileSize;

            cellRow0 = cellY0 / tileSize;
            cellRow1 = cellY1 / tileSize;
            cellRow2 = cellY2 / tileSize;
            cellRow3 = cellY3 / tileSize;

            cellRow0 = cellRow0 < 0 ? 0 : cellRow0;
            cellRow1 = cellRow1 < 0 ? 0 : cellRow1;
            cellRow2 = cellRow2 < 0 ? 0 : cellRow2;
            cellRow3 = cellRow3 < 0 ? 0 : cellRow3;

            // The first branch covers a piece whose cells are all above the bottom row. The else
            // branch covers a cell on the bottom row, where the board's edge holds the piece.
            int lastRow = rowCount - 1;
            if (cellRow0 < lastRow && cellRow1 < lastRow
                    && cellRow2 < lastRow && cellRow3 < lastRow) {
                // lands only after resting on something for more than 8 frames
                if ((grid[cellRow0 + 1][cellCol0] != -1
                        || grid[cellRow1 + 1][cellCol1] != -1
                        || grid[cellRow2 + 1][cellCol2] != -1
                        || grid[cellRow3 + 1][cellCol3] != -1)
                        && stuckCount++ > 8) {
                    // Reached on the tenth consecutive resting frame, because the post-increment
                    // test fails for stuckCount 0 through 8. The grid keeps tileOffset, the pixel
                    // offset of the piece's tile in the strip, and drawPlayfield uses it to pick
                    // the image.
                    stuckCount = 0;
                    grid[cellRow0][cellCol0] = tileOffset;
                    grid[cellRow1][cellCol1] = tileOffset;
                    grid[cellRow2][cellCol2] = tileOffset;
                    grid[cellRow3][cellCol3] = tileOffset;

                    if (cellRow0 == 0 || cellRow1 == 0
                            || cellRow2 == 0 || cellRow3 == 0) {
                        gameOver = true;
                        status = 2;
                    }

                    prepareRowClear();
                    // nextPieceRow is passed as the row argument, which createBlock replaces with
                    // the shape index.
                    createBlock(nextPieceType, nextPieceRow, true);
                } else {
                    // If a piece that has rested finds nothing below it after this frame's slide,
                    // that slide is undone; the test is repeated with the right-hand columns. Its
                    // cells are then snapped to the top of their rows.
                    if (stuckCount > 0) {
                        if (grid[cellRow0 + 1][cellCol0] == -1
                                && grid[cellRow1 + 1][cellCol1] == -1
                                && grid[cellRow2 + 1][cellCol2] == -1
                                && grid[cellRow3 + 1][cellCol3] == -1) {
                            rollback();
                        }

                        cellCol0 = (cellX0 + tileSize - 1) / tileSize;
                        cellCol1 = (cellX1 + tileSize - 1) / tileSize;
                        cellCol2 = (cellX2 + tileSize - 1) / tileSize;
                        cellCol3 = (cellX3 + tileSize - 1) / tileSize;

                        if (grid[cellRow0 + 1][cellCol0] == -1
                                && grid[cellRow1 + 1][cellCol1] == -1
                                && grid[cellRow2 + 1][cellCol2] == -1
                                && grid[cellRow3 + 1][cellCol3] == -1) {
                            rollback();
                        }

                        cellY0 = cellRow0 * tileSize;
                        cellY1 = cellRow1 * tileSize;
                        cellY2 = cellRow2 * tileSize;
                        cellY3 = cellRow3 * tileSize;
                    }
                }
            } else {
                // On the bottom row the count runs without looking below, and the tenth frame
                // there locks the piece.
                if (stuckCount++ > 8) {
                    stuckCount = 0;
                    grid[cellRow0][cellCol0] = tileOffset;
                    grid[cellRow1][cellCol1] = tileOffset;
                    grid[cellRow2][cellCol2] = tileOffset;
                    grid[cellRow3][cellCol3] = tileOffset;

                    prepareRowClear();
                    createBlock(nextPieceType, nextPieceRow, true);
                } else {
                    // Holds the cells at the top of their rows while the count builds.
                    cellY0 = cellRow0 * tileSize;
                    cellY1 = cellRow1 * tileSize;
                    cellY2 = cellRow2 * tileSize;
                    cellY3 = cellRow3 * tileSize;
                }
            }

            // A finished one-tile slide, or one that shiftBlock cancelled by zeroing slideOffset,
            // ends here. sliding is cleared on the next call, when slideOffset is found at 0.
            if (slideOffset % tileSize == 0) {
                slideDelta = 0;
                slideOffset = 0;
            }

            // Only gravity or update's drop request set fallOffset again before the next move.
            fallOffset = 0;
        }
    }

    /**
     * Moves to the next of the four orientations, rebuilding every cell from baseX, baseY, the
     * shape table and the kick offset, then pushes the piece back inside the walls. If the result
     * leaves the board or overlaps a filled cell, three more turns return it to the starting
     * orientation. Nothing turns while the piece rests.
     */
    private void rotateBlock() {
        if (stuckCount > 0) {
            return;
        }

        rotation++;
        // rotation 3 wraps to 0.
        rotation &= 3;

        // Orientation 2 reads shape entries 8 to 11 and kick entries 4 and 5.
        int idx = rotation << 2;
        int kickIdx = rotation << 1;

        cellX0 = baseX + shapeX[shapeIndex][idx] * tileSize
                + kickOffsets[shapeIndex][kickIdx] * tileSize;
        cellY0 = baseY + shapeY[shapeIndex][idx] * tileSize
                + kickOffsets[shapeIndex][kickIdx + 1] * tileSize;

        cellX1 = baseX + shapeX[shapeIndex][idx + 1] * tileSize
                + kickOffsets[shapeIndex][kickIdx] * tileSize;
        cellY1 = baseY + shapeY[shapeIndex][idx + 1] * tileSize
                + kickOffsets[shapeIndex][kickIdx + 1] * tileSize;

        cellX2 = baseX + shapeX[shapeIndex][idx + 2] * tileSize
                + kickOffsets[shapeIndex][kickIdx] * tileSize;
        cellY2 = baseY + shapeY[shapeIndex][idx + 2] * tileSize
                + kickOffsets[shapeIndex][kickIdx + 1] * tileSize;

        cellX3 = baseX + shapeX[shapeIndex][idx + 3] * tileSize
                + kickOffsets[shapeIndex][kickIdx] * tileSize;
        cellY3 = baseY + shapeY[shapeIndex][idx + 3] * tileSize
                + kickOffsets[shapeIndex][kickIdx + 1] * tileSize;

        int maxX = boardWidth - tileSize;

        // Past the left wall the piece moves one tile right; past the right wall it moves back one
        // tile, or two for shape 0.
        if (cellX0 < 0 || cellX1 < 0 || cellX2 < 0 || cellX3 < 0) {
            cellX0 += tileSize;
            cellX1 += tileSize;
            cellX2 += tileSize;
            cellX3 += tileSize;
        } else if (cellX0 > maxX || cellX1 > maxX || cellX2 > maxX || cellX3 > maxX) {
            int shift = shapeIndex == 0 ? 2 : 1;
            cellX0 -= tileSize * shift;
            cellX1 -= tileSize * shift;
            cellX2 -= tileSize * shift;
            cellX3 -= tileSize * shift;
        }

        // The restoring turns only rebuild the cells, so they cannot start another restore.
        if (restoringRotation) {
            return;
        }

        // Starts as a collision, so a piece outside the side walls, or with a cell in the bottom
        // tile row, counts as blocked.
        boolean collision = true;

        if (cellX0 >= 0 && cellX1 >= 0 && cellX2 >= 0 && cellX3 >= 0
                && cellX0 <= maxX
                && cellX1 <= maxX
                && cellX2 <= maxX
                && cellX3 <= maxX
                && cellY0 < boardHeight - tileSize
                && cellY1 < boardHeight - tileSize
                && cellY2 < boardHeight - tileSize
                && cellY3 < boardHeight - tileSize) {
            cellCol0 = cellX0 / tileSize;
            cellRow0 = cellY0 / tileSize;
            cellCol1 = cellX1 / tileSize;
            cellRow1 = cellY1 / tileSize;
            cellCol2 = cellX2 / tileSize;
            cellRow2 = cellY2 / tileSize;
            cellCol3 = cellX3 / tileSize;
            cellRow3 = cellY3 / tileSize;

            if (cellCol0 >= 0 && cellCol0 <= columnCount - 1
                    && cellCol1 >= 0 && cellCol1 <= columnCount - 1
                    && cellCol2 >= 0 && cellCol2 <= columnCount - 1
                    && cellCol3 >= 0 && cellCol3 <= columnCount - 1) {
                cellRow0 = cellRow0 < 0 ? 0 : cellRow0;
                cellRow1 = cellRow1 < 0 ? 0 : cellRow1;
                cellRow2 = cellRow2 < 0 ? 0 : cellRow2;
                cellRow3 = cellRow3 < 0 ? 0 : cellRow3;

                collision = grid[cellRow0][cellCol0] != -1
                        || grid[cellRow1][cellCol1] != -1
                        || grid[cellRow2][cellCol2] != -1
                        || grid[cellRow3][cellCol3] != -1;
            }
        }

        if (collision) {
            // three more quarter turns restore the previous orientation
            System.out.println("rotate bacvk");
            restoringRotation = true;
            rotateBlock();
            rotateBlock();
            rotateBlock();
            restoringRotation = false;
        }
    }

    /**
     * Returns the piece to the x it had when moveBlock began, held in pendingShift.
     */
    private void rollback() {
        shiftBlock(baseX - pendingShift);
    }

    /**
     * Moves all cells and baseX left by amount, or right for a negative amount, and cancels the
     * current slide. pendingShift is cleared afterwards, so later calls in the same frame return
     * early while baseX is positive.
     */
    private void shiftBlock(int amount) {
        if (pendingShift == 0 && baseX > 0) {
            return;
        }

        pendingShift = amount;
        cellX0 -= pendingShift;
        cellX1 -= pendingShift;
        cellX2 -= pendingShift;
        cellX3 -= pendingShift;
        baseX -= pendingShift;
        pendingShift = 0;
        slideOffset = 0;
    }

    /**
     * Draws the side panel with the next-piece preview, the level, the seconds left and the score.
     * Layout positions exist only for panel widths 39, 32 and 23; any other width puts every item
     * at the panel's top-left corner.
     */
    public final void drawBoard(Graphics g) {
        int panelX = offsetX + boardWidth;
        // rightMargin works out so that the panel's left edge lands at offsetX + boardWidth, right
        // against the board.
        int rightMargin = canvas.width - panelX - sidePanelImage.getWidth();

        // The clip stops at the top of the floor image.
        g.setClip(0, 0, canvas.width, boardBottom - (floorImage == null ? 0 : floorImage.getHeight()) + offsetY);

        g.drawImage(sidePanelImage, canvas.width - sidePanelImage.getWidth() - rightMargin,
                0, anchorFlags);

        int infoX = canvas.width - sidePanelImage.getWidth() - rightMargin;
        int infoY1 = 0;
        int infoY2 = 0;
        int infoY3 = 0;
        int infoY4 = 0;

        if (sidePanelImage.getWidth() == 39) {
            infoY1 = 22;
            infoY2 = 92;
            infoY3 = 146;
            infoY4 = 200;
            infoX += 12;
        }
        if (sidePanelImage.getWidth() == 32) {
            infoY1 = 4;
            infoY2 = 65;
            infoY3 = 104;
            infoY4 = 143;
            infoX += 7;
        }
        if (sidePanelImage.getWidth() == 23) {
            infoY1 = 3;
            infoY2 = 38;
            infoY3 = 64;
            infoY4 = 90;
            infoX += 7;
        }

        int previewX = infoX;
        int previewY = infoY1;

        // Centres the orientation-0 preview: shape 0, one column of four cells, moves right half a
        // cell; shape 1, two by two, moves down a full cell; the others, three cells tall, move
        // down half a cell.
        switch (nextPieceType) {
            case 0:
                previewX += cellSize >> 1;
                break;
            case 1:
                previewY += cellSize;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                previewY += cellSize >> 1;
                break;
        }

        drawCell(g, previewX + shapeX[nextPieceType][0] * cellSize, previewY + shapeY[nextPieceType][0] * cellSize);
        drawCell(g, previewX + shapeX[nextPieceType][1] * cellSize, previewY + shapeY[nextPieceType][1] * cellSize);
        drawCell(g, previewX + shapeX[nextPieceType][2] * cellSize, previewY + shapeY[nextPieceType][2] * cellSize);
        drawCell(g, previewX + shapeX[nextPieceType][3] * cellSize, previewY + shapeY[nextPieceType][3] * cellSize);
        g.setColor(canvas.backgroundColor);

        // Horizontal centre of the panel; each label below is centred on it.
        int textCenterX = canvas.width - (sidePanelImage.getWidth() >> 1) - rightMargin;

        if (sidePanelImage.getWidth() == 32) {
            textCenterX -= 2;
        }

        // The level shows as "-" when canvas.settings[6] is not 0.
        String levelLabel = canvas.settings[6] == 0
                ? Integer.toString(level) : "-";
        canvas.drawText(g, levelLabel,
                textCenterX - (canvas.textWidth(levelLabel, 1, false) >> 1),
                infoY2, 1, Graphics.TOP, 0, 0);

        String timeLabel = Integer.toString(secondsLeft);

        canvas.drawText(g, timeLabel,
                textCenterX - (canvas.textWidth(timeLabel, 1, false) >> 1),
                infoY3, 1, Graphics.TOP, 0, 0);

        String scoreLabel = Integer.toString(score);

        canvas.drawText(g, scoreLabel,
                textCenterX - (canvas.textWidth(scoreLabel, 1, false) >> 1),
                infoY4, 1, Graphics.TOP, 0, 0);
    }

    /**
     * Draws a cellSize square in cellColor with an edgeColor outline. Graphics.drawLine includes
     * both end points, so the outline spans cellSize + 1 pixels.
     */
    private void drawCell(Graphics g, int x, int y) {
        g.setColor(canvas.cellColor);
        g.fillRect(x, y, cellSize, cellSize);
        g.setColor(canvas.edgeColor);
        g.drawLine(x, y, x + cellSize, y);
        g.drawLine(x, y, x, y + cellSize);
        g.drawLine(x + cellSize, y, x + cellSize, y + cellSize);
        g.drawLine(x, y + cellSize, x + cellSize, y + cellSize);
    }

    /**
     * Reads each row left to right until the first empty cell; a row filled to the last column
     * starts a clear. When several rows are full, clearRowY ends at the lowest, and only that row
     * is removed; update calls this again after the removal to find the next. A new clear also
     * builds the spark vectors and column countdowns.
     */
    private void prepareRowClear() {
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                if (grid[r][c] != -1) {
                    if (c == columnCount - 1) {
                        clearTimer = 0;
                        clearRowY = r * tileSize;
                        fullRowCount++;
                        rowsClearing = true;
                    }
                } else {
                    break;
                }
            }
        }

        if (clearTimer == 0) {
            sparkVectors = new int[columnCount][4][2];

            // The sweep changes direction with each clear.
            sweepDirection = sweepDirection == 0 ? 1 : 0;

            for (int c = 0; c < columnCount; c++) {
                // Column c starts at 10 + c, so 12 columns get 10 to 21. Column 0 hides first, and
                // the last column ends the sweep after 21 frames, the same as clearTimerMax.
                columnFlash[c] = 10 + c;

                // Four spark vectors per column, one into each diagonal quadrant, each part 3 plus
                // canvas.randomBelow(4); drawPlayfield scales them by 10 - columnFlash.
                sparkVectors[c][0][0] = 3 + canvas.randomBelow(4);
                sparkVectors[c][0][1] = -(3 + canvas.randomBelow(4));

                sparkVectors[c][1][0] = -(3 + canvas.randomBelow(4));
                sparkVectors[c][1][1] = -(3 + canvas.randomBelow(4));

                sparkVectors[c][2][0] = -(3 + canvas.randomBelow(4));
                sparkVectors[c][2][1] = 3 + canvas.randomBelow(4);

                sparkVectors[c][3][0] = 3 + canvas.randomBelow(4);
                sparkVectors[c][3][1] = 3 + canvas.randomBelow(4);
            }

            // Reversing the start values makes the right column hide first.
            if (sweepDirection == 1) {
                int[] temp = new int[columnFlash.length];
                for (int c = 0; c < columnCount; c++) {
                    temp[c] = columnFlash[c];
                }
                for (int c = 0; c < columnCount; c++) {
                    columnFlash[c] = temp[columnCount - 1 - c];
                }
            }
        }

        // Only a scan that finds no full row clears fullRowCount, so it counts rows across a chain
        // of clears.
        if (clearTimer != 0) {
            fullRowCount = 0;
        }
    }

    /**
     * One frame of play. It animates the fill band and the clear sweep, finishes a pending row
     * clear, stores the keys and advances the frame ticks. Then it either empties the board after
     * a level ends, or applies one input action, moves the piece and runs the once-per-tick
     * countdowns. It returns true before setup and false only on a frame where a turn was
     * requested.
     */
    public final boolean update(boolean left, boolean right, boolean down,
            boolean rotate, boolean drop, boolean fire,
            boolean leftHeld, boolean rightHeld, boolean downHeld,
            boolean other) {

        if (!initialized) {
            return true;
        }

        // animY rises 2 pixels a frame until it meets fillHeight; drawPlayfield fills the band
        // between them.
        animY += 2;
        if (animY > fillHeight) {
            animY = fillHeight;
        }

        // All columns count down while the column that started highest is above 0. When it reaches
        // 0 the others sit at or below 0, outside the 0 to 9 range that draws sparks.
        if (sweepDirection == 0) {
            if (columnFlash[columnCount - 1] != 0) {
                for (int c = 0; c < columnCount; c++) {
                    columnFlash[c]--;
                }
            }
        } else if (columnFlash[0] != 0) {
            for (int c = 0; c < columnCount; c++) {
                columnFlash[c]--;
            }
        }

        // When clearTimer reaches clearTimerMax, every row above the cleared row moves down by
        // one.
        if (clearTimer < clearTimerMax) {
            clearTimer++;

            if (clearTimer == clearTimerMax) {
                for (int r = clearRowY / tileSize; r > 0; r--) {
                    for (int c = 0; c < columnCount; c++) {
                        grid[r][c] = grid[r - 1][c];
                    }
                }

                // Each cleared row scores 10, resets the timer and raises fillHeight by fillStep.
                // Another 10 is added when more than one full row has been counted since the last
                // scan that found none.
                score += 10;
                levelScore += 10;
                secondsLeft = 59;
                fillHeight += fillStep;
                canvas.hud.fillLevel = fillHeight;
                canvas.hud.topOffset = canvas.height - fillHeight;

                // For two rows filled by one piece, the first scan counts 2 and the rescan after
                // the first removal counts 3, so both clears get the extra 10: 40 in all, against
                // 10 for a single row.
                if (fullRowCount > 1) {
                    score += 10;
                    levelScore += 10;
                }

                // The level is full: the falling piece and any bonus are hidden, status becomes 1
                // and the level-end message shows for 30 frames.
                if (fillHeight >= boardHeight) {
                    levelEnded = true;
                    canvas.hud.topOffset = 0;
                    animY = fillHeight;
                    levelEndTimer = 30;
                    bonusFrame = bonusFrames;
                    status = 1;
                }

                // The piece made when the row filled lost its starting lift, because the outer
                // moveBlock zeroed fallOffset. So the current shape is made again without drawing
                // a new next piece. rowsClearing is still set here, so that piece first moves on
                // the next frame.
                prepareRowClear();
                createBlock(shapeIndex, tileOffset, false);
                rowsClearing = false;
            }
        }

        keyLeft = left;
        keyRight = right;
        keyDown = down;
        keyRotate = rotate;
        keyDrop = drop;
        keyFire = fire;
        keyLeftHeld = leftHeld;
        keyRightHeld = rightHeld;
        keyDownHeld = downHeld;
        keyOther = other;
        active = true;

        // frameTick advances once per 25 frames. The countdown, bonus expiry and speed change
        // all run on these ticks.
        frameCounter++;
        if (frameCounter >= 25) {
            frameCounter = 0;
            frameTick++;
        }

        if (levelEnded) {
            // empty one cell per frame, then wait before the next level
            for (int r = 0; r < rowCount; r++) {
                for (int c = 0; c < columnCount; c++) {
                    if (grid[r][c] != -1) {
                        grid[r][c] = -1;
                        lastTick = frameTick;
                        return active;
                    }
                }
            }

            // The next level starts, and applyLevel returns status to 0, on keyDrop or after more
            // than 10000 ticks (250000 frames) from the last emptied cell.
            if (frameTick - lastTick > 10000L || keyDrop) {
                level++;
                applyLevel();
            }
            return active;
        }

        // During the sweep, or after game over, the piece, input and countdowns wait; frameCounter
        // and frameTick still advance.
        if ((sweepDirection == 0 && columnFlash[columnCount - 1] > 0)
                || (sweepDirection == 1 && columnFlash[0] > 0)
                || gameOver) {
            return active;
        }

        // spawning clears once keyRotate is released, so holding keyRotate across a spawn does not
        // speed up the new piece.
        if (spawning) {
            spawning = keyRotate;
        }

        // A slide starts only when none is running and the piece is aligned. Holding left or right
        // repeats one-tile slides with one idle frame between them, since sliding clears only in
        // the following moveBlock.
        if (!sliding && (keyLeft || keyLeftHeld) && slideOffset == 0) {
            slideDelta = -slideStep;
            sliding = true;
        } else if (!sliding && (keyRight || keyRightHeld) && slideOffset == 0) {
            slideDelta = slideStep;
            sliding = true;
        } else if (keyDown || keyDrop || keyOther || keyFire) {
            rotateBlock();
            active = false;
        } else if ((keyRotate || keyDownHeld) && !spawning) {
            // On a gravity frame, adding fallSpeed makes a full tile; on other frames the piece
            // still moves tileSize - fallSpeed. A speed change can push past a tile, and moveBlock
            // caps the step at tileSize.
            fallOffset = tileSize - fallSpeed;
        }

        moveBlock();

        // Runs at most once per frame, when frameTick has moved past the last tick handled.
        if (frameTick > lastTick) {
            lastTick = frameTick;
            // Below 1 the count restarts at 59 and costs 10 points, floored at 0, with the score
            // message for 15 frames.
            secondsLeft--;
            if (secondsLeft < 1) {
                secondsLeft = 59;
                score -= 10;
                levelScore -= 10;
                score = score < 0 ? 0 : score;
                levelScore = levelScore < 0 ? 0 : levelScore;
                scoreFlash = 15;
            }

            // A shown bonus disappears on the sixth tick after it was placed.
            if (bonusFrame < bonusFrames) {
                bonusTicks++;
                if (bonusTicks > 5) {
                    bonusFrame = bonusFrames;
                }
            }

            // A speed change from a bonus lasts until speedChangeTicks counts back up to 4 ticks.
            if (speedChangeTicks < 4) {
                speedChangeTicks++;
                if (speedChangeTicks == 4) {
                    speedChange = 0;
                }
            }
        }

        return active;
    }

    /**
     * Draws the fill band and hud, the falling piece, the locked cells with the sweep and sparks,
     * the bonus and the floor. It also advances the bonus animation, applies a bonus the piece
     * touches, and sets the shake that the next call uses.
     */
    public final void drawPlayfield(Graphics g) {
        if (!initialized) {
            return;
        }

        g.setColor(canvas.backgroundColor);
        g.setClip(0, offsetTop, canvas.width, canvas.height);
        g.fillRect(0, animY + offsetTop, viewWidth, fillHeight - animY);
        canvas.hud.draw(g);

        // The falling piece is hidden during a clear and after the level ends.
        if (clearTimer >= clearTimerMax && !levelEnded) {
            g.setClip(cellX0 + offsetX, baseOffsetY + cellY0 + offsetY, tileSize, tileSize);
            // Subtracting tileOffset inside the one-tile clip shows the piece's own tile from the
            // strip.
            g.drawImage(tileImage, cellX0 + offsetX,
                    baseOffsetY + cellY0 - tileOffset + offsetY, anchorFlags);

            g.setClip(cellX1 + offsetX, baseOffsetY + cellY1 + offsetY, tileSize, tileSize);
            g.drawImage(tileImage, cellX1 + offsetX,
                    baseOffsetY + cellY1 - tileOffset + offsetY, anchorFlags);

            g.setClip(cellX2 + offsetX, baseOffsetY + cellY2 + offsetY, tileSize, tileSize);
            g.drawImage(tileImage, cellX2 + offsetX,
                    baseOffsetY + cellY2 - tileOffset + offsetY, anchorFlags);

            g.setClip(cellX3 + offsetX, baseOffsetY + cellY3 + offsetY, tileSize, tileSize);
            g.drawImage(tileImage, cellX3 + offsetX,
                    baseOffsetY + cellY3 - tileOffset + offsetY, anchorFlags);
        }

        // Subtracting grid[r][c], the stored tileOffset, shows the same tile the piece had while
        // falling.
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                if (grid[r][c] != -1) {
                    int px = c * tileSize;
                    int py = baseOffsetY + r * tileSize;

                    g.setClip(px + offsetX + shakeX, py + offsetY + shakeY, tileSize, tileSize);

                    // cells of the row being cleared vanish column by column
                    if ((sweepDirection == 0 && columnFlash[columnCount - 1] > 0)
                            || (sweepDirection == 1 && columnFlash[0] > 0)) {
                        // Column c's cell hides once its count is below 10, which takes c + 1
                        // frames when the sweep runs from the left.
                        if (columnFlash[c] < 10 && clearRowY / tileSize == r) {
                            continue;
                        }
                    }
                    g.drawImage(tileImage,
                            px + offsetX + shakeX, py - grid[r][c] + offsetY + shakeY,
                            anchorFlags);
                }
            }
        }

        // The shake is used once and cleared; the spark loop below may set a new one for the next
        // call.
        shakeX = 0;
        shakeY = 0;

        if ((sweepDirection == 0 && columnFlash[columnCount - 1] > 0)
                || (sweepDirection == 1 && columnFlash[0] > 0)) {
            g.setColor(canvas.backgroundColor);
            g.setClip(0, 0, viewWidth, boardBottom);

            for (int c = 0; c < columnCount; c++) {
                // Each even column shakes the grid as its count passes 9.
                if (columnFlash[c] == 9 && c % 2 == 0) {
                    shakeX = canvas.randomBelow(5) - 2;
                    shakeY = canvas.randomBelow(5) - 2;
                }

                int sx = c * tileSize;

                // The sparks spread out and shrink as the count falls: tiles of 12 at count 5 give
                // squares of 8 * 5 / 10 = 4 pixels, placed 5 times each vector from the column's
                // top-left.
                if (columnFlash[c] >= 0 && columnFlash[c] < 10) {
                    for (int s = 0; s < 4; s++) {
                        g.fillRect(
                                sx + offsetX + sparkVectors[c][s][0] * (10 - columnFlash[c]),
                                baseOffsetY + clearRowY + offsetY
                                + sparkVectors[c][s][1] * (10 - columnFlash[c]),
                                (tileSize << 1) / 3 * columnFlash[c] / 10,
                                (tileSize << 1) / 3 * columnFlash[c] / 10);
                    }
                }
            }
        }

        // The bonus image is a strip of bonusFrames tiles. Frame bonusFrame is drawn in a one-tile
        // clip, and the frame advances each call, wrapping to 0 so the animation loops until the
        // bonus is taken or expires.
        if (bonusFrame < bonusFrames) {
            g.setClip(bonusX + offsetX, baseOffsetY + bonusY + offsetY, tileSize, tileSize);

            switch (bonusType) {
                case 0:
                    g.drawImage(bonusImage0,
                            bonusX + offsetX,
                            baseOffsetY + bonusY - bonusFrame * tileSize + offsetY,
                            anchorFlags);
                    break;
                case 1:
                    g.drawImage(bonusImage1,
                            bonusX + offsetX,
                            baseOffsetY + bonusY - bonusFrame * tileSize + offsetY,
                            anchorFlags);
                    break;
                case 2:
                    g.drawImage(bonusImage2,
                            bonusX + offsetX,
                            baseOffsetY + bonusY - bonusFrame * tileSize + offsetY,
                            anchorFlags);
                    break;
                case 3:
                    g.drawImage(bonusImage3,
                            bonusX + offsetX,
                            baseOffsetY + bonusY - bonusFrame * tileSize + offsetY,
                            anchorFlags);
                    break;
            }

            bonusFrame++;

            if (bonusFrame == bonusFrames) {
                bonusFrame = 0;
            }

            // The hit point is the middle of the bonus tile's top edge. It counts as touched when
            // it lies strictly inside a piece cell across and within that cell's pixel rows down.
            int centerX = bonusX + (tileSize >> 1);
            int centerY = bonusY;

            boolean hit
                    = (centerX > cellX0 && centerX < cellX0 + tileSize
                    && centerY >= cellY0 && centerY <= cellY0 + tileSize - 1) || (centerX > cellX1 && centerX < cellX1 + tileSize
                    && centerY >= cellY1 && centerY <= cellY1 + tileSize - 1) || (centerX > cellX2 && centerX < cellX2 + tileSize
                    && centerY >= cellY2 && centerY <= cellY2 + tileSize - 1) || (centerX > cellX3 && centerX < cellX3 + tileSize
                    && centerY >= cellY3 && centerY <= cellY3 + tileSize - 1);

            if (hit) {
                // Types 0 and 1 change the fall step by -1 or +1 pixel for four ticks; type 2 adds
                // 100 to score but not to levelScore; type 3 restarts the countdown at 59.
                switch (bonusType) {
                    case 0:
                        speedChange = -1;
                        speedChangeTicks = 0;
                        break;
                    case 1:
                        speedChange = 1;
                        speedChangeTicks = 0;
                        break;
                    case 2:
                        score += 100;
                        break;
                    case 3:
                        secondsLeft = 59;
                        break;
                }

                bonusFrame = bonusFrames;
                // Shows the message at text id bonusType + 33 for 15 frames.
                notifyTimer = 15;
            }
        }

        // The floor is a 50-pixel band of floorColor from the floor's top, with the floor image
        // drawn over it.
        g.setClip(0, 0, canvas.width, canvas.height);
        if (floorImage != null) {
            int floorY = boardBottom - floorImage.getHeight() + offsetY;
            g.setColor(canvas.floorColor);
            g.fillRect(0, floorY, canvas.width, 50);
            g.drawImage(floorImage, 0, floorY, anchorFlags);
        }
    }
}

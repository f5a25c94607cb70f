/*
 * Plays the game through MicroEmulator's headless device and checks what it paints. startMIDlet
 * launches GameMIDlet, keeps the canvas it shows, then pauses the MIDlet so that canvas's own loop
 * ends. Each test builds a fresh GameCanvas that is never started and steps it by calling frame,
 * so all timing is counted in frames at 25 a second. Keys go in through keyPressed and
 * keyReleased, PlayField's private fields are read and set by reflection, and look paints into a
 * Screen that records each drawn string by its y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game, played through the MIDlet's canvas in MicroEmulator's headless device:
 * keys as the canvas gets them, frames as its loop runs them, and what is checked read from a
 * paint of the screen or, where nothing shows it, from PlayField.
 */
public class GameTest {

    /**
     * The y of the level, time and score numbers; Screen keys texts by y, so these pick the
     * numbers out and messageY takes any other y as the message.
     */
    private static final int LEVEL_Y = 65;
    private static final int TIME_Y = 104;
    private static final int SCORE_Y = 143;
    private static GameMIDlet midlet;
    private static GameCanvas started;
    private GameCanvas canvas;
    private PlayField field;

    @BeforeClass
    public static void startMIDlet() throws Exception {
        // Starts the emulator with no window and launches GameMIDlet by class name.
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls every 10 ms, about a second at most, until startApp has made its canvas current.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(10);
            started = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        }
        // pauseApp calls stop, which nulls loop so run's while test fails; the 100 ms wait
        // outlasts a 40 ms frame, so that loop no longer runs frames alongside the test.
        midlet.pauseApp();
        Thread.sleep(100);
    }

    @Before
    public void newCanvas() throws Exception {
        // A new canvas per test: its constructor calls newGame, so each test starts at level 1,
        // and only frames() moves it.
        canvas = new GameCanvas();
        Display.getDisplay(midlet).setCurrent(canvas);
        for (int i = 0; i < 100 && !canvas.isShown(); i++) {
            Thread.sleep(10);
        }
        field = (PlayField) get(canvas, "playField");
    }

    /**
     * Runs on the canvas the MIDlet started, whose loop is stopped by now.
     */
    @Test
    public void startShowsTheGameFullScreenWithAFallingPiece() throws Exception {
        canvas = started;
        field = (PlayField) get(canvas, "playField");
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        Screen screen = look();
        assertEquals("1", screen.texts.get(LEVEL_Y));
        assertEquals("59", screen.texts.get(TIME_Y));
        assertEquals("0", screen.texts.get(SCORE_Y));
        // The floor color, read inside the floor at y 200.
        assertEquals(0xa08868, screen.rgb(10, 200));
        assertEquals(0xc8c8c8, screen.rgb(172, 170));
        assertEquals(4 * 12, minX());
        int y = num("baseY");
        frames(25);
        // 25 frames make one second, in which a level 1 piece falls 26 pixels.
        assertEquals(26, num("baseY") - y);
        // Setting up again with null floor and bonus images still paints the same gray at (172,
        // 170).
        field.setup(176, 200, 1, (Image) get(canvas, "tileImage"), null,
                (Image) get(canvas, "sidePanelImage"), null, null, null, null, null, null);
        assertEquals(0xc8c8c8, look().rgb(172, 170));
    }

    @Test
    public void leftAndRightSlideATileAPressAndOnWhileHeldUpToTheWall() throws Exception {
        // keyReleased clears only leftHeld and rightHeld, so a press and release before any frame
        // still leaves right set and moves one 12 pixel column.
        press(Canvas.RIGHT);
        release(Canvas.RIGHT);
        frames(10);
        assertEquals(5 * 12, minX());
        press(Canvas.LEFT);
        frames(15);
        release(Canvas.LEFT);
        frames(10);
        // Held for 15 frames the piece has moved at least one more column and stays on the 12
        // pixel grid.
        assertEquals(0, minX() % 12);
        assertTrue(minX() <= 3 * 12);
        press(Canvas.LEFT);
        frames(40);
        assertEquals(0, minX());
        release(Canvas.LEFT);
        // With a blank 14 pixel wide tile image a slide moves 14 pixels, so the step comes from
        // the tile image.
        field.setup(176, 200, 1, Image.createImage(14, 98), null,
                (Image) get(canvas, "sidePanelImage"), (Image) get(canvas, "floorImage"),
                null, null, null, null, null);
        int x = minX();
        press(Canvas.RIGHT);
        release(Canvas.RIGHT);
        frames(10);
        assertEquals(x + 14, minX());
        press(Canvas.LEFT);
        release(Canvas.LEFT);
        frames(10);
        assertEquals(x, minX());
    }

    @Test
    public void upAndFireTurnThePieceAQuarter() throws Exception {
        spawn(0);
        frames(1);
        // UP sets the flag passed to update as down, yet here it turns the piece: shape 0 starts
        // with cells 0 and 3 in one column and after one turn has them in one row.
        press(Canvas.UP);
        frames(1);
        assertEquals(1, num("rotation"));
        assertTrue(num("cellY0") == num("cellY3") && num("cellX0") != num("cellX3"));
        // FIRE sets drop, and it too turns a quarter.
        press(Canvas.FIRE);
        frames(1);
        assertEquals(2, num("rotation"));
        assertEquals(num("cellX0"), num("cellX3"));
    }

    @Test
    public void downDropsATileAFrameAndANewPieceWaitsForItsRelease() throws Exception {
        frames(1);
        // DOWN sets only downHeld, which update gets twice; 4 frames must move the piece 40 pixels
        // or more.
        press(Canvas.DOWN);
        int y = num("baseY");
        frames(4);
        assertTrue(num("baseY") - y >= 40);
        // Once a piece settles, the still held DOWN moves the new piece 4 pixels at most in 4
        // frames, until DOWN is released for a frame and pressed again.
        framesWhile(() -> settled() == 0);
        y = num("baseY");
        frames(4);
        assertTrue(num("baseY") - y <= 4);
        release(Canvas.DOWN);
        frames(1);
        press(Canvas.DOWN);
        y = num("baseY");
        frames(2);
        assertTrue(num("baseY") - y >= 20);
    }

    @Test
    public void aRestingPieceSettlesAndThePreviewedPieceEnters() throws Exception {
        int next = num("nextPieceType");
        frames(1);
        press(Canvas.DOWN);
        framesWhile(() -> settled() == 0);
        // Only the four cells of the one piece have settled, and the piece that was previewed is
        // now falling from above the top.
        assertEquals(4, settled());
        assertEquals(next, num("shapeIndex"));
        assertTrue(num("baseY") < 0);
    }

    @Test
    public void aFullRowSweepsAwayAndScores() throws Exception {
        set("secondsLeft", 30);
        fillRow(15, 4);
        spawn(0);
        drop();
        frames(4);
        // Some four frames on, background color shows above the floor as the row is swept.
        assertTrue(look().count(canvas.backgroundColor, 0, 186) > 0);
        frames(17);
        Screen screen = look();
        assertEquals("10", screen.texts.get(SCORE_Y));
        assertTrue(Integer.parseInt(screen.texts.get(TIME_Y)) >= 58);
        assertEquals(19, canvas.hud.fillLevel);
        // 11 row cells plus 4 piece cells is 15; clearing the 12 of row 15 leaves 3, moved down
        // into rows 13 to 15 of column 4.
        assertEquals(3, settled());
        assertEquals(0, grid()[15][4]);
        assertEquals(-1, grid()[12][4]);
    }

    @Test
    public void aBonusAppearsOnAFreeCellAndGoesAfterSixSeconds() throws Exception {
        // Drops pieces until bonusFrame differs from bonusFrames, that is until a bonus shows, 20
        // pieces at most.
        for (int landed = 0; num("bonusFrame") == num("bonusFrames") && landed < 20; landed++) {
            drop();
        }
        release(Canvas.DOWN);
        int x = num("bonusX");
        int y = num("bonusY");
        // The bonus position divided by the 12 pixel cell size gives an empty grid cell.
        assertEquals(-1, grid()[y / 12][x / 12]);
        press(x < 72 ? Canvas.RIGHT : Canvas.LEFT);
        // 124 frames on the bonus still shows; after 150, six seconds at 25 frames, it is gone.
        frames(124);
        assertTrue(num("bonusFrame") < num("bonusFrames"));
        frames(26);
        assertEquals(num("bonusFrames"), num("bonusFrame"));
    }

    // A touch applies each kind of bonus and shows its message.
    @Test
    public void aPieceTouchingABonusAppliesIt() throws Exception {
        String[] messages = {"Slower fall", "Faster fall", "+100 points", "Time reset"};
        int[] speedChanges = {-1, 1, 0, 0};
        for (int type = 0; type < 4; type++) {
            // Each bonus type gets a fresh canvas, so speed, score and time from the last type do
            // not carry over.
            newCanvas();
            frames(30);
            spawn(0);
            set("bonusType", type);
            set("bonusX", 4 * 12);
            set("bonusY", 10 * 12);
            set("bonusFrame", 0);
            set("bonusTicks", 0);
            frames(1);
            press(Canvas.DOWN);
            frames(16);
            Screen screen = look();
            assertEquals(messages[type], screen.message());
            assertEquals(speedChanges[type], num("speedChange"));
            assertEquals(type == 2 ? "100" : "0", screen.texts.get(SCORE_Y));
            // 47 frames in, the time reads 58, except after Time reset, which puts it back to 59.
            assertEquals(type == 3 ? "59" : "58", screen.texts.get(TIME_Y));
        }
    }

    @Test
    public void theTimeCountsDownAndAtZeroCostsTenPoints() throws Exception {
        frames(25);
        assertEquals("58", look().texts.get(TIME_Y));
        set("score", 30);
        set("secondsLeft", 1);
        frames(25);
        Screen screen = look();
        assertEquals("59", screen.texts.get(TIME_Y));
        assertEquals("20", screen.texts.get(SCORE_Y));
        assertEquals("Time up -10", screen.message());
        set("score", 5);
        set("secondsLeft", 1);
        // From 5 the ten point loss stops at 0.
        frames(25);
        assertEquals("0", look().texts.get(SCORE_Y));
    }

    @Test
    public void aFilledBoardEndsTheLevelAndFireStartsTheNext() throws Exception {
        frames(30);
        set("fillHeight", 190);
        fillRow(15, 4);
        spawn(0);
        drop();
        release(Canvas.DOWN);
        frames(21);
        assertEquals(1, field.getStatus());
        assertEquals("Level complete", look().message());
        // After the level ends the settled cells go one a frame, and the game waits at status 1
        // until FIRE.
        int cells = settled();
        frames(1);
        assertEquals(cells - 1, settled());
        frames(cells + 5);
        assertEquals(0, settled());
        assertEquals(1, field.getStatus());
        press(Canvas.FIRE);
        frames(2);
        assertEquals(0, field.getStatus());
        assertEquals("2", look().texts.get(LEVEL_Y));
        int y = num("baseY");
        frames(25);
        // Level 2 falls 27 pixels a second, one more than level 1.
        assertEquals(27, num("baseY") - y);
    }

    @Test
    public void aPieceSettlingInTheTopRowEndsTheGameAndAKeyStartsANewOne() throws Exception {
        // The fill covers y 182 to 220 and a block of settled cells fills rows 2 to 15, columns 3
        // to 8, so the next pieces settle in the top rows.
        canvas.hud.fillLevel = 38;
        canvas.hud.topOffset = 182;
        for (int r = 2; r < 16; r++) {
            for (int c = 3; c < 9; c++) {
                grid()[r][c] = 0;
            }
        }
        framesWhile(() -> field.getStatus() != 2);
        Screen screen = look();
        assertEquals("Game over", screen.message());
        int y = num("baseY");
        frames(50);
        assertEquals(y, num("baseY"));
        // Any key at status 2 calls newGame, which sets fillLevel to 0, so y 184 shows the clear
        // color again.
        press(Canvas.LEFT);
        screen = look();
        assertEquals(0, field.getStatus());
        assertEquals("1", screen.texts.get(LEVEL_Y));
        assertNull(screen.message());
        assertEquals(0, settled());
        assertEquals(0x202838, screen.rgb(2, 184));
    }

    @Test
    public void messagesShowOneAtATimeByPriorityCentredOverTheFloor() throws Exception {
        set("levelEndTimer", 3);
        set("scoreFlash", 3);
        set("bonusType", 2);
        set("notifyTimer", 3);
        Screen screen = look();
        assertEquals("Level complete", screen.message());
        int y = screen.messageY();
        // The message lies in the band from 186 to 206 over the floor, centred across the 176
        // pixel width.
        assertTrue(y >= 186 - canvas.lineHeight && y + canvas.lineHeight <= 206);
        assertEquals((176 - canvas.textWidth("Level complete", 1, false)) / 2, screen.messageX());
        assertTrue(screen.count(0x000000, 186, 206) > 0);
        look();
        look();
        assertEquals("Time up -10", look().message());
        look();
        look();
        assertEquals("+100 points", look().message());
        look();
        look();
        assertNull(look().message());
    }

    // Rules: a settled cell stops a slide and a turn, and a resting piece does not turn.
    @Test
    public void settledCellsStopSlidesAndTurns() throws Exception {
        spawn(0);
        // A wall of settled cells in column 3 stops the slide at x 48 and keeps the vertical piece
        // from turning.
        for (int r = 0; r < 16; r++) {
            grid()[r][3] = 0;
        }
        frames(1);
        press(Canvas.LEFT);
        frames(20);
        release(Canvas.LEFT);
        assertEquals(4 * 12, minX());
        press(Canvas.UP);
        frames(1);
        assertEquals(0, num("rotation"));
        assertEquals(num("cellX0"), num("cellX3"));
        for (int r = 0; r < 16; r++) {
            grid()[r][3] = -1;
        }
        // A settled cell under column 4 stops the piece; once it rests, UP does not turn it.
        grid()[10][4] = 0;
        framesWhile(() -> num("stuckCount") == 0);
        press(Canvas.UP);
        frames(1);
        assertEquals(0, num("rotation"));
        assertEquals(num("cellX0"), num("cellX3"));
    }

    // Rules: a piece settles on its tenth resting frame, on the floor and on settled cells.
    @Test
    public void aPieceSettlesOnItsTenthRestingFrame() throws Exception {
        frames(1);
        press(Canvas.DOWN);
        for (int piece = 0; piece < 2; piece++) {
            int cells = settled();
            // The frame when stuckCount leaves 0 is the first resting frame; 8 more leave the
            // piece falling and one more, the tenth, settles its 4 cells.
            framesWhile(() -> num("stuckCount") == 0);
            frames(8);
            assertEquals(cells, settled());
            frames(1);
            assertEquals(cells + 4, settled());
            // Row 5 is filled from column 2 to 9 so the next piece comes to rest on settled cells,
            // not the floor.
            for (int c = 2; c < 10; c++) {
                grid()[5][c] = 0;
            }
            release(Canvas.DOWN);
            frames(1);
            press(Canvas.DOWN);
        }
    }

    // Rules: a chain of two full rows scores 20 a row.
    @Test
    public void aChainOfTwoFullRowsScoresTheExtra() throws Exception {
        frames(30);
        fillRow(14, 4);
        fillRow(15, 4);
        spawn(0);
        drop();
        // sweepDirection flips between the two rows.
        int direction = num("sweepDirection");
        frames(25);
        assertEquals(1 - direction, num("sweepDirection"));
        frames(25);
        // Two rows score 20 each, raise the fill by 19 each to 38, and leave 22 plus 4 less 24,
        // that is 2, cells.
        assertEquals("40", look().texts.get(SCORE_Y));
        assertEquals(38, canvas.hud.fillLevel);
        assertEquals(0x3050a0, look().rgb(2, 184));
        assertEquals(2, settled());
    }

    /**
     * Calls frame straight, so a frame runs its update and repaint without the 40 ms sleep.
     */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.frame();
        }
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs frames while the condition holds, for 400 frames at most. */
    private void framesWhile(Condition condition) throws Exception {
        for (int i = 0; i < 400 && condition.holds(); i++) {
            canvas.frame();
        }
    }

    private void press(int action) {
        // getKeyCode turns the game action into a key code, which keyPressed maps back with
        // getGameAction.
        canvas.keyPressed(canvas.getKeyCode(action));
    }

    private void release(int action) {
        canvas.keyReleased(canvas.getKeyCode(action));
    }

    /** Drops the piece with DOWN until it settles; DOWN stays held. */
    private void drop() throws Exception {
        // Releasing DOWN for a frame is needed before a held DOWN speeds up a new piece; the loop
        // also ends when a row clear changes the count.
        release(Canvas.DOWN);
        frames(1);
        press(Canvas.DOWN);
        int cells = settled();
        framesWhile(() -> settled() == cells && field.getStatus() == 0);
    }

    /** Puts a fresh piece of the given shape at the top, with no bonus to come. */
    private void spawn(int shape) throws Exception {
        set("nextSpawnDelay", 1000);
        // Calls PlayField's private createBlock by reflection.
        Method createBlock = PlayField.class.getDeclaredMethod("createBlock",
                int.class, int.class, boolean.class);
        createBlock.setAccessible(true);
        createBlock.invoke(field, shape, 0, false);
    }

    private void fillRow(int row, int gap) throws Exception {
        for (int c = 0; c < 12; c++) {
            // In the grid -1 is an empty cell and 0 a settled one.
            grid()[row][c] = c == gap ? -1 : 0;
        }
    }

    private int minX() throws Exception {
        return Math.min(Math.min(num("cellX0"), num("cellX1")), Math.min(num("cellX2"), num("cellX3")));
    }

    /**
     * Counts every grid cell that is not -1.
     */
    private int settled() throws Exception {
        int cells = 0;
        for (int[] row : grid()) {
            for (int cell : row) {
                cells += cell == -1 ? 0 : 1;
            }
        }
        return cells;
    }

    private int[][] grid() throws Exception {
        return (int[][]) get(field, "grid");
    }

    /**
     * Only for int fields, read boxed as Integer.
     */
    private int num(String name) throws Exception {
        return ((Integer) get(field, name)).intValue();
    }

    private void set(String name, int value) throws Exception {
        Field f = PlayField.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(field, value);
    }

    /**
     * getDeclaredField looks in the owner's own class only, not its superclasses.
     */
    private static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Paints into a fresh Screen rather than the display; anything paint changes in PlayField,
     * such as message timers, still changes.
     */
    private Screen look() {
        Screen screen = new Screen();
        canvas.paint(screen);
        return screen;
    }

    /** A paint of the screen into an image, with the texts written on it by their y. */
    private static final class Screen extends Graphics {
        /**
         * The size of the device screen, 176 x 220.
         */
        final Image image = Image.createImage(176, 220);
        final Graphics g = image.getGraphics();
        final Map<Integer, String> texts = new HashMap<Integer, String>();
        final Map<Integer, Integer> textX = new HashMap<Integer, Integer>();

        /**
         * paint reaches only these overrides, and each passes the call on to the image's Graphics.
         */
        public void setClip(int x, int y, int width, int height) {
            g.setClip(x, y, width, height);
        }

        public void setColor(int rgb) {
            g.setColor(rgb);
        }

        public void fillRect(int x, int y, int width, int height) {
            g.fillRect(x, y, width, height);
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
            g.drawLine(x1, y1, x2, y2);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            g.drawImage(img, x, y, anchor);
        }

        public void setFont(Font font) {
            g.setFont(font);
        }

        public void drawString(String text, int x, int y, int anchor) {
            g.drawString(text, x, y, anchor);
            // Keyed by y, so a later string at the same y replaces the earlier one.
            texts.put(y, text);
            textX.put(y, x);
        }

        /**
         * Returns -1 when only the three numbers were drawn, and then message gives null.
         */
        int messageY() {
            for (int y : texts.keySet()) {
                if (y != LEVEL_Y && y != TIME_Y && y != SCORE_Y) {
                    return y;
                }
            }
            return -1;
        }

        String message() {
            return texts.get(messageY());
        }

        int messageX() {
            return textX.get(messageY());
        }

        int rgb(int x, int y) {
            int[] pixel = new int[1];
            image.getRGB(pixel, 0, 1, x, y, 1, 1);
            // getRGB returns the alpha too; masking it off lets the result compare with plain RGB
            // colors.
            return pixel[0] & 0xffffff;
        }

        /**
         * Counts matching pixels from row top up to, not including, bottom, across the full 176
         * pixel width.
         */
        int count(int rgb, int top, int bottom) {
            int found = 0;
            for (int y = top; y < bottom; y++) {
                for (int x = 0; x < 176; x++) {
                    found += rgb(x, y) == rgb ? 1 : 0;
                }
            }
            return found;
        }
    }
}

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that PlayField draws on: it loads the images and texts, runs the game
 * loop at 25 frames a second, hands the keys of each frame to update and paints the frame.
 */
final class GameCanvas extends Canvas implements Runnable {

    /** Font sizes by the font number that textWidth and drawText take. */
    private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private static final int CLEAR_COLOR = 0x202838;
    /** PlayField counts a second as 25 frames. */
    private static final int FRAME_MILLIS = 40;
    int width;
    int height;
    int lineHeight;
    int backgroundColor = 0xffffff;
    int floorColor = 0xa08868;
    int cellColor = 0xe04040;
    int edgeColor = 0x000000;
    /** settings[6] 0 shows the level number. */
    int[] settings = new int[8];
    Hud hud;
    private PlayField playField;
    private Hashtable texts = new Hashtable();
    private Random random = new Random();
    private Image tileImage;
    private Image sidePanelImage;
    private Image floorImage;
    private Image[] bonusImages = new Image[4];
    private Thread loop;
    // Named after update's parameters: down is UP, drop is FIRE, fire is GAME_A to GAME_D.
    private boolean left;
    private boolean right;
    private boolean down;
    private boolean drop;
    private boolean fire;
    private boolean other;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean downHeld;

    public GameCanvas() throws IOException {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        lineHeight = font(1, Font.STYLE_PLAIN).getHeight();
        loadTexts();
        tileImage = Image.createImage("/tiles.png");
        sidePanelImage = Image.createImage("/panel.png");
        floorImage = Image.createImage("/floor.png");
        for (int i = 0; i < bonusImages.length; i++) {
            bonusImages[i] = Image.createImage("/bonus" + i + ".png");
        }
        hud = new Hud(width);
        playField = new PlayField(this);
        newGame();
    }

    /**
     * Reads the text table: one "id=text" a line.
     */
    private void loadTexts() throws IOException {
        Reader reader = new InputStreamReader(getClass().getResourceAsStream("/texts.txt"), "UTF-8");
        StringBuffer line = new StringBuffer();
        int c;
        do {
            c = reader.read();
            if (c == '\n' || c == -1) {
                String text = line.toString();
                int eq = text.indexOf('=');
                if (eq > 0) {
                    texts.put(text.substring(0, eq), text.substring(eq + 1));
                }
                line.setLength(0);
            } else if (c != '\r') {
                line.append((char) c);
            }
        } while (c != -1);
        reader.close();
    }

    /**
     * Starts a game at level 1 on a view of 176 x 200, the layout of PlayField's comments.
     */
    private void newGame() {
        hud.fillLevel = 0;
        playField.setup(width, 200, 1, tileImage, null, sidePanelImage, floorImage,
                bonusImages[0], bonusImages[1], bonusImages[2], bonusImages[3], null);
    }

    public final String getText(int id) {
        return (String) texts.get(Integer.toString(id));
    }

    private static Font font(int font, int style) {
        return Font.getFont(Font.FACE_SYSTEM, style, fontSizes[font]);
    }

    public final int textWidth(String text, int font, boolean bold) {
        return font(font, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN).stringWidth(text);
    }

    /**
     * Draws text in font number font (0 small, 1 medium, 2 large) and a Font style, at a Graphics
     * anchor, in an RGB color.
     */
    public final void drawText(Graphics g, String text, int x, int y, int font, int anchor,
            int color, int style) {
        g.setFont(font(font, style));
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public final int randomBelow(int n) {
        return random.nextInt(n);
    }

    public final void start() {
        loop = new Thread(this);
        loop.start();
    }

    public final void stop() {
        loop = null;
    }

    public void run() {
        while (loop == Thread.currentThread()) {
            long started = System.currentTimeMillis();
            frame();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - started);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * One frame: update with this frame's keys, then paint. Pressed keys count once.
     */
    final void frame() {
        synchronized (this) {
            playField.update(left, right, down, downHeld, drop, fire,
                    leftHeld, rightHeld, downHeld, other);
            left = right = down = drop = fire = other = false;
        }
        repaint();
        serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(CLEAR_COLOR);
        g.fillRect(0, 0, width, height);
        playField.drawPlayfield(g);
        playField.drawBoard(g);
        // drawBoard leaves its clip above the floor, where drawMessage writes.
        g.setClip(0, 0, width, height);
        playField.drawMessage(g);
    }

    protected synchronized void keyPressed(int keyCode) {
        if (playField.getStatus() == 2) {
            newGame();
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                left = leftHeld = true;
                break;
            case RIGHT:
                right = rightHeld = true;
                break;
            case DOWN:
                downHeld = true;
                break;
            case UP:
                down = true;
                break;
            case FIRE:
                drop = true;
                break;
            case GAME_A:
            case GAME_B:
            case GAME_C:
            case GAME_D:
                fire = true;
                break;
            default:
                other = true;
                break;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case LEFT:
                leftHeld = false;
                break;
            case RIGHT:
                rightHeld = false;
                break;
            case DOWN:
                downHeld = false;
                break;
        }
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The fill that rises from the bottom of the screen as rows clear: PlayField sets fillLevel and
 * topOffset, and drawPlayfield calls draw.
 */
final class Hud {

    private static final int FILL_COLOR = 0x3050a0;
    int fillLevel;
    int topOffset;
    private int width;

    public Hud(int width) {
        this.width = width;
    }

    public final void draw(Graphics g) {
        g.setColor(FILL_COLOR);
        g.fillRect(0, topOffset, width, fillLevel);
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text with the phone's fonts. draw() and drawStyled() centre the text on x;
 * drawString() places it at x with its anchor, as Graphics.drawString does.
 */
public final class TextRenderer {
    static final int SELECTED = 0;
    static final int UNSELECTED = 1;
    static final int PLAIN = 2;
    static final int HIGHLIGHT = 3;
    static final int titleStyle = 4;
    static final int hudStyle = 5;

    // Colour of each style; PLAIN and HIGHLIGHT take theirs from the caller.
    private static final int[] colours = {0xFFFFFF, 0xB4B4B4, 0x000000, 0x000000, 0x353535, 0xE6E6E6};
    private static Font[] fonts;

    static void init() {
        Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts = new Font[] {bold, plain, plain, bold,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), plain};
    }

    static void draw(Graphics g, String text, int x, int y, int anchor, int style) {
        drawStyled(g, text, x, y, anchor, colours[style], style);
    }

    static void drawStyled(Graphics g, String text, int x, int y, int anchor, int colour, int style) {
        g.setColor(colour);
        g.setFont(fonts[style]);
        g.drawString(text, x - fonts[style].stringWidth(text) / 2, y, anchor);
    }

    static void drawString(Graphics g, String text, int x, int y, int anchor, int style) {
        g.setColor(colours[style]);
        g.setFont(fonts[style]);
        g.drawString(text, x, y, anchor);
    }
}

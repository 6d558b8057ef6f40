/*
 * Draws text in a platform font with an optional one-pixel outline in a second color. The outline
 * is made by four draws offset up, left, right and down, followed by the main draw. When the
 * outline is on, the reported width and height each grow by 2 pixels to leave room for it. The
 * constructor keeps only the font and the two colors. The static time counter only accumulates and
 * wraps.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OutlinedText
{
    private Font font;
    private int color;
    private int shadowColor;
    private boolean hasShadow;
    private static int time;
    
    public OutlinedText(final Image font, final DataInputStream in, final Font f, final int normalCol, final int outlineCol) throws IOException {
        this.font = f;
        this.color = normalCol;
        this.shadowColor = outlineCol;
        // An outline color of -1 turns the outline off.
        this.hasShadow = (this.shadowColor != -1);
    }
    
    public static void tick(final int dt) {
        time += dt;
        // time wraps to 0 once it passes 4000.
        if (time > 4000) {
            time = 0;
        }
    }
    
    public final int getStringWidth(final String s) {
        return this.font.stringWidth(s) + (this.hasShadow ? 2 : 0);
    }
    
    public int getCharWidth(final char c) {
        return this.font.charWidth(c);
    }
    
    public int getShadowOffset() {
        return this.hasShadow ? 2 : 0;
    }
    
    public final int getHeight() {
        return this.font.getHeight() + (this.hasShadow ? 2 : 0);
    }
    
    public void drawString(final Graphics g, final String text, int drawX, int drawY, final int align) {
        g.setFont(this.font);
        final int oldColor = g.getColor();
        if (this.hasShadow) {
            // The anchor moves one pixel inward from its aligned edge, so the outline stays inside
            // the 2 extra pixels that getStringWidth and getHeight report.
            if ((align & Graphics.LEFT) != 0) {
                ++drawX;
            }
            else if ((align & Graphics.RIGHT) != 0) {
                --drawX;
            }
            if ((align & Graphics.TOP) != 0) {
                ++drawY;
            }
            else if ((align & Graphics.BOTTOM) != 0) {
                --drawY;
            }
            g.setColor(this.shadowColor);
            g.drawString(text, drawX + 0, drawY - 1, align);
            g.drawString(text, drawX - 1, drawY + 0, align);
            g.drawString(text, drawX + 1, drawY + 0, align);
            g.drawString(text, drawX + 0, drawY + 1, align);
        }
        if (text.equals("\u66f4\u591a\u6e38\u620f")) { // "more games" label is drawn in red
            g.setColor(0xff0000);
        }
        else {
            g.setColor(this.color);
        }
        g.drawString(text, drawX, drawY, align);
        // The caller's color is restored. The font set above is left in place.
        g.setColor(oldColor);
    }
}

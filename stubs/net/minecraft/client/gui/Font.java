// Stand-in for the host class net.minecraft.client.gui.Font: measures with the AWT metrics of a SansSerif font whose lines fit in lineHeight pixels.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    public final int lineHeight = 9;
    private final java.awt.Font awt;
    private final FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, lineHeight);
        // The largest size whose ascent plus descent still fits one line.
        while (font.getSize2D() > 1 && g.getFontMetrics(font).getAscent() + g.getFontMetrics(font).getDescent() > lineHeight)
            font = font.deriveFont(font.getSize2D() - 0.5f);
        awt = font;
        metrics = g.getFontMetrics(font);
        g.dispose();
    }

    public int width(String text) {
        return metrics.stringWidth(text);
    }

    java.awt.Font awt() {
        return awt;
    }

    int ascent() {
        return metrics.getAscent();
    }
}

// Stand-in for the host class net.minecraft.client.gui.GuiGraphics: paints into an ARGB BufferedImage with Java2D under the pose transform and keeps every string it drew.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final BufferedImage image;
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Shape> scissors = new ArrayDeque<>();
    private final List<String> strings = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        prepare(color);
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        strings.add(text);
        // A colour without alpha is drawn opaque, as the host's text renderer does.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        g.setFont(font.awt());
        if (shadow) {
            prepare((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
            g.drawString(text, x + 1, y + 1 + font.ascent());
        }
        prepare(color);
        g.drawString(text, x, y + font.ascent());
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    /** Clips to the rectangle as placed by the current pose, inside any enclosing scissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Area area = new Area(pose.transform().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)));
        if (!scissors.isEmpty()) area.intersect(new Area(scissors.peek()));
        scissors.push(area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Stand-in only: the painted picture. */
    public BufferedImage image() {
        return image;
    }

    /** Stand-in only: every string drawn, in order. */
    public List<String> drawnStrings() {
        return List.copyOf(strings);
    }

    private void prepare(int color) {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
        g.setTransform(pose.transform());
        g.setColor(new Color(color, true));
    }
}

package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class MindFormText {
    private static final String ELLIPSIS = "…";
    /** Vertical space between two panel blocks, and extra space between two lines of a block. */
    private static final int GAP = 10, LEADING = 2;

    public record Block(Component text, int color) {}

    /**
     * Breaks text into lines no wider than width: at spaces, at line breaks, and inside a word that
     * alone is wider than a line (at least one character per line, so a narrow width still ends).
     */
    private static List<String> wrap(Font font, String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (font.width(joined) <= width) { line = joined; continue; }
                if (!line.isEmpty()) lines.add(line);
                while (word.length() > 1 && font.width(word) > width) {
                    int cut = 1;
                    while (cut < word.length() - 1 && font.width(word.substring(0, cut + 1)) <= width) cut++;
                    lines.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                line = word;
            }
            lines.add(line);
        }
        return lines;
    }

    /**
     * Draws the wrapped lines that fit in height; a cut text ends its last shown line with an
     * ellipsis, and while the mouse is over the box the full text shows in a box below it.
     */
    public static void wrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int height,
                               int color, boolean shadow, int mouseX, int mouseY) {
        List<String> lines = wrap(font, text.getString(), width);
        int fit = Math.max(0, height / font.lineHeight);
        boolean cut = lines.size() > fit;
        for (int i = 0; i < Math.min(fit, lines.size()); i++) {
            String line = lines.get(i);
            if (cut && i == fit - 1) {
                while (!line.isEmpty() && font.width(line + ELLIPSIS) > width) line = line.substring(0, line.length() - 1);
                line += ELLIPSIS;
            }
            g.drawString(font, line, x, y + i * font.lineHeight, color, shadow);
        }
        if (!cut || mouseX < x || mouseY < y || mouseX >= x + width || mouseY >= y + height) return;
        int top = y + height + 2, widest = 0;
        for (String line : lines) widest = Math.max(widest, font.width(line));
        g.fill(x, top, x + widest + 8, top + lines.size() * font.lineHeight + 8, 0xF0100C08);
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), x + 4, top + 4 + i * font.lineHeight, color, shadow);
    }

    /**
     * Draws the blocks one below another, shifted up by scroll and clipped to the viewport; only
     * lines at least partly inside it are drawn. Returns the height of all blocks together.
     */
    public static int panel(GuiGraphics g, Font font, List<Block> blocks, int x, int y, int width, int height, int scroll) {
        g.enableScissor(x, y, x + width, y + height);
        int content = 0;
        for (Block block : blocks) {
            if (content > 0) content += GAP;
            for (String line : wrap(font, block.text().getString(), width)) {
                int top = y - scroll + content;
                if (top + font.lineHeight > y && top < y + height) g.drawString(font, line, x, top, block.color(), false);
                content += font.lineHeight + LEADING;
            }
        }
        g.disableScissor();
        return content;
    }

    private MindFormText() {}
}

/*
 * Draws a clickable form button as a bordered box with a centred label, and runs its action when
 * clicked.
 */
package com.sx.sporeaimod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A plain drawn button: a bordered box with its label centred, greyed while inactive. */
public final class MindFormButton extends AbstractWidget {
    private final Runnable action;
    private final boolean accent;

    public MindFormButton(int x, int y, int width, int height, Component label, Runnable action, boolean accent) {
        super(x, y, width, height, label);
        this.action = action;
        this.accent = accent;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float tick) {
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY(), right = x + getWidth(), bottom = y + getHeight();
        // The outer fill shows only as a one-pixel border once the next, inset fill covers its
        // middle; inactive wins over accent, so an inactive accent button gets the dark border.
        g.fill(x, y, right, bottom, !active ? 0xFF3A3C34 : accent ? 0xFFD98B73 : 0xFF8C8470);
        g.fill(x + 1, y + 1, right - 1, bottom - 1, active ? 0xFF2A2E24 : 0xFF1C1E19);
        String label = getMessage().getString();
        // Centres by halving the leftover space; e.g. a 60-wide button with a 40-wide label starts
        // the label 10 in. The label's shadow is drawn only while active.
        g.drawString(font, label, x + (getWidth() - font.width(label)) / 2, y + (getHeight() - font.lineHeight + 1) / 2,
                active ? 0xFFE8DCC2 : 0xFF6E6C62, active);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /** The base class calls this only for a left click inside an active, visible button. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        action.run();
    }
}

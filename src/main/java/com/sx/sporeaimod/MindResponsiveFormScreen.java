package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen laid out as a fixed formWidth x formHeight form, centred in the window and scaled down,
 * never up, to fit it. Subclasses draw and place widgets in form coordinates only.
 */
public abstract class MindResponsiveFormScreen extends Screen {
    protected MindResponsiveFormScreen(Component title) {
        super(title);
    }

    protected abstract int formWidth();

    protected abstract int formHeight();

    protected abstract void initForm();

    protected abstract void renderForm(GuiGraphics g, int formMouseX, int formMouseY, float tick);

    protected boolean onFormScroll(double formX, double formY, double horizontal, double vertical) {
        return false;
    }

    /** Read from the current window size, so a resize takes effect on the next frame. */
    private double scale() {
        return Math.min(1.0, Math.min((double) width / formWidth(), (double) height / formHeight()));
    }

    private double left() {
        return (width - formWidth() * scale()) / 2.0;
    }

    private double top() {
        return (height - formHeight() * scale()) / 2.0;
    }

    /** Where a form point lies in the window. */
    public double[] windowPoint(double formX, double formY) {
        return new double[] { left() + formX * scale(), top() + formY * scale() };
    }

    private double[] formPoint(double windowX, double windowY) {
        return new double[] { (windowX - left()) / scale(), (windowY - top()) / scale() };
    }

    @Override
    protected void init() {
        initForm();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float tick) {
        double[] p = formPoint(mouseX, mouseY);
        g.pose().pushPose();
        g.pose().translate((float) left(), (float) top(), 0.0f);
        g.pose().scale((float) scale(), (float) scale(), 1.0f);
        renderForm(g, (int) Math.floor(p[0]), (int) Math.floor(p[1]), tick);
        g.pose().popPose();
    }

    /** Draws the widgets; call from renderForm, whose pose is already in form space. */
    protected void renderFormWidgets(GuiGraphics g, int formMouseX, int formMouseY, float tick) {
        for (Renderable r : renderables) r.render(g, formMouseX, formMouseY, tick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double[] p = formPoint(mouseX, mouseY);
        return super.mouseClicked(p[0], p[1], button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        double[] p = formPoint(mouseX, mouseY);
        return super.mouseScrolled(p[0], p[1], horizontal, vertical) || onFormScroll(p[0], p[1], horizontal, vertical);
    }
}

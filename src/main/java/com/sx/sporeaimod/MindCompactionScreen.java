/*
 * Client screen that shows and controls compaction status for one mind. Each action sends a Frame
 * with a fresh request UUID and installs receive as the client handler. Only operation-3 replies
 * that match the current request, mind and connection, while this screen is open, replace the
 * cached status JSON. tick reads that JSON to enable buttons, and blocks turns it into text. The
 * screen polls every 100 ticks, and on close it restores a no-op handler before returning to the
 * parent screen.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindCompactionScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private final UUID mind;
    private final String name;
    private UUID request;
    /**
     * Kept only for identity comparison with the current connection; after a reconnect, send and
     * receive do nothing.
     */
    private Object connection;
    /**
     * Null until the first valid reply, or after a reply fails to parse; the readers then fall
     * back to false and 0.
     */
    private JsonObject info;
    private int ticks;
    private int scroll;
    private int panelHeight;
    private MindFormButton run;
    private MindFormButton toggle;

    public MindCompactionScreen(Screen parent, UUID mind, String name) {
        super(tr("title"));
        this.parent = parent;
        this.mind = mind;
        this.name = name;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("spore_ai.compaction." + key, args);
    }

    @Override
    protected int formWidth() {
        return 520;
    }

    @Override
    protected int formHeight() {
        return 400;
    }

    private MindFormButton button(int x, int y, int width, String key, Runnable action) {
        return addRenderableWidget(new MindFormButton(x, y, width, 26, tr(key), action, false));
    }

    @Override
    protected void initForm() {
        connection = Minecraft.getInstance().getConnection();
        // Toggle sends operation 2 with the inverse of the current enabled flag, run sends 1, and
        // refresh and polling send 0; replies carry operation 3.
        toggle = button(24, 80, 220, "toggle", () -> send(2, !bool("enabled")));
        run = button(254, 80, 240, "run", () -> send(1, false));
        button(24, 350, 220, "back", this::onClose);
        button(254, 350, 240, "refresh", () -> send(0, false));
        // Requests status right away, so the panel fills without waiting for the first poll.
        send(0, false);
    }

    private void send(int operation, boolean enabled) {
        if (Minecraft.getInstance().getConnection() != connection) return;
        // A fresh UUID on every send makes replies to earlier requests fail the match in receive.
        request = UUID.randomUUID();
        ticks = 0;
        // Re-registered on every send, so this screen becomes the handler again even if another
        // replaced it.
        MindCompactionPayloads.setClientHandler(this::receive);
        MindCompactionPayloads.send(new MindCompactionPayloads.Frame(request, mind, operation, enabled, ""));
    }

    private void receive(MindCompactionPayloads.Frame f) {
        if (Minecraft.getInstance().screen != this || Minecraft.getInstance().getConnection() != connection || !f.request().equals(request) || !f.mind().equals(mind) || f.operation() != 3) return;
        // Malformed or non-object JSON sets info to null, which shows the loading text again.
        try { info = JsonParser.parseString(f.json()).getAsJsonObject(); } catch (RuntimeException ignored) { info = null; }
    }

    private boolean bool(String key) { return info != null && info.has(key) && info.get(key).getAsBoolean(); }

    /**
     * Missing keys read as 0.
     */
    private long number(String key) { return info != null && info.has(key) ? info.get(key).getAsLong() : 0L; }

    @Override
    public void tick() {
        super.tick();
        // Toggling is allowed only when the status reports admin as true.
        toggle.active = bool("admin");
        // Run stays disabled while the state is "working"; when info is null, bool("enabled") is
        // already false.
        run.active = bool("enabled") && bool("editable") && (info == null || !info.get("state").getAsString().equals("working"));
        // Every send resets ticks, so a poll fires 100 ticks after the latest request of any kind.
        if (++ticks >= 100) send(0, false);
    }

    private List<MindFormText.Block> blocks() {
        ArrayList<MindFormText.Block> rows = new ArrayList<>();
        rows.add(new MindFormText.Block(tr("cost"), 0xFFD98B73));
        if (info == null) { rows.add(new MindFormText.Block(tr("loading"), 0xFFBFC58F)); return rows; }
        rows.add(new MindFormText.Block(tr(bool("enabled") ? "enabled" : "disabled"), 0xFFBFC58F));
        rows.add(new MindFormText.Block(tr("state", tr("state." + info.get("state").getAsString())), 0xFFE8DCC2));
        rows.add(new MindFormText.Block(tr("source", number("pending"), number("threshold"), number("retained")), 0xFFE8DCC2));
        // A lastSuccess of 0 is shown as a dash; otherwise it is shown as an ISO-8601 instant in
        // UTC.
        rows.add(new MindFormText.Block(tr("summary", number("claims"), number("lastSuccess") == 0L ? "—" : Instant.ofEpochMilli(number("lastSuccess")).toString()), 0xFFBFC58F));
        rows.add(new MindFormText.Block(tr("cooldown", number("cooldown")), 0xFFBFC58F));
        rows.add(new MindFormText.Block(bool("usageKnown") ? tr("budget", number("mindTokens"), number("mindBudget"), number("serverTokens"), number("serverBudget")) : tr("usage_unknown"), 0xFFE8DCC2));
        rows.add(new MindFormText.Block(tr("merge_counts", number("merged"), number("mergedLocal"), number("mergeLevel")), 0xFFBFC58F));
        if (bool("mergeFault")) rows.add(new MindFormText.Block(tr("merge_fault"), 0xFFD98B73));
        rows.add(new MindFormText.Block(tr("preserve"), 0xFFB8AE96));
        return rows;
    }

    @Override
    protected void renderForm(GuiGraphics g, int x, int y, float tick) {
        g.fill(12, 8, 508, 392, 0xEB141712);
        g.fill(12, 8, 508, 11, 0xFF8C3D2E);
        g.fill(12, 389, 508, 392, 0xFF4C542E);
        MindFormText.wrapped(g, font, title, 24, 22, 470, 20, 0xFFE8DCC2, true, x, y);
        MindFormText.wrapped(g, font, Component.literal(name + " · " + mind.toString().substring(0, 8)), 24, 49, 470, 24, 0xFFD98B73, true, x, y);
        // The returned content height is stored so scrolling can be clamped against it.
        panelHeight = MindFormText.panel(g, font, blocks(), 26, 122, 466, 215, scroll);
        renderFormWidgets(g, x, y, tick);
    }

    @Override
    protected boolean onFormScroll(double x, double y, double horizontal, double vertical) {
        // Only wheel events over the panel area scroll it: each wheel unit moves 22 pixels,
        // clamped against the 215-pixel viewport.
        if (x >= 22 && x < 496 && y >= 116 && y < 340) {
            scroll = MindTextViewport.scroll(scroll - (int) (vertical * 22), panelHeight, 215);
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        // Resetting the handler keeps later frames from reaching a screen that is no longer shown.
        MindCompactionPayloads.setClientHandler(ignored -> {});
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

/*
 * Opens the compaction screen for one mind on a client whose server side only records frames, then
 * replies as the server would. This checks what the screen draws and what it sends. The cases
 * cover the first status request, the drawn status rows, the scaled and centred layout, and a
 * mapped click on the run button. They also cover scroll clamping and the replies the screen must
 * ignore.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screen against the mod's own client side of the compaction payload; the server side is
 * replaced by one that only records the frames, and the tests answer through
 * MindCompactionPayloads.reply as the server would.
 */
final class MindCompactionScreenTest {
    /**
     * Every field the screen reads. The values reappear in the expected rows, such as 100, 50000,
     * 700 and 500000 in the budget row.
     */
    private static final String STATUS = "{\"enabled\":true,\"admin\":true,\"editable\":true,\"state\":\"idle\",\"pending\":30,"
            + "\"threshold\":24,\"retained\":12,\"claims\":5,\"lastSuccess\":0,\"cooldown\":0,\"usageKnown\":true,\"mindTokens\":100,"
            + "\"mindBudget\":50000,\"serverTokens\":700,\"serverBudget\":500000,\"merged\":2,\"mergedLocal\":1,\"mergeLevel\":2,\"mergeFault\":true}";

    @TempDir Path game;
    private final UUID mind = UUID.randomUUID();
    private final List<MindCompactionPayloads.Frame> sent = new CopyOnWriteArrayList<>();
    private DirectionalPayloadHandler<MindCompactionPayloads.Frame> mod;
    private ServerPlayer player;

    @BeforeEach
    void start() throws Exception {
        player = TestHost.start(game, UUID.randomUUID(), mind, true);
        // Keeps the mod's registered handler so that stop can put it back.
        mod = (DirectionalPayloadHandler<MindCompactionPayloads.Frame>) PayloadRegistrar.registration(MindCompactionPayloads.Frame.TYPE).handler();
        // Same client side as the mod's, but frames bound for the server are only recorded in
        // sent.
        register(new DirectionalPayloadHandler<>(mod.clientSide(), (frame, context) -> sent.add(frame)));
    }

    @AfterEach
    void stop() {
        Minecraft.getInstance().setScreen(null);
        register(mod);
        TestHost.stop();
    }

    private static void register(DirectionalPayloadHandler<MindCompactionPayloads.Frame> handler) {
        // Registers under version "1", as the mod does, so the given handler takes over this frame
        // type.
        new RegisterPayloadHandlersEvent().registrar("1").playBidirectional(MindCompactionPayloads.Frame.TYPE, MindCompactionPayloads.Frame.CODEC, handler);
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("spore_ai.compaction." + key, args).getString();
    }

    private static GuiGraphics draw(Screen screen) {
        GuiGraphics g = new GuiGraphics(640, 360);
        screen.render(g, 0, 0, 0f);
        return g;
    }

    private static List<String> drawn(Screen screen) {
        return draw(screen).drawnStrings();
    }

    /** Replies op 3 as the server does and lets the client run the queued handler. */
    private void reply(UUID request, UUID to) {
        MindCompactionPayloads.reply(player, new MindCompactionPayloads.Frame(request, to, 3, false, STATUS));
        Minecraft.getInstance().tick();
    }

    private MindCompactionPayloads.Frame last() {
        return sent.get(sent.size() - 1);
    }

    @Test
    void screenShowsLoadingThenStatusAndRunSendsOperationOne() {
        Minecraft mc = Minecraft.getInstance();
        MindCompactionScreen screen = new MindCompactionScreen(null, mind, "Aster");
        mc.setScreen(screen);
        // Showing the screen sends exactly one request for this mind, with operation 0.
        assertEquals(1, sent.size());
        assertEquals(0, last().operation());
        assertEquals(mind, last().mind());
        List<String> before = drawn(screen);
        assertTrue(before.contains(tr("loading")), before::toString);
        // The heading shows the name and the first eight characters of the mind's id.
        assertTrue(before.contains("Aster · " + mind.toString().substring(0, 8)), before::toString);
        assertFalse(before.contains(tr("state", Component.translatable("spore_ai.compaction.state.idle"))));

        reply(last().request(), mind);
        List<String> after = drawn(screen);
        assertFalse(after.contains(tr("loading")));
        // Each row is found by its translated text; with lastSuccess at 0, the summary row shows
        // —.
        for (String row : List.of(tr("enabled"), tr("state", Component.translatable("spore_ai.compaction.state.idle")),
                tr("source", 30, 24, 12), tr("summary", 5, "—"), tr("cooldown", 0), tr("budget", 100, 50000, 700, 500000),
                tr("merge_counts", 2, 1, 2)))
            assertTrue(after.contains(row), () -> row + " in " + after);
        assertTrue(String.join(" ", after).contains(tr("merge_fault")), after::toString);
        // Every state the server reports reads as text, not as its key.
        for (String state : List.of("idle", "working", "success", "waiting", "cooldown", "quota", "failed", "invalid", "stale", "recovery", "disabled", "denied"))
            assertNotEquals("spore_ai.compaction.state." + state, tr("state." + state));

        // The 520x400 form in the 640x360 window: scaled to 0.9 and centred, so its top bar (form
        // x 12..508) spans 446 pixels with equal margins.
        GuiGraphics g = draw(screen);
        // windowPoint maps form coordinates to window pixels. Form y 9.5 falls inside the top bar,
        // and the loop records the first pixel and one past the last pixel of the bar's colour on
        // that row.
        int row = (int) screen.windowPoint(0, 9.5)[1], first = -1, end = -1;
        for (int x = 0; x < 640; x++) if (g.image().getRGB(x, row) == 0xFF8C3D2E) { if (first < 0) first = x; end = x + 1; }
        // The bar's 496 form pixels times 0.9 gives 446.4, with one pixel allowed for rounding.
        assertEquals(446, end - first, 1.0);
        // The left margin equals the right margin, to within one pixel.
        assertEquals(640 - end, first, 1.0);

        // Near the run button's top-left corner: off the button unless the click is mapped into
        // form space.
        double[] run = screen.windowPoint(258, 83);
        // The click is given in window pixels; the screen handles it and sends operation 1.
        assertTrue(screen.mouseClicked(run[0], run[1], 0));
        assertEquals(2, sent.size());
        assertEquals(1, last().operation());
    }

    @Test
    void viewportClampsBetweenTopAndContentEnd() {
        assertEquals(0, MindTextViewport.scroll(-22, 300, 215));
        assertEquals(40, MindTextViewport.scroll(40, 300, 215));
        // The largest allowed offset is 300 - 215 = 85.
        assertEquals(85, MindTextViewport.scroll(500, 300, 215));
        // When content is shorter than the viewport, 100 - 215 = -115, and the outer max raises
        // that to 0.
        assertEquals(0, MindTextViewport.scroll(22, 100, 215));
    }

    @Test
    void staleRepliesLeaveTheStatusUnapplied() {
        Minecraft mc = Minecraft.getInstance();
        MindCompactionScreen screen = new MindCompactionScreen(null, mind, "Aster");
        mc.setScreen(screen);
        UUID request = last().request();
        // A reply carrying another request id is not applied.
        reply(UUID.randomUUID(), mind);
        assertTrue(drawn(screen).contains(tr("loading")), "another request id");
        reply(request, UUID.randomUUID());
        assertTrue(drawn(screen).contains(tr("loading")), "another Mind");
        // A reply that arrives while another screen is shown is not applied to this one.
        mc.setScreen(new Screen(Component.literal("other")) {});
        reply(request, mind);
        assertTrue(drawn(screen).contains(tr("loading")), "a screen no longer shown");

        mc.setScreen(screen);
        // last() is read after the screen is shown again, so the reply carries the most recent
        // request id.
        reply(last().request(), mind);
        assertFalse(drawn(screen).contains(tr("loading")), "the latest request, same Mind, shown screen");
    }
}

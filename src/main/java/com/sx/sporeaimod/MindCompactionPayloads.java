/*
 * Defines the one network payload exchanged in both directions by the compaction screen and
 * server, and routes received frames. On the client a frame goes to whichever consumer
 * setClientHandler installed last; on the server it goes to MindCompactionServer.receive with the
 * sending player. Both handlers go through enqueueWork, so they run on the main game thread rather
 * than the network thread.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.DirectionalPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MindCompactionPayloads {
    /**
     * The no-op default drops frames that arrive while no screen is listening.
     */
    private static Consumer<Frame> clientHandler = ignored -> {};

    public record Frame(UUID request, UUID mind, int operation, boolean enabled, String json) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_compaction_frame"));
        /**
         * The writer and reader must keep the same field order; the JSON string is limited to 8192
         * characters on both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec((frame, buffer) -> {
            buffer.writeUUID(frame.request); buffer.writeUUID(frame.mind); buffer.writeVarInt(frame.operation); buffer.writeBoolean(frame.enabled); buffer.writeUtf(frame.json, 8192);
        }, buffer -> new Frame(buffer.readUUID(), buffer.readUUID(), buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(8192)));
        /**
         * The constructor also runs on decode, so a received frame with an operation outside 0 to
         * 3 or JSON over 8192 UTF-8 bytes fails. The byte check is stricter than the codec's
         * character limit for multi-byte text.
         */
        public Frame {
            if (request == null || mind == null || operation < 0 || operation > 3 || json == null || json.getBytes(StandardCharsets.UTF_8).length > 8192) throw new IllegalArgumentException("invalid compaction frame");
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playBidirectional(Frame.TYPE, Frame.CODEC, new DirectionalPayloadHandler<>(
                (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)),
                (payload, context) -> context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) MindCompactionServer.receive(player, payload); })));
    }

    /**
     * Only one handler is held; each call replaces the previous one.
     */
    public static void setClientHandler(Consumer<Frame> handler) { clientHandler = handler; }
    public static void send(Frame frame) { PacketDistributor.sendToServer(frame); }
    public static void reply(ServerPlayer player, Frame frame) { PacketDistributor.sendToPlayer(player, frame); }
    private MindCompactionPayloads() {}
}

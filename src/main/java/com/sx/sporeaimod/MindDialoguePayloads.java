/*
 * Carries dialogue-transfer frames in both directions over one payload type. Incoming frames are
 * handed to the game thread. On the server they go to MindDialogueTransferServer.receive, and on
 * the client to whichever handler was last installed with setClientHandler. send goes from client
 * to server, and reply goes from server to one player.
 */
package com.sx.sporeaimod;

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

public final class MindDialoguePayloads {
    /**
     * No-op until MindDialogueClient.begin installs its handler, so stray frames are dropped.
     */
    private static Consumer<Frame> clientHandler = ignored -> {};

    public record Frame(UUID request, UUID mind, int operation, int file, long offset, byte[] data) implements CustomPacketPayload {
        public static final Type<Frame> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "mind_dialogue_frame"));
        /**
         * Encoder and decoder must keep the same field order. The decoder's readByteArray limit
         * rejects an oversized array while reading, before the constructor check runs.
         */
        public static final StreamCodec<FriendlyByteBuf, Frame> CODEC = CustomPacketPayload.codec((frame, buffer) -> {
            buffer.writeUUID(frame.request); buffer.writeUUID(frame.mind); buffer.writeVarInt(frame.operation); buffer.writeVarInt(frame.file); buffer.writeVarLong(frame.offset); buffer.writeByteArray(frame.data);
        }, buffer -> new Frame(buffer.readUUID(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarLong(), buffer.readByteArray(MindDialogueTransferRules.CHUNK_BYTES)));
        /**
         * Also runs on decode. Operations are 0 to 11, and data holds at most one chunk, which
         * also bounds the info, header and error JSON.
         */
        public Frame {
            if (request == null || mind == null || data == null || operation < 0 || operation > 11 || file < 0 || offset < 0L || data.length > MindDialogueTransferRules.CHUNK_BYTES) throw new IllegalArgumentException("invalid dialogue frame");
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        // Both directions defer to the main thread with enqueueWork. On the server, a frame whose
        // context player is not a ServerPlayer is dropped.
        registrar.playBidirectional(Frame.TYPE, Frame.CODEC, new DirectionalPayloadHandler<>(
                (payload, context) -> context.enqueueWork(() -> clientHandler.accept(payload)),
                (payload, context) -> context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player) MindDialogueTransferServer.receive(player, payload); })));
    }

    /**
     * Replacing the handler affects only frames that are handled after the swap.
     */
    public static void setClientHandler(Consumer<Frame> handler) { clientHandler = handler; }
    public static void send(Frame frame) { PacketDistributor.sendToServer(frame); }
    public static void reply(ServerPlayer player, Frame frame) { PacketDistributor.sendToPlayer(player, frame); }
    private MindDialoguePayloads() {}
}

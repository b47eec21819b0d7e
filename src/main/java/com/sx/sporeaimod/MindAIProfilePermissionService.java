package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfilePermissionService {
    /**
     * Operators (permission level 2) may view any Mind; other players only a Mind whose memory
     * they have saved.
     */
    public static boolean canView(ServerPlayer player, UUID mind) {
        return player.hasPermissions(2) || HivemindAIController.hasMemory(player, mind);
    }

    private MindAIProfilePermissionService() {}
}

// Stand-in for the host class net.minecraft.client.player.LocalPlayer: the player of the in-process client.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(UUID uuid) { super(uuid); }
}

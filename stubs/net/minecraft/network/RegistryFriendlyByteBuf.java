// Stand-in for the host class net.minecraft.network.RegistryFriendlyByteBuf: the buffer play payloads are encoded into; no registries here.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() { }
}

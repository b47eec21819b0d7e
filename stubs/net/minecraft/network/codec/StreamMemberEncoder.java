// Stand-in for the host class net.minecraft.network.codec.StreamMemberEncoder: writes a value into a buffer, value first.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}

// Stand-in for the host class net.minecraft.client.gui.narration.NarrationElementOutput: what a widget hands to the
// narrator; the stand-in host has no narrator, so it takes nothing.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}

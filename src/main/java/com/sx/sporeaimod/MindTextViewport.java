package com.sx.sporeaimod;

public final class MindTextViewport {
    /** Keeps a scroll offset between the top (0) and the point where the content's end meets the viewport's. */
    public static int scroll(int value, int content, int viewport) {
        return Math.max(0, Math.min(value, content - viewport));
    }

    private MindTextViewport() {}
}

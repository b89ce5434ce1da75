package com.bridelin.eduapp.content;

/**
 * Policy used when a local content file is not found.
 */

public enum MissingLocalContentPolicy {
    /**
     * getValue returns these numbers, so each constant keeps its own distinct value.
     */
    DO_NOTHING(0), DOWNLOAD(1), STREAM(2), ASK(3);

    private int value;

    MissingLocalContentPolicy(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}

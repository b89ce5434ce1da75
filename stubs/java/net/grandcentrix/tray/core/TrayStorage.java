// Stand-in for the Tray preferences library (net.grandcentrix.tray): the storage types.
package net.grandcentrix.tray.core;

public final class TrayStorage {
    public enum Type {
        /**
         * Tray also defines USER and UNDEFINED.
         */
        DEVICE
    }

    private TrayStorage() {
    }
}

/*
 * Immutable width and height pair with value equality; toString renders e.g. 640 by 480 as
 * "640x480".
 */
package com.quatefen.sdk_common;

/**
 * 大きさ（幅と高さ）を表します。
 */
public class Dimension {
    private final int width;
    private final int height;

    public Dimension(int w, int h) {
        this.width = w;
        this.height = h;
    }
    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (this == obj) return true;

        if (obj instanceof Dimension) {
            Dimension other = (Dimension) obj;
            return (width == other.width && height == other.height);
        }
        return false;
    }

    @Override
    public String toString() {
        return this.width + "x" + this.height;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits before XOR with height, so swapped pairs usually hash apart:
        // 3x5 gives 196608 ^ 5 = 196613, while 5x3 gives 327680 ^ 3 = 327683.
        return height ^ (width << 16 | width >>> 16);
    }
}

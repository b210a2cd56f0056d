/*
 * Mutable pair of int coordinates with value equality; setCoordinates returns the same instance so
 * calls can be chained.
 */
package com.quatefen.sdk_ui.view.refill;

public class Point2 {
    public int x;
    public int y;

    public Point2() {
        this(0, 0);
    }

    public Point2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Point2 setCoordinates(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof Point2)) {
            return false;
        }
        final Point2 other = (Point2) o;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        // Hashing the "x:y" string keeps hashCode consistent with equals, because equal
        // coordinates produce equal strings.
        return (x + ":" + y).hashCode();
    }
}

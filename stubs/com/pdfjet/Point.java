// Stand-in for com.pdfjet.Point (see package-info.java): where a TextColumn's text ends.
package com.pdfjet;

public class Point {
    private final double y;

    Point(double y) {
        this.y = y;
    }

    public double getY() {
        return y;
    }
}

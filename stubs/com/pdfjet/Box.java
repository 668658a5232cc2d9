// Stand-in for com.pdfjet.Box, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import java.io.IOException;

public class Box {
    private double x;
    private double y;
    private double width;
    private double height;
    private double lineWidth = 0.3;
    private int color = RGB.BLACK;
    private boolean fillShape;

    /** x, y is the top left corner. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColor(int r, int g, int b) {
        color = (r << 16) | (g << 8) | b;
    }

    public void setLineWidth(double lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setFillShape(boolean fillShape) {
        this.fillShape = fillShape;
    }

    public void drawOn(Page page) throws IOException {
        page.contents.saveGraphicsState();
        page.setColor(color);
        page.contents.setLineWidth((float) lineWidth);
        page.contents.addRect((float) x, page.pdfY(y + height), (float) width, (float) height);
        if (fillShape) {
            page.contents.fill();
        } else {
            page.contents.stroke();
        }
        page.contents.restoreGraphicsState();
    }
}

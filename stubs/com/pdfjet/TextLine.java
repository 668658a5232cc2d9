// Stand-in for com.pdfjet.TextLine, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import org.apache.pdfbox.util.Matrix;

import java.io.IOException;

public class TextLine {
    final Font font;
    final String text;
    int color = RGB.BLACK;
    double x;
    private double y;
    private int degrees;

    public TextLine(Font font, String text) {
        this.font = font;
        this.text = font.encodable(text);
    }

    public TextLine(Font font, String text, int r, int g, int b) {
        this(font, text);
        color = (r << 16) | (g << 8) | b;
    }

    /** Turns the text counter-clockwise by this many degrees. */
    public void setTextDirection(int degrees) {
        this.degrees = degrees;
    }

    /** x, y is the start of the text's baseline. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void drawOn(Page page) throws IOException {
        page.contents.saveGraphicsState();
        page.setColor(color);
        page.contents.beginText();
        page.contents.setFont(font.font, (float) font.size);
        page.contents.setTextMatrix(Matrix.getRotateInstance(Math.toRadians(degrees), (float) x, page.pdfY(y)));
        page.contents.showText(text);
        page.contents.endText();
        page.contents.restoreGraphicsState();
    }
}

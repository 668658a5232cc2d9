// Stand-in for com.pdfjet.Line, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import java.io.IOException;

public class Line {
    private final double x1;
    private final double y1;
    private final double x2;
    private final double y2;

    public Line(double x1, double y1, double x2, double y2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    /** A black line 0.3 points wide. */
    public void drawOn(Page page) throws IOException {
        page.contents.saveGraphicsState();
        page.setColor(RGB.BLACK);
        page.contents.setLineWidth(0.3f);
        page.contents.moveTo((float) x1, page.pdfY(y1));
        page.contents.lineTo((float) x2, page.pdfY(y2));
        page.contents.stroke();
        page.contents.restoreGraphicsState();
    }
}

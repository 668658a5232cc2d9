// Stand-in for com.pdfjet.Page, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;

public class Page {
    final PDPageContentStream contents;
    private final double width;
    private final double height;

    /** size is {width, height} in points, as in Letter.PORTRAIT. */
    public Page(PDF pdf, double[] size) throws IOException {
        width = size[0];
        height = size[1];
        PDPage page = new PDPage(new PDRectangle((float) width, (float) height));
        pdf.document.addPage(page);
        contents = new PDPageContentStream(pdf.document, page);
        pdf.pages.add(this);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** PDF's y grows up from the bottom; com.pdfjet's y grows down from the top. */
    float pdfY(double y) {
        return (float) (height - y);
    }

    void setColor(int rgb) throws IOException {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        contents.setStrokingColor(r, g, b);
        contents.setNonStrokingColor(r, g, b);
    }
}

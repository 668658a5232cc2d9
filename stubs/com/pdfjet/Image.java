// Stand-in for com.pdfjet.Image, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

public class Image {
    private final PDImageXObject image;
    private double width;
    private double height;
    private double x;
    private double y;

    /** type is 1 for JPEG, 2 for PNG, 3 for BMP. Its size starts as its pixel size, in points. */
    public Image(PDF pdf, InputStream stream, int type) throws IOException {
        byte[] bytes = stream.readAllBytes();
        if (type == 1) {
            image = JPEGFactory.createFromByteArray(pdf.document, bytes);
        } else {
            ImageReader reader = ImageIO.getImageReadersByFormatName(type == 3 ? "bmp" : "png").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bytes)));
            image = LosslessFactory.createFromImage(pdf.document, reader.read(0));
            reader.dispose();
        }
        width = image.getWidth();
        height = image.getHeight();
    }

    public void scaleBy(double factor) {
        width *= factor;
        height *= factor;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** x, y is the top left corner. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void drawOn(Page page) throws IOException {
        page.contents.drawImage(image, (float) x, page.pdfY(y + height), (float) width, (float) height);
    }
}

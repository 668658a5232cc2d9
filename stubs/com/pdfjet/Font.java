// Stand-in for com.pdfjet.Font, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;

public class Font {
    final PDType1Font font;
    double size = 12.0;

    public Font(PDF pdf, CoreFont coreFont) {
        font = new PDType1Font(coreFont.name);
    }

    public void setSize(double size) {
        this.size = size;
    }

    /** The height of the font's bounding box at this size. */
    public double getHeight() throws IOException {
        return font.getBoundingBox().getHeight() * size / 1000.0;
    }

    /** From the lowest descender to the highest ascender at this size. */
    public double getBodyHeight() {
        return getAscent() - font.getFontDescriptor().getDescent() * size / 1000.0;
    }

    double getAscent() {
        return font.getFontDescriptor().getAscent() * size / 1000.0;
    }

    double stringWidth(String text) throws IOException {
        return font.getStringWidth(text) * size / 1000.0;
    }

    /** The text with each character that the font's encoding lacks written as '?'. */
    String encodable(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            String c = new String(Character.toChars(text.codePointAt(i)));
            try {
                font.encode(c);
                sb.append(c);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}

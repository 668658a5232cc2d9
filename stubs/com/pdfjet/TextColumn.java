// Stand-in for com.pdfjet.TextColumn, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Paragraphs wrapped at spaces to the column's width. Each line advances by the column font's
 * body height plus the line spacing; the column is as tall as its text.
 */
public class TextColumn {
    private final Font font;
    private final List<Paragraph> paragraphs = new ArrayList<Paragraph>();
    private double x;
    private double y;
    private double width;
    private double lineSpacing = 1.0;
    private boolean lineBetweenParagraphs = true;

    public TextColumn(Font font) {
        this.font = font;
    }

    /** x, y is the top left corner. */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** Only the width counts: the text is never cut off. */
    public void setSize(double width, double height) {
        this.width = width;
    }

    public void setLineSpacing(double lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public double getLineSpacing() {
        return lineSpacing;
    }

    /** Whether an empty line goes between paragraphs. */
    public void setLineBetweenParagraphs(boolean lineBetweenParagraphs) {
        this.lineBetweenParagraphs = lineBetweenParagraphs;
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public void removeLastParagraph() {
        paragraphs.remove(paragraphs.size() - 1);
    }

    public int numParagraphs() {
        return paragraphs.size();
    }

    public Paragraph getParagraph(int index) {
        return paragraphs.get(index);
    }

    public double getHeight(Page page) throws IOException {
        return layOut(page, false);
    }

    /** Returns a point whose y is just below the drawn text. */
    public Point drawOn(Page page) throws IOException {
        return new Point(y + layOut(page, true));
    }

    /** Wraps every paragraph, drawing its lines when draw is set, and returns the text's height. */
    private double layOut(Page page, boolean draw) throws IOException {
        double lineHeight = font.getBodyHeight() + lineSpacing;
        int lines = 0;
        for (Paragraph paragraph : paragraphs) {
            if (lines > 0 && lineBetweenParagraphs) {
                lines++;
            }
            List<TextLine> words = new ArrayList<TextLine>();
            double lineWidth = 0;
            for (TextLine run : paragraph.lines) {
                for (String s : run.text.split("\\s+")) {
                    if (s.isEmpty()) {
                        continue;
                    }
                    double space = words.isEmpty() ? 0 : run.font.stringWidth(" ");
                    double wordWidth = run.font.stringWidth(s);
                    if (!words.isEmpty() && lineWidth + space + wordWidth > width) {
                        if (draw) {
                            drawLine(page, words, lineWidth, paragraph.alignment, lines * lineHeight);
                        }
                        lines++;
                        words.clear();
                        lineWidth = 0;
                        space = 0;
                    }
                    TextLine word = new TextLine(run.font, s);
                    word.color = run.color;
                    word.x = lineWidth + space;
                    words.add(word);
                    lineWidth += space + wordWidth;
                }
            }
            // A paragraph with no words still takes its line.
            if (draw) {
                drawLine(page, words, lineWidth, paragraph.alignment, lines * lineHeight);
            }
            lines++;
        }
        return lines == 0 ? 0 : (lines - 1) * lineHeight + font.getBodyHeight();
    }

    /** Draws one line's words, those of the same font and colour as one run, top at offset. */
    private void drawLine(Page page, List<TextLine> words, double lineWidth, int alignment, double offset) throws IOException {
        double left = x + (alignment == 1 ? (width - lineWidth) / 2 : 0);
        int i = 0;
        while (i < words.size()) {
            TextLine first = words.get(i);
            StringBuilder sb = new StringBuilder(first.text);
            for (i++; i < words.size() && words.get(i).font == first.font && words.get(i).color == first.color; i++) {
                sb.append(' ').append(words.get(i).text);
            }
            TextLine run = new TextLine(first.font, sb.toString());
            run.setColor(first.color);
            run.setPosition(left + first.x, y + offset + font.getAscent());
            run.drawOn(page);
        }
    }
}

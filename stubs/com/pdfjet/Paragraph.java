// Stand-in for com.pdfjet.Paragraph (see package-info.java): text runs that a TextColumn wraps.
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class Paragraph {
    final List<TextLine> lines = new ArrayList<TextLine>();
    int alignment;

    public void add(TextLine line) {
        lines.add(line);
    }

    /** 1 centres the paragraph's lines in the column; otherwise they start at its left. */
    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }
}

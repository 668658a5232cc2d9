// Stand-in for com.pdfjet.CoreFont (see package-info.java): the standard fonts PDFTask uses.
package com.pdfjet;

import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Only four of the 14 standard fonts, whereas com.pdfjet's CoreFont lists all fourteen.
 */
public enum CoreFont {
    HELVETICA_BOLD(Standard14Fonts.FontName.HELVETICA_BOLD),
    HELVETICA_BOLD_OBLIQUE(Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE),
    TIMES_ROMAN(Standard14Fonts.FontName.TIMES_ROMAN),
    TIMES_BOLD_ITALIC(Standard14Fonts.FontName.TIMES_BOLD_ITALIC);

    final Standard14Fonts.FontName name;

    CoreFont(Standard14Fonts.FontName name) {
        this.name = name;
    }
}

// Stand-in for com.pdfjet.RGB (see package-info.java): colours as 0xRRGGBB.
package com.pdfjet;

public class RGB {
    public static final int BLACK = 0x000000;
    public static final int WHITE = 0xffffff;
    public static final int DARK_GREY = 0x505050;
    public static final int OLD_GLORY_BLUE = 0x002868;
}

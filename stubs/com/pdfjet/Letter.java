// Stand-in for com.pdfjet.Letter (see package-info.java): page sizes in points.
package com.pdfjet;

public class Letter {
    public static final double[] PORTRAIT = {612.0, 792.0};
    public static final double[] LANDSCAPE = {792.0, 612.0};
}

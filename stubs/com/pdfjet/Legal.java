// Stand-in for com.pdfjet.Legal (see package-info.java): page sizes in points.
package com.pdfjet;

public class Legal {
    public static final double[] PORTRAIT = {612.0, 1008.0};
    public static final double[] LANDSCAPE = {1008.0, 612.0};
}

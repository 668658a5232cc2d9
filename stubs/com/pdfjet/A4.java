// Stand-in for com.pdfjet.A4 (see package-info.java): page sizes in points.
package com.pdfjet;

public class A4 {
    public static final double[] PORTRAIT = {595.0, 842.0};
    public static final double[] LANDSCAPE = {842.0, 595.0};
}

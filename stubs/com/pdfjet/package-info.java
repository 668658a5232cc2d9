/**
 * Stand-in for the com.pdfjet PDF library that PDFTask calls; that version of the library is not
 * served by any registry. It holds only the classes and members PDFTask uses, and hands the real
 * work (the PDF file, the standard 14 fonts and their metrics, the images) to Apache PDFBox.
 * Coordinates are in points with y growing down from the top of the page, as in com.pdfjet.
 */
package com.pdfjet;

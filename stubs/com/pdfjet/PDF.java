// Stand-in for com.pdfjet.PDF, built on Apache PDFBox (see package-info.java).
package com.pdfjet;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDF {
    public String producer = "com.pdfjet stand-in on Apache PDFBox";

    final PDDocument document = new PDDocument();
    final List<Page> pages = new ArrayList<Page>();
    private final OutputStream os;

    public PDF(OutputStream os) {
        this.os = os;
    }

    public void setAuthor(String author) {
        document.getDocumentInformation().setAuthor(author);
    }

    public void setTitle(String title) {
        document.getDocumentInformation().setTitle(title);
    }

    /** Finishes every page and writes the document to the stream. */
    public void flush() throws IOException {
        for (Page page : pages) {
            page.contents.close();
        }
        document.getDocumentInformation().setProducer(producer);
        document.save(os);
        document.close();
    }
}

/*
 * Renders the release loaded in the application's shared cursor into a PDF file on external
 * storage, on a background thread behind a progress dialog. doInBackground builds every page in
 * one pass: a header band or image, the optional reference photo, the body text split across as
 * many pages as needed, two rows of signature blocks on the last body page, then up to two pages
 * of supplemental photos. The first page's pass also measures the signature rows and splits the
 * body, which fixes the final page count before any "page x of y" line is drawn. Problems are
 * collected in sErr and in a text log that onPostExecute hands to the listener registered with
 * setListener.
 */
package com.landevio.release;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.pdfjet.A4;
import com.pdfjet.Box;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.Legal;
import com.pdfjet.Letter;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Paragraph;
import com.pdfjet.RGB;
import com.pdfjet.TextColumn;
import com.pdfjet.TextLine;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The Void result carries nothing; success or failure is told to the listener through sErr, which
 * stays empty unless a step sets an error message.
 */
public class PDFTask extends AsyncTask<Object, Integer, Void> {
    /**
     * Tag for every logcat line written through PDFLog and the direct Log calls.
     */
    final String LOG_TAG = "RL-PDFtask";
    ReleaseActivity activity;
    RLApplication rla;
    DatabaseHelper dbh;
    /**
     * Shared release row taken from the application at construction; every field read in
     * doInBackground and getBodyColumn comes from its current position.
     */
    Cursor cursorRelease;
    /**
     * Source of the activity and location lines, read from its on-screen views rather than from
     * the cursor.
     */
    ReleaseDetailsFragment releaseDetailsFragment;

    /**
     * Stays null if the task stops before a file is chosen; onPostExecute checks null before
     * asking whether the file exists.
     */
    File pdfFile;
    PDF pdf;

    PDFTaskDoneListener mListener;
    private RLProgressDialog dialog;

    /**
     * Every PDFLog message is appended here, one per line, and the whole log is passed to the
     * listener at the end.
     */
    StringBuilder sbPDFLog;
    /**
     * Empty means success; each early return or caught exception sets it to a message before
     * returning.
     */
    String sErr = "";
    DecimalFormat df = new DecimalFormat("#0.#");

    /**
     * Everything the task reads is captured here, so the activity's fragment and the application's
     * cursor must already be set up when the task is created.
     */
    public PDFTask(ReleaseActivity ra) {
        super();
        activity = ra;
        rla = (RLApplication) activity.getApplication();
        dbh = rla.dbh;
        cursorRelease = rla.cursorRelease;
        releaseDetailsFragment = activity.releaseDetailsFragment;

        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        dialog = new RLProgressDialog(activity);
        dialog.setCancelable(false);

        sbPDFLog = new StringBuilder();
    }

    ///////// CALLBACK /////////
    interface PDFTaskDoneListener {
        /**
         * Receives sErr (empty on success) and the accumulated log text once the task has
         * finished.
         */
        void callback(String result, StringBuilder sb);
    }

    //////// CALLBACK TASK FINISHED ////////
    public void setListener(PDFTaskDoneListener listener) {
        this.mListener = listener;
    }

    /**
     * Runs on the UI thread before doInBackground and shows the dialog that onProgressUpdate later
     * advances.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.setMessage(activity.getString(R.string.creating_pdf));
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first value is used; each updateProgress call publishes a single percent value.
        dialog.setProgress(values[0]);
    }

    /**
     * Logs the step and forwards it to publishProgress; the values used run from 1 up to 100 as
     * doInBackground moves through its phases.
     */
    Void updateProgress(int prog) {
        PDFLog(false, "Create PDF progress..." + prog);
        publishProgress(prog);
        return null;
    }

    ///////// END CALLBACK /////////

    static double[][] PDFpageSizes = {
            Letter.PORTRAIT,
            Letter.LANDSCAPE,
            Legal.PORTRAIT,
            Legal.LANDSCAPE,
            A4.PORTRAIT,
            A4.LANDSCAPE
    };

    @SuppressLint("DefaultLocale")
    @Override
    protected Void doInBackground(Object... object) {
        // Everything up to onPostExecute runs off the UI thread; only progress values and the
        // final result cross back.
        updateProgress(1);

        /** DIRECTORY AND FILE MANAGEMENT **/
        File sd = Environment.getExternalStorageDirectory();

        // When external storage is not writable nothing is created and only the storage error
        // message is returned.
        if (sd.canWrite()) {
            File exportDir = new File(sd, "ReleaseLackey/");
            if (!exportDir.exists()) {
                // A failed mkdirs is only logged; the later FileOutputStream open is what fails if
                // the folder is really missing.
                if (!exportDir.mkdirs()) {
                    PDFLog(true, "Could not create: " + exportDir.toString());
                }
            }

            // The target path comes from the database helper for the current release id, so
            // regenerating a release overwrites the same file.
            pdfFile = dbh.pdfFile(rla.iRelease_Id);
            if (pdfFile.exists()) {
                PDFLog(false, "CreatePDF Deleting Existing PDF...");
                // Both checks are needed: delete can report success yet leave the file, and
                // writing over a file that could not be removed is not attempted.
                if (!pdfFile.delete() || pdfFile.exists()) {
                    PDFLog(true, "CreatePDF Cannot Delete Existing PDF");
                    sErr = activity.getString(R.string.could_not_delete_existing_pdf);
                    return null;
                }
            }

            FileOutputStream fosPDF;
            try {
                // Opening the stream creates the empty file; the stream is closed in the finally
                // block below whatever happens during generation.
                fosPDF = new FileOutputStream(pdfFile);
            } catch (FileNotFoundException e) {
                PDFLog(true, "CreatePDFTask() FileNotFoundException: " + e.toString());
                sErr = activity.getString(R.string.createpdf_file_not_found) + e.toString();
                return null;
            }

            updateProgress(3);

            String sTitle = dbh.getStringField("release_title", cursorRelease);

            PDFLog(false, "CreatePDF document title: " + sTitle);
            PDFLog(false, "CreatePDF person: " + dbh.getStringField("person", cursorRelease));

            /** PDF GENERATION **/
            try {
                // The PDF object writes into the open stream; author and title become document
                // metadata.
                this.pdf = new PDF(fosPDF);
                this.pdf.setAuthor(rla.sBusinessName);
                this.pdf.setTitle(sTitle);
                pdf.producer += " and Release Tool (c)2010-14 Example Software (http://software.example)";

                Image[] imageSignature;

                Box boxHeader;
                Box boxPhotoBorder;
                Box boxCheckboxes;
                Box boxContactInfo;

                InputStream inputStream;
                Line line;
                Page page;

                TextColumn columnBody;
                TextColumn columnFooter;
                TextColumn columnCheckboxes;
                TextColumn columnPageCaption;
                TextColumn columnCreated;
                TextColumn columnContactInfo;

                TextColumn[] columnBodies = null;

                Paragraph pCheckboxes;
                Paragraph pPageCaption;
                Paragraph pCreated;
                Paragraph pFooter;
                Paragraph pText;

                TextLine textDocumentTitle;
                TextLine text;
                TextLine tl;

                // Starts at 1 body page; photo pages are added below and extra body pages after
                // the split on page 1.
                int pageTotal = 1;
                int pagesPhotos = 0;
                double dCurrentY;
                // Stays 0 when no footer text is set, which both removes the footer from the space
                // calculations and skips drawing it.
                double dHeightFooter = 0;
                double dHeightHeader;
                double dHeightSignatureRow1 = 0, dHeightSignatureRow2 = 0, dHeightRow = 0;
                // Spacing in points between box borders and their text, used in every checkbox and
                // contact-info width and height.
                double dCellPadding = 3.0;
                double dMarginLRT = 18.0;
                double dMarginBottom = 36.0;
                // Reserves 144pt at the top right for the reference photo; set to 0 further down
                // when the release has no photo, which lets the header image and the first rule
                // line use that space.
                double dMaxRefPhotoWidth = 144.0;
                // Height of the dark title band drawn when no header image is configured.
                double dHeaderBandHeight = 63.0;
                // Body text size in points from the release row; 0 means unset and is replaced by
                // 12 below.
                double dBodyFontSize = dbh.getIntField("release_font_size", cursorRelease);
                String s;
                String sText;
                String sHeaderImage;
                String[] arrSignerType = new String[3];
                boolean[] bSigAvailable = new boolean[4];
                double[] dCheckboxesHeight = new double[3];
                double[] dContactInfoHeight = new double[3];

                if (dBodyFontSize == 0) {
                    dBodyFontSize = 12.0;
                }

                // These names prefix the cursor columns read later, such as "signature_person",
                // "person_cb_1_text" and "person_phone"; slot 0 is the adult or the guardian
                // depending on the activity's boolAdult flag.
                arrSignerType[0] = activity.boolAdult ? "person" : "guardian";
                arrSignerType[1] = "representative";
                arrSignerType[2] = "witness";

                bSigAvailable[0] = false;
                bSigAvailable[1] = false;
                bSigAvailable[2] = false;
                bSigAvailable[3] = false;

                dCheckboxesHeight[0] = 0;
                dCheckboxesHeight[1] = 0;
                dCheckboxesHeight[2] = 0;

                dContactInfoHeight[0] = 0;
                dContactInfoHeight[1] = 0;
                dContactInfoHeight[2] = 0;

                imageSignature = new Image[3];

                // Width in points of each of the two signature columns; A4 portrait, index 4, is
                // narrower than Letter, so it gets 270 instead of 288.
                double dSigWidth = 288.0;
                int iPageSize = dbh.getIntField("pdf_page_size", cursorRelease);
                if (iPageSize == 4) {
                    dSigWidth = 270.0;
                }

                /** FONTS **/
                PDFLog(false, "...about to create new Font(HELVETICA_BOLD_OBLIQUE)...");
                // Fonts are created once per document and reused on every page; only the title
                // font's size changes per page, depending on whether a header image is used.
                Font fontDocumentTitle = new Font(pdf, CoreFont.HELVETICA_BOLD_OBLIQUE);
                PDFLog(false, "...about to create new Font(HELVETICA_BOLD)...");
                Font fHeader = new Font(pdf, CoreFont.HELVETICA_BOLD);
                PDFLog(false, "...about to setSize(14) Font(HELVETICA_BOLD) 2...");
                fHeader.setSize(14.0);
                PDFLog(false, "...finished Font(HELVETICA_BOLD) 3...");
                Font fDingbats = new Font(pdf, CoreFont.HELVETICA_BOLD);
                fDingbats.setSize(16.0);

                Font fBody = new Font(pdf, CoreFont.TIMES_ROMAN);
                fBody.setSize(dBodyFontSize);

                Font fBodyHighlight = new Font(pdf, CoreFont.TIMES_BOLD_ITALIC);
                fBodyHighlight.setSize(dBodyFontSize);

                Font fWatermarkDemo = new Font(pdf, CoreFont.HELVETICA_BOLD_OBLIQUE);
                fWatermarkDemo.setSize(84.0);

                Font fCreated = new Font(pdf, CoreFont.HELVETICA_BOLD_OBLIQUE);
                fCreated.setSize(8.0);

                inputStream = activity.getResources().openRawResource(R.raw.pdf_checkmark);
                BufferedInputStream bisCB = new BufferedInputStream(inputStream, 8192);

                // The checkmark image is loaded once and drawn wherever a checkbox is ticked.
                Image imageCheckbox = new Image(pdf, bisCB, 2);
                bisCB.close();
                // Scales the checkmark to 18pt tall: an image 36pt high gets factor 1 / (36 / 18)
                // = 0.5.
                imageCheckbox.scaleBy(1.0 / (imageCheckbox.getHeight() / 18.0));

                // Every page uses the chosen size.
                updateProgress(10);
                // The first page is created here; further pages are created at the bottom of the
                // loop, only while pages remain.
                page = new Page(pdf, PDFpageSizes[iPageSize]);

                PDFLog(false, String.format("iPageSize = %d pageWidth() = %s", iPageSize, page.getWidth()));

                // Left edge of the left signature column, one point inside the margin, so 17pt.
                double dX1 = dMarginLRT - 1.0;
                // Left edge of the right signature column: on a 612pt-wide Letter portrait page
                // this is 308, leaving 308 + 288 = 596 inside the page.
                double dX2 = page.getWidth() / 2.0 + 2.0;

                s = dbh.getStringField("release_footer", cursorRelease);

                // The footer column is built and measured once here and drawn on every page; its
                // height enters both the fit-to-one-page check and the page split.
                columnFooter = new TextColumn(fBodyHighlight);
                if (s.length() > 0) {
                    columnFooter.setSize(page.getWidth() - (2 * dMarginLRT), 0);
                    columnFooter.setLineSpacing(1.0);
                    columnFooter.setLineBetweenParagraphs(false);
                    pFooter = new Paragraph();
                    pFooter.setAlignment(1);
                    pFooter.add(new TextLine(fBodyHighlight, s));
                    columnFooter.addParagraph(pFooter);

                    // A height of 0 passed to setSize lets getHeight report the height the wrapped
                    // footer text actually needs.
                    dHeightFooter = columnFooter.getHeight(page);
                }

                sHeaderImage = dbh.getStringField("pdf_header_image", cursorRelease);
                // A configured header image is kept only if its file exists; otherwise it is
                // cleared to "" and the grey title band is used instead.
                if (sHeaderImage != null) {
                    if (sHeaderImage.length() > 0) {
                        sHeaderImage = sHeaderImage.trim();

                        // File(URI) accepts only absolute file: URIs, so a path in another form
                        // throws here and ends up in the outer catch as a generation error.
                        URI uri = URI.create(sHeaderImage);
                        if (!new File(uri).exists()) {
                            PDFLog(true, "Header Image does not exist! " + sHeaderImage);
                            sHeaderImage = "";
                        }
                    }
                }

                /** PHOTOS */
                Cursor cursorPhotos = dbh.getPhotoCursor(rla.iRelease_Id, -2);
                // Supplemental photos take one page for 1..4 photos and two pages for 5 or more.
                // Four photo slots are positioned per page.
                if (cursorPhotos != null) {
                    cursorPhotos.moveToFirst();
                    // Example: 3 photos give 1 photo page and 6 photos give 2; more than 8 still
                    // give 2 pages, and positions above 8 are not placed on either.
                    if (cursorPhotos.getCount() < 1) {
                        pagesPhotos = 0;
                    } else if (cursorPhotos.getCount() < 5) {
                        pagesPhotos = 1;
                    } else {
                        pagesPhotos = 2;
                    }

                    // The total now counts the photo pages after the body; the body pages are
                    // added on page 1 once the split is known.
                    pageTotal += pagesPhotos;
                }

                updateProgress(15);
                PDFLog(false, "pageTotal=" + pageTotal + " cursorPhotos.getCount()=" + cursorPhotos.getCount());
                // pageTotal can grow during the first pass, so the loop bound is re-read each time
                // and covers the extra body pages too.
                for (int pageNum = 1; pageNum <= pageTotal; pageNum++) {
                    PDFLog(false, "pageTotal=" + pageTotal + " cursorPhotos.getCount()=" + cursorPhotos.getCount());
                    // The demo watermark is drawn only on page 1, in light grey, rotated across
                    // the page at two thirds of its height.
                    if (rla.isDemo) {
                        if (pageNum == 1) {
                            TextLine textDemo = new TextLine(fWatermarkDemo, "* D  E  M  O *", 228, 228, 228);
                            textDemo.setTextDirection(30);
                            textDemo.setPosition(90.0, (page.getHeight() * 2) / 3);

                            textDemo.drawOn(page);
                        }
                    }

                    // The title is smaller when a header image is present, because it then sits
                    // below the image instead of inside the band.
                    fontDocumentTitle.setSize(sHeaderImage.length() > 0 ? 22.0 : 28.0);

                    textDocumentTitle = new TextLine(fontDocumentTitle, dbh.getStringField("release_title", cursorRelease));

                    // Without a header image the title is drawn in white inside a full-width grey
                    // band at the top of the page.
                    if (sHeaderImage.length() == 0) {
                        PDFLog(false, "No Header Image defined.");
                        boxHeader = new Box();
                        boxHeader.setPosition(0.0, 0.0);
                        boxHeader.setFillShape(true);
                        boxHeader.setSize(page.getWidth(), dHeaderBandHeight);
                        boxHeader.setColor(RGB.DARK_GREY);
                        boxHeader.drawOn(page);

                        textDocumentTitle.setPosition(dMarginLRT, dHeaderBandHeight - 9);
                        textDocumentTitle.setColor(RGB.WHITE);
                        textDocumentTitle.drawOn(page);

                        // The next line starts below the band by the header font's height
                        // (truncated to whole points) plus 9pt.
                        dCurrentY = (int) fHeader.getHeight() + dHeaderBandHeight + 9.0;
                    } else {
                        PDFLog(false, "Outputting Header Image: " + sHeaderImage);

                        inputStream = activity.getContentResolver().openInputStream(Uri.parse(sHeaderImage));
                        BufferedInputStream bisHeader = new BufferedInputStream(inputStream);
                        int imageType;
                        // The image type code passed to Image is chosen from the file extension,
                        // and any other extension is treated the same as ".png".
                        if (sHeaderImage.endsWith(".png")) {
                            imageType = 2;
                        } else if (sHeaderImage.endsWith(".jpg")) {
                            imageType = 1;
                        } else if (sHeaderImage.endsWith(".bmp")) {
                            imageType = 3;
                        } else {
                            imageType = 2;
                        }

                        Image imageHeader = new Image(pdf, bisHeader, imageType);
                        // Scales the header image to the width left beside the reference-photo
                        // slot: on a 612pt page 612 - 144 - 36 = 432pt.
                        imageHeader.scaleBy(1.0 / (imageHeader.getWidth() / (page.getWidth() - dMaxRefPhotoWidth - (2 * dMarginLRT))));
                        imageHeader.setPosition(dMarginLRT, dMarginLRT);
                        imageHeader.drawOn(page);

                        bisHeader.close();

                        // The next line starts below the image, its top margin, the header font
                        // height and an 18pt gap.
                        dCurrentY = imageHeader.getHeight() + dMarginLRT + (int) fHeader.getHeight() + 18.0;
                    }

                    // The reference photo is re-read and drawn on every page, including photo
                    // pages.
                    if (cursorRelease.isNull(cursorRelease.getColumnIndex("photo"))) {
                        dMaxRefPhotoWidth = 0;
                        PDFLog(false, "...no photo...");
                    } else {
                        byte[] blob = cursorRelease.getBlob(cursorRelease.getColumnIndex("photo"));
                        // A blob that holds exactly the bytes of "ERROR" is treated as no photo
                        // and nothing is drawn.
                        if (!Arrays.equals(blob, "ERROR".getBytes())) {
                            double dPhotoBorder = 3.0;
                            ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                            BufferedInputStream bis = new BufferedInputStream(bais, 8192);

                            try {
                                Image imageRefPhoto = new Image(pdf, bis, 2);
                                // Scales the longer side to 144pt: a 600x400 photo gets factor 1 /
                                // (600 / 144) = 0.24, giving 144x96.
                                imageRefPhoto.scaleBy(1.0 / (Math.max(imageRefPhoto.getHeight(), imageRefPhoto.getWidth()) / dMaxRefPhotoWidth));
                                // The photo is right-aligned inside the right margin and
                                // top-aligned with the top margin.
                                imageRefPhoto.setPosition(page.getWidth() - imageRefPhoto.getWidth() - dMarginLRT, dMarginLRT);

                                boxPhotoBorder = new Box();
                                boxPhotoBorder.setFillShape(true);
                                boxPhotoBorder.setColor(240, 240, 240);
                                // A light grey box 3pt larger on each side is drawn first so it
                                // shows as a frame behind the photo.
                                boxPhotoBorder.setPosition(page.getWidth() - imageRefPhoto.getWidth() - dMarginLRT - dPhotoBorder, dMarginLRT - dPhotoBorder);
                                boxPhotoBorder.setSize(imageRefPhoto.getWidth() + 2.0 * dPhotoBorder, imageRefPhoto.getWidth() + 2.0 * dPhotoBorder);
                                boxPhotoBorder.drawOn(page);


                                imageRefPhoto.drawOn(page);
                            } catch (Exception e) {
                                // If the photo cannot be decoded, grey placeholder text goes where
                                // the photo would be and the rest of the page is still built.
                                PDFLog(true, "Error working with Reference Photo!" + e.getLocalizedMessage());

                                tl = new TextLine(fWatermarkDemo, "* Error with photo *", 196, 196, 196);
                                tl.setPosition(page.getWidth() - dMaxRefPhotoWidth - dMarginLRT, dMarginLRT);

                                tl.drawOn(page);
                            }

                            bis.close();
                            bais.close();
                        }
                    }

                    // Per-page progress: page 1 reports 25, page 2 reports 30.
                    updateProgress(20 + (pageNum * 5));

                    sText = rla.sBusinessName;

                    boolean bDrawText = true;
                    // A representative title of "NONE" suppresses the representative line, except
                    // where the business-name branch below sets the flag again.
                    String sRepTitle = cursorRelease.getString(cursorRelease.getColumnIndex("representative_title"));
                    if (sRepTitle.equalsIgnoreCase("NONE")) {
                        bDrawText = false;
                    }
                    // With a header image the title is drawn here in black under the image,
                    // followed by the representative line.
                    if (sHeaderImage.length() > 0) {
                        textDocumentTitle.setPosition(dMarginLRT, dCurrentY);
                        textDocumentTitle.setColor(RGB.BLACK);
                        textDocumentTitle.drawOn(page);
                        dCurrentY += 20;

                        text = new TextLine(fHeader, sRepTitle + ": " + activity.sRepresentativeName);
                    } else {
                        // Without a header image, a business name of "NONE" is replaced by the
                        // representative title and name; otherwise the line shows business name
                        // and representative name and is always drawn.
                        if (sText.equalsIgnoreCase("NONE")) {
                            sText = sRepTitle + ": " + activity.sRepresentativeName;
                        } else {
                            bDrawText = true;

                            sText = rla.sBusinessName + "  -  " + activity.sRepresentativeName;
                        }
                        text = new TextLine(fHeader, sText);
                    }

                    if (bDrawText) {
                        text.setPosition(dMarginLRT, dCurrentY);
                        text.setColor(RGB.OLD_GLORY_BLUE);
                        text.drawOn(page);
                        dCurrentY += 20;
                    }

                    // The activity line copies the label and value shown in the details fragment;
                    // when the label button is hidden, an empty line is drawn but still takes
                    // 20pt.
                    sText = releaseDetailsFragment.tvActivity.getText().toString();
                    if (sText != null) {
                        if (!sText.trim().isEmpty()) {
                            sText = "";
                            if (releaseDetailsFragment.btnActivity.getVisibility() == View.VISIBLE) {
                                sText = releaseDetailsFragment.btnActivity.getText().toString() + ": " + releaseDetailsFragment.tvActivity.getText();
                            }

                            text = new TextLine(fHeader, sText);
                            text.setPosition(dMarginLRT, dCurrentY);
                            text.setColor(RGB.DARK_GREY);
                            text.drawOn(page);
                            dCurrentY += 20;
                        }
                    }

                    // The location line is drawn only when the fragment shows a non-blank
                    // location.
                    sText = releaseDetailsFragment.tvLocation.getText().toString();
                    if (sText != null) {
                        if (!sText.trim().isEmpty()) {
                            text = new TextLine(fHeader, releaseDetailsFragment.btnLocation.getText().toString() + ": " + releaseDetailsFragment.tvLocation.getText());
                            text.setPosition(dMarginLRT, dCurrentY);
                            text.drawOn(page);
                            dCurrentY += 20;
                        }
                    }

                    // The date is printed as stored in date_start, with no reformatting.
                    text = new TextLine(fHeader, activity.getString(R.string.date_colon) + cursorRelease.getString(cursorRelease.getColumnIndex("date_start")));
                    text.setPosition(dMarginLRT, dCurrentY);
                    text.drawOn(page);

                    // Moves below whichever is lower, the text lines or the reference-photo slot:
                    // with dCurrentY 150, max(159, 144 + 18) + 9 = 171.
                    dCurrentY = Math.max(dCurrentY + 9.0, dMaxRefPhotoWidth + dMarginLRT) + 9.0;

                    // A full-width rule separates the header from the body.
                    line = new Line(dMarginLRT, dCurrentY, page.getWidth() - dMarginLRT, dCurrentY);
                    line.drawOn(page);
                    dCurrentY += 6;

                    // Header height as measured from the top margin; it is recomputed each page,
                    // and the value from page 1 is the one used to size the body pages.
                    dHeightHeader = dCurrentY - dMarginLRT;
                    updateProgress(25 + (pageNum * 5));

                    /** SIGNATURES and SIGNATURE CHECKBOXES AND CONTACT INFO **/
                    if (pageNum == 1) {
                        // Grab signatures, determine checkbox column heights, contact info heights...
                        // GETTING EACH SIGNATURE SUCCESS = TRUE/FALSE TO MAKE SURE WE HAVE AVAILABLE SIGNATURES THAT EXIST
                        for (int x = 0; x < 3; x++) {
                            updateProgress(30 + x);

                            // A null signature blob leaves its slot unavailable; the rest of the
                            // loop only runs for signers who have actually signed.
                            byte[] tmpSig = cursorRelease.getBlob(cursorRelease.getColumnIndex("signature_" + arrSignerType[x]));
                            PDFLog(false, "Checking for: " + arrSignerType[x]);
                            if (tmpSig != null) {
                                ByteArrayInputStream baisSP = new ByteArrayInputStream(tmpSig);
                                BufferedInputStream bisSP = new BufferedInputStream(baisSP, 8192);

                                imageSignature[x] = new Image(pdf, bisSP, 2);
                                // By default each signature is scaled to the full 288pt column
                                // width; with the actual-size preference it is scaled by the
                                // screen's horizontal DPI, so 600px at 300dpi is 2 inches, which
                                // gives 144pt.
                                if (!rla.preferences.getBoolean("pdf_signatures_actual_size", false)) {
                                    imageSignature[x].scaleBy(1.0 / (imageSignature[x].getWidth() / 288.0));
                                } else {
                                    double xDPI = activity.getResources().getDisplayMetrics().xdpi;

                                    double zActualInches = imageSignature[x].getWidth() / xDPI;
                                    PDFLog(true, "imageSignature[x].getWidth() = " + imageSignature[x].getWidth() + " zActualInches=" + zActualInches);
                                    imageSignature[x].scaleBy(1.0 / (imageSignature[x].getWidth() / (72.0 * zActualInches)));
                                }

                                bSigAvailable[x] = true;

                                // Checkbox texts go through template merging; a result that is
                                // empty or "NONE" produces no checkbox row.
                                String sCheckboxText = activity.mergeTemplateFields(dbh.getStringField(arrSignerType[x] + "_cb_1_text", cursorRelease), "NONE", dbh, cursorRelease);
                                sText = "";
                                // Only the person or guardian slot has a second checkbox text;
                                // representative and witness get one at most.
                                if (!arrSignerType[x].matches("representative") && !arrSignerType[x].matches("witness")) {
                                    sText = activity.mergeTemplateFields(dbh.getStringField(arrSignerType[x] + "_cb_2_text", cursorRelease), "NONE", dbh, cursorRelease);
                                }

                                for (int z = 1; z <= 2; z++) {
                                    if (z == 2) {
                                        sCheckboxText = sText;
                                    }

                                    if (sCheckboxText.length() > 0 && !sCheckboxText.equalsIgnoreCase("NONE")) {
                                        columnCheckboxes = new TextColumn(fBody);
                                        columnCheckboxes.setLineSpacing(-1.0);
                                        columnCheckboxes.setLineBetweenParagraphs(false);

                                        pText = new Paragraph();
                                        pText.add(new TextLine(fBody, sCheckboxText));
                                        columnCheckboxes.addParagraph(pText);

                                        // only the first two cb_1, cb_2 signature boxes get a checkmark
                                        boolean bShowCB;
                                        // The first checkbox is ticked from the signer's
                                        // "_has_read" column; the second from person_over_18 for a
                                        // person and guardian_has_legal otherwise.
                                        if (z == 1) {
                                            bShowCB = (cursorRelease.getInt(cursorRelease.getColumnIndex(arrSignerType[x] + "_has_read")) == 1);
                                        } else {
                                            if (arrSignerType[x].matches("person")) {
                                                bShowCB = (cursorRelease.getInt(cursorRelease.getColumnIndex("person_over_18")) == 1);
                                            } else {
                                                bShowCB = (cursorRelease.getInt(cursorRelease.getColumnIndex("guardian_has_legal")) == 1);
                                            }
                                        }

                                        // The text wraps in what remains beside the checkmark:
                                        // with a 288pt column, an 18pt-wide checkmark and 3pt
                                        // padding that is 288 - 18 - 9 = 261pt.
                                        columnCheckboxes.setSize(dSigWidth - (bShowCB ? imageCheckbox.getWidth() : 0) - (3 * dCellPadding), 0);

                                        // each checkbox row is at least as tall as the checkmark image
                                        double dCheckboxRowHeight = Math.max(columnCheckboxes.getHeight(page), imageCheckbox.getHeight());

                                        // Sums the rows of this signer's checkbox box; the drawing
                                        // code below must lay out the same texts in the same
                                        // widths for the measured height to match.
                                        dCheckboxesHeight[x] += dCheckboxRowHeight;
                                    }
                                }

                                // Adds 2 x 3 + 4 = 10pt of padding, even when no checkbox row was
                                // added.
                                dCheckboxesHeight[x] += (2 * dCellPadding) + 4; // padding plus a small spacer

                                Log.d(LOG_TAG, "Checkboxes height: " + dCheckboxesHeight[x]);

                                // CONTACT INFO
                                String sPhone = "";
                                String sEmail = "";
                                String sAddress = "";

                                String sContactInfo = "";
                                // The representative shows the business phone, email and address;
                                // other signers show their own fields, with any line breaks in the
                                // address turned into ", ".
                                if (arrSignerType[x].matches("representative")) {
                                    sContactInfo = rla.sBusinessPhone + "  " + rla.sBusinessEmail;

                                    sAddress = Format1Line(rla.sBusinessAddress);
                                } else {
                                    sPhone = dbh.getStringField(arrSignerType[x] + "_phone", cursorRelease);
                                    sEmail = dbh.getStringField(arrSignerType[x] + "_email", cursorRelease);
                                    sAddress = dbh.getStringField(arrSignerType[x] + "_address", cursorRelease);

                                    if ((sPhone.length() + sEmail.length()) > 0) {
                                        sContactInfo = (sPhone + " " + sEmail).trim();
                                    }

                                    if (sAddress.length() > 0) {
                                        sAddress = Format1Line(sAddress);
                                    }
                                }

                                columnContactInfo = new TextColumn(fBody);
                                // This measurement uses a width 2 x padding narrower than the
                                // column, while the drawing code below uses 3 x padding.
                                columnContactInfo.setSize(dSigWidth - (2 * dCellPadding), 0);
                                columnContactInfo.setLineBetweenParagraphs(false);
                                columnContactInfo.setLineSpacing(0.0);

                                Log.d(LOG_TAG, "calculating phone and email height...");

                                pText = new Paragraph();
                                pText.add(new TextLine(fBody, sContactInfo));
                                columnContactInfo.addParagraph(pText);

                                if (sAddress.length() > 0) {
                                    Log.d(LOG_TAG, "w/ address");
                                    pText = new Paragraph();

                                    tl = new TextLine(fBody, sAddress);

                                    pText.add(tl);
                                    columnContactInfo.addParagraph(pText);
                                }

                                // Contact box height is the wrapped text height plus one padding.
                                dContactInfoHeight[x] = columnContactInfo.getHeight(page) + dCellPadding;

                                Log.d(LOG_TAG, "columnContactInfo.getHeight(): " + dContactInfoHeight[x]);
                            } else {
                                Log.w(LOG_TAG, "Skipping signature..." + x);
                            }
                        }

                        // Clone the bSigAvailable to use as temp stock to get two signatures per row...
                        boolean[] bTmpSigAvailable = bSigAvailable.clone();

                        // Pick two signatures and determine row 1 & 2 height... this must be size-of-two signatures + checkboxes!
                        // each loop of y must have x1 and x2 available (or x1 only and it will be the full-width signature block)
                        for (int y = 1; y < 3; y++) {
                            // Each pass takes the two lowest available slots: with all three
                            // signed, row 1 pairs 0 and 1 and row 2 holds 2 alone; with only slots
                            // 1 and 2, row 1 holds both and row 2 stays at 0 height.
                            int x1 = -1;
                            int x2 = -1;

                            if (bTmpSigAvailable[0]) {
                                x1 = 0;
                            } else if (bTmpSigAvailable[1]) {
                                x1 = 1;
                            } else if (bTmpSigAvailable[2]) {
                                x1 = 2;
                            }
                            if (x1 > -1) {
                                bTmpSigAvailable[x1] = false;
                            }

                            if (bTmpSigAvailable[0]) {
                                x2 = 0;
                            } else if (bTmpSigAvailable[1]) {
                                x2 = 1;
                            } else if (bTmpSigAvailable[2]) {
                                x2 = 2;
                            }
                            if (x2 > -1) {
                                bTmpSigAvailable[x2] = false;
                            }

                            double dHeightCheckboxes;
                            double dHeightContactInfo;

                            if (x1 > -1) {
                                // Both blocks in a row share the taller checkbox box and the
                                // taller contact box, so their boxes line up side by side.
                                dHeightCheckboxes = Math.max(dCheckboxesHeight[x1], (x2 > -1 ? dCheckboxesHeight[x2] : 0)) + (2 * dCellPadding);
                                dHeightContactInfo = Math.max(dContactInfoHeight[x1], (x2 > -1 ? dContactInfoHeight[x2] : 0));

                                for (int w = 1; w < (x2 > -1 ? 3 : 2); w++) {
                                    if (y == 1) {
                                        // The row height is the tallest of its signatures plus the
                                        // shared checkbox and contact heights.
                                        dHeightSignatureRow1 = Math.max(dHeightSignatureRow1, imageSignature[w == 1 ? x1 : x2].getHeight() + (dHeightCheckboxes + dHeightContactInfo));
                                    }
                                    if (y == 2) {
                                        dHeightSignatureRow2 = Math.max(dHeightSignatureRow2, imageSignature[w == 1 ? x1 : x2].getHeight() + (dHeightCheckboxes + dHeightContactInfo));
                                    }
                                }
                            }
                        }

                        updateProgress(35);

                        // MAGICALLY FIND THE NUMBER OF BODY COLUMNS / NUMBER OF PAGES
                        columnBody = getBodyColumn(fBody, fBodyHighlight);
                        columnBody.setSize(page.getWidth() - (2 * dMarginLRT), 2000.0);
                        columnBody.setLineBetweenParagraphs(false);

                        // Space left on one page for the body after the margins, the header, the
                        // footer and both signature rows.
                        double dWhatsLeft = page.getHeight() - dMarginBottom - dMarginLRT - (dHeightSignatureRow1 + dHeightSignatureRow2 + dHeightFooter + dHeightHeader);
                        // With the fit-to-one-page preference (on by default) the line spacing
                        // starts at the font's body height and drops 1pt at a time until the body
                        // fits.
                        if (rla.preferences.getBoolean("pdf_attempt_fit_one_page", true)) {
                            double dLineSpacing = fBody.getBodyHeight();
                            columnBody.setLineSpacing(dLineSpacing);
                            double dBodyHt = columnBody.getHeight(page);

                            Log.v(LOG_TAG, "check line spacing..." + dLineSpacing + " page.height=" + page.getHeight());
                            // The loop stops once spacing falls below -0.5: starting at 10.2 it
                            // tries 9.2, 8.2, ... 0.2 and last -0.8.
                            while (dLineSpacing >= -0.5 && dBodyHt > dWhatsLeft) {
                                dLineSpacing--;

                                PDFLog(false, "Body height: " + dBodyHt + "   shrink line spacing to=" + dLineSpacing);
                                columnBody.setLineSpacing(dLineSpacing);
                                dBodyHt = columnBody.getHeight(page);
                            }

                            // If even the tightest spacing does not fit, normal spacing is
                            // restored and the body is spread over several pages instead.
                            if (dBodyHt > dWhatsLeft) {
                                dLineSpacing = fBody.getBodyHeight();
                                columnBody.setLineSpacing(dLineSpacing);
                            }

                        } else {
                            columnBody.setLineSpacing(fBody.getBodyHeight());
                        }

                        // SCRAP THE TEXT COLUMN into the individual columnBodies[] array for each page
                        columnBodies = magicallySplitColumnAcrossPages(columnBody, page, fBody, dHeightHeader + dHeightFooter + dMarginBottom + dMarginLRT, dHeightSignatureRow1 + dHeightSignatureRow2, dMarginLRT);
                        // A split into three columns adds two body pages, so with one photo page
                        // the total becomes 1 + 1 + 2 = 4.
                        pageTotal += columnBodies.length - 1;
                    }

                    // Pages up to pageTotal - pagesPhotos are body pages; the rest are photo
                    // pages.
                    if (pageNum <= (pageTotal - pagesPhotos)) {
                        updateProgress(60 + (pageNum * 5));

                        /** Body **/
                        PDFLog(false, "Is column null? " + (columnBodies[pageNum - 1] == null));
                        // A null column is the extra page the split adds when the signatures do
                        // not fit under the last paragraphs; that page holds only the signature
                        // rows.
                        if (columnBodies[pageNum - 1] != null) {
                            PDFLog(false, "Outputting column for page " + pageNum);
                            columnBodies[pageNum - 1].setPosition(dMarginLRT, dCurrentY);
                            columnBodies[pageNum - 1].drawOn(page);
                            updateProgress(65 + (pageNum * 5));
                        }

                        /** Signature rows go at the bottom of the last body page **/
                        if (pageNum == (pageTotal - pagesPhotos)) {
                            // The signature rows are anchored upward from the bottom margin, so
                            // any gap lies between the body and the signatures.
                            dCurrentY = page.getHeight() - dMarginBottom - dHeightSignatureRow1 - dHeightSignatureRow2;
                            Log.v(LOG_TAG, "dRow1Height=" + dHeightSignatureRow1 + "  dRow2Height=" + dHeightSignatureRow2);

                            for (int y = 1; y < 3; y++) {
                                int x1 = -1;
                                int x2 = -1;

                                // Repeats the slot pairing used for measuring so the drawn rows
                                // match the measured row heights; this pass uses up bSigAvailable
                                // itself.
                                if (bSigAvailable[0]) {
                                    x1 = 0;
                                } else if (bSigAvailable[1]) {
                                    x1 = 1;
                                } else if (bSigAvailable[2]) {
                                    x1 = 2;
                                }
                                if (x1 > -1) {
                                    bSigAvailable[x1] = false;
                                }

                                if (bSigAvailable[0]) {
                                    x2 = 0;
                                } else if (bSigAvailable[1]) {
                                    x2 = 1;
                                } else if (bSigAvailable[2]) {
                                    x2 = 2;
                                }
                                if (x2 > -1) {
                                    bSigAvailable[x2] = false;
                                }

                                double dHeightCheckboxes;
                                double dHeightContactInfo;

                                if (x1 > -1) {
                                    // The drawn checkbox box adds one padding, where the measured
                                    // row height added two.
                                    dHeightCheckboxes = Math.max(dCheckboxesHeight[x1], (x2 > -1 ? dCheckboxesHeight[x2] : 0)) + dCellPadding;
                                    dHeightContactInfo = Math.max(dContactInfoHeight[x1], (x2 > -1 ? dContactInfoHeight[x2] : 0));

                                    for (int w = 1; w < (x2 > -1 ? 3 : 2); w++) {
                                        int iSigner = (w == 1 ? x1 : x2);
                                        double dColX = (w == 1 ? dX1 : dX2);

                                        PDFLog(false, "Add checkboxes and signatures for " + arrSignerType[iSigner]);

                                        // dY tracks where the next checkbox row starts within this
                                        // column's box.
                                        double dY = dCurrentY;

                                        boxCheckboxes = new Box();
                                        boxCheckboxes.setLineWidth(1.0);
                                        boxCheckboxes.setColor(RGB.BLACK);
                                        boxCheckboxes.setPosition(dColX, dCurrentY);
                                        // The box is 2pt narrower than the column so the two
                                        // columns do not touch.
                                        boxCheckboxes.setSize(dSigWidth - 2.0, dHeightCheckboxes);
                                        boxCheckboxes.drawOn(page);

                                        // The same merged texts as in the measuring pass; s holds
                                        // the current row's text and becomes the second text after
                                        // the first row.
                                        s = activity.mergeTemplateFields(dbh.getStringField(arrSignerType[iSigner] + "_cb_1_text", cursorRelease), "NONE", dbh, cursorRelease);
                                        if (!arrSignerType[iSigner].matches("representative") && !arrSignerType[iSigner].matches("witness")) {
                                            sText = activity.mergeTemplateFields(dbh.getStringField(arrSignerType[iSigner] + "_cb_2_text", cursorRelease), "NONE", dbh, cursorRelease);
                                        } else {
                                            sText = "";
                                        }

                                        for (int z = 1; z <= 2; z++) {
                                            Log.d(LOG_TAG, "col=" + w + " z=" + z + " dY=" + dY + " " + s);

                                            if (!s.equalsIgnoreCase("NONE") && s.length() > 0) {
                                                boolean bShowCB;
                                                if (z == 1) {
                                                    bShowCB = (cursorRelease.getInt(cursorRelease.getColumnIndex(arrSignerType[iSigner] + "_has_read")) == 1);
                                                } else {
                                                    if (arrSignerType[iSigner].matches("person")) {
                                                        bShowCB = (cursorRelease.getInt(cursorRelease.getColumnIndex("person_over_18")) == 1);
                                                    } else {
                                                        bShowCB = (cursorRelease.getInt(cursorRelease.getColumnIndex("guardian_has_legal")) == 1);
                                                    }
                                                }

                                                if (bShowCB) {
                                                    // The checkmark sits at the box's top-left corner,
                                                    // and the text starts to its right only when it is
                                                    // drawn.
                                                    imageCheckbox.setPosition(dColX + dCellPadding, dY + dCellPadding);
                                                    imageCheckbox.drawOn(page);
                                                }

                                                columnCheckboxes = new TextColumn(fBody);
                                                columnCheckboxes.setLineBetweenParagraphs(false);
                                                columnCheckboxes.setLineSpacing(-1.0);

                                                pCheckboxes = new Paragraph();
                                                pCheckboxes.add(new TextLine(fBody, s));
                                                columnCheckboxes.addParagraph(pCheckboxes);

                                                columnCheckboxes.setPosition((bShowCB ? imageCheckbox.getWidth() : 0) + dColX + (2 * dCellPadding), dY + dCellPadding + 2.0);
                                                columnCheckboxes.setSize(dSigWidth - (bShowCB ? imageCheckbox.getWidth() : 0) - (3 * dCellPadding), 0);

                                                // The next row starts below whichever is lower, the
                                                // drawn text or the checkmark's bottom edge.
                                                dY = Math.max(columnCheckboxes.drawOn(page).getY(), dY + dCellPadding + imageCheckbox.getHeight());
                                            }

                                            s = sText;
                                        }

                                        // center the signature within the 288pt signature width
                                        int fudge = (int) ((288.0 - imageSignature[iSigner].getWidth()) / 2.0);
                                        imageSignature[iSigner].setPosition((dColX - 1.0) + fudge, dCurrentY + dHeightCheckboxes);
                                        imageSignature[iSigner].drawOn(page);

                                        boxContactInfo = new Box();
                                        boxContactInfo.setLineWidth(1.0);
                                        boxContactInfo.setColor(RGB.BLACK);
                                        // The contact box sits right under the signature image,
                                        // which in turn sits right under the checkbox box.
                                        boxContactInfo.setPosition(dColX, imageSignature[iSigner].getHeight() + dCurrentY + dHeightCheckboxes);
                                        boxContactInfo.setSize(dSigWidth - 2.0, dHeightContactInfo);
                                        boxContactInfo.drawOn(page);

                                        // CONTACT INFO
                                        String sContactInfo = "";
                                        String sAddress = "";
                                        if (arrSignerType[iSigner].matches("representative")) {
                                            sContactInfo = rla.sBusinessPhone + "  " + rla.sBusinessEmail;
                                            sAddress = Format1Line(rla.sBusinessAddress);
                                        } else {
                                            String sPhone = dbh.getStringField(arrSignerType[iSigner] + "_phone", cursorRelease);
                                            String sEmail = dbh.getStringField(arrSignerType[iSigner] + "_email", cursorRelease);
                                            String sRawAddress = dbh.getStringField(arrSignerType[iSigner] + "_address", cursorRelease);

                                            if ((sPhone.length() + sEmail.length()) > 0) {
                                                sContactInfo = (sPhone + " " + sEmail).trim();
                                            }

                                            if (sRawAddress.length() > 0) {
                                                sAddress = Format1Line(sRawAddress);
                                            }
                                        }

                                        columnContactInfo = new TextColumn(fBody);
                                        columnContactInfo.setSize(dSigWidth - (3 * dCellPadding), 0);
                                        columnContactInfo.setLineBetweenParagraphs(false);
                                        columnContactInfo.setLineSpacing(0.0);

                                        pText = new Paragraph();
                                        pText.add(new TextLine(fBody, sContactInfo));
                                        columnContactInfo.addParagraph(pText);

                                        if (sAddress.length() > 0) {
                                            pText = new Paragraph();
                                            pText.add(new TextLine(fBody, sAddress));
                                            columnContactInfo.addParagraph(pText);
                                        }

                                        columnContactInfo.setPosition(dColX + dCellPadding, imageSignature[iSigner].getHeight() + dCurrentY + dHeightCheckboxes);
                                        columnContactInfo.drawOn(page);

                                        // The row advance uses the height measured on page 1, not
                                        // the heights just drawn, so both columns of a row end
                                        // level.
                                        if (y == 1) {
                                            dHeightRow = dHeightSignatureRow1;
                                        } else {
                                            dHeightRow = dHeightSignatureRow2;
                                        }
                                    }

                                    // Adding a row height only after both columns are drawn places
                                    // the second row directly below the first.
                                    dCurrentY += dHeightRow;
                                }
                            }
                        }
                    } else {
                        updateProgress(85);

                        // Each photo page takes its caption from the field named after its page
                        // number, falling back to a fixed title when empty.
                        s = dbh.getStringField("pdf_page_" + pageNum + "_caption", cursorRelease);
                        if (s.length() == 0) {
                            s = "Supplemental Photos";
                        }

                        /** Photo Caption **/
                        if (s.length() > 0) {
                            columnPageCaption = new TextColumn(fHeader);
                            columnPageCaption.setSize(page.getWidth() - (2 * dMarginLRT), 0);
                            columnPageCaption.setLineSpacing(1.0);
                            columnPageCaption.setLineBetweenParagraphs(false);

                            pPageCaption = new Paragraph();
                            pPageCaption.add(new TextLine(fHeader, s));

                            columnPageCaption.addParagraph(pPageCaption);
                            columnPageCaption.setPosition(dMarginLRT, dCurrentY);
                            // Photos start 6pt below the caption's last line.
                            dCurrentY = columnPageCaption.drawOn(page).getY() + 6;
                        }

                        /** Photos **/
                        double dPhotoBorder;
                        // The whole photo cursor is scanned on every photo page, and only the
                        // photos whose position belongs to that page are drawn.
                        cursorPhotos.moveToFirst();
                        while (!cursorPhotos.isAfterLast()) {
                            int iPosition = cursorPhotos.getInt(cursorPhotos.getColumnIndex("position"));
                            updateProgress(85 + iPosition);

                            PDFLog(false, "PDF cursorPhotos.position: " + iPosition);

                            // Positions 1..4 go on the first photo page and 5..8 on the second,
                            // in the same four cells.
                            boolean bThisPage = (iPosition - 1) / 4 == pageNum - 1 - (pageTotal - pagesPhotos);
                            iPosition = (iPosition - 1) % 4 + 1;
                            if (bThisPage && !cursorPhotos.isNull(cursorPhotos.getColumnIndex("photo"))) {
                                byte[] blob = cursorPhotos.getBlob(cursorPhotos.getColumnIndex("photo"));
                                if (!Arrays.equals(blob, "ERROR".getBytes())) {
                                    dPhotoBorder = 3.0;

                                    ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                                    BufferedInputStream bis = new BufferedInputStream(bais, 8192);

                                    Image imageRefPhoto = new Image(pdf, bis, 1);

                                    // Cell size for a 2x2 grid: on a 612pt page (612 - 72) / 2 =
                                    // 270pt square.
                                    int iWidth = (int) ((page.getWidth() - (dMarginLRT * 4)) / 2.0);
                                    // Scales the longer side to the cell size, so a 540x360 photo
                                    // becomes 270x180.
                                    imageRefPhoto.scaleBy(1.0 / (Math.max(imageRefPhoto.getHeight(), imageRefPhoto.getWidth()) / iWidth));

                                    // The shorter side is centred in its square cell: a 180x270
                                    // portrait photo gets xBias (270 - 180) / 2 = 45.
                                    double xBias = 0f;
                                    if (imageRefPhoto.getHeight() > imageRefPhoto.getWidth()) {
                                        xBias = (imageRefPhoto.getHeight() - imageRefPhoto.getWidth()) / 2.0;
                                    }

                                    double yBias = 0f;
                                    if (imageRefPhoto.getWidth() > imageRefPhoto.getHeight()) {
                                        yBias = (imageRefPhoto.getWidth() - imageRefPhoto.getHeight()) / 2.0;
                                    }

                                    // The cells 1..4 are in reading order: 1 top-left, 2
                                    // top-right, 3 bottom-left, 4 bottom-right.
                                    imageRefPhoto.setPosition(xBias + ((iPosition == 1 || iPosition == 3) ? dMarginLRT : ((page.getWidth() / 2.0) + (dMarginLRT / 2.0))), ((iPosition == 1 || iPosition == 2) ? dCurrentY : dCurrentY + iWidth + dMarginLRT) + yBias);

                                    boxPhotoBorder = new Box();
                                    boxPhotoBorder.setFillShape(true);
                                    boxPhotoBorder.setColor(40, 40, 40);
                                    // Same position as the photo minus the border, so the dark
                                    // frame shows 3pt around each side.
                                    boxPhotoBorder.setPosition((xBias - dPhotoBorder) + ((iPosition == 1 || iPosition == 3) ? dMarginLRT : ((page.getWidth() / 2.0) + (dMarginLRT / 2.0))), ((iPosition == 1 || iPosition == 2) ? dCurrentY : dCurrentY + iWidth + dMarginLRT) + (yBias - dPhotoBorder));
                                    boxPhotoBorder.setSize(imageRefPhoto.getWidth() + (2.0 * dPhotoBorder), imageRefPhoto.getHeight() + (2.0 * dPhotoBorder));
                                    boxPhotoBorder.drawOn(page);

                                    imageRefPhoto.drawOn(page);

                                    bis.close();
                                    bais.close();
                                }
                            }

                            // Photos with no data, an "ERROR" blob or a position on the other
                            // photo page are passed over but still advance the cursor.
                            cursorPhotos.moveToNext();
                        }
                    }

                    updateProgress(95);

                    /** Footer **/
                    if (dHeightFooter > 0) {
                        columnFooter.setPosition(dMarginLRT, dCurrentY);
                        dCurrentY = columnFooter.drawOn(page).getY() + 10;
                    }

                    /** Document Created **/
                    columnCreated = new TextColumn(fBodyHighlight);
                    columnCreated.setSize(page.getWidth() - (2 * dMarginLRT), 0);
                    columnCreated.setLineSpacing(1.0);
                    columnCreated.setLineBetweenParagraphs(false);

                    pCreated = new Paragraph();
                    DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    String sDate = df.format(new Date());

                    // pageTotal is final by now, so every page shows the correct "page x of y"
                    // together with today's date in the default locale's medium format.
                    TextLine textCreated = new TextLine(fCreated, String.format(rla.getString(R.string.page_x_of_y), pageNum, pageTotal) + "   " + rla.getString(R.string.document_created) + sDate, 112, 112, 112);
                    pCreated.add(textCreated);
                    columnCreated.addParagraph(pCreated);
                    // The created line always sits at the bottom margin, whatever the page
                    // contains above it.
                    columnCreated.setPosition(dMarginLRT, page.getHeight() - dMarginBottom);
                    columnCreated.drawOn(page);

                    // NEW PAGE
                    if (pageTotal > pageNum) {
                        page = new Page(pdf, PDFpageSizes[iPageSize]);
                    }

                }

                updateProgress(100);
                PDFLog(false, "PDF Generated!");

            } catch (Exception e) {
                // Any failure in generation ends the whole document; the message goes to the
                // listener and the stack trace to the log.
                sErr = e.getLocalizedMessage();
                PDFLog(true, "PDF Creation Exception:\n" + Log.getStackTraceString(e));
            } finally {
                // The stream is closed even if flushing the PDF throws, and errors at this stage
                // are only logged.
                try {
                    try {
                        pdf.flush();
                    } finally {
                        fosPDF.close();
                    }
                } catch (Exception e) {
                    PDFLog(true, "PDF Creation finally exception... okay to ignore.");
                }
            }
        } else {
            PDFLog(true, "CreatePDFTask() Cannot write to SD card");
            sErr = activity.getString(R.string.cannot_write_pdf_to_external_storage);
        }

        return null;
    }

    /**
     * Every message goes to the log buffer; isError only chooses between error and info level in
     * logcat.
     */
    private void PDFLog(final boolean isError, final String msg) {
        sbPDFLog.append(msg);
        sbPDFLog.append("\n");

        if (isError) {
            Log.e(LOG_TAG, msg);
        } else {
            Log.i(LOG_TAG, msg);
        }
    }

    /**
     * Runs on the UI thread after doInBackground, whether it succeeded, returned early or failed.
     */
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Whether the file exists decides success for the activity, independent of sErr.
        activity.boolPDFExists = pdfFile != null && pdfFile.exists();
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        // The listener gets the error text and the full log, then the first tab is selected.
        mListener.callback(sErr, sbPDFLog);
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
    }

    /**
     * Builds one paragraph per line of the merged release text, turning inline bold-italic tags
     * into highlighted runs; the caller sets the column's size and spacing.
     */
    TextColumn getBodyColumn(Font fBody, Font fBodyHighlight) {
        TextColumn columnBody;
        Paragraph pBody;
        String sParagraphs[];
        String s;

        columnBody = new TextColumn(fBody);

        // Template fields are merged first, so tags and line breaks produced by merged values are
        // handled too.
        s = activity.mergeTemplateFields(cursorRelease.getString(cursorRelease.getColumnIndex("release_text")), "PDF", dbh, cursorRelease);

        // Each "\n" starts a new paragraph; text without one becomes a single paragraph.
        if (s.indexOf('\n') > -1) {
            sParagraphs = s.split("\n");
            PDFLog(false, "Doc contains " + sParagraphs.length + " PARAGRAPHS");
        } else {
            sParagraphs = new String[1];
            sParagraphs[0] = s;
            PDFLog(false, "Doc does NOT contain LF... 1 PARAGRAPH");
        }

        for (int x = 0; x < sParagraphs.length; x++) {
            pBody = new Paragraph();
            int iStart = sParagraphs[x].indexOf("<b><i>");
            if (iStart == -1) {
                pBody.add(new TextLine(fBody, sParagraphs[x]));
            } else {
                s = sParagraphs[x];
                // "<b><i>"…"</i></b>" spans become highlighted runs; the tag lengths are 6 and 8.
                // An opening tag without a matching close highlights the rest of the paragraph.
                while (iStart >= 0) {
                    // Example: "A <b><i>B</i></b> C" gives plain "A ", highlighted "B" and plain "
                    // C".
                    if (iStart > 0) {
                        pBody.add(new TextLine(fBody, s.substring(0, iStart)));
                    }

                    s = s.substring(iStart + 6);
                    int iEnd = s.indexOf("</i></b>");
                    if (iEnd == -1) {
                        // For "A <b><i>B" a closing tag is appended, so "B" is highlighted and
                        // nothing is left after it.
                        s += "</i></b>";
                        iEnd = s.length() - 8;
                    }
                    pBody.add(new TextLine(fBodyHighlight, s.substring(0, iEnd)));
                    s = s.substring(iEnd + 8);

                    iStart = s.indexOf("<b><i>");
                }
                // Plain text after the last highlighted run is added only if non-empty, so no
                // empty runs are created.
                if (s.length() > 0) {
                    pBody.add(new TextLine(fBody, s));
                }
            }
            columnBody.addParagraph(pBody);
        }

        return columnBody;
    }

    /**
     * Splits the body into one column per page by adding paragraphs one at a time. A paragraph
     * that overflows is taken back out and retried on a fresh column, so no paragraph is ever
     * split across pages. A single paragraph taller than the usable height gets a column of its
     * own.
     */
    public TextColumn[] magicallySplitColumnAcrossPages(TextColumn column, Page page, Font fBody, double dHeightHeaderFooter, double dHeightSignatures, double dMarginLRT) {
        // Each paragraph is re-measured in a working column as wide as the body column, with the
        // body column's line spacing.
        PDFLog(false, "magicallySplitColumnAcrossPages() start!");

        List<TextColumn> listTextColumns = new ArrayList<TextColumn>();

        // Counts loop passes, including repeats after a paragraph is moved to a fresh column; the
        // loop gives up after 1000.
        int it = 0;

        try {
            TextColumn workingColumn = new TextColumn(fBody);
            workingColumn.setSize(page.getWidth() - (2 * dMarginLRT), 2000.0);
            workingColumn.setLineBetweenParagraphs(false);
            workingColumn.setLineSpacing(column.getLineSpacing());

            Paragraph workingParagraph;
            for (int x = 0; x < column.numParagraphs(); x++) {
                // Maps paragraph progress onto 40..60 percent: paragraph 5 of 10 reports 50.
                updateProgress((40 + (int) (((double) x / column.numParagraphs()) * 20)));

                it++;
                workingParagraph = column.getParagraph(x);
                // The paragraph object is added, not copied, so the same Paragraph ends up in the
                // working column and stays in the source column.
                workingColumn.addParagraph(workingParagraph);

                double dColumnHt = workingColumn.getHeight(page);

                // The usable height is the page height minus header, footer and both margins.
                // Signature rows are left out here because they only have to fit on the last body
                // page. A paragraph alone in its column stays there, however tall.
                if (dColumnHt > page.getHeight() - dHeightHeaderFooter && workingColumn.numParagraphs() > 1) {
                    workingColumn.removeLastParagraph();

                    PDFLog(false, String.format("magically add(columnWorking) due paragraph OVERFLOW"));
                    listTextColumns.add(workingColumn);
                    workingColumn = new TextColumn(fBody);
                    workingColumn.setSize(page.getWidth() - (2 * dMarginLRT), 2000.0);
                    workingColumn.setLineBetweenParagraphs(false);
                    workingColumn.setLineSpacing(column.getLineSpacing());
                    // Stepping x back makes the removed paragraph the first one of the new column.
                    x -= 1;
                } else if (x == column.numParagraphs() - 1 && dColumnHt > page.getHeight() - dHeightHeaderFooter - dHeightSignatures) {
                    PDFLog(false, String.format("magically add(columnWorking) SPECIAL CASE, SIGS WON'T FIT"));
                    listTextColumns.add(workingColumn);
                    listTextColumns.add(null);
                } else if (x == column.numParagraphs() - 1) {
                    PDFLog(false, String.format("magically add(columnWorking) due to running out of paragraphs"));
                    listTextColumns.add(workingColumn);
                }

                if (it > 1000) {
                    PDFLog(false, String.format("magically ITERATIONS > 100!! BAILING!"));
                    break;
                }
            }
        } catch (Exception e) {
            // A failure while splitting is only printed; the columns collected so far are still
            // returned.
            e.printStackTrace();
        }

        PDFLog(false, String.format("magicallySplitColumnAcrossPages() returning %d page(s)", listTextColumns.size()));

        for (int i = 0; i < listTextColumns.size(); i++) {
            if (listTextColumns.get(i) == null) {
                PDFLog(false, String.format("magicallySplitColumnAcrossPages() TextColumn IS NULL"));
            } else {
                PDFLog(false, String.format("magicallySplitColumnAcrossPages() TextColumn.numParagraphs() = %d", listTextColumns.get(i).numParagraphs()));
            }
        }

        // The array may end in null; the caller counts that entry as a page and skips drawing a
        // body on it.
        return listTextColumns.toArray(new TextColumn[listTextColumns.size()]);
    }

    /**
     * Joins a multi-line address into one line: "1 Main St\nTown" becomes "1 Main St, Town".
     */
    String Format1Line(final String text) {
        return text.replaceAll("\n", ", ");
    }

} // END PDFTask

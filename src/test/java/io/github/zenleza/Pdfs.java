/*
 * Builds and reads test PDFs: make writes one page per string, each drawn as a single line, and
 * text extracts all of the document's text with PDFTextStripper for content assertions.
 */
package io.github.zenleza;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.io.File;

/** Test PDFs: one page per text, and the text read back. */
final class Pdfs {
    static File make(File file, String... pages) throws Exception {
        // PDFBox on Android needs its resources loaded with a context before fonts are used.
        // Calling init here covers tests that reach make first.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(org.robolectric.RuntimeEnvironment.getApplication());
        // Creates missing parent folders such as Download or Android/data/other.
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 14);
                    // Text starts one inch (72 points) from the left and 700 points up on PDFBox's
                    // default letter-size page.
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    static String text(File file) throws Exception {
        try (PDDocument document = PDDocument.load(file)) {
            return new PDFTextStripper().getText(document);
        }
    }
}

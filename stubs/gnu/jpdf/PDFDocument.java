/*
 * Stand-in for gnujpdf's gnu.jpdf.PDFDocument, which no registry here serves: collects pages and
 * hands the writing on to Apache PDFBox. Only the members this project calls.
 */
package gnu.jpdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.PageLayout;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class PDFDocument {

	private final PDFInfo info = new PDFInfo();

	private final PDFCatalog catalog = new PDFCatalog();

	private final List<PDFPage> pages = new ArrayList<>();

	public PDFInfo getPDFInfo() {
		return info;
	}

	public PDFCatalog getPDFCatalog() {
		return catalog;
	}

	public void add(PDFPage page) {
		pages.add(page);
	}

	/** a stream is written with the page that holds it */
	public void add(PDFStream stream) {
	}

	/**
	 * Each page's PDFStreams are joined into one Flate-compressed content stream, and its
	 * resources hold only the font named by the page's last getFont call, as /F1, so a page can
	 * carry at most one font.
	 */
	public void write(OutputStream out) throws IOException {
		try (PDDocument doc = new PDDocument()) {
			doc.getDocumentInformation().setTitle(info.title);
			doc.getDocumentInformation().setAuthor(info.author);
			doc.getDocumentCatalog().setPageLayout(PageLayout.values()[catalog.pageLayout]);
			doc.getDocumentCatalog().setLanguage(catalog.lang);
			Map<String, PDType1Font> fonts = new HashMap<>();
			for (PDFPage p : pages) {
				PDPage page = new PDPage(new PDRectangle((float) p.format.getWidth(), (float) p.format.getHeight()));
				PDResources res = new PDResources();
				if (p.font != null)
					res.put(COSName.getPDFName("F1"), fonts.computeIfAbsent(p.font,
							name -> new PDType1Font(Standard14Fonts.getMappedFontName(name))));
				page.setResources(res);
				PDStream content = new PDStream(doc);
				try (OutputStream os = content.createOutputStream(COSName.FLATE_DECODE)) {
					for (PDFStream s : p.streams)
						os.write(s.content.toString().getBytes(StandardCharsets.ISO_8859_1));
				}
				page.setContents(content);
				doc.addPage(page);
			}
			doc.save(out);
		}
	}
}

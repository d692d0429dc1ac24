/*
 * Stand-in for gnujpdf's gnu.jpdf.PDFPage, which no registry here serves: one page of the size of
 * a PageFormat, with its content streams and its font /F1. Only the members this project calls.
 */
package gnu.jpdf;

import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;

public class PDFPage {

	final PageFormat format;

	final List<PDFStream> streams = new ArrayList<>();

	/** base font of /F1, null until getFont */
	String font;

	public PDFPage(PageFormat format) {
		this.format = format;
	}

	public void add(PDFStream stream) {
		streams.add(stream);
	}

	/** gives the page a Type1 standard font as /F1, the name that the streams use */
	public String getFont(String type, String name, int style) {
		font = name;
		return "/F1";
	}
}

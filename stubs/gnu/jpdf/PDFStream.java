/*
 * Stand-in for gnujpdf's gnu.jpdf.PDFStream, which no registry here serves: a page content
 * stream, written by Apache PDFBox through PDFDocument.write. Only the members this project calls.
 */
package gnu.jpdf;

public class PDFStream {

	final StringBuilder content = new StringBuilder();

	/** appends one line of content operators */
	public void append(String line) {
		content.append(line).append('\n');
	}
}

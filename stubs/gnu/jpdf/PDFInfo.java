/*
 * Stand-in for gnujpdf's gnu.jpdf.PDFInfo, which no registry here serves: the document
 * information. Only the members this project calls.
 */
package gnu.jpdf;

public class PDFInfo {

	String title;

	String author;

	public void setTitle(String title) {
		this.title = title;
	}

	/** author may be null */
	public void setAuthor(String author) {
		this.author = author;
	}
}

/*
 * Stand-in for gnujpdf's gnu.jpdf.PDFCatalog, which no registry here serves: the document
 * catalog's page layout and language. Only the members this project calls.
 */
package gnu.jpdf;

public class PDFCatalog {

	/** document language, such as "en"; may be null */
	public String lang;

	/** 0 single page, 1 one column, 2 two columns left, ... as in the PDF /PageLayout names */
	int pageLayout;

	public void setPageLayout(int pageLayout) {
		this.pageLayout = pageLayout;
	}
}

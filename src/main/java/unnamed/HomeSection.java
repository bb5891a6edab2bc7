package unnamed;

/** A section of the home: the page that holds the tab bar, and the link it is loaded from. */
public final class HomeSection {

	public final FormPage page;
	public final String url;

	public HomeSection(FormPage page, String url) {
		this.page = page;
		this.url = url;
	}
}

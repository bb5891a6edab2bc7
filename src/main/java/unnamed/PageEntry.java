package unnamed;

/** A loaded server page: its title, the page and the link it came from. */
public final class PageEntry {

	public final String title;
	public final FormPage page;
	public final String url;

	public PageEntry(String title, FormPage page, String url) {
		this.title = title;
		this.page = page;
		this.url = url;
	}
}

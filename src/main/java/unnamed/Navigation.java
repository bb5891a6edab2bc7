package unnamed;

/** A link to follow from a page (FormPage.navigate). */
public final class Navigation {

	public String url;
}

package unnamed;

/** A page item that submits the page's form (FormPage.followItem). */
public interface Request {

	boolean isValid();

	String getMethod();
}

package unnamed;

/** Opens the links of a scheme (Screen.register / registerUrlHandler). */
public interface UrlHandler {

	/** Whether the link was taken. */
	boolean handleUrl(String url);
}

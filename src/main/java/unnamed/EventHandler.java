package unnamed;

/** Handler of the links of a scheme registered with Screen.register; true when it took the link. */
public interface EventHandler {
	boolean handleAction(String action);
}

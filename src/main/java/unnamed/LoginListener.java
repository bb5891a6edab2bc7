package unnamed;

/** A part of the program that MORANGE tells of the login life cycle: the user, the loaded data, the session up and down. */
public interface LoginListener {
	void setUser(String user);

	void refresh();

	void activate();

	void deactivate();
}

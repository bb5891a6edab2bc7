package unnamed;

/** The entry of an account's own presence in the Friends list (Buddy.presenceObserver), sorted after its contacts. */
public final class PresenceObserver extends Contact {

	public PresenceObserver(Buddy account) {
		setAccount(account);
	}
}

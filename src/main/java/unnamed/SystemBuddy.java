package unnamed;

/** An account of the app itself, listed whatever the accounts filter (Buddy.matchesFilter). */
public final class SystemBuddy extends Buddy {

	public SystemBuddy(Contact profile) {
		super(profile);
	}
}

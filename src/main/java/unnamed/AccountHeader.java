package unnamed;

/** The entry that heads an account's contacts in the Friends list (Buddy.header; its contacts' parent). */
public class AccountHeader extends Contact {

	public void setOwner(Buddy owner) {
		setAccount(owner);
	}
}

package unnamed;

/** The heads of the Friends list (its Friends and Chats headers) and the user's own accounts. */
public final class Owner extends AccountHeader {

	public static Buddy friendsItem;
	public static Buddy chatsItem;
	/** The user's Morange account (AccountsScreen makes it). */
	public static Buddy mainAccount;
	/** The phone's own address book account: none here. */
	public static Buddy localAccount;
}

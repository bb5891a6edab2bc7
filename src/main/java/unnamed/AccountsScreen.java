package unnamed;

import Main.MORANGE;

import java.util.Vector;

/**
 * The user's IM accounts (his Morange account, Owner.mainAccount): their list with their login state and presence,
 * the presence menu of each, and the account messages (ProtocolMessage, service 40).
 */
public final class AccountsScreen extends ItemListScreen implements LoginListener {

	private static AccountsScreen instance;

	private AccountsScreen() {
		super(Localizer.translate("Accounts"), -1);
		instance = this;
		filter = new GroupFilter();
	}

	public static synchronized AccountsScreen getInstance() {
		return instance == null ? new AccountsScreen() : instance;
	}

	/** Sends an account message (ProtocolMessage type and items) over service 40. */
	public void enqueue(byte type, Vector items, String id, int flags, Object extra) {
		MORANGE.instance.session.sendRequest(id, 40, flags, new ProtocolMessage().build(type, items), extra);
	}

	/** Lists the accounts of one kind; null lists all. */
	public void setKindFilter(Byte kind) {
		filter.value = kind;
		refreshList();
	}

	/** Shows the list. */
	public void showList() {
		refreshList();
		show();
	}

	/** Whether an account is logging in (or, when asked, is online). */
	public boolean isBusy(boolean online) {
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Buddy b = (Buddy) items.elementAt(i);
				if (b.loginState == 1 || online && b.isOnline()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Keeps the Morange account's presence for the next login (Roster restores it). */
	public void saveState() {
		Settings.set(Roster.key(), String.valueOf(Owner.mainAccount.profile.getByte((byte) 1)));
	}

	/** An account: its presence menu; Buddy.commandAction sets the chosen one. */
	public void handleItemAction(Item item) {
		Buddy b = (Buddy) item;
		Vector menu = new Vector();
		menu.addElement(StatusCommands.onlineCommand);
		menu.addElement(StatusCommands.busyCommand);
		menu.addElement(StatusCommands.hiddenCommand);
		menu.addElement(StatusCommands.offlineCommand);
		menu.addElement(dialogCancelCommand);
		showMenu("", b, menu, 0);
	}

	/** The Morange account of the logged-in user, made on first use. */
	private Buddy account() {
		String user = StringUtils.nonNull(MORANGE.instance.userName);
		if (Owner.mainAccount == null || !user.equals(Owner.mainAccount.profile.getString((byte) 0))) {
			removeFromList(Owner.mainAccount);
			Contact profile = new Contact();
			profile.setValue((byte) 0, user);
			Owner.mainAccount = new Buddy(profile);
			addEntry(Owner.mainAccount);
		}
		return Owner.mainAccount;
	}

	public void setUser(String user) {
		account();
	}

	public void refresh() {
		refreshList();
	}

	/** Logged in: the account is online, with the presence the server starts a login with. */
	public void activate() {
		Buddy b = account();
		b.loginState = 2;
		b.profile.setByte((byte) 1, Buddy.STATUS_ONLINE.byteValue());
		refreshList();
	}

	public void deactivate() {
		if (Owner.mainAccount != null) {
			Owner.mainAccount.loginState = 0;
			refreshList();
		}
	}
}

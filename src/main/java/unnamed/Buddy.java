package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * List item wrapping a contact profile, with its login state and presence status.
 */
public class Buddy extends ListItem implements CommandListener {

	/** Texts for the login states, indexed by loginState. */
	public final static String statusNames[] = {
			Localizer.translate("Offline"),
		    Localizer.translate("Login in progress"),
		    Localizer.translate("Online"),
		    Localizer.translate("Login failed"),
		    Localizer.translate("Disconnected by server.")
		};

	/** Texts for the login errors, indexed by errorCode. */
	public final static String[] errorMessages = new String[] {
		"",
		Localizer.translate("no password"), Localizer.translate("wrong username or password"), "", "",
		Localizer.translate("server busy"), Localizer.translate("need verification code")
	};

	/** Profile data of this entry. */
	public Contact profile;

	/** Presence status values. */
	public final static Byte STATUS_OFFLINE = new Byte((byte)0);
	public final static Byte STATUS_HIDDEN = new Byte((byte)1);
	public final static Byte STATUS_ONLINE = new Byte((byte)2);
	public final static Byte STATUS_BUSY = new Byte((byte)3);

	/** Login state, an index into statusNames; 0 = offline. */
	public int loginState = 0;
	/** Reason of a failed login, an index into errorMessages. */
	public int errorCode = 3;

	/** Listeners of this entry. */
	public AccountHeader header;
	/** Presence observer of this entry. */
	public PresenceObserver presenceObserver;

	/**
	 * Get the name of a status; an unknown status gives an empty string.
	 */
	public static String getStatusName(byte status) {
		PresenceStatus action = PresenceStatus.get(status);
		if (action == null) {
			return "";
		}
		return action.name;
	}

	/**
	 * Get the icon of a status; an unknown status gives the default status icon.
	 */
	public static Image getStatusIcon(byte status) {
		PresenceStatus action = PresenceStatus.get(status);
		if (action == null) {
			return Images.defaultStatusIcon;
		}
		return action.icon;
	}

	public Buddy(Contact profile) {
		this(profile, new AccountHeader());
		// Only a header created here is bound to this entry; a header passed to the two-argument
		// constructor is used as it is, without setOwner.
		this.header.setOwner(this);
	}

	/**
	 * Constructor with custom listener set
	 */
	public Buddy(Contact profile, AccountHeader header) {
		super(AccountsScreen.getInstance());
		this.header = header;
		this.profile = profile;
		this.presenceObserver = new PresenceObserver(this);
	}

	/**
	 * Load from stream
	 */
	public Buddy(InputStream in) throws Exception {
		super(AccountsScreen.getInstance());
		this.header = new AccountHeader();
		this.profile = new Contact(in);
		this.header.setOwner(this);
		this.presenceObserver = new PresenceObserver(this);
	}

	/**
	 * Save to stream.
	 */
	public final void save(OutputStream out) throws Exception {
		profile.writeEntry(out, 1);
		// The fixed bytes 28 and 4 come between the profile entry and the int of field 0, the
		// flags word that hasFlag tests. A reader of this stream depends on this order.
		out.write(28);
		out.write(4);
		FileNames.writeInt(out, profile.getInt((byte)0));
	}

	public static int getIconSize() {
		// Takes a tenth of the larger screen side, e.g. 320x240 gives 32.
		return Math.max(BaseView.screenHeight, BaseView.screenWidth) / 10;
	}

	/**
	 * Check if online or connecting
	 */
	public final boolean isOnlineOrConnecting() {
		// Per statusNames, 1 is "Login in progress" and 2 is "Online".
		return this.loginState == 2 || this.loginState == 1;
	}

	/**
	 * Check if online
	 */
	public final boolean isOnline() {
		return this.loginState == 2;
	}

	/**
	 * Get status label string for display: the presence status when online,
	 * else the login state, followed by the error after a failed login.
	 */
	public String getStatusLabel() {
		String label;
		if (this.loginState == 2) {
			label = getStatusName(this.profile.getByte((byte)1));
		}
		else {
			label = FileNames.itemAt(statusNames, this.loginState);
			String errorMsg;
			// The error text is added only in state 3 ("Login failed") and only when its message
			// is not empty. The default errorCode 3 maps to "", so it adds nothing.
			if (this.loginState == 3 && !StringUtils.isEmpty((errorMsg = FileNames.itemAt(errorMessages, this.errorCode))))
				label += ": " + errorMsg;
		}
		return label;
	}

	/**
	 * Check if a flag is set
	 */
	public final boolean hasFlag(int flag) {
		return (this.profile.getInt((byte)0) & flag) != 0;
	}

	/**
	 * Set the presence status.
	 * Fires a status change event, stores the status and saves the state.
	 */
	public final void setStatus(Byte status) {
		// An unchanged status returns here, with no event, repaint or save. status must not be
		// null.
		if (this.profile.getByte((byte)1) == status.byteValue()) {
			return;
		}
		Vector v;
		(v = new Vector()).addElement(this);
		v.addElement(status);
		// The event carries this entry and the new status. It is queued before the profile is
		// changed.
		AccountsScreen.getInstance().enqueue((byte)23, v, null, 2, null);
		this.profile.setByte((byte)1, status.byteValue());
		this.notifyChanged();
		// The state is saved only after the new status is stored.
		AccountsScreen.getInstance().saveState();
	}

	public int getGroupType() {
		return 0;
	}

	public static Image getStatusIconFor(byte status, boolean showSmall) {
		PresenceStatus action = PresenceStatus.get(status);
		if (action == null) {
			return Images.defaultIcon;
		}
		return showSmall ? action.smallIcon : action.icon;
	}

	public Image getIcon() {
		if (this.profile == null) {
			return null;
		}
		Image icon;
		// A profile icon takes precedence over the status icon.
		if ((icon = this.profile.getIcon()) != null) {
			return icon;
		}
		// The small status icon is used whenever the entry is neither online nor connecting.
		return getStatusIconFor(this.profile.getByte((byte)1), !this.isOnlineOrConnecting());
	}

	public Image getCachedIcon() {
		return this.profile.getIcon();
	}

	public Image getDefaultIcon() {
		return getStatusIconFor(this.profile.getByte((byte)1), !this.isOnlineOrConnecting());
	}

	public Image getAvatar() {
		// The avatar is only shown while online; in all other login states it is null.
		return this.isOnline() ? this.profile.getPresenceIcon() : null;
	}

	public String getDetail(int index) {
		if (index == 0) return this.profile.getDisplayName();
		if (index == 1) return this.getStatusLabel();
		return "";
	}

	/**
	 * Item type (type 2)
	 */
	public final byte getItemType() {
		return 2;
	}

	/**
	 * Check if same as another item
	 */
	public final boolean isSameAs(ListItem c) {
		// Entries count as the same when both field 0 byte and string 0 agree.
		return c instanceof Buddy && ((Buddy)c).profile.getByte((byte)0) == this.profile.getByte((byte)0) && StringUtils.stringsEqual(((Buddy)c).profile.getString((byte)0), this.profile.getString((byte)0), true);
	}

	/**
	 * Compare by display name for sorting
	 */
	public int compareTo(Sortable other) {
		// other must be a Buddy, or the cast throws ClassCastException.
		Buddy o = (Buddy)other;
		return this.profile.getDisplayName().compareTo(o.profile.getDisplayName());
	}

	/**
	 * Check if the item matches a group filter
	 */
	public final boolean matchesFilter(GroupFilter filter) {
		// A SystemBuddy passes every filter. A Byte filter also requires a matching byte 0 in the
		// profile.
		if (GroupFilter.isUnfiltered(filter) || this instanceof SystemBuddy) {
			return true;
		} else if (filter.value instanceof Byte) {
			return this.profile.getByte((byte)0) == ((Byte)filter.value).byteValue() && super.matchesFilter(filter);
		} else {
			return super.matchesFilter(filter);
		}
	}

	/**
	 * Handle the status change commands.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == StatusCommands.offlineCommand) {
			this.setStatus(STATUS_OFFLINE);
		}
		else if (command == StatusCommands.hiddenCommand) {
			this.setStatus(STATUS_HIDDEN);
		}
		else if (command == StatusCommands.onlineCommand) {
			this.setStatus(STATUS_ONLINE);
		}
		else if (command == StatusCommands.busyCommand) {
			this.setStatus(STATUS_BUSY);
		}
	}
}

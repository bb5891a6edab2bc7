package unnamed;

import javax.microedition.lcdui.Command;

/** The presence choices of an account's menu (Buddy.commandAction takes them), with the names and icons of PresenceStatus. */
public final class StatusCommands {

	public static final ActionCommand onlineCommand = command(Buddy.STATUS_ONLINE);
	public static final ActionCommand busyCommand = command(Buddy.STATUS_BUSY);
	public static final ActionCommand hiddenCommand = command(Buddy.STATUS_HIDDEN);
	public static final ActionCommand offlineCommand = command(Buddy.STATUS_OFFLINE);

	private static ActionCommand command(Byte status) {
		PresenceStatus action = PresenceStatus.get(status.byteValue());
		ActionCommand c = new ActionCommand(0, action.name, Command.SCREEN, status.byteValue() + 1, status);
		c.image = action.icon;
		return c;
	}
}

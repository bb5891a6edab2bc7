/*
 * Shows the members of one chat room as a list. showRoom clears the list and takes title and
 * subtitle from the room. On activation an empty list sends a member request to the room's server,
 * and the refresh command repeats that request. Selecting a member opens its action menu, or
 * records a peer-details URL in the room's history.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class RoomMembersList extends ItemListScreen {

	public static RoomMembersList instance;
	private Command refreshCommand;
	public ChatRoom currentRoom;

	private RoomMembersList() {
		super("", -1);
		instance = this;
		this.newAction = null;
		this.refreshCommand = new ActionCommand("Refresh List", Command.SCREEN, backAction.getPriority() - 4);
	}
	
	public static synchronized RoomMembersList getInstance() {
		if (instance == null) {
			new RoomMembersList();
		}
		return instance;
	}
	
	public final void addCommands(Vector list) {
		addCommand(list, this.refreshCommand);
	}
	
	public final void showRoom(final ChatRoom room) {
		this.clear();
		this.currentRoom = room;
		setPaintEnabled(false);
		this.setTitle(room.name, null);
		this.setSubtitle(room.topic);
		setPaintEnabled(true);
	}

	public final void onActivate() {
		super.onActivate();
		// Members load only while the list is empty, so coming back to a filled list sends no new
		// request.
		if (items.isEmpty()) {
			this.loadMembers();
		}
	}
	
	public final void goBack() {
		super.goBack();
		// currentRoom is null from here on, and loadMembers and handleCommand dereference it, so
		// showRoom must run again before they are used.
		this.currentRoom = null;
	}
	
	private void loadMembers() {
		super.showProgress(Localizer.translate("Loading"), MORANGE.instance.session);
		final Vector vector;
		(vector = new Vector()).addElement(new Integer(this.currentRoom.id));
		ServerRequests.getInstance();
		ServerRequests.send(this.currentRoom.server, (byte)11, vector, FileNames.nextRequestId(), 2, this.currentRoom);
	}
	
	public final boolean handleCommand(final Command command, final Displayable s) {
		boolean handled = false;
		if (command == this.refreshCommand) {
			// A refresh while a load is running is dropped but still counts as handled.
			if (super.isIdle()) {
				this.loadMembers();
			}
			handled = true;
		}
		else if (command instanceof ActionCommand) {
			final ActionCommand actionCommand;
			if ((actionCommand = (ActionCommand)command).tag instanceof String) {
				HistoryManager.getInstance();
				// The tag is passed to HistoryManager.push, and the result replaces the room's
				// history.
				this.currentRoom.history = HistoryManager.push(this.currentRoom.history, (String)actionCommand.tag, true);
				handled = true;
			}
		}
		return handled || super.handleCommand(command, s);
	}
	
	public final void onItemSelected(final ListItem item) {
		if (item != null && item instanceof RoomMember) {
			final RoomMember member;
			// Members with actions get a menu whose listener is this screen. The others fall
			// through to the details URL built from their name string.
			if (!(member = (RoomMember)item).actions.isEmpty()) {
				super.showMenu(Localizer.translate("Select an action"), this, member.actions, 0);
				return;
			}
			HistoryManager.getInstance();
			this.currentRoom.history = HistoryManager.push(this.currentRoom.history, "mochatroom:" + "ViewPeerDetails" + "?username=" + StringUtils.urlEncode(((RoomMember)item).getString((byte)0)), true);
		}
	}
}

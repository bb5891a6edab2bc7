/*
 * Drives the chat service for the logged-in session. Requests go through the shared session under
 * CHAT_SERVICE, and, as the registered router listener, onMessage dispatches each incoming message
 * by its type byte. activate sends the startup requests and tags one with pendingRequest, which
 * links it to the type 102 reply bearing that id, the only reply allowed to prune friends. The
 * static handlers look friends up in FriendsManager, open a chat when one is needed and refresh
 * FriendsList. selfContact holds the user's own profile, and syncComplete records that a friend
 * list reply has been applied since the last deactivate.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class SessionController implements LoginListener, SessionListener {
	
	public static SessionController instance;
	
	/**
	 * Null except between activate and the 102 reply that carries this id.
	 */
	private String pendingRequest = null;
	
	public ChatRoom selfContact = new ChatRoom(-1, Localizer.translate("Me"));
	
	public boolean syncComplete = false;
	
	private SessionController() {
		
		// Assigned before the other singletons are touched, so a getInstance call made while they
		// initialize returns this object instead of constructing another.
		instance = this;
		
		FriendsManager.getInstance();
		
		Settings.getInstance();
		
		MessageDispatcher.getInstance();
		
		MORANGE.instance.session.router.register(Message.CHAT_SERVICE, this);
		
	}
	
	public synchronized static SessionController getInstance() {
		// Synchronized so two first callers cannot both construct; the constructor stores itself
		// in instance.
		return instance == null ? new SessionController() : instance;
	}
	
	private void sendProfileRequest() {
		
		Vector items = new Vector();
		
		// Body: profile id 0, which case 28 of onMessage treats as the user's own, then the icon
		// size to fetch, then a zero.
		items.addElement(new Integer(0));
		items.addElement(new Short((short)Buddy.getIconSize()));
		items.addElement(new Short((short)0));
		
		SessionController.sendMessage((byte) 28, items, FileNames.generateName(), 0, null);
		
	}
	
	public final void activate() {
		
		FriendsList.getInstance().refreshList();
		
		Settings.getInstance().save();
		
		FriendsManager.getInstance().fetchAll();
		
		if (selfContact.getPicture() == null) {
			sendProfileRequest();
		}
		
		SessionController.sendMessage((byte) 104, null, null, 0, null);
		
		// A fresh id on each activate, so only the newest request's reply can prune the friend
		// list.
		pendingRequest = FileNames.generateName();
		
		Vector items = new Vector();
		
		items.addElement(new Byte((byte) 3));
		
		SessionController.sendMessage((byte) 101, items, pendingRequest, 0, null);

		SessionController.sendMessage((byte) 111, null, null, 0, null);
		
		SessionController.sendMessage((byte) 114, null, null, 0, null);
		
	}
	
	public final void addContactByPin(String pin) {
		
		// Catches duplicates locally by looking the PIN up as a friend name before any request
		// goes out.
		if (FriendsManager.getInstance().getFriendByName(pin) != null) {
			BaseView.instance.current.showMessage(Localizer.translate("This friend is already in your list."), 1);
			return;
		}
		
		Vector items = new Vector();
		
		items.addElement(pin);
		
		// The busy message stays up until the type 105 reply calls stopBusy in onMessage.
		BaseView.instance.current.showMessage(Localizer.translate("Processing") + "...", 32, null, null);
		
		SessionController.sendMessage((byte) 105, items, null, 2, null);
		
	}
	
	public final void sendFriendSetting(ChatRoom r, byte oper) {
		Vector items = new Vector();
		items.addElement(new Integer(r.getId()));
		// oper 1 maps to request 107, and every other value maps to 108.
		SessionController.sendMessage(oper == 1 ? (byte) 107 : (byte) 108, items, null, 2, null);
	}
	
	public final void sendFriendRemoval(ChatRoom r) {
		Vector items = new Vector();
		items.addElement(new Integer(r.getId()));
		SessionController.sendMessage((byte) 8, items, null, 2, null);
	}
	
	public final void sendSettingChange(byte level) {
		Vector items = new Vector();
		items.addElement(buildSettingBytes(level));
		SessionController.sendMessage((byte) 110, items, null, 2, null);
	}
	
	/**
	 * Returns null after logging when writing fails.
	 */
	private static byte[] buildSettingBytes(byte level) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			
			out.write(8);
			FileNames.writeInt(out, 0);
			out.write(0);
			out.write(1);
			out.write(3);
			
			FileNames.writeLength(out, 1);
			// the setting level is sent as a single ASCII digit
			switch (level) {
			// Level 0 is sent as '4' and levels 1 to 3 as their own digit; any other level writes
			// no digit after the length.
			case 0:
				out.write('4');
				break;
			case 1:
				out.write('1');
				break;
			case 2:
				out.write('2');
				break;
			case 3:
				out.write('3');
			}
			
			return FileNames.toByteArray(out);
			
		} catch (Exception e) {
			MORANGE.log("F.GCSB: " + e);
		}
		
		return null;
	
	}
	
	public final void refresh() {
		AckWaiter.loadAll();
		FriendsManager.getInstance().loadAll();
	}

	public final void deactivate() {
		MessageDispatcher.getInstance().stop();
		// Reset so that the next friend list reply sets it again.
		syncComplete = false;
		FriendsManager.getInstance().loaded = false;
	}

	public final void setUser(String user) {
		FriendsManager.getInstance().userKey = user;
	}
	
	public static void sendMessage(byte type, Vector items, String id, int useFlags, Object extra) {
		// Wraps type and items in a new Message for the chat service; id and extra may be null, as
		// most callers here pass.
		MORANGE.instance.session.sendRequest(id, Message.CHAT_SERVICE, useFlags, new Message().build(type, items), extra);
	}
	
	public final void logout() {
		
		SessionController.sendMessage((byte) 112, null, null, 0, null);
		
		selfContact.profile.table.clear();
		
		AckWaiter.saveAll();
		
		FriendsManager.getInstance().saveFriends();
		
	}

	public final Message readMessage(int version, InputStream in) throws IOException {
		return new Message().readFrom(in);
	}

	private static void handleCommandMessage(Vector items, String id, long time) {
		
		// items holds the friend id, the command type and its payload bytes; an empty vector is
		// ignored.
		if (items.isEmpty()) {
			return;
		}
		
		ChatRoom friend = FriendsManager.getInstance().getFriendById(((Integer) items.elementAt(0)).intValue());
		
		byte type = ((Byte) items.elementAt(1)).byteValue();
		
		byte[] bytes = (byte[]) items.elementAt(2);
		
		// Types 0, 2, 3 and 5 go on without an open chat; any other type is dropped unless the
		// friend exists and has a controller.
		if (type != 3 && type != 2 && type != 5 && type != 0
				&& (friend == null || friend.getController() == null)) {
			return;
		}
		
		if (type == 3) {
			
			ChatRoom contact = new ChatRoom(StringUtils.decode(bytes));
			
			contact.profile.setValue((byte) 1, (byte) 1);
			
			// Type 3 adds the friend when unknown or merges into the existing entry, then stops.
			if (friend == null) {
				FriendsManager.getInstance().addFriend(contact);
			} else {
				friend.mergeFrom(contact);
			}
			
			return;
			
		}
		
		if (friend != null) {
			
			if (friend.getController() == null) {
				// Opens the friend's chat so the message has a controller to land in; if there is
				// still none, the message is dropped.
				FriendsManager.getInstance().openFriendById(friend.getId(), false, false);
			}
			
			if (friend.getController() != null) {
				
				// Only text, picture and ping count towards the unread total.
				if (type == 0 || type == 2 || type == 5) {
					friend.countUnread(id);
				}
				
				if (type == 0) {
					
					String message = StringUtils.decode(bytes);
					
					friend.getController().addMessageAt(message, -1, time, id, false);
					
					FriendsList.getInstance().refreshItem(friend.getController().getChat());
					
				} else if (type == 2) {
					
					Image image = ImageDecoder.decodeRange(bytes, 0, bytes.length);
					 
					friend.getController().addPicture(image, bytes, id, "");
					
					FriendsList.getInstance().refreshItem(friend.getController().getChat());
					
				} else if (type == 4) {
					
					if (bytes != null && bytes.length > 0) {
						OpenChats.init();
						OpenChats.applyTyping(friend.getController(), bytes[0]);
					}
					
				} else if (type == 5) {
				
					// A ping is shown only when the first payload byte is 1.
					if (bytes != null && bytes.length > 0 && bytes[0] == 1) {
						friend.getController().ping(id);
						FriendsList.getInstance().refreshItem(friend.getController().getChat());
					}
					
				} else if (type == 6) {
					
					if (bytes != null && bytes.length > 0) {
						friend.getController().updateStatus(id, bytes[0]);
					}
					
				}
				
			}
			
		}
		
	}

	private static void handleReceipt(Vector items) {
		
		if (items.isEmpty()) {
			return;
		}
		
		// items holds the sender id, the packet id and the event byte.
		Integer userId = (Integer) items.elementAt(0);
		
		ChatRoom user = FriendsManager.getInstance().getFriendById(userId.intValue());
		
		String packetId = (String) items.elementAt(1);
		
		byte event = ((Byte) items.elementAt(2)).byteValue();
		
		FriendsManager.getInstance();
		// The acknowledgement goes out even when the sender is unknown or has no open chat.
		FriendsManager.sendAck(userId, packetId, event);
		
		if (user == null || user.getController() == null) {
			return;
		}
		
		user.getController().updateStatus(packetId, event);
		
	}
	
	private static void handleStatusMessage(Vector items) {
		
		if (items.isEmpty()) {
			return;
		}
		
		// Only the packet id in item 1 is used; the AckWaiter entry for it is cancelled.
		String packetId = (String) items.elementAt(1);
		
		AckWaiter.cancelFor(packetId);
		
	}
	
	private static void handleChatMessage(Vector items) {
		
		if (items.isEmpty()) {
			return;
		}
		
		// items holds the sender id, the packet id, the message type and an Attributes whose field
		// 0 is the payload.
		Integer userId = (Integer) items.elementAt(0);
		
		ChatRoom user = FriendsManager.getInstance().getFriendById(userId.intValue());
		
		String packetId = (String) items.elementAt(1);
		
		byte type = ((Byte) items.elementAt(2)).byteValue();
		
		Attributes attr = (Attributes) items.elementAt(3);
		
		if (type == 0 || type == 2 || type == 5) {
			FriendsManager.getInstance();
			// Text, pictures and pings are acknowledged with event 0 before any check, so even
			// messages from unknown senders get acknowledged.
			FriendsManager.sendAck(userId, packetId, (byte) 0);
		}
		
		// Other types, such as typing, need a chat that is already open; types 0, 2 and 5 may open
		// one below.
		if (type != 2 && type != 5 && type != 0 && (user == null || user.getController() == null)) {
			return;
		}
		
		if (user == null) {
			return;
		}
		
		if (user.getController() == null) {
			FriendsManager.getInstance().openFriendById(user.getId(), false, false);
		}
		
		if (user.getController() != null) {
			
			byte[] data = attr.getBytes(0);
			
			if (type == 0) {
				
				String message = StringUtils.decode(data);
				
				// Field 1 holds seconds and is scaled to milliseconds, e.g. 60 becomes 60000.
				long creationTime = ((long) FileNames.readInt(attr.getBytes(1))) * 1000;
				
				byte[] colorBytes = attr.getBytes(2);
				
				// Field 2 is optional; -1 means no colour was sent.
				int color = colorBytes == null ? -1 : FileNames.readInt(colorBytes);
				
				byte[] b = attr.getBytes(3);
				
				byte flags = b == null ? 0 : b[0];
				
				// Flag bit 1 picks the flagged colour only when no colour came, and bit 2 marks
				// the message read; flags 3 with no colour give the flagged colour and read true.
				if (color < 0 && (flags & 1) != 0) {
					color = ColorScheme.FLAGGED_COLOR;
				}
				
				boolean read = (flags & 2) != 0;
				
				ChatController controller = user.getController();
				
				// Repeated deliveries with the same packet id and text are skipped, so each
				// message is added once.
				if (!controller.hasMessage(packetId, message)) {
					
					controller.setTyping((byte)2);
					
					if (controller.addMessageAt(message, color, creationTime, packetId, read).status == 100) {
						user.markDelivered(packetId);
					}
					
					FriendsList.getInstance().refreshItem(user.getController().getChat());
					
				}
				
			} else if (type == 2) {
				
				ChatController controller = user.getController();
				
				// Pictures and pings match duplicates on the packet id alone.
				if (controller.hasMessage(packetId, null)) {
					return;
				}
				
				Image image = ImageDecoder.decodeRange(data, 0, data.length);
				
				ChatMessage message = user.getController().addPicture(image, data, packetId, "");
				
				if (message.status == 100) {
					user.markDelivered(packetId);
				}
				
				FriendsList.getInstance().refreshItem(user.getController().getChat());
				
			} else if (type == 4) {
				
				if (data != null && data.length > 0) {
					user.getController().setTyping(data[0]);
				}
				
			} else if (type == 5) {
				
				ChatController controller = user.getController();
				
				if (controller.hasMessage(packetId, null)) {
					return;
				}
				
				if (data == null || data.length == 0 || data[0] != 1) {
					return;
				}
				
				ChatMessage message = controller.ping(packetId);
				
				if (message.status == 100) {
					user.markDelivered(packetId);
				}
				
				FriendsList.getInstance().refreshItem(user.getController().getChat());
				
			}
			
		}
		
	}
	
	public final void onMessage(String id, Message x) {
		
		// Messages that fail checkMessage are dropped before the id is marked active.
		if (!FileNames.checkMessage(x, BaseView.instance.current)) {
			return;
		}
		
		// Any exception from a malformed item list, such as a wrong cast or a missing element, is
		// logged and the message dropped.
		try {
			
			Message msg = x;
			
			MORANGE.instance.session.markActive(id);
			
			Vector args = msg.items;
			
			switch (msg.type) {
			case 102: {
				// Only the reply to activate's tagged request prunes friends, and clearing the id
				// keeps later 102 replies from pruning again.
				if (StringUtils.isSameString(pendingRequest, id)) {
					pendingRequest = null;
					FriendsManager.getInstance().pruneFriends(args);
				}
				for (int i = 0; i < args.size(); i++) {
					ChatRoom c = (ChatRoom) args.elementAt(i);
					ChatRoom friend = FriendsManager.getInstance().getFriendById(c.getId());
					// Unknown rooms are added as friends; known ones merge the new data and pass
					// the online flag to an open chat.
					if (friend == null) {
						FriendsManager.getInstance().addFriend(c);
						c.refreshState();
					} else {
						friend.mergeFrom(c);
						ChatController ctrl = friend.getController();
						if (ctrl != null) {
							OpenChats.init();
							boolean online = c.profile.getFlag((byte) 1);
							OpenChats.applyOnline(ctrl, online);
						}
					}
				}
				FriendsList.getInstance().refreshList();
				syncComplete = true;
				FriendsList.getInstance().updateDisplayable();
			}
				break;
			case 103: {
				FriendsManager friends = FriendsManager.getInstance();
				for (int i = 0; i < args.size(); i++) {
					Integer userId = (Integer) args.elementAt(i);
					ChatRoom contact = friends.getFriendById(userId.intValue());
					friends.removeFriend(contact);
				}
			}
				break;
			case 1:
				handleCommandMessage(args, id, 0);
				break;
			case 64:
				handleChatMessage(args);
				break;
			case 65:
				handleReceipt(args);
				break;
			case 66:
				handleStatusMessage(args);
				break;
			case 105: {
				BaseView.instance.current.stopBusy();
				byte code = ((Byte) args.elementAt(0)).byteValue();
				ChatRoom room = (ChatRoom) args.elementAt(1);
				String text = null;
				// Codes 1 to 3 have fixed texts; any other code shows the text in item 2 when
				// present, and no text means no message.
				if (code == 1) {
					text = Localizer.translate("Request has been sent to")
							+ " " + room.getShortName();
				} else if (code == 2) {
					text = StringUtils.replace(Localizer.translate("%1 is not a valid PIN"), "%1", room.getShortName());
				} else if (code == 3) {
					text = Localizer.translate("This friend is already in your list.");
				} else if (args.size() > 2) {
					text = (String) args.elementAt(2);
				}
				if (StringUtils.isEmpty(text)) {
					return;
				}
				BaseView.instance.current.showMessage(text, 1);
			}
				break;
			case 113: {
				// Item 1 holds the time; removing it leaves the friend id, type and bytes at
				// positions 0, 1 and 2, where handleCommandMessage expects them.
				long time = ((Long) args.elementAt(1)).longValue();
				args.removeElementAt(1);
				handleCommandMessage(args, id, time);
			}
				break;
			case 28: {
				int profileId = ((Integer) args.elementAt(0)).intValue();
				Image icon = ImageDecoder.decode((byte[]) args.elementAt(1));
				// Profile id 0 is the user's own picture; the friend lookup still runs, so a
				// friend with id 0 is updated too.
				if (profileId == 0) {
					selfContact.profile.put((byte) 0, icon);
					FriendsList.getInstance().refreshChatIcons();
				}
				ChatRoom friend = FriendsManager.getInstance().getFriendById(profileId);
				if (friend != null) {
					friend.profile.put((byte) 0, icon);
					FriendsList.getInstance().refreshAll();
				}
			}
				break;
			case 106: {
				selfContact.mergeFrom((ChatRoom) args.elementAt(0));
				AddFriendMenu.getInstance().showPin();
				// Asks for the picture again if the merged profile still has none.
				if (selfContact.getPicture() == null) {
					sendProfileRequest();
				}
				AccountsScreen.getInstance().redraw();
				break; 
			}
			case 111:
				// The separator's priority is one above the last item's, e.g. 5 gives 6; an empty
				// list clears the menu.
				if (!args.isEmpty()) {
					// a separator entry goes after the last menu item
					args.addElement(new ActionCommand(0, "-", Command.SCREEN, ((ActionCommand) args.lastElement()).priority + 1, null));
					FriendsList.getInstance().menuItems = args;
				} else {
					FriendsList.getInstance().menuItems = null;
				}
				break;
			case 114:
				FriendsList.getInstance().replaceGroups(args);
				break;
			default:
				break;
			}
			
		} catch (Exception e) {
			MORANGE.log("PF: " + e);
		}
		
	}

}

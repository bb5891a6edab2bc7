/*
 * Keeps the signed-in user's friend list as a shared Vector of ChatRoom objects and exposes it
 * through a singleton that the constructor installs. Picker screens are built from that list, and
 * their selection listeners reset a ScriptRunner, put the chosen friends at a given parameter
 * index and run it. The list is saved to and reloaded from record storage keyed by user name,
 * alongside cached server JSON and pending requests. Fresh data is fetched over HTTP through
 * callback objects, which reach private state through the static accessors at the end. Outgoing
 * text, data, status, pings and receipts go to the session controller as small vectors, some of
 * them tracked by AckWaiter.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Registered with Screen under "mochat" in the constructor, so links with that scheme reach
 * handleUrl.
 */
public final class FriendsManager implements Endpoint
{


	/**
	 * Single-byte payloads for field 0 of status and ping packets; ACTION_ON and ACTION_ACK hold
	 * the same byte but are separate arrays.
	 */
	private static final byte[] ACTION_OFF = {2};
	private static final byte[] ACTION_ACK = {1};

	/**
	 * Filled by applyTemplates from the "no_name_template" and "template" keys of cached or
	 * fetched data.
	 */
	public String noNameTemplate;
	public String template;
	public String inviteTemplate = Localizer.translate("Join me on %PROD%: add %ME% as a friend!");
	private static final byte[] ACTION_ON = {1};
	/**
	 * Suffix of the cache record keys "CF_" and "CFD_" read in loadCache.
	 */
	public String userKey = null;
	/**
	 * Parsed cached friends JSON; its "hash" value is sent back by fetchFriends so the server can
	 * compare versions.
	 */
	public JsonNode friendsData;
	public boolean loaded = false;
	public static FriendsManager instance;
	/**
	 * Shared friend list; the loops and edits in this class lock on this vector.
	 */
	private Vector friends = new Vector();
	private TimerTask refreshTask;
	/**
	 * Set by applyFriendsMeta and setFriendCount; only setFriendCount also updates the list UI.
	 */
	private int friendCount;
	/**
	 * Any value above zero makes fetchFriends send isretry=1.
	 */
	private int retryCount;
	private TimerTask pollTask;
	/**
	 * Hash from applyFriendsMeta, sent by fetchRequests when not blank.
	 */
	private String friendsHash;

	/**
	 * Each new instance overwrites the static singleton and the "mochat" registration.
	 */
	public FriendsManager()
	{
		super();
		FriendsManager.instance = this;
		Screen.register("mochat", this);
	}

	/**
	 * The filter is a bitmask checked by matchesFilter, where 0 shows every friend. Friends whose
	 * session kind appears in column 1 of a _data row start marked. The listener returns full room
	 * nodes, either as a JSON node or as its text.
	 */
	public final void showFriendSelector(final boolean multi, final int filter, JsonNode _data, final ScriptRunner runner, final int resultIndex, final boolean passNode)
	{
		Vector list = new Vector();

		synchronized (friends)
		{
			for (int n = 0; n < friends.size(); n++)
			{
				ChatRoom room = (ChatRoom) friends.elementAt(n);

				if (FriendsManager.matchesFilter(room, filter))
				{
					ListEntry entry = new ListEntry(null, room.getDisplayName(), "", "", 1, room.getStatusCode(), null);
					entry.icon = room.getDefaultImage();
					entry.setData(room);

					if (FriendsManager.containsFriendId(room, _data))
					{
						entry.setMarked(true);
					}

					list.addElement(entry);
				}
			}
		}

		SelectionListener source = new SelectionListener()
		{
			private final boolean onlySelected;
			private final ScriptRunner script;
			private final int index;
			private final boolean asObject;

			{
				this.onlySelected = multi;
				this.script = runner;
				this.index = resultIndex;
				this.asObject = passNode;
			}

			public final void onResult(Vector entries)
			{
				// Nothing is run when no entries come back.
				if (entries.isEmpty())
				{
					return;
				}

				JsonNode result = new JsonNode();

				for (int x = 0; x < entries.size(); x++)
				{
					ListEntry entry = (ListEntry) entries.elementAt(x);

					// In multi mode only marked entries are kept; in single mode every returned
					// entry is used.
					if (onlySelected && !entry.isMarked())
					{
						continue;
					}

					ChatRoom room = (ChatRoom) entry.getData();

					result.add(room.toNode());
				}

				// The runner is reset before its params are written and runs only after both the
				// index and the value are set.
				script.reset();
				script.params.index = index;

				// passNode picks where the result lands: values[0] gets the node itself, texts[0]
				// its serialized text.
				if (asObject)
				{
					script.params.values[0] = result;
				} else
				{
					script.params.texts[0] = result.toString();
				}

				script.run();
			}
		};
		PickerScreen picker = new PickerScreen(
				source,
				Localizer.localize(multi ?
						"Select Friends" :
						"Select a Friend"),
				list,
				false,
				multi,
								 -1,
				false,
				false);
		picker.show();
	}

	/**
	 * Lists only friends that have a matching "id" entry in _data, taking the second-line text,
	 * the right-side text and the image name from that entry.
	 */
	public final void showFriendPicker(final Screen screen, final boolean multi, JsonNode _data, final ScriptRunner runner, final int resultIndex)
	{
		Vector vector = new Vector();

		synchronized (friends)
		{
			for (int n = 0; n < friends.size(); n++)
			{
				ChatRoom room = (ChatRoom) friends.elementAt(n);
				JsonNode friend = FriendsManager.findFriendData(_data, room.getId());

				if (friend != null)
				{
					int flags = 0;

					if (friend.has("flags"))
					{
						flags = JsonNode.asInt(friend.get("flags"));
					}

					ListEntry entry = new ListEntry(null, room.getDisplayName(), JsonNode.asString(friend.get("secondLineText")), JsonNode.asString(friend.get("rightSideText")), 2, room.getStatusCode(), null);

					// The image is found by component name on the given screen; a null or
					// non-ImageItem result falls back to the room's default image.
					Component component = screen.findComponent(JsonNode.asString(friend.get("rightSideImage")));

					Image image = component instanceof ImageItem ?
							((ImageItem) component).image :
							room.getDefaultImage();

					entry.icon = image;
					entry.setData(room);

					// Bit 1 of "flags" pre-marks the entry.
					if ((flags & 1) != 0)
					{
						entry.setMarked(true);
					}

					vector.addElement(entry);
				}
			}
		}

		SelectionListener source = new SelectionListener()
		{
			private final boolean onlySelected;
			private final ScriptRunner script;
			private final int index;

			{
				this.onlySelected = multi;
				this.script = runner;
				this.index = resultIndex;
			}

			public final void onResult(Vector entries)
			{
				if (entries.isEmpty())
				{
					return;
				}

				JsonNode result = new JsonNode();

				for (int x = 0; x < entries.size(); x++)
				{
					ListEntry entry = (ListEntry) entries.elementAt(x);

					if (onlySelected && !entry.isMarked())
					{
						continue;
					}

					ChatRoom room = (ChatRoom) entry.getData();

					// Unlike showFriendSelector, this returns only numeric ids.
					result.add(new Integer(room.getId()));
				}

				script.reset();
				script.params.index = index;
				script.params.values[0] = result;
				script.run();
			}
		};
		PickerScreen picker = new PickerScreen(
				source,
				Localizer.localize(multi ?
						"Select Friends" :
						"Select a Friend"),
				vector,
				false,
				multi,
								 -1,
				false,
				false);
		picker.show();
	}

	/**
	 * Lists every friend whose id is not in excluded, using the same texts and image name from
	 * _data for each entry.
	 */
	public final void showFilteredPicker(final Screen screen, final boolean multi, JsonNode excluded, JsonNode _data, final ScriptRunner runner, final int resultIndex)
	{
		Vector vector = new Vector();

		synchronized (friends)
		{
			for (int n = 0; n < friends.size(); n++)
			{
				ChatRoom room = (ChatRoom) friends.elementAt(n);

				if (FriendsManager.containsId(excluded, room.getId()))
				{
					continue;
				}

				ListEntry entry = new ListEntry(null, room.getDisplayName(), JsonNode.asString(_data.get("secondLineText")), JsonNode.asString(_data.get("rightSideText")), 2, room.getStatusCode(), null);

				Component component = screen.findComponent(JsonNode.asString(_data.get("rightSideImage")));

				Image image = component instanceof ImageItem ?
						((ImageItem) component).image :
						room.getDefaultImage();

				entry.icon = image;
				entry.setData(room);
				vector.addElement(entry);
			}
		}

		SelectionListener source = new SelectionListener()
		{
			private final boolean onlySelected;
			private final ScriptRunner script;
			private final int index;

			{
				this.onlySelected = multi;
				this.script = runner;
				this.index = resultIndex;
			}

			public final void onResult(Vector entries)
			{
				if (entries.isEmpty())
				{
					return;
				}

				JsonNode result = new JsonNode();

				for (int x = 0; x < entries.size(); x++)
				{
					ListEntry entry = (ListEntry) entries.elementAt(x);

					if (onlySelected && !entry.isMarked())
					{
						continue;
					}

					ChatRoom room = (ChatRoom) entry.getData();

					result.add(new Integer(room.getId()));
				}

				script.reset();
				script.params.index = index;
				script.params.values[0] = result;
				script.run();
			}
		};
		PickerScreen picker = new PickerScreen(
				source,
				Localizer.localize(multi ?
						"Select Friends" :
						"Select a Friend"),
				vector,
				false,
				multi,
								 -1,
				false,
				false);
		picker.show();
	}

	/**
	 * Writes the count and then each room while holding the lock, so the count always matches the
	 * rows written. Failures are only logged, and the previous record is left as it was.
	 */
	public final void saveFriends()
	{
		try
		{
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			synchronized (friends)
			{
				RecordStorage.writeInt(output, friends.size());

				for (int n = 0; n < friends.size(); n++)
				{
					ChatRoom room = (ChatRoom) friends.elementAt(n);

					room.writeTo(output);
				}
			}

			RecordStorage.save("FLS_" + MORANGE.instance.userName, RecordStorage.toByteArray(output));
		} catch (Exception e)
		{
			MORANGE.log("CI.OE: " + e);
		}
	}

	/**
	 * Friends are read from storage before the cached server data is applied.
	 */
	public final void loadAll()
	{
		FriendsManager.loadFriends();
		loadCache();
	}

	public final void fetchAll()
	{
		fetchFriends();
		fetchRequests();
	}

	/**
	 * Removes the room from the list only; unlike removeFriend it leaves FriendsList untouched.
	 */
	public final void detachFriend(ChatRoom room)
	{
		synchronized (friends)
		{
			friends.removeElement(room);
		}
	}

	/**
	 * A null room is ignored. Otherwise the room is detached first and then disposed.
	 */
	public final void deleteFriend(ChatRoom room)
	{
		if (room == null)
		{
			return;
		}

		detachFriend(room);
		room.dispose();
	}

	/**
	 * Duplicates are detected by Vector.contains. FriendsList.ensureFriend is called even when the
	 * room was already present.
	 */
	public final void addFriend(ChatRoom contact)
	{
		synchronized (friends)
		{
			if (!friends.contains(contact))
			{
				friends.addElement(contact);
			}
		}

		FriendsList.getInstance().ensureFriend(contact);
	}

	public final void removeFriend(ChatRoom room)
	{
		synchronized (friends)
		{
			friends.removeElement(room);
		}

		FriendsList.getInstance().removeAccount(room);
	}

	// Removes every friend whose id is not present in the given list.
	public final void pruneFriends(Vector current)
	{
		// removeFriend locks the same vector again, which Java allows because monitors are
		// reentrant.
		synchronized (friends)
		{
			for (int n = 0; n < friends.size(); n++)
			{
				ChatRoom room = (ChatRoom) friends.elementAt(n);

				if (FriendsManager.getFriendById(current, room.getId()) == null)
				{
					removeFriend(room);
					// Removal shifts later elements down, so the index steps back. Example: with
					// friends [A,B,C] and B missing, B is removed at n=1, C moves to index 1, and
					// n-- followed by n++ checks index 1 again.
					n--;
				}
			}
		}
	}

	public final boolean hasFriends()
	{
		if (!friends.isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns false for non-"mochat:" links and for an empty remainder. Any other "mochat:" link
	 * returns true, even when no command matches. The command checks are separate ifs, not
	 * else-branches.
	 */
	public final boolean handleUrl(String url)
	{
		if (!StringUtils.startsWith(url, "mochat:"))
		{
			return false;
		}

		url = url.substring("mochat:".length());

		if (StringUtils.isBlank(url))
		{
			return false;
		}

		// The length check requires text after "StartChat?". That text is parsed by the ChatRoom
		// constructor only to obtain the id to open.
		if (StringUtils.startsWith(url, "StartChat") && url.length() > "StartChat?".length())
		{
			boolean inScreen = StringUtils.indexOf(url, "inScreen=1", 0) >= 0;
			ChatRoom room = new ChatRoom(url.substring("StartChat?".length()));
			openFriendById(room.getId(), true, inScreen);
		}

		if (StringUtils.startsWith(url, "ShowAddFriend"))
		{
			AddFriendMenu.getInstance().show();
		}

		if (StringUtils.startsWith(url, "AddFriend?"))
		{
			java.util.Hashtable query = new java.util.Hashtable();
			// Parameters are split on "&"; a missing username passes null on.
			StringUtils.parseParams(url.substring("AddFriend?".length()), query, "&");
			addFriendByUsername((String) query.get("username"));
		}

		return true;
	}

	/**
	 * An unknown id does nothing. With no chat yet, a view is created and stored in session slot 1
	 * and is shown only when focus is true.
	 */
	public final void openFriendById(int id, boolean focus, boolean inScreen)
	{
		ChatRoom room = getFriendById(id);

		if (room == null)
		{
			return;
		}

		final ChatController chat = room.getChat();

		if (chat == null)
		{
			OpenChats.getInstance();
			Object view = OpenChats.create(room);
			room.session.setValue((byte) 1, view);

			if (focus)
			{
				OpenChats.getInstance().show(view);
			}

			OpenChats.getInstance();
			return;
		}

		if (focus)
		{
			OpenChats.getInstance().show(chat);
		}
	}

	/**
	 * Kind 1 sends ACTION_ON and any other kind sends ACTION_OFF, with a timestamp in seconds, as
	 * action 4. No id is passed, and sendAction does not register action 4 with AckWaiter.
	 */
	public final void sendStatus(Object contact, byte kind)
	{
		if (contact instanceof ChatRoom)
		{
			byte[] status = kind == 1 ?
					FriendsManager.ACTION_ON :
					FriendsManager.ACTION_OFF;
			// Seconds since the epoch, cast to int.
			byte[] timestamp = RecordStorage.timestampBytes((int) (System.currentTimeMillis() / 1000L));
			byte[] indices =
			{
				0, 1
			};
			Object[] values =
			{
				status, timestamp
			};
			FieldSet dict = new FieldSet(indices, values);
			FriendsManager.sendAction((ChatRoom) contact, (byte) 4, dict, null, null);
		}
	}

	/**
	 * Packs [room id, message id, action, fields] into message type 64. Only actions 0, 2 and 5
	 * (text, data and ping in this class) are then registered with AckWaiter, together with the
	 * message and id.
	 */
	private static void sendAction(ChatRoom room, byte action, FieldSet fst, String id, ChatMessage msg)
	{

		Vector conversation = new Vector();
		conversation.addElement(
			new Integer(room.getId()));
		conversation.addElement(id);
		conversation.addElement(
			new Byte(action));
		conversation.addElement(fst);
		SessionController.getInstance();
		SessionController.sendMessage((byte) 64, conversation, null, 2, null);

		if (action != 0 && action != 5 && action != 2)
		{
			return;
		}

		AckWaiter.add((byte) 64, conversation, id, msg);


	}

	/**
	 * Sends the ACTION_ACK byte and a timestamp as action 5, tracked by AckWaiter under the given
	 * id.
	 */
	public final void sendPing(Object contact, String id, ChatMessage msg)
	{
		if (contact instanceof ChatRoom)
		{
			byte[] timestamp = RecordStorage.timestampBytes((int) (System.currentTimeMillis() / 1000L));
			byte[] indices =
			{
				0, 1
			};
			Object[] values =
			{
				FriendsManager.ACTION_ACK,
				timestamp
			};

			FieldSet dict = new FieldSet(indices, values);
			FriendsManager.sendAction((ChatRoom) contact, (byte) 5, dict, id, msg);
		}
	}

	/**
	 * Rooms get action 2 with the raw bytes and a timestamp. Groups go through GroupManager with
	 * the same action code, and any other object is ignored.
	 */
	public final void sendData(Object contact, byte[] data, String id, ChatMessage msg)
	{
		if (contact instanceof ChatRoom)
		{
			byte[] timestamp = RecordStorage.timestampBytes((int) (System.currentTimeMillis() / 1000L));
			byte[] indices =
			{
				0, 1
			};
			Object[] values =
			{
				data, timestamp
			};
			FieldSet dict = new FieldSet(indices, values);
			FriendsManager.sendAction((ChatRoom) contact, (byte) 2, dict, id, msg);
		} else if (contact instanceof ChatGroup)
		{
			GroupManager.getInstance().sendToGroup(contact, (byte) 2, data);
		}
	}

	/**
	 * The text travels as UTF-8 in field 0. The static flag goes in field 3 as one byte, 1 or 0,
	 * and field 2 is not sent. Groups receive only the encoded text.
	 */
	public final void sendText(Object contact, String text, String id, ChatMessage msg, boolean _static)
	{
		if (contact instanceof ChatRoom)
		{
			byte[] bid = StringUtils.encodeUtf8(text);
			byte[] timestamp = RecordStorage.timestampBytes((int) (System.currentTimeMillis() / 1000L));
			byte[] staticBit =
			{
				_static ?
						(byte) 1 :
						(byte) 0
			};
			byte[] indices =
			{
				0, 1, 3
			};

			Object[] values =
			{
				bid, timestamp, staticBit
			};
			FieldSet dict = new FieldSet(indices, values);
			FriendsManager.sendAction((ChatRoom) contact, (byte) 0, dict, id, msg);
		} else if (contact instanceof ChatGroup)
		{
			byte[] bytes = StringUtils.encodeUtf8(text);
			GroupManager.getInstance().sendToGroup(contact, (byte) 0, bytes);
		}
	}

	/**
	 * Blank names return null; otherwise the first friend with an equal name is returned.
	 */
	public final ChatRoom getFriendByName(String name)
	{
		if (StringUtils.isBlank(name))
		{
			return null;
		}

		synchronized (friends)
		{
			for (int x = 0; x < friends.size(); x++)
			{
				ChatRoom friend = (ChatRoom) friends.elementAt(x);

				if (StringUtils.equal(friend.getName(), name))
				{
					return friend;
				}
			}
		}

		return null;
	}

	public final ChatRoom getFriendById(int id)
	{
		return getFriendById(friends, id);
	}

	/**
	 * Uses the singleton, so it also works before any caller holds an instance. Ids already in the
	 * list are skipped, while new rooms are added and activated. An exception from a short or
	 * missing record is logged, and friends read before it stay in the list.
	 */
	private static void loadFriends()
	{
		try
		{
			byte[] data = RecordStorage.load("FLS_" + MORANGE.instance.userName);
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			int count = RecordStorage.readInt(input);

			for (int x = 0; x < count; x++)
			{
				ChatRoom friend = new ChatRoom(input);
				ChatRoom existing = getInstance().getFriendById(friend.getId());

				if (existing == null)
				{
					getInstance().addFriend(friend);
					friend.activate();
				}
			}
		} catch (Exception e)
		{
			MORANGE.log("CI.BFS: " + e);
		}
	}

	/**
	 * Linear search under the given list's lock that returns the first room with the id, or null.
	 */
	private static ChatRoom getFriendById(Vector list, int id)
	{
		synchronized (list)
		{
			for (int x = 0; x < list.size(); x++)
			{
				ChatRoom contact = (ChatRoom) list.elementAt(x);

				if (contact.getId() == id)
				{
					return contact;
				}
			}
		}

		return null;
	}

	/**
	 * Synchronized on the class so only one instance is created; the constructor itself stores it
	 * in instance.
	 */
	public static synchronized FriendsManager getInstance()
	{
		if (FriendsManager.instance == null)
		{
			new FriendsManager();

		}
		return FriendsManager.instance;
	}

	/**
	 * Maps session kind 0, 1, 2 and 3 to bits 2, 1, 4 and 8; other kinds map to no bit. Bit 16
	 * also admits flagged rooms and bit 32 admits unflagged ones. Example: mask 32 with kind 0 and
	 * the flag unset gives 2&32=0, skips the bit-16 case, then passes the bit-32 test and returns
	 * true.
	 */
	private static boolean matchesFilter(ChatRoom room, int mask)
	{
		if (mask == 0)
		{
			return true;
		}

		int bit = 0;

		switch (room.session.getKind((byte) 1))
		{
		case 0:
			bit = 2;
			break;

		case 1:
			bit = 1;
			break;

		case 2:
			bit = 4;
			break;

		case 3:
			bit = 8;
		}

		if ((bit & mask) != 0)
		{
			return true;
		}

		if ((mask & 16) != 0 && room.session.isFlagSet((byte) 1))
		{
			return true;
		}

		if ((mask & 32) == 0 || room.session.isFlagSet((byte) 1))
		{
			return false;
		}

		return true;
	}

	/**
	 * Column 1 of each row must hold an Integer; any other type throws ClassCastException.
	 */
	private static boolean containsFriendId(ChatRoom room, JsonNode _data)
	{
		synchronized (_data)
		{
			for (int n = 0; n < _data.size(); n++)
			{
				Object[] row = _data.getRow(n);

				if (room.session.getKind((byte) 0) == ((Integer) row[1]).intValue())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Each row is converted with asInt and compared to the id; the first match returns true.
	 */
	private static boolean containsId(JsonNode _data, int id)
	{
		synchronized (_data)
		{
			for (int x = 0; x < _data.size(); x++)
			{
				int existing = JsonNode.asInt(_data.getRow(x));

				if (existing == id)
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Builds a fresh JSON array of ids in list order.
	 */
	public final JsonNode getFriendIds()
	{
		JsonNode data = new JsonNode();

		synchronized (friends)
		{
			for (int x = 0; x < friends.size(); x++)
			{
				ChatRoom friend = (ChatRoom) friends.elementAt(x);

				data.add(new Integer(friend.getId()));
			}
		}

		return data;
	}

	/**
	 * Same order as getFriendIds, but holds each room's full node.
	 */
	public final JsonNode getFriendsData()
	{
		JsonNode data = new JsonNode();

		synchronized (friends)
		{
			for (int x = 0; x < friends.size(); x++)
			{
				ChatRoom room = (ChatRoom) friends.elementAt(x);

				data.add(room.toNode());
			}
		}

		return data;
	}

	/**
	 * Column 1 of each row is expected to be a JsonNode with an "id" key; the first match is
	 * returned, or null if none matches.
	 */
	private static JsonNode findFriendData(JsonNode result, int id)
	{
		synchronized (result)
		{
			for (int n = 0; n < result.size(); n++)
			{
				Object[] row = result.getRow(n);
				JsonNode model = (JsonNode) row[1];

				if (id == JsonNode.asInt(model.get("id")))
				{
					return model;
				}
			}
		}

		return null;
	}

	/**
	 * Only groups are handled. If the URL resolves to the Navigator, the group's url is rewritten;
	 * otherwise the screen registered under that URL is removed.
	 */
	public static void applyTitle(Object object, String URL)
	{
		if (object instanceof ChatGroup)
		{
			ChatGroup group = (ChatGroup) object;

			if (Screen.find(URL) == Navigator.getInstance())
			{
				Navigator.getInstance();
				group.url = Navigator.rewriteUrl(group.url, URL, true);
			} else
			{
				Screen.remove(URL);
			}
		}
	}

	/**
	 * For rooms, a homepage URL is built from the id and the rewritten result is stored in session
	 * slot 2, the slot openObject clears. Groups are shown through GroupManager.
	 */
	public static void openHomepage(Object object)
	{
		if (object instanceof ChatRoom)
		{
			ChatRoom room = (ChatRoom) object;
			String url = "mochat:ViewFriendHomepage?userId=" + room.getId();
			Navigator.getInstance();
			room.session.setValue((byte) 2, Navigator.rewriteUrl(room.session.getValue((byte) 2), url, true));
		} else if (object instanceof ChatGroup)
		{
			GroupManager.getInstance();
			GroupManager.showGroup((ChatGroup) object);
		}
	}

	public static void browseFiles(Object object)
	{
		if (object instanceof ChatRoom)
		{
			RoomFiles.getInstance();
			RoomFiles.browseFiles((ChatRoom) object);
		}
	}

	/**
	 * Message type 66 is sent without registering with AckWaiter.
	 */
	public static void sendAck(Integer userId, String id, byte action)
	{
		Vector conversation = new Vector();
		conversation.addElement(userId);
		conversation.addElement(id);
		conversation.addElement(new Byte(action));
		SessionController.getInstance();
		SessionController.sendMessage((byte) 66, conversation, null, 2, null);
	}

	/**
	 * Message type 65 is sent and registered with AckWaiter, with no chat message attached.
	 */
	public static void sendReceipt(ChatRoom contact, String id, byte action)
	{
		Vector conversation = new Vector();
		conversation.addElement(new Integer(contact.getId()));
		conversation.addElement(id);
		conversation.addElement(new Byte(action));

		SessionController.getInstance();
		SessionController.sendMessage((byte) 65, conversation, null, 2, null);
		AckWaiter.add((byte) 65, conversation, id, null);
	}

	/**
	 * Message type 1, sent with the caller's packet id and not tracked by AckWaiter.
	 */
	public static void sendFriendPacket(ChatRoom contact, byte action, byte[] param, String packetId)
	{
		Vector v = new Vector();
		v.addElement(new Integer(contact.getId()));
		v.addElement(new Byte(action));
		v.addElement(param);

		SessionController.getInstance();
		SessionController.sendMessage((byte) 1, v, packetId, 2, null);
	}

	/**
	 * For rooms, clears the chat view in slot 1 and, when slot 2 holds a target, clears it in the
	 * Navigator before nulling the slot. Groups are added to GroupManager.
	 */
	public static void openObject(Object object)
	{
		if (object instanceof ChatRoom)
		{
            final ChatRoom room = (ChatRoom) object;
            room.session.setValue((byte) 1, null);
            if (room.session.getValue((byte) 2) != null)
            {
                Navigator.getInstance();
                Navigator.clearTarget(room.session.getValue((byte) 2));
                room.session.setValue((byte) 2, null);
            }
		} else if (object instanceof ChatGroup)
		{
			GroupManager.getInstance().addGroup((ChatGroup) object);
		}
	}

	/**
	 * Stops at the first missing record, so requests are read only when the friends JSON exists.
	 * Only the request-entry read sits inside the try; errors there are logged and setRequests is
	 * skipped.
	 */
	private void loadCache()
	{
		byte[] cache = RecordStorage.load("CF_" + userKey);

		if (cache == null)
		{
			return;
		}

		friendsData = new JsonNode(StringUtils.decodeUtf8(cache));
		applyTemplates(friendsData);

		cache = RecordStorage.load("CFD_" + userKey);

		if (cache == null)
		{
			return;
		}

		ByteArrayInputStream input = new ByteArrayInputStream(cache);

		try
		{
			int count = RecordStorage.readInt(input);
			Vector entries = new Vector();

			for (int x = 0; x < count; x++)
			{
				entries.addElement(new FriendEntry(input));
			}

			FriendRequestsScreen.getInstance().setRequests(entries);
		} catch (Exception ex)
		{
			MORANGE.log("CI.LCF: " + ex);
		}
	}

	/**
	 * Sends the cached hash when one exists, plus a retry flag taken from retryCount. The reply is
	 * handled by FetchFriendsCallback.
	 */
	public final void fetchFriends()
	{
		HttpClient http = new HttpClient();
		http.setup(http.config);
		FetchFriendsCallback callback = new FetchFriendsCallback(this);

		String hash = "";

		if (friendsData != null && friendsData.has("hash"))
		{
			hash = JsonNode.asString(friendsData.get("hash"));
		}

		String url = "momatrix:JASONAPI/GetFriends?lang=" + StringUtils.urlEncode(StringUtils.language)
				+ "&caps=" + StringUtils.urlEncode(String.valueOf(MORANGE.caps))
				+ "&domain=" + StringUtils.urlEncode(MORANGE.instance.domain)
				+ "&isretry=" + (retryCount > 0 ?
				"1" :
				"0")
				+ "&userAgent=" + StringUtils.urlEncode(MORANGE.instance.userAgent)
				+ (StringUtils.isBlank(hash) ?
						"" :
						"&hash=" + StringUtils.urlEncode(hash));
		HttpRequest req = new HttpRequest("", url, null, callback);

		http.execute(req);
	}

	/**
	 * Uses friendsHash from applyFriendsMeta, not the hash in friendsData.
	 */
	public final void fetchRequests()
	{
		HttpClient http = new HttpClient();
		http.setup(http.config);

		FetchRequestsCallback callback = new FetchRequestsCallback(this);
		String hash = friendsHash;
		String url = "req:" + "getReqs?" + "domain=" + StringUtils.urlEncode(MORANGE.instance.domain)
				+ "&lan=" + StringUtils.urlEncode(StringUtils.language)
				+ "&userAgent=" + StringUtils.urlEncode(MORANGE.instance.userAgent)
				+ (StringUtils.isBlank(hash) ?
						"" :
						"&hash=" + StringUtils.urlEncode(hash));

		HttpRequest req = new HttpRequest("", url, null, callback);

		http.execute(req);
	}

	/**
	 * Mobile numbers go through the same request as usernames.
	 */
	public final void addByMobileNumber(String number)
	{
		addFriendByUsername(number);
	}

	/**
	 * Shows a processing text in the status label before the request starts. The user's own id is
	 * sent as monetid, which needs the session's selfContact to be set.
	 */
	public final void addFriendByUsername(String username)
	{
		HttpClient http = new HttpClient();
		http.setup(http.config);
		AddFriendCallback callback = new AddFriendCallback(this, username);
		BaseView.instance.statusLabel.setText(Localizer.localize("Processing") + "...");

		String url = "matrix:" + "addfriendby?action=addfriendby&domain=" + StringUtils.urlEncode(MORANGE.instance.domain)
				+ "&graphname=phone" + "&username=" + StringUtils.urlEncode(username)
				+ "&userAgent=" + StringUtils.urlEncode(MORANGE.instance.userAgent)
				+ "&monetid=" + StringUtils.urlEncode(String.valueOf(SessionController.getInstance().selfContact.getId()));

		HttpRequest req = new HttpRequest("", url, null, callback);
		http.execute(req);
	}

	/**
	 * The static wrappers from here on give the callback classes access to private members; some
	 * ignore their manager argument.
	 */
	public static void applyTemplatesFrom(FriendsManager manager, JsonNode source)
	{
		manager.applyTemplates(source);
	}

	/**
	 * A null source is ignored, and keys that are absent leave the current templates unchanged.
	 */
	private void applyTemplates(JsonNode source)
	{
		if (source == null)
		{
			return;
		}

		if (source.has("no_name_template"))
		{
			noNameTemplate = JsonNode.asString(source.get("no_name_template"));
		}

		if (source.has("template"))
		{
			template = JsonNode.asString(source.get("template"));
		}
	}

	public static boolean hasPendingRequests()
	{
		if (!FriendRequestsScreen.getInstance().stack.isEmpty())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns an empty vector when "friends" is absent; otherwise it returns one FriendEntry per
	 * row in order.
	 */
	private static Vector parseFriends(JsonNode source)
	{
		Vector set = new Vector();

		if (!source.has("friends"))
		{
			return set;
		}

		JsonNode friends = JsonNode.asNode(source.get("friends"));

		for (int x = 0; x < friends.size(); x++)
		{
			FriendEntry friend = new FriendEntry(JsonNode.asNode(friends.getRow(x)));
			set.addElement(friend);
		}

		return set;
	}

	public static Vector parseFriendsFrom(FriendsManager manager, JsonNode source)
	{
		return parseFriends(source);
	}

	public static String getCacheKey(FriendsManager instance)
	{
		return instance.userKey;
	}

	public static TimerTask getRefreshTask(FriendsManager instance)
	{
		return instance.refreshTask;
	}

	public static int setRetryCount(FriendsManager instance, int value)
	{
		instance.retryCount = value;
		return value;
	}

	public static TimerTask setRefreshTask(FriendsManager instance, TimerTask task)
	{
		instance.refreshTask = task;
		return task;
	}

	/**
	 * Post-decrement returns the value before the change. Example: 3 is returned and the field
	 * becomes 2.
	 */
	public static int decrementRetryCount(FriendsManager instance)
	{
		return instance.retryCount--;
	}

	public static int getRetryCount(FriendsManager instance)
	{
		return instance.retryCount;
	}

	/**
	 * Only nodes with a "key" are stored, with the whole serialized node saved under that key;
	 * store failures are logged.
	 */
	private static void saveKeyedData(JsonNode data)
	{
		if (data.has("key"))
		{
			try
			{
				String key = JsonNode.asString(data.get("key"));
				Settings.store(key, data.toString());
			} catch (Exception e)
			{
				MORANGE.log("CI.PMDFR: " + e);
			}
		}
	}

	public static void saveKeyedFrom(FriendsManager manager, JsonNode source)
	{
		saveKeyedData(source);
	}

	/**
	 * A missing hash gives null and a missing count gives 0. Any exception resets both fields, so
	 * no half-applied state remains.
	 */
	private void applyFriendsMeta(JsonNode source)
	{
		if (source == null)
		{
			return;
		}

		try
		{
			friendsHash = source.has("hash") ?
					JsonNode.asString(source.get("hash")) :
					null;

			if (source.has("count"))
			{
				friendCount = JsonNode.asInt(source.get("count"));
			} else
			{
				friendCount = 0;
			}
		} catch (Exception e)
		{
			friendCount = 0;
			friendsHash = null;
		}
	}

	public static void applyFriendsMetaFrom(FriendsManager manager, JsonNode source)
	{
		manager.applyFriendsMeta(source);
	}

	public static int getFriendCount(FriendsManager instance)
	{
		return instance.friendCount;
	}

	/**
	 * Also pushes the count to the friends group in FriendsList.
	 */
	public final void setFriendCount(int value)
	{
		friendCount = value;
		FriendsList.getInstance().friendsGroup.setCount(friendCount);
	}

	public static TimerTask getPollTask(FriendsManager instance)
	{
		return instance.pollTask;
	}

	/**
	 * Returns the task it stores, like setRefreshTask, so it can be used in an assignment.
	 */
	public static TimerTask setPollTask(FriendsManager instance, TimerTask task)
	{
		instance.pollTask = task;
		return task;
	}
}

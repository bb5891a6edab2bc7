/*
 * Runs the single chat list screen, which shows friends, open chats and per-account group headers,
 * and reacts to both user commands and incoming protocol messages. Each protocol handler resolves
 * the message's account through AccountsScreen, tags the carried contacts with it, and matches
 * them against listed entries through resolve before updating contacts or their open
 * ChatController. Entries whose raw value is a ChatRoom are friends kept by FriendsManager and
 * SessionController, while entries with a null raw value are account contacts whose server changes
 * go through AccountsScreen.enqueue. Bulk changes run between setUpdating(false) and
 * setUpdating(true), and walks over items hold its lock. activeItems, activeCount and chatItems
 * track chats with unseen activity and open chat controllers, and onShutdown saves those chats
 * before clearing the list.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor is private, so getInstance is the only way to obtain the list; the listener
 * interfaces let chat, event and lifecycle callbacks reach it directly.
 */
public final class FriendsList extends ItemListScreen implements ChatListener, EventListener, LifecycleListener {
   /**
    * Set both by getInstance and early in the constructor, so calls made while constructing
    * (updateDisplayable, addEntry) reach this same object rather than building a second list.
    */
   public static FriendsList instance = null;
   private Command broadcastCommand;
   private Command manageAccountsCommand;
   private Command addFriendCommand;
   private Command viewProfileCommand;
   private Command deleteFriendCommand;
   private Command blockFriendCommand;
   private Command unblockFriendCommand;
   private ActionCommand showOfflineCommand;
   private ActionCommand jumpToTopCommand;
   private ActionCommand friendActionsCommand;
   /**
    * Chats with activity the user has not seen; guarded by its own lock, which also covers
    * activeCount.
    */
   private Vector activeItems = new Vector();
   /**
    * Open chat controllers, filled by addChatItem and emptied by removeChatItem; walked to refresh
    * headers and to save messages at shutdown.
    */
   private Vector chatItems = new Vector();
   /**
    * Null until setCurrentTab; once set, the back command is dropped from menus and the tab's
    * controller replaces this one.
    */
   private Event currentTab;
   /**
    * Persisted under CHAT_SHOW_OFFLINE as "1" or "0": read in the constructor and written only in
    * onShutdown.
    */
   public boolean showOffline;
   public final FriendsGroup friendsGroup;
   public final ContactsGroup chatsGroup;
   /**
    * Counts added minus removed non-pending chats and is clamped at zero on removal; it is
    * incremented even when onChatAdded returns early.
    */
   private int activeCount;

   /**
    * Initialises the FriendsList instance.
    */
   private FriendsList() {
      super(Localizer.localize("Chat"), -1);

      this.activeCount = 0;
      // Any stored value other than "1", including the default "0", starts with offline friends
      // hidden.
      this.showOffline = Settings.get("CHAT_SHOW_OFFLINE", "0").equals("1");

      // Must come before updateDisplayable and addEntry below, since both call getInstance;
      // without it each call would start another construction.
      instance = this;
      this.filter = new GroupFilter();
      super.allowDuplicates = true;
      super.sortEnabled = true;
      // Registers the link name that updateDisplayable points at a screen and that
      // updateCommandTarget reads back.
      super.registerLink("moim:ShowAllContacts");
      newAction = null;

      this.jumpToTopCommand = new ActionCommand("Jump to Top", Command.SCREEN, -1000);
      this.broadcastCommand = new ActionCommand("Broadcast", Command.SCREEN, 1);
      // A container command: addCommands resets it and fills it with the per-friend sub-actions
      // for the current selection.
      this.friendActionsCommand = new ActionCommand(0, "Friend Actions", Command.SCREEN, 2, null);
      this.viewProfileCommand = new ActionCommand("View Friend Profile", Command.SCREEN, 1);
      this.deleteFriendCommand = new ActionCommand("Delete Friend", Command.SCREEN, 2);
      this.blockFriendCommand = new ActionCommand("Block Friend", Command.SCREEN, 3);
      this.unblockFriendCommand = new ActionCommand("Unblock Friend", Command.SCREEN, 3);
      this.addFriendCommand = new ActionCommand("Add Friend", Command.SCREEN, 11);
      this.showOfflineCommand = new ActionCommand(0, "Show Offline Friends", Command.SCREEN, 13, null);
      this.manageAccountsCommand = new ActionCommand("Manage Accounts", Command.SCREEN, 15);
      openAction = null;

      // Runs before the group entries exist, picking the screen the link targets and showing it.
      this.updateDisplayable();
      // Registration is what makes onResume and onShutdown run for this list.
      MORANGE.instance.addLifecycleListener(this);
      this.updateOfflineToggle();
      // Owner.friendsItem and Owner.chatsItem are static, so they are replaced on construction;
      // ensureFriend later places new friends under friendsItem's children.
      Owner.friendsItem = new IconItem(Localizer.localize("Friends"), Images.get(Images.FRIENDS_ICON), new Owner());
      Owner.chatsItem = new IconItem(Localizer.localize("Chats"), Images.get(Images.CHATS_ICON), new Owner());
      Owner.friendsItem.children.add(Owner.friendsItem);
      Owner.friendsItem.children.setProperty("isOpen", 1);
      Owner.chatsItem.children.add(Owner.chatsItem);
      Owner.chatsItem.children.setProperty("isOpen", 1);
      this.addItem(Owner.friendsItem);
      this.addItem(Owner.chatsItem);
      // Both group entries are final and compared by identity in addCommands and handleItemAction,
      // which exclude them from friend actions and simply open them.
      this.friendsGroup = new FriendsGroup();
      this.addEntry(this.friendsGroup);
      this.chatsGroup = new ContactsGroup();
      this.addEntry(this.chatsGroup);
   }

   /**
    * The link targets Navigator.current() only when sync is complete, friends are loaded, the
    * friend list is empty, accounts are not busy, and FriendsManager reports pending requests;
    * every other case targets this list.
    */
   public final void updateDisplayable() {
      View targetScreen;
      if(SessionController.getInstance().syncComplete && !FriendsManager.getInstance().hasFriends() && !AccountsScreen.getInstance().isBusy(false) & FriendsManager.getInstance().loaded) {
         FriendsManager.getInstance();
         if(FriendsManager.hasPendingRequests()) {
            Event.setScreen("moim:ShowAllContacts", Navigator.current());
            targetScreen = Navigator.current();
         } else {
            Event.setScreen("moim:ShowAllContacts", this);
            targetScreen = this;
         }
      } else {
         Event.setScreen("moim:ShowAllContacts", this);
         targetScreen = this;
      }

      // After showing the target, updateCommandTarget selects tab 0 if the active screen is not
      // the one the link now names.
      this.controller.show(targetScreen);
      this.updateCommandTarget();
   }

   private void updateOfflineToggle() {
      // While offline friends are shown the command offers hiding them with an icon; otherwise it
      // offers showing them with no image.
      this.showOfflineCommand.image = this.showOffline?Images.get(Images.SHOW_OFFLINE_ICON):null;
      this.showOfflineCommand.setText(this.showOffline?"Hide Offline Friends":"Show Offline Friends");
   }


   /**
    * Synchronized so two threads cannot both see null and construct two lists.
    */
   public static synchronized FriendsList getInstance() {
      if(instance == null) {
         instance = new FriendsList();
      }

      return instance;
   }



   /**
    * Returns true at the first listed contact that is available, not default, not a header, and
    * has either a null raw value or a ChatRoom with unread messages; an available account contact
    * with a null raw value counts even with nothing unread. Every item is cast to Contact.
    */
   public final boolean hasPendingRequests() {
      synchronized(this.items) {
         for(int index = 0; index < this.items.size(); ++index) {
            Contact contact = (Contact)this.items.elementAt(index);
            Object rawValue = contact.getRawValue();
            if((rawValue == null || rawValue instanceof ChatRoom && ((ChatRoom)rawValue).getUnreadCount() > 0) && !contact.isDefault() && contact.isAvailable() && !(contact instanceof HeaderItem)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Rebuilds the menu for the current selection each time it is called, so commands reflect the
    * focused entry.
    */
   public final void addCommands(Vector commands) {
      super.addCommands(commands);
      this.addCommand(commands, this.manageAccountsCommand);
      this.addCommand(commands, this.addFriendCommand);
      // Broadcast is offered only while hasPendingRequests finds a qualifying contact.
      if(this.hasPendingRequests()) {
         this.addCommand(commands, this.broadcastCommand);
      }
      if(this.currentTab != null) {
         commands.removeElement(backAction);
      }

      // The container is reused across calls; without the reset each menu rebuild would append the
      // sub-actions again.
      this.friendActionsCommand.reset();
      Contact contact = this.selectedFriend();

      // Jump to top is offered only when the selection sits under an Owner item, which
      // handleCommand then selects.
      if(contact != null && contact.parent instanceof Owner) {
         this.addCommand(commands, this.jumpToTopCommand);
      }
      // Sub-actions apply only to real contacts, never to Owner items, headers or the two group
      // entries.
      if(contact != null && !(contact instanceof Owner) && !(contact instanceof HeaderItem) && contact != this.friendsGroup && contact != this.chatsGroup) {
         Object rawValue = contact.getRawValue();
         ChatRoom room = null;
         if(rawValue instanceof ChatRoom) {
            room = (ChatRoom)rawValue;
         }

         // Pending contacts get no block or unblock choice, but can still get delete and view
         // profile.
         if(!contact.isPending()) {
            Command action;
            // For account contacts the choice needs feature 512 and follows the contact's flag 1;
            // for ChatRoom friends it follows flag 1 on the room's account. A set flag offers
            // unblock, a clear one block.
            if(contact.getRawValue() == null) {
               if(contact.supportsFeature(512)) {
                  if(contact.checkFlag((byte)1)) {
                     action = this.unblockFriendCommand;
                  } else {
                     action = this.blockFriendCommand;
                  }

                  this.friendActionsCommand.add(action);
               }
            } else if(room != null) {
               if(room.account.isFlagSet((byte)1)) {
                  action = this.unblockFriendCommand;
               } else {
                  action = this.blockFriendCommand;
               }

               this.friendActionsCommand.add(action);
            }
         }

         // Delete is offered for ChatRoom friends, or for other contacts that report feature 1024.
         if(room != null || contact.supportsFeature(1024)) {
            this.friendActionsCommand.add(this.deleteFriendCommand);
         }

         this.friendActionsCommand.add(this.viewProfileCommand);
         // The container is filled for any raw value but is shown only for account contacts or
         // ChatRoom friends.
         if(rawValue == null || rawValue instanceof ChatRoom) {
            this.addCommand(commands, this.friendActionsCommand);
         }
      }

      // Appended last for every selection, including none.
      this.addCommand(commands, this.showOfflineCommand);
   }

   /**
    * Handles the specified command from the user.
    *
    * @param command the command to be handled.
    */
   public final boolean handleCommand(Command command, Displayable screen) {
      boolean handled = false;

      if(command == this.manageAccountsCommand) {
         AccountsScreen.getInstance().setKindFilter(null);
         AccountsScreen.getInstance().showList();
         handled = true;
      } else if(command == this.addFriendCommand) {
         AddFriendMenu.getInstance().show();
         handled = true;
      } else if(command == this.showOfflineCommand) {
         // The toggle is in memory only until onShutdown; refreshList re-filters the list while
         // keeping the focused entry.
         this.showOffline = !this.showOffline;
         this.updateOfflineToggle();
         this.refreshList();
         handled = true;
      } else if(command == this.broadcastCommand) {
         // Navigates to an empty address and leaves handled false, so the command is also passed
         // to the superclass.
         Browser.getInstance().navigate("");
      } else if(command == this.jumpToTopCommand) {
         // The command is offered only when the selection has an Owner parent, and the cursor
         // moves to that parent.
         Contact contact = this.selectedFriend();
         ChildItem parent = contact.parent;
         if(parent != null) {
            super.selectItem(parent);
            super.redraw();
         }

         handled = true;
      } else if(command == this.viewProfileCommand) {
         showFriendDetails(this.selectedFriend());
         handled = true;
      } else if(command == this.blockFriendCommand) {
         // Block sends slot 1 and unblock slot 2 through sendFriendAction, which picks the
         // ChatRoom or account path.
         sendFriendAction(this.selectedFriend(), (byte)1);
         handled = true;
      } else if(command == this.unblockFriendCommand) {
         sendFriendAction(this.selectedFriend(), (byte)2);
         handled = true;
      } else if(command == this.deleteFriendCommand) {
         // Nothing is removed yet: the alert is raised with 12 and deleteFriendCommand as its
         // target, and its confirmation returns as an ActionCommand handled in the branch below.
         this.alert(Localizer.localize("Confirm to delete?"), 12, this.deleteFriendCommand);
         handled = true;
      } else if(command instanceof ActionCommand) {
         ActionCommand cmd = (ActionCommand)command;
         // Confirmation of the delete dialog.
         if(cmd.type == 2) {
            if(cmd.target == this.deleteFriendCommand) {
               // Removes whatever is selected when the confirmation arrives and asks for the
               // server to be told.
               this.removeItem(this.selectedFriend(), true);
               handled = true;
            }
         }
      }

      // Commands this class does not claim, including broadcast, fall through to the superclass.
      if(!handled) {
         return super.handleCommand(command, screen);
      } else {
         return handled;
      }
   }

   /**
    * A Byte object is used so null can mean no match: any command other than the four status
    * commands sends nothing.
    */
   public final void applyStatusCommand(Command command) {
      Byte status = null;
      if(command == StatusCommands.hiddenCommand) {
         status = Buddy.STATUS_HIDDEN;
      } else if(command == StatusCommands.onlineCommand) {
         status = Buddy.STATUS_ONLINE;
      } else if(command == StatusCommands.busyCommand) {
         status = Buddy.STATUS_BUSY;
      } else if(command == StatusCommands.offlineCommand) {
         status = Buddy.STATUS_OFFLINE;
      }

      if(status != null) {
         SessionController.getInstance().sendSettingChange(status.byteValue());
      }
   }


   /**
    * Remembers the focus, rebuilds through the superclass and reselects the same item, all with
    * updates suspended; without this, toggling offline friends would lose the cursor.
    */
   public final void refreshList() {
      this.setUpdating(false);
      ChildItem selectedItem = this.getFocusedItem();
      super.refreshList();
      this.selectItem(selectedItem);
      this.setUpdating(true);
   }

   /**
    * ChatRoom friends go through SessionController; account contacts enqueue opcode 33 with
    * [account, id, slot], so blocking contact "bob" queues [account, "bob", 1]. Any other raw
    * value sends nothing.
    */
   private static void sendFriendAction(Contact contact, byte slot) {
      ChatRoom room;
      if(contact.getRawValue() != null) {
         Object o = contact.getRawValue();
         if(o instanceof ChatRoom) {
            room = (ChatRoom)o;
            SessionController.getInstance().sendFriendSetting(room, slot);
         } else {
            return;
         }
      } else {
         Vector args = new Vector();
         args.addElement(contact.getAccount());
         args.addElement(contact.getValue((byte)0));
         args.addElement(new Byte(slot));
         AccountsScreen.getInstance().enqueue((byte)33, args, null, 2, null);
      }
   }

   /** The selected entry; a chat's entry stands for its friend. */
   private Contact selectedFriend() {
      // A null selection yields null, since instanceof fails and casting null succeeds.
      Object item = this.getSelectedItem();
      return item instanceof ChatController ? ((ChatController)item).getChat() : (Contact)item;
   }

   /**
    * Any contact with a raw value opens its homepage through FriendsManager. Others get a toast
    * such as "Name: Ann\nID: ann1\nMy Account: me\n", with a Tag Line row added only when the
    * alias is non-empty.
    */
   public static void showFriendDetails(Contact contact) {
      if(contact == null) {
         return;
      }

      if(contact.getRawValue() != null) {
         FriendsManager.getInstance();
         FriendsManager.openHomepage(contact.getRawValue());
      } else {
         StringBuffer buffer = new StringBuffer();
         buffer.append(Localizer.localize("Name")).append(": ").append(contact.getValue((byte)1)).append("\n");
         buffer.append(Localizer.localize("ID")).append(": ").append(contact.getValue((byte)0)).append("\n");
         String tagLine;
         if(!StringUtils.isEmpty(tagLine = contact.getAlias())) {
            buffer.append(Localizer.localize("Tag Line")).append(": ").append(tagLine).append("\n");
         }

         buffer.append(Localizer.localize("My Account")).append(": ").append(contact.getAccount().profile.getValue((byte)0)).append("\n");
         BrowserController.currentScreen.showToast(buffer.toString(), 1);
      }
   }


   /**
    * The entry leaves the list before its chat is paused and closed and before FriendsManager
    * drops a ChatRoom friend. The delete confirmation passes true; ignore, reject,
    * removeContactItems and removeAccount pass false.
    */
   public final void removeItem(Item item, boolean notifyServer) {
      this.removeFromList(item);
      Contact contact = (Contact)item;
      ChatController chat;
      if((chat = contact.getOpenChat()) != null) {
         resetChatItem(chat);
      }

      Object rawValue;
      // rawValue is assigned here whatever its type and reused by the server branch below.
      if((rawValue = contact.getRawValue()) instanceof ChatRoom) {
         FriendsManager.getInstance().deleteFriend((ChatRoom)rawValue);
      }

      // ChatRoom friends are removed through SessionController; account contacts enqueue opcode 13
      // with [account, id], but only when both are present.
      if(notifyServer) {
         if(rawValue instanceof ChatRoom) {
            SessionController.getInstance().sendFriendRemoval((ChatRoom)rawValue);
         } else if(contact.getAccount() != null && !StringUtils.isEmpty(contact.getValue((byte)0))) {
            Vector args;
            (args = new Vector()).addElement(contact.getAccount());
            args.addElement(contact.getValue((byte)0));
            AccountsScreen.getInstance().enqueue((byte)13, args, null, 2, null);
         }
      }
      // Removing the last friend can change which screen the link should target, so the choice is
      // made again.
      getInstance().updateDisplayable();
   }


   public final void addEntry(Item item) {
      super.addEntry(item);
      // Every addition re-evaluates the link target, so adding the first friend can point it back
      // at this list.
      getInstance().updateDisplayable();
   }


   /**
    * Removes and re-adds a listed contact so that it takes its place anew.
    */
   public final void reinsertContact(Contact item) {
      // Only entries already listed are moved; null or unlisted contacts are ignored, so this
      // never adds anything new.
      if(item == null || !this.items.contains(item)) {
         return;
      }

      // Updates are suspended so the removal and re-addition show as a single change.
      this.setUpdating(false);
      this.removeFromList(item);
      this.addEntry(item);
      this.setUpdating(true);
   }


   public final void handleItemAction(Item item) {
      if(!(item instanceof Contact)) {
         return;
      }

      // Structural entries only open; they never start chats or friend-request dialogs.
      if(item instanceof HeaderItem || item instanceof Owner || item instanceof NoticeItem || item == this.friendsGroup || item == this.chatsGroup) {
         item.open();
         return;
      }

      final Contact contact = (Contact)item;
      if(contact.getRawValue() instanceof FriendEntry) {
         ((FriendEntry)contact.getRawValue()).activate();
      } else if(contact.checkFlag((byte)0)) {
         // The choices are final locals because the anonymous listener below compares against
         // them.
         final ActionCommand accept = new ActionCommand(0, "Accept", Command.SCREEN, 0, null);
         final ActionCommand ignore = new ActionCommand(0, "Ignore", Command.SCREEN, 1, null);
         final ActionCommand reject = new ActionCommand(0, "Reject", Command.SCREEN, 2, null);
         ActionCommand cancel = new ActionCommand(0, "Cancel", Command.SCREEN, 3, null);
         Vector choices;
         (choices = new Vector()).addElement(accept);
         choices.addElement(ignore);
         choices.addElement(reject);
         choices.addElement(cancel);
         // Accept clears flag 0 and enqueues opcode 29; Ignore removes locally with no server
         // call; Reject removes locally and enqueues opcode 30; Cancel or any other command
         // changes nothing. Accept and Reject both send [account, id].
         CommandListener listener = new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
               Vector args;
               byte opcode;
               if(command == accept) {
                  contact.setFlag((byte)0, false);
                  (args = new Vector()).addElement(contact.getAccount());
                  args.addElement(contact.getValue((byte)0));
                  opcode = 29;
               } else if(command == ignore) {
                  removeItem(contact, false);
                  return;
               } else {
                  if(command != reject) {
                     return;
                  }

                  removeItem(contact, false);
                  (args = new Vector()).addElement(contact.getAccount());
                  args.addElement(contact.getValue((byte)0));
                  opcode = 30;
               }

               AccountsScreen.getInstance().enqueue(opcode, args, null, 2, null);
            }
         };
         String message = Localizer.localize("Friend request from %NAME%");
         // The contact's id (value 0) replaces %NAME% in the localized text.
         message = StringUtils.replace(message, "%NAME%", contact.getValue((byte)0));
         this.alert(message, listener, choices, 0);
      } else {
         // An existing chat is reopened, a ChatRoom opens its own chat, and other contacts get a
         // new ChatController that is opened, given their availability, and re-placed in the list.
         ChatController contactChat = contact.getOpenChat();
         if(contactChat == null) {
            if(contact.getRawValue() instanceof ChatRoom) {
               ((ChatRoom)contact.getRawValue()).openChat();
            } else {
               contactChat = new ChatController(contact);
               contactChat.open();
               contactChat.setOnline(contact.isAvailable());
               this.reinsertContact(contact);
            }
         } else {
            contactChat.open();
         }
      }

   }


   /**
    * A null account or empty id does nothing. A probe contact under the account's header is built
    * first so resolve can reject a duplicate with a toast.
    */
   public final void addFriend(Buddy buddy, String id) {
      if(buddy != null && !StringUtils.isEmpty(id)) {
         Contact contact;
         (contact = new Contact()).setAccount(buddy);
         contact.setValue((byte)0, id);
         contact.parent = buddy.header;
         if(this.resolve(contact) != null) {
            Application.browser.currentScreen.showToast(Localizer.localize("This friend is already in your list."), 1);
            return;
         }

         // Added locally before opcode 12 is enqueued with [buddy, id], so the entry shows at once
         // while the request is in flight.
         this.addEntry(contact);
         this.refreshView();
         Vector args;
         (args = new Vector()).addElement(buddy);
         args.addElement(id);
         AccountsScreen.getInstance().enqueue((byte)12, args, null, 2, null);
         Application.browser.currentScreen.showToast(new StringBuffer().append(Localizer.localize("Request has been sent to")).append(" ").append(id).toString(), 1);
      }
   }


   public final void handleChatRequest(String id, Object obj) {
     if(StringUtils.isEmpty(id)) {
       return;
    }
   }


   public final void goBack() {
     super.goBack();
   }


   public final String getEmptyListMessage() {
      return Localizer.localize("No friends online");
   }

   /**
    * The chat is paused before it is closed.
    */
   private static void resetChatItem(ChatController chat) {
      chat.onPause();
      chat.close();
   }


   /**
    * Removes every listed contact of the account except Owner and NoticeItem entries, without
    * telling the server.
    */
   public final void removeContactItems(Buddy buddy) {
      this.setUpdating(false);
      synchronized(this.items) {
         for(int index = 0; index < this.items.size(); ++index) {
            Contact contact;
            // Contact casts here assume every listed item is a Contact.
            if(!((contact = (Contact)this.items.elementAt(index)) instanceof Owner) && !(contact instanceof NoticeItem) && contact.getAccount() == buddy) {
               this.removeItem(contact, false);
               // Removal shifts later items down, so the index steps back: with [A, B, C], where A
               // and B belong to the account, removing A at 0 lets index 0 be checked again and
               // find B.
               --index;
            }
         }
      }

      this.setUpdating(true);
   }


   /**
    * Items hold [contact, sender, text]. The account is resolved from the sender; an unknown
    * account drops the message. A contact not yet listed is added, and a missing chat is created
    * and the contact re-placed before the text is appended.
    */
   public final void handleAddMessage(ProtocolMessage message) {
      Vector values = message.items;
      Contact contact = (Contact)values.elementAt(0);
      Contact from = (Contact)values.elementAt(1);
      String content = (String)values.elementAt(2);
      Buddy buddy;
      if((buddy = (Buddy)AccountsScreen.getInstance().resolve(new Buddy(from))) == null) {
         return;
      }

      contact.setAccount(buddy);
      Contact existing;
      if((existing = (Contact)this.resolve(contact)) == null) {
         existing = contact;
         this.addEntry(existing);
      }

      ChatController chat;
      if((chat = existing.getOpenChat()) == null) {
         chat = new ChatController(existing);
         this.reinsertContact(existing);
      }

      chat.addMessageAt(content, -1, 0L, null, false);
      this.refreshView();
   }

   /**
    * Items hold [account, alert byte, contacts...]. Typing state is set only on listed contacts
    * that already have an open chat; none is created.
    */
   public final void setMessageFlags(ProtocolMessage msg) {
      Vector values = msg.items;
      Buddy buddy;
      if((buddy = (Buddy)AccountsScreen.getInstance().resolve((Buddy)values.elementAt(0))) == null) {
         return;
      }

      byte alerts = ((Byte)values.elementAt(1)).byteValue();

      for(int index = 2; index < values.size(); ++index) {
         Contact item;
         (item = (Contact)values.elementAt(index)).setAccount(buddy);
         Contact contact;
         ChatController chat;
         if((contact = (Contact)this.resolve(item)) != null && (chat = contact.getOpenChat()) != null) {
            chat.setTyping(alerts);
         }
      }

   }

   /**
    * Items hold [account, contacts...]. Unlike setMessageFlags, a listed contact without a chat
    * gets one before the ping; unlisted contacts are ignored.
    */
   public final void handlePings(ProtocolMessage message) {
      Vector values = message.items;
      Buddy buddy = (Buddy)AccountsScreen.getInstance().resolve((Buddy)values.elementAt(0));
      if(buddy == null) {
         return;
      }

      for(int index = 1; index < values.size(); ++index) {
         Contact item;
         (item = (Contact)values.elementAt(index)).setAccount(buddy);
         Contact contact;
         if((contact = (Contact)this.resolve(item)) != null) {
            ChatController chat;
            if((chat = contact.getOpenChat()) == null) {
               chat = new ChatController(contact);
               this.reinsertContact(contact);
            }

            chat.ping(null);
         }
      }
   }

   /**
    * Items hold [contact naming the account, updates...]. An update matching the account's own
    * profile refreshes that profile. New contacts are added under the account's header, and known
    * ones are updated and re-placed so their position follows the new data.
    */
   public final void handleFriendsUpdate(ProtocolMessage message) {
      Vector values;
      if((values = message.items).size() <= 0) {
         return;
      }

      Buddy buddy;
      if((buddy = (Buddy)AccountsScreen.getInstance().resolve(new Buddy((Contact)values.elementAt(0)))) == null) {
         return;
      }

      this.setUpdating(false);
      // Focus is saved before the batch so the list can restore it after the entries change.
      this.lastFocused = super.getFocusedItem();

      for(int index = 1; index < values.size(); ++index) {
         Contact update;
         if((update = (Contact)values.elementAt(index)).isSameAs(buddy.profile)) {
            buddy.profile.updateFrom(update);
         } else {
            update.setAccount(buddy);
            Contact existing;
            if((existing = (Contact)this.resolve(update)) == null) {
               update.parent = buddy.header;
               this.addEntry(update);
            } else {
               ChatController chat;
               // The chat's online state changes only when availability actually flips.
               if((chat = existing.getOpenChat()) != null && existing.isAvailable() != update.isAvailable()) {
                  chat.setOnline(update.isAvailable());
               }

               existing.updateFrom(update);
               this.reinsertContact(existing);
            }
         }
      }

      this.setUpdating(true);
   }

   /**
    * Items hold [account, contact]. The contact is added only when it is not listed yet; an entry
    * already listed is left where it is.
    */
   public final void handleFriendMove(ProtocolMessage message) {
      Vector values;
      if((values = message.items).size() <= 0) {
         return;
      }

      Buddy buddy = (Buddy)values.elementAt(0);
      if((buddy = (Buddy)AccountsScreen.getInstance().resolve(buddy)) == null) {
         return;
      }

      this.setUpdating(false);
      this.lastFocused = super.getFocusedItem();
      Contact contact;
      (contact = (Contact)values.elementAt(1)).setAccount(buddy);
      if((Contact)this.resolve(contact) == null) {
         this.addEntry(contact);
      }

      this.setUpdating(true);
   }

   /**
    * Items hold the account followed by contact and image pairs, so [account, c1, img1, c2, img2]
    * visits index 1 and then 3.
    */
   public final void handleImageUpdate(ProtocolMessage message) {
      Vector values;
      if((values = message.items).isEmpty()) {
         return;
      }

      Buddy buddy;
      if((buddy = (Buddy)AccountsScreen.getInstance().resolve((Buddy)values.elementAt(0))) == null) {
         return;
      }

      this.setUpdating(false);
      this.lastFocused = super.getFocusedItem();

      // Values come in contact/image pairs.
      for(int index = 1; index < values.size(); index += 2) {
         Contact contact = (Contact)values.elementAt(index);
         Image image = (Image)values.elementAt(index + 1);
         // A new image for the account's own profile refreshes the header of every open chat
         // belonging to that account.
         if(contact.isSameAs(buddy.profile)) {
            buddy.profile.setIcon(image);
            synchronized(this.chatItems) {
               for(int chatIndex = 0; chatIndex < this.chatItems.size(); ++chatIndex) {
                  ChatController chat = (ChatController)this.chatItems.elementAt(chatIndex);
                  if(chat.getChat().getAccount() == buddy) {
                     chat.refreshHeader();
                  }
               }
            }
         } else {
            contact.setAccount(buddy);
            Contact existing;
            if((existing = (Contact)this.resolve(contact)) != null) {
               existing.setIcon(image);
            }
         }
      }

      this.setUpdating(true);
   }

   /**
    * Pending chats are ignored. When the app is in the foreground, or there is no platform object,
    * and this list or a chat screen is showing, the user can already see the activity, so only the
    * count changes.
    */
   public final void onChatAdded(ChatController chat) {
      if(chat.getChat().isPending()) {
         return;
      }

      synchronized(this.activeItems) {
         ++this.activeCount;
         if((MORANGE.platform == null || MORANGE.platform.isInForeground()) && (this.isActive() || BrowserController.currentScreen instanceof ChatScreen)) {
            return;
         }

         // Removing before adding keeps one entry per chat and moves it to the end.
         this.activeItems.removeElement(chat);
         this.activeItems.addElement(chat);
         BrowserController.refresh();
         this.refreshDisplay();
         if(!this.isActive()) {
            // Bit 1 marks unseen chat activity.
            this.flags |= 1;
            this.refreshDisplay();
         }

         if(MORANGE.platform != null) {
            this.activeItems.isEmpty();
         }
      }
   }

   /**
    * Pending chats are ignored, as in onChatAdded, so the count stays balanced.
    */
   public final void onChatRemoved(ChatController chat) {
      if(chat.getChat().isPending()) {
         return;
      }

      synchronized(this.activeItems) {
         --this.activeCount;
         if(this.activeCount < 0) {
            this.activeCount = 0;
         }

         this.activeItems.removeElement(chat);
         if(this.activeItems.isEmpty() && this.currentTab != null) {
            // -2 has every bit set but the lowest, so this clears the flag set in onChatAdded, and
            // only once no active chat remains and a tab is set.
            this.flags &= -2;
            this.refreshDisplay();
         }
         if(MORANGE.platform != null) {
            this.activeItems.isEmpty();
         }
      }
   }

   /**
    * Empties the list of active chats but leaves activeCount and the flag bit unchanged.
    */
   public final void clearActive() {
      this.activeItems.removeAllElements();
      if(MORANGE.platform != null) {
         this.activeItems.isEmpty();
      }
   }

   /**
    * The controller joins chatItems under that list's lock, while the list entry is added after
    * the lock is released.
    */
   public final void addChatItem(ChatController item) {
      synchronized(this.chatItems) {
         this.chatItems.addElement(item);
         if(BrowserController.currentScreen instanceof ChatScreen) {
            BrowserController.refresh();
         }
      }

      this.addEntry(item);
   }


   public final void removeChatItem(ChatController controller) {
      synchronized(this.chatItems) {
         this.chatItems.removeElement(controller);
         if(BrowserController.currentScreen instanceof ChatScreen) {
            BrowserController.refresh();
         }
      }

      this.removeFromList(controller);
   }

   public final boolean isAccessible() {
      return true;
   }


   /**
    * The tab must be non-null; its controller replaces this one, so show, selectTab, invalidate
    * and setScreen then act through the tab.
    */
   public final void setCurrentTab(Event tab) {
      this.currentTab = tab;
      this.controller = this.currentTab.controller;
   }


   public final void onEvent(Event tab) {
      this.setCurrentTab(tab);
      // The same tab is applied to the navigator's current view as well.
      Navigator.current().setCurrentTab(tab);
   }


   public final void showDialogLocal(Vector items, CommandListener onAction, boolean justContent) {
      // Calls the superclass directly, so the navigator's own call back into this method cannot
      // loop through setContent.
      super.setContent(items, onAction, justContent);
   }


   /**
    * Content goes both to this list and to the navigator's current view.
    */
   public final void setContent(Vector items, CommandListener onAction, boolean justContent) {
      this.showDialogLocal(items, onAction, justContent);
      Navigator.current().showDialogLocal(items, onAction, justContent);
   }

   public final void onResume() {
      super.onResume();
      if(this.currentTab != null) {
         // The tab's controller is taken again on resume in case it has been replaced.
         this.controller = this.currentTab.controller;
      }

      this.updateCommandTarget();
   }

   private void updateCommandTarget() {
      View screen = Event.getScreen("moim:ShowAllContacts");
      // Tab 0 is selected when this list is active but the link names another screen, or when the
      // navigator's view is active but the link names another.
      if(this.isActive() && screen != this || Navigator.current().isActive() && screen != Navigator.current()) {
         this.controller.selectTab((byte)0, false);
      }
   }

   public final boolean isCacheable() {
      return true;
   }


   /**
    * Matches by identity of the raw value and returns the first match; a null room returns null.
    */
   public final Contact findFriendByAccount(ChatRoom room) {
      if(room == null) {
         return null;
      }

      synchronized(this.items) {
         for(int index = 0; index < this.items.size(); ++index) {
            Contact contact;
            if((contact = (Contact)this.items.elementAt(index)).getRawValue() == room) {
               return contact;
            }
         }

         return null;
      }
   }


   public final void removeAccount(ChatRoom account) {
      Contact friend;
      if((friend = this.findFriendByAccount(account)) == null) {
         return;
      }

      this.removeItem(friend, false);
   }


   /**
    * Expects a non-null room. A new friend takes its id from account value 0 and its sort key from
    * account value 6, and goes under Owner.friendsItem.
    */
   public final Contact ensureFriend(ChatRoom room) {
      Contact contact;
      if((contact = this.findFriendByAccount(room)) != null) {
         return contact;
      }

      Contact created;
      (created = new Contact()).setValue((byte)0, room.account.getValue((byte)0));
      created.setRawValue(room);
      created.setGroup(Owner.friendsItem);
      created.parent = Owner.friendsItem.children;
      created.setSortKey(room.account.getValue((byte)6));
      this.addEntry(created);
      this.refreshView();
      return created;
   }


   public final void updateFriendFromAccount(ChatRoom room) {
      Contact contact;
      if((contact = this.findFriendByAccount(room)) == null) {
         return;
      }

      // Id, display name and sort key are refreshed, then the entry is re-placed so its position
      // follows the new sort key.
      contact.setValue((byte)0, room.account.getValue((byte)0));
      contact.setValue((byte)1, room.getDisplayName());
      contact.setSortKey(room.account.getValue((byte)6));
      this.reinsertContact(contact);
      this.refreshView();
   }

   public final void ensureContact(Buddy buddy) {
      synchronized (this.items) {
         // allowDuplicates is on, so these contains checks are what keep repeated calls from
         // listing the header or observer twice.
         if (!this.items.contains(buddy.header)) {
            this.addEntry(buddy.header);
         }

         if (buddy.presenceObserver != null && !this.items.contains(buddy.presenceObserver)) {
            this.addEntry(buddy.presenceObserver);
         }

      }
   }

   public final void removeContact(Buddy buddy) {
      synchronized (this.items) {
         this.removeFromList(buddy.header);
         if (buddy.presenceObserver != null) {
            this.removeFromList(buddy.presenceObserver);
         }

      }
   }

   /**
    * Starting after index, reparents each following FormGroup to group until an item that is not a
    * FormGroup, an Owner, or the end; with index 2, FormGroups at 3 and 4 and a Contact at 5,
    * items 3 and 4 are reparented.
    */
   public final void linkSubsequent(FormGroup group, int index) {
      if(!group.isGroup()) {
         return;
      }

      synchronized(this.items) {
         // Stopping at size - 1 keeps the pre-incremented index inside the list.
         while(index < this.items.size() - 1) {
            ChildItem form;
            if(!((form = (ChildItem)this.items.elementAt(++index)) instanceof FormGroup) || form instanceof Owner) {
               break;
            }

            form.parent = group;
         }

      }
   }

   public final String getLeftSoftLabel() {
      // While a selection is in progress, the left soft key reads Cancel and goes back instead of
      // its usual action.
      if(this.selectionContext != null) {
         return "Cancel";
      } else {
         return super.getLeftSoftLabel();
      }
   }

   public final boolean handleLeftSoftKey() {
      if(this.selectionContext != null) {
         this.goBack();
         return true;
      } else {
         return super.handleLeftSoftKey();
      }
   }

   /**
    * Removes every HeaderItem, stepping the index back after each removal, then adds the given
    * groups, each of which must be a HeaderItem, and shows this list again.
    */
   public final void replaceGroups(Vector groups) {
      this.setUpdating(false);
      synchronized(this.items) {
         for(int index = 0; index < this.items.size(); ++index) {
            ChildItem form;
            if((form = (ChildItem)this.items.elementAt(index)) instanceof HeaderItem) {
               this.removeFromList(form);
               --index;
            }
         }

         for(int index = 0; index < groups.size(); ++index) {
            this.addEntry((HeaderItem)groups.elementAt(index));
         }
      }

      this.setUpdating(true);
      // The list object lock is reentrant in Java, so removeFromList and addEntry locking items
      // again while it is held does not block.
      this.controller.setScreen(this);
   }

   public final void refreshItem(Contact contact) {
      this.reinsertContact(contact);
   }

   public final Item findBuddy(Buddy buddy) {
      return this.resolve(buddy);
   }

   public final void refreshAll() {
      this.refreshChatIcons();
      this.refreshList();
   }

   public final void refreshContacts() {
      this.controller.invalidate();
   }

   public final boolean isScrollable() {
      return true;
   }

   /**
    * Only ChatRoom friends with an open chat get their header refreshed.
    */
   public final void refreshChatIcons() {
      synchronized(this.items) {
         for(int index = 0; index < this.items.size(); ++index) {
            Contact contact = (Contact)this.items.elementAt(index);
            ChatController chat = contact.getOpenChat();
            if(contact.getRawValue() instanceof ChatRoom && chat != null) {
               chat.refreshHeader();
            }
         }
      }
   }

   public final void onRefresh() {
      this.refreshChatIcons();
      super.onRefresh();
   }

   public final void onShutdown() {
      // Logout and the offline setting are handled before storage, so they happen even if the
      // cleanup below fails.
      SessionController.getInstance().logout();
      Settings.set("CHAT_SHOW_OFFLINE", this.showOffline?"1":"0");

      try {
         String[] storeNames = RecordStore.listRecordStores();
         Vector staleStores = new Vector();

         // Every record store named with the FCH_ prefix starts as a deletion candidate.
         for(int index = 0; index < storeNames.length; ++index) {
            if(!StringUtils.isEmpty(storeNames[index]) && storeNames[index].startsWith("FCH_")) {
               staleStores.addElement(storeNames[index]);
            }
         }

         synchronized(this.chatItems) {
            for(int index = 0; index < this.chatItems.size(); ++index) {
               ChatController chat;
               (chat = (ChatController)this.chatItems.elementAt(index)).saveMessages();
               Object rawValue;
               if((rawValue = chat.getChat().getRawValue()) instanceof ChatRoom) {
                  staleStores.removeElement(((ChatRoom)rawValue).getStoreName());
               }
            }
         }

         // Leftover stores are deleted only once sync has completed. For example, with stores
         // FCH_a and FCH_b and one open chat using FCH_a, only FCH_b is deleted.
         if(SessionController.getInstance().syncComplete) {
            for(int index = 0; index < staleStores.size(); ++index) {
               RecordStorage.open((String)staleStores.elementAt(index)).delete();
            }
         }
      } catch(Exception e) {
         // Any storage failure is swallowed so shutdown still reaches dispose.
         ;
      }

      super.dispose();
      synchronized(this.items) {
         for(int i = 0; i < this.items.size(); ++i) {
            Contact contact = (Contact)this.items.elementAt(i);
            Object o = contact.getRawValue();
            if(o instanceof ChatRoom) {
               // Every ChatRoom friend is detached from FriendsManager before the list is emptied.
               FriendsManager.getInstance().detachFriend((ChatRoom)o);
            }
         }

         this.items.removeAllElements();
      }

   }
}

/*
 * Shows one conversation as a scrolling list of message groups above an input area, and turns menu
 * commands, key presses and item selections into sends, dialogs and file actions. New messages
 * come in through appendMessage, addMessage or addMessageWithOptions, and all of them reach
 * createMessage. createMessage builds one FormGroup per message, adds a date line when the hour
 * changes, and trims the list to 500 items. Later receipts and transfer updates find a group by
 * message id or by identity and swap its status icon through attachImage. The ChatController in
 * chatSession does the sending, typing notices and closing; leaving the screen closes it only when
 * no messages, transfers or pending state keep it alive. setTyping registers the screen with one
 * shared TypingTicker, and paint draws the typing line while isTypingVisible holds.
 */
package unnamed;

import Main.MORANGE;

import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * As a DataCallback the screen reports isAvailable false and returns null or zero from the
 * data-pull methods; onPictureReceived is the only callback that does real work.
 */
public final class ChatScreen extends Screen implements ChatListener, SelectionListener, ScreenLifecycle, DataCallback {
  
  /**
   * Identity marker for system lines: addMessageWithOptions compares senders by reference, so any
   * other object, even an equal one, is handled as a contact or name.
   */
  public static final Object SYSTEM_SENDER = new Object();
  
  /**
   * Prefix for messages whose sender is neither a String nor the system marker; it is chosen once
   * at class load from the right-to-left setting.
   */
  public static final String ARROW = Component.rightToLeft ? " < " : " > ";
  
  private static Command writeCommand = new ActionCommand("Write", Command.SCREEN, 0);
  
  private static Command pingCommand = new ActionCommand("Ping", Command.SCREEN, 1);
  
  /**
   * Send submenu; addCommands clears and refills it on every call, so its entries follow the
   * chat's current features.
   */
  private static ActionCommand sendMenu = new ActionCommand(0, "Send", Command.SCREEN, 2, null);
  
  private static Command smileysCommand = new ActionCommand("Smileys", Command.SCREEN, 1);
  
  private static Command commonPhrasesCommand = new ActionCommand("Common Phrases", Command.SCREEN, 2);
  
  private static Command pictureCommand = new ActionCommand("Picture", Command.SCREEN, 3);
  
  private static Command fileCommand = new ActionCommand("File", Command.SCREEN, 4);
  
  /**
   * View submenu, rebuilt by addCommands in the same way as sendMenu.
   */
  private static ActionCommand viewMenu = new ActionCommand(0, "View", Command.SCREEN, 3, null);
  
  private static Command historyCommand = new ActionCommand("History", Command.SCREEN, 1);
  
  /**
   * Per instance because its label depends on the chat; the constructor sets it to "User(s)" for
   * pending chats and to "Profile" otherwise.
   */
  private Command profileCommand;
  
  /**
   * Its priority of 500 is the base that setMenuItems numbers outside commands from, so those sort
   * after it in the order given.
   */
  private static Command separatorCommand = new ActionCommand("-", Command.SCREEN, 500);
  
  /**
   * The priorities are offsets from exitCommand, so the separator (-4), Jump to Bottom (-3) and
   * End Chat (-1) sort just before it.
   */
  private static Command separatorBeforeSend = new ActionCommand("-", Command.SCREEN, exitCommand.getPriority() - 4);
  
  private static Command jumpToBottomCommand = new ActionCommand("Jump to Bottom", Command.SCREEN, 
      exitCommand.getPriority() - 3);
  
  private static Command endChatCommand = new ActionCommand("End Chat", Command.SCREEN, exitCommand.getPriority() - 1);
  
  /**
   * The tag records which action the confirmation is for; handleCommand ends the chat only when
   * the tag is endChatCommand. The field is per instance, so one screen's tag does not leak to
   * another.
   */
  private ActionCommand yesCommand = new ActionCommand(0, "Yes", Command.SCREEN, 1, null);
  
  private ActionCommand noCommand = new ActionCommand(0, "No", Command.SCREEN, 2, null);
  
  /**
   * Used with goBackCommand in the three-choice dialog that handleBackKey shows for pending chats.
   */
  private static Command endChatDialogCommand = new ActionCommand("End Chat", Command.SCREEN, 1);
  
  private static Command goBackCommand = new ActionCommand("Go Back", Command.SCREEN, 2);
  
  /**
   * Outside commands set by setMenuItems; the Vector also serves as the lock when it is filled or
   * read.
   */
  private Vector menuItems;
  
  /**
   * endChatSession sets this to null, so the command paths that can run after it check for null
   * first.
   */
  private ChatController chatSession;
  
  public boolean writeEnabled;
  
  /**
   * Set by the first non-system message or sent text and never cleared here; leaveScreen keeps the
   * session open while it is true.
   */
  private boolean hasMessages;
  
  private static Command cameraSettingsCommand = new ActionCommand(0, "Camera Settings", Command.SCREEN, 0, 
      null);
  
  public String senderName;
  
  /**
   * When true, leaveScreen closes the session whatever messages or transfers remain.
   */
  public boolean closing;
  
  public String typingText;
  
  private int typingTextWidth;
  
  /**
   * Insertion point: once it is set, addScreenItem places every new item at its index.
   */
  private Component topSpacer;
  
  /**
   * A StyledTextField when MORANGE.platform is null, otherwise an ImageItem placeholder.
   */
  private Component inputField;
  
  private Component bottomSpacer;
  
  /**
   * leaveScreen saves messages only when this differs from lastMessageTime, then makes them equal
   * again; markSeen does the same without saving.
   */
  private long lastSeenTime;
  
  /**
   * Raised to the newest message time by createMessage and to the current time by updateStatus, so
   * any new message or receipt marks the chat unsaved.
   */
  private long lastMessageTime;
  
  /**
   * Data object on date-line groups; showMessageMenu finds no text on them and shows no menu.
   */
  private static final Object DATE_MARKER = new Object();
  
  /**
   * Newest message that is not a system line, set in createMessage.
   */
  public ChatMessage pendingMessage;
  
  /**
   * Stays -1 until the first message, so the first message always gets a date line.
   */
  public long lastDateStamp;
  
  private static final ActionCommand resendCommand = new ActionCommand(0, "Resend", Command.SCREEN, -2, null);
  
  private static final ActionCommand openUrlCommand = new ActionCommand(0, "Open URL", Command.SCREEN, -1, 
      null);
  
  private static final ActionCommand saveImageCommand = new ActionCommand(0, "Save Image", Command.SCREEN, 0, 
      null);
  
  private static final ActionCommand broadcastCommand = new ActionCommand(0, "Broadcast", Command.SCREEN, 0, 
      null);
  
  private static final ActionCommand copyCommand = new ActionCommand(0, "Copy", Command.SCREEN, 1, null);
  
  private static final ActionCommand phoneWriteCommand = new ActionCommand("Write", Command.SCREEN, 2);
  
  private static final ActionCommand cancelCommand = new ActionCommand(0, "Cancel", Command.SCREEN, 3, null);
  
  /**
   * 1 means picture and 2 means file; it is set before the camera or file browser opens, and
   * onPictureReceived branches on it.
   */
  private byte pendingMediaType;
  
  /**
   * Non-null while the write dialog is open; clearing it is paired with a typing-state 2 notice,
   * and lines added meanwhile are appended to it.
   */
  private TextInputBox inputBox;
  
  /**
   * Milliseconds that the typing line stays visible, read from the "TypingTimeout" property with a
   * default of 8000; a value that is not a number makes parseInt throw at class load.
   */
  private static final int TYPING_TIMEOUT = Integer.parseInt(
      MORANGE.instance.getPropertyOrDefault("TypingTimeout", "8000"));
  
  /**
   * 0 means not typing; isTypingVisible measures the elapsed time from this value.
   */
  private long typingStartTime;
  
  private static final TypingTicker typingTicker = new TypingTicker();
  
  private static final Font typingFont;
  
  static {
    // The ticker is shared by all chat screens and started once, when the class loads.
    typingTicker.start();
    typingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
  }
  
  public ChatScreen(ChatController controller) {
    this.writeEnabled = true;
    this.hasMessages = false;
    this.closing = false;
    this.typingText = null;
    this.typingTextWidth = 0;
    this.lastSeenTime = 0L;
    this.lastMessageTime = 0L;
    this.lastDateStamp = -1L;
    this.pendingMediaType = 0;
    this.typingStartTime = 0L;
    this.menuItems = new Vector();
    // Must be set before updateTypingText and refreshWriteMode below, because both read the chat
    // through chatSession.
    this.chatSession = controller;
    super.autoScroll = true;
    super.showHeader = false;
    updateTypingText();
    // Added while topSpacer is still null, so the overridden addScreenItem passes it straight to
    // the superclass and it is appended.
    super.addScreenItem(new ContactHeader(this, controller.getChat())).setLayout(1024);
    // Also appended; from the next call on, addScreenItem inserts at topSpacer's index instead of
    // appending.
    this.topSpacer = super.addScreenItem(new SeparatorItem(this, 5));
    super.addScreenItem(new InputField(this, " "));
    // Without a platform, text is typed into an in-list text field; with one, an ImageItem stands
    // in its place.
    if (MORANGE.platform == null) {
      this.inputField = new StyledTextField(this, null, null, null, 30000, TextField.ANY, true, -1);
      ((StyledTextField) this.inputField).setStyle("bgGradientStart", "FFFFFF");
      ((StyledTextField) this.inputField).setStyle("bgGradientEnd", "EEEEEE");
      ((StyledTextField) this.inputField).setStyle("textOnEmpty", Localizer.translate("Write"));
    } else {
      this.inputField = new ImageItem(this, null);
      ((ImageItem) this.inputField).fillWidth = true;
      this.inputField.setTag("sleep(0)");
    } 
    super.addScreenItem(this.inputField);
    this.bottomSpacer = super.addScreenItem(new SeparatorItem(this, 5));
    // Pending chats get "User(s)"; every other chat gets a "Profile" command.
    this.profileCommand = controller.getChat().isPending() ? new ActionCommand("User(s)", Command.SCREEN, 2) : (
      controller.getChat().getRawValue() != null ? new ActionCommand("Profile", Command.SCREEN, 2) : 
      new ActionCommand("Profile", Command.SCREEN, 2));
    refreshWriteMode();
  }
  
  /**
   * Fills %NAME% in the localized pattern with the contact's short name, for example "Ann is
   * typing...", and caches its pixel width so paint can right-align it in right-to-left layouts.
   */
  public final void updateTypingText() {
    String name = this.chatSession.getChat().getShortName();
    this.typingText = StringUtils.replace(Localizer.translate("%NAME% is typing..."), "%NAME%", name);
    this.typingTextWidth = typingFont.stringWidth(this.typingText);
  }
  
  /**
   * True when nothing has focus, the focused item is off screen, or the visible input field has
   * focus; handleKey opens the write dialog on FIRE only in these cases.
   */
  private boolean hasBlockingItem() {
    Component component;
    return ((component = getCurrent()) == null || 
      !isItemVisible(component) || 
      (component == this.inputField && isItemVisible(this.inputField))) ? 
      true : 
      false;
  }
  
  /**
   * A null argument leaves the list unchanged. Otherwise the list is replaced, and each given
   * command's own priority is rewritten to 500 plus its index, so three commands become 500, 501
   * and 502.
   */
  public final synchronized void setMenuItems(Vector commands) {
    if (commands == null)
      return; 
    synchronized (this.menuItems) {
      this.menuItems.removeAllElements();
      for (int i = 0; i < commands.size(); i++) {
        ActionCommand actionCommand = (ActionCommand) commands.elementAt(i);
        actionCommand.priority = separatorCommand.getPriority() + i;
        this.menuItems.addElement(actionCommand);
      } 
      return;
    } 
  }
  
  /**
   * Writing is disabled only when the chat is neither found in the friends list nor available;
   * either one of them is enough to enable it.
   */
  private void refreshWriteMode() {
    if (FriendsList.getInstance().resolve(this.chatSession.getChat()) == null && 
      !this.chatSession.getChat().isAvailable()) {
      disableWriteMode();
    } else {
      enableWriteMode();
    } 
  }
  
  /**
   * True once messages exist or any transfer line is present, whether active or not; this decides
   * whether leaving keeps the session and whether End Chat is offered.
   */
  private boolean hasPendingTransfer() {
    return (this.hasMessages || hasTransferInProgress(false)) ? true : false;
  }
  
  /**
   * Removes the chat from the friends list before closing the controller.
   */
  private void closeSession() {
    FriendsList.getInstance().onChatRemoved(this.chatSession);
    this.chatSession.close();
  }
  
  /**
   * Sets the image on the first ImageItem child only. In groups built by createMessage that is the
   * status icon, because it is added before the text items.
   */
  private static void attachImage(FormGroup group, Image image) {
    Vector vector;
    synchronized (vector = group.children) {
      for (int i = 0; i < vector.size(); i++) {
        Component component;
        if ((component = (Component) vector.elementAt(i)) instanceof ImageItem) {
          ((ImageItem) component).setImage(image);
          break;
        } 
      } 
      return;
    } 
  }
  
  /**
   * Returns false when both arguments are empty. Otherwise it scans from newest to oldest for a
   * message group whose id matches; an empty text accepts any text, while a given text must also
   * be equal.
   */
  public final boolean hasMatchingMessage(String messageId, String text) {
    if (StringUtils.isEmpty(messageId) && StringUtils.isEmpty(text))
      return false; 
    synchronized (items) {
      super.syncItems();
      for (int i = items.size() - 1; i >= 0; i--) {
        Component component = (Component) items.elementAt(i);
        if (StringUtils.areEqual(messageId, getMessageId(component)) && component instanceof FormGroup && component.getData() instanceof ChatMessage) {
          ChatMessage chatMessage = (ChatMessage) component.getData();
          if (StringUtils.isEmpty(text) || StringUtils.areEqual(text, chatMessage.text))
            return true; 
        } 
      } 
      return false;
    } 
  }
  
  private static String getMessageId(Component component) {
    Object data;
    if ((data = component.getData()) instanceof ChatMessage)
      return ((ChatMessage) data).id; 
    return null;
  }
  
  /**
   * Maps the receipt byte to status 1 (delivered) or 2 (read), or else to -1. Only the newest
   * matching group that awaits a receipt is touched, and a status that is already 2 is never
   * overwritten. For example, a read receipt for id X moves X from 1 to 2, swaps its icon and
   * bumps lastMessageTime so that leaving saves the change.
   */
  public final void updateStatus(String messageId, byte state) {
    setRepaintEnabled(false);
    synchronized (items) {
      super.syncItems();
      int status = -1;
      if (state == Message.STATE_DELIVERED[0]) {
        status = 1;
      } else if (state == Message.STATE_READ[0]) {
        status = 2;
      } 
      for (int i = items.size() - 1; i >= 0; i--) {
        Component component;
        if (StringUtils.areEqual(messageId, getMessageId(component = (Component) items.elementAt(i))) && component instanceof FormGroup && component.getData() instanceof ChatMessage) {
          ChatMessage chatMessage;
          if ((chatMessage = (ChatMessage) component.getData()).awaitsReceipt()) {
            if (chatMessage.status != 2) {
              chatMessage.status = (byte) status;
              attachImage((FormGroup) component, 
                  chatMessage.getStatusIcon());
              this.lastMessageTime = System.currentTimeMillis();
            } 
            break;
          } 
        } 
      } 
    } 
    setRepaintEnabled(true);
    // Refreshes the friends list only when it is visible.
    if (FriendsList.getInstance().isVisible())
      FriendsList.getInstance().refresh(); 
  }
  
  public final void markSeen() {
    this.lastSeenTime = this.lastMessageTime;
  }
  
  /**
   * Images are dropped and the screen closed first; the session is closed if the closing flag is
   * set, or if nothing is pending and the chat itself is not pending; messages are saved only if
   * something changed since the last save.
   */
  private void leaveScreen() {
    clearImages();
    closeScreen();
    if (this.closing || (
      !hasPendingTransfer() && !this.chatSession.getChat().isPending()))
      closeSession(); 
    if (this.lastSeenTime != this.lastMessageTime) {
      this.chatSession.saveMessages();
      this.lastSeenTime = this.lastMessageTime;
    } 
  }
  
  /**
   * Does nothing when the screen is not shown. A pending chat gets a dialog offering End Chat, Go
   * Back or Cancel, which handleCommand handles; any other chat is left at once.
   */
  public final void handleBackKey() {
    if (!isOnScreen())
      return; 
    if (this.chatSession.getChat().isPending()) {
      Vector vector;
      (vector = new Vector()).addElement(endChatDialogCommand);
      vector.addElement(goBackCommand);
      vector.addElement(dialogCancelCommand);
      showDialog("", null, vector, 0);
      return;
    } 
    leaveScreen();
  }
  
  private void markHasMessages() {
    if (this.hasMessages)
      return; 
    this.hasMessages = true;
  }
  
  /**
   * Applies only to incoming messages (direction 1). Status 100 means already marked, so the room
   * is told at most once per message; the status icon is then swapped if a group is given.
   */
  private void markMessageRead(FormGroup group, ChatMessage message) {
    if (message == null)
      return; 
    if (message.direction == 1) {
      if (message.status == 100)
        return; 
      Contact contact;
      Object room;
      if ((contact = this.chatSession.getChat()) != null && (room = contact.getRawValue()) instanceof ChatRoom)
        ((ChatRoom) room).markRead(message.id); 
      message.status = 100;
      if (group != null)
        attachImage(group, 
            message.getStatusIcon()); 
    } 
  }
  
  /**
   * Scans from newest to oldest, removing the transfer line for this message once it is no longer
   * pending and its status is not 4, and stops after updating the message's own group. Removing
   * items during the backward scan leaves the lower indexes still to visit unchanged.
   */
  public final void refreshMessage(ChatMessage message) {
    setRepaintEnabled(false);
    synchronized (items) {
      for (int i = items.size() - 1; i >= 0; i--) {
        Component component;
        if (isPendingItem(component = (Component) items.elementAt(i)) && ((PendingTransfer) component.getData()).message == message
          && !message.isPending() && message.status != 4) {
          removeItem(component); // the "Sending" line of a delivered picture or file
        } else if (component instanceof FormGroup && 
          component.getData() == message) {
          attachImage((FormGroup) component, message.getStatusIcon());
          break;
        } 
      } 
    } 
    setRepaintEnabled(true);
  }
  
  /**
   * A write dialog still marked open on return is closed with a typing-state 2 notice. Then
   * alerting stops, every incoming message is marked read, and focus goes back to the input field
   * before the superclass resumes.
   */
  public final void onResumed() {
    if (this.inputBox != null) {
      this.chatSession.sendTyping((byte) 2);
      this.inputBox = null;
    } 
    this.chatSession.setAlerting(false);
    synchronized (items) {
      for (int i = items.size() - 1; i >= 0; i--) {
        Component component;
        if ((component = (Component) items.elementAt(i)) instanceof FormGroup && component.getData() instanceof ChatMessage)
          markMessageRead((FormGroup) component, (ChatMessage) component.getData()); 
      } 
    } 
    super.setFocus(this.inputField);
    super.onResumed();
  }
  
  public final void disableWriting() {
    disableWriteMode();
  }
  
  /**
   * Re-enables writing and calls refresh on every item whose data is Refreshable.
   */
  public final void refreshItems() {
    enableWriteMode();
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        Object data;
        if ((data = ((Component) items.elementAt(i)).getData()) instanceof Refreshable)
          ((Refreshable) data).refresh(); 
      } 
      return;
    } 
  }
  
  private void disableWriteMode() {
    this.writeEnabled = false;
    requestRepaint();
  }
  
  private void enableWriteMode() {
    this.writeEnabled = true;
    requestRepaint();
  }
  
  /**
   * Before topSpacer exists this appends. After that it inserts just above topSpacer, and puts
   * focus back on the input field if it had focus, since the insertion shifts the list.
   */
  public final Component addScreenItem(Component item) {
    if (this.topSpacer == null)
      return super.addScreenItem(item); 
    synchronized (items) {
      setRepaintEnabled(false);
      Component current = getCurrent();
      // new items go above the input area
      super.insertItem(item, items.indexOf(this.topSpacer));
      if (current == this.inputField)
        setFocus(this.inputField); 
      setRepaintEnabled(true);
    } 
    return item;
  }
  
  private static ChatMessage createMessage(ChatScreen screen, String prefix, String text, int color, Image icon, Contact contact, boolean outgoing, String messageId, long time, byte status) {
    // Outgoing room messages without an id get a fresh name as their id.
    if (StringUtils.isEmpty(messageId) && outgoing && 
      screen.chatSession.getChat().getRawValue() instanceof ChatRoom)
      messageId = FileNames.newName(); 
    screen.setRepaintEnabled(false);
    Vector screenItems = screen.items;
    String displayText = text;
    // a trailing NUL marks the message and is not displayed
    if (text != null && displayText.length() > 1 && displayText.endsWith("\000"))
      displayText = displayText.substring(0, text.length() - 1); 
    FormGroup formGroup = new FormGroup(screen);
    formGroup.addFlag(512);
    formGroup.setProperty("xMargin", 0);
    formGroup.addFlag(264);
    formGroup.setIcon(icon);
    // A time of zero or less means now.
    if (time <= 0L)
      time = System.currentTimeMillis(); 
    // Direction is 2 for outgoing, 1 when there is a sender prefix, and 0 otherwise, so system
    // lines with an empty prefix become direction 0.
    ChatMessage chatMessage = new ChatMessage(screen.chatSession, contact, text, messageId, outgoing ? (byte) 2 : (StringUtils.isEmpty(prefix) ? (byte) 0 : (byte) 1), time);
    // An explicit status of 0 or more wins. Otherwise incoming messages get 100 when the screen is
    // shown and the app is in the foreground (or there is no platform) and 101 otherwise; outgoing
    // messages get 0 in rooms and 3 elsewhere.
    if (status >= 0) {
      chatMessage.status = status;
    } else if (chatMessage.direction == 1) {
      chatMessage.status = (screen.isOnScreen() && (
        MORANGE.platform == null || MORANGE.platform.isForeground())) ? 
        (byte) 100 : 
        (byte) 101;
    } else if (chatMessage.direction == 2) {
      chatMessage.status = (screen.chatSession.getChat().getRawValue() instanceof ChatRoom) ? 
        (byte) 0 : 
        (byte) 3;
    } 
    // The parts go in this order: time, optional prefix, status icon, then text; attachImage
    // depends on the icon being the first ImageItem.
    Vector parts = new Vector();
    InputField timeLabel = new InputField(screen, DateTimeUtil.formatTime(time), 8, 9419492, -1);
    if ((Component.displayFlags & 0x8) != 0)
      timeLabel.addStyle(8); 
    parts.addElement(timeLabel);
    if (!StringUtils.isEmpty(prefix))
      parts.addElement(new InputField(screen, prefix, 18)); 
    ImageItem imageItem;
    (imageItem = new ImageItem(screen, chatMessage.getStatusIcon(), 0)).setFocusable(false);
    imageItem.inline = true;
    parts.addElement(imageItem);
    ItemFactory.appendTextItems(screen, parts, displayText, 0, displayText.length(), 0, color, -1, null, 
        true, chatMessage);
    formGroup.setItems(parts);
    formGroup.setTag("url");
    formGroup.setData(chatMessage);
    if (chatMessage.direction != 0)
      screen.pendingMessage = chatMessage; 
    if (time > screen.lastMessageTime)
      screen.lastMessageTime = time; 
    // a date line precedes a message that starts a new period
    if (screen.lastDateStamp <= 0L || (
      time > screen.lastDateStamp && 
      !DateTimeUtil.isSameHour(time, screen.lastDateStamp))) {
      FormGroup dateGroup;
      (dateGroup = new FormGroup(screen)).addFlag(512);
      dateGroup.setProperty("xMargin", 0);
      dateGroup.addFlag(256);
      dateGroup.setText(DateTimeUtil.formatDate(time, false));
      dateGroup.setData(DATE_MARKER);
      screen.addScreenItem(dateGroup);
    } 
    screen.lastDateStamp = time;
    screen.addScreenItem(formGroup);
    // Trims the list to 500 items, starting at index 1 so the item at index 0 stays. Transfer
    // lines are skipped, the first other item is removed, and its message is released. With 502
    // items, the two oldest non-transfer items go.
    synchronized (screenItems) {
      screen.syncItems();
      int i = 1;
      // trim the history to 500 items, oldest first after the contact header (index 0)
      while (i < screenItems.size() && screenItems.size() > 500) {
        Component component = (Component) screenItems.elementAt(i);
        for (; i < screenItems.size() && (component = (Component) screenItems.elementAt(i)) instanceof FormGroup && (
          component.getData() instanceof PendingTransfer);
          i++);
        if (i < screenItems.size()) {
          Object data;
          if ((data = component.getData()) instanceof ChatMessage)
            ((ChatMessage) data).release(); 
          screenItems.removeElementAt(i);
        } 
      } 
    } 
    screen.setRepaintEnabled(true);
    screen.requestRepaint();
    return chatMessage;
  }
  
  private void showMessageMenu(FormGroup group) {
    String text = null;
    Object data = group.getData();
    ChatMessage chatMessage = null;
    if (data instanceof ChatMessage)
      text = (chatMessage = (ChatMessage) data).text; 
    final ChatMessage message = chatMessage;
    if (StringUtils.isEmpty(text))
      return; 
    final String messageText = text;
    Vector vector = new Vector();
    if (chatMessage != null && chatMessage.status == 4 && !StringUtils.isEmpty(chatMessage.text))
      vector.addElement(resendCommand); 
    if (FriendsList.getInstance().hasPendingRequests())
      vector.addElement(broadcastCommand); 
    vector.addElement(copyCommand);
    if (StringUtils.indexOf(messageText, "http://", 0) >= 0 || StringUtils.indexOf(messageText, "https://", 0) >= 0)
      vector.addElement(openUrlCommand); 
    if (MORANGE.platform == null)
      vector.addElement(phoneWriteCommand); 
    vector.addElement(cancelCommand);
    showDialog("", new CommandListener() {
          public final void commandAction(Command command, Displayable displayable) {
            if (command == ChatScreen.getBroadcastCommand()) {
              Browser.getInstance().broadcast(messageText);
              return;
            } 
            if (command == ChatScreen.getResendCommand()) {
              ChatScreen.this.sendText(message.text, null);
              return;
            } 
            if (command == ChatScreen.getPhoneWriteCommand()) {
              ChatScreen.this.showWriteDialog();
              return;
            } 
            if (command == ChatScreen.getCopyCommand()) {
              TextInputBox.clipboard = messageText;
              if (MORANGE.platform != null)
                return; 
            } else if (command == ChatScreen.getOpenUrlCommand()) {
              int start;
              if ((start = StringUtils.indexOf(messageText, "http://", 0)) < 0)
                start = StringUtils.indexOf(messageText, "https://", 0); 
              if (start >= 0)
                MORANGE.openUrl(messageText.substring(start)); 
            } 
          }
        }, vector, 0);
  }
  
  /**
   * Does nothing when no stored bytes exist for the key. The callback given to requestSave does
   * nothing and offers no data; the save itself runs on a new thread.
   */
  private void saveImageFile(String imageRef) {
    final byte[] imageData;
    if ((imageData = RecordStorage.load(imageRef)) == null)
      return; 
    final DataCallback dataCallback = new DataCallback() {
        public final byte[] loadData(int start, int length, Object source, int[] result) {
          return null;
        }
        
        public final void onPictureReceived(LocalFile file) {}
        
        public final void onFileProgress(String name, String path, byte state) {}
        
        public final byte onFileTransfer(String name, String path, String type, int offset, int length, byte[] chunk, Object source) {
          return 0;
        }
        
        public final void onFileStart(LocalFile file) {}
        
        public final boolean isAvailable() {
          return false;
        }
      };
    (new Thread() {
        public final void run() {
          // The extension comes from the content: a PNG signature gives .png, bytes that decode to
          // an image other than Images.empty give .jpg, and anything else gives .bin.
          String name = new StringBuffer().append(FileNames.newName()).append(ImageDecoder.isPng(imageData, 0) ? ".png" : ImageDecoder.decode(imageData) != Images.empty ? ".jpg" : ".bin").toString();
          Object[] result = new Object[2];
          FileManagerLoader.getFileManager().open(name, result);
          // If open leaves the connection or the path unset, requestSave is asked and the thread
          // blocks on the result array until something notifies it.
          if (result[0] == null || result[1] == null)
            synchronized (result) {
              FileManagerLoader.getFileManager().requestSave(dataCallback, name, imageData.length, result);
              try {
                result.wait();
              } catch (Exception exception) {}
            }  
          Connection connection = (Connection) result[0];
          String path = (String) result[1];
          // Only stream connections can be written to. Every failure path logs, closes what was
          // opened and shows "Saving failed."; success shows the saved path.
          if (!(connection instanceof StreamConnection)) {
            MORANGE.log(new StringBuffer().append("VC.SI1: ").append(path).append(" ").append(connection).toString());
            try {
              if (connection != null)
                connection.close(); 
            } catch (Exception exception) {}
            ChatScreen.this.showMessage(Localizer.translate("Saving failed."), 1);
            return;
          } 
          DataOutputStream dataOutputStream = null;
          try {
            dataOutputStream = ((StreamConnection) connection).openDataOutputStream();
          } catch (Exception exception) {
            MORANGE.log(new StringBuffer().append("VC.SI2: ").append(path).append(" ").append(connection).append(" ").append(exception).toString());
            try {
              if (dataOutputStream != null)
                dataOutputStream.close(); 
            } catch (Exception exception1) {}
            try {
              if (connection != null)
                connection.close(); 
            } catch (Exception exception1) {}
            ChatScreen.this.showMessage(Localizer.translate("Saving failed."), 1);
            return;
          } 
          boolean saved = true;
          try {
            dataOutputStream.write(imageData);
          } catch (Exception exception) {
            MORANGE.log(new StringBuffer().append("VC.SI3: ").append(path).append(" ").append(connection).append(" ").append(exception).toString());
            ChatScreen.this.showMessage(Localizer.translate("Saving failed."), 1);
            saved = false;
          } 
          try {
            if (dataOutputStream != null)
              dataOutputStream.close(); 
          } catch (Exception exception) {}
          try {
            if (connection != null)
              connection.close(); 
          } catch (Exception exception) {}
          if (saved)
            ChatScreen.this.showMessage(StringUtils.replace(Localizer.translate("Saved at: %s"), "%s", path), 1);
        }
      }).start();
  }
  
  /**
   * Only images whose tag starts with "CI_" get the menu; Save Image passes that tag as the record
   * key to saveImageFile.
   */
  private void showActionMenu(ImageItem imageItem) {
    final String tag;
    if (StringUtils.isEmpty(tag = imageItem.getTag()) || 
      !tag.startsWith("CI_"))
      return; 
    CommandListener commandListener = new CommandListener() {
        public final void commandAction(Command command, Displayable displayable) {
          if (command == ChatScreen.getSaveImageCommand())
            ChatScreen.saveImageFrom(ChatScreen.this, tag); 
        }
      };
    Vector vector;
    (vector = new Vector()).addElement(saveImageCommand);
    vector.addElement(cancelCommand);
    showDialog(new StringBuffer()
        .append(Localizer.translate("Select an action")).append(":").toString(), 
        commandListener, vector, 0);
  }
  
  /**
   * The checks run in order, data types before item types, so a FormGroup whose data is
   * Refreshable is activated rather than given the message menu. Selecting the input field with a
   * platform present does nothing.
   */
  public final void onItemSelected(Component item) {
    if (item == this.inputField) {
      if (MORANGE.platform == null) {
        showWriteDialog();
        return;
      } 
    } else {
      if (item.getData() instanceof Refreshable) {
        ((Refreshable) item.getData()).activate();
        return;
      } 
      if (item.getData() instanceof FileTransfer) {
        ((FileTransfer) item.getData()).open();
        return;
      } 
      if (item instanceof ContactHeader) {
        FriendsList.getInstance();
        FriendsList.showFriendDetails(this.chatSession.getChat());
        return;
      } 
      if (item instanceof FormGroup) {
        showMessageMenu((FormGroup) item);
        return;
      } 
      if (item instanceof ImageItem) {
        showActionMenu((ImageItem) item);
        return;
      } 
      item.activate();
    } 
  }
  
  /**
   * Caps pictures at three quarters of the content width, so 240 pixels allows 180.
   */
  public final ImageItem createPictureItem() {
    ImageItem imageItem;
    (imageItem = new ImageItem(this, null)).maxWidth = getContentWidth() * 3 / 4;
    return imageItem;
  }
  
  /**
   * Direction picks the sender: 2 uses the empty-string sender with the own image, 1 uses the
   * contact's short name and avatar, and 0 uses the system marker. A stored picture is decoded
   * only while the screen is shown; otherwise its item is added empty and reloadImages fills it
   * later.
   */
  public final void appendMessage(ChatMessage message) {
    int color = -1;
    if (message.isHighlighted())
      color = ColorScheme.FLAGGED_COLOR; 
    ChatMessage chatMessage = null;
    if (message.direction == 2) {
      chatMessage = addMessageWithOptions("", message.text, color, this.chatSession.getImage(), this.chatSession
          .getSelf(), message.id, message.time, message.status);
    } else if (message.direction == 1) {
      chatMessage = addMessageWithOptions(this.chatSession.getChat().getShortName(), message.text, color, this.chatSession
          .getChat().getAvatar(), this.chatSession.getChat(), message.id, message.time, message.status);
    } else if (message.direction == 0) {
      chatMessage = addMessageWithOptions(SYSTEM_SENDER, message.text, -1, null, null, message.id, message.time, message.status);
    } 
    chatMessage.extra = message.extra;
    chatMessage.imageRef = message.imageRef;
    String imageRef;
    byte[] imageData;
    if (!StringUtils.isEmpty(imageRef = message.imageRef) && (imageData = RecordStorage.load(imageRef)) != null) {
      ImageItem imageItem;
      (imageItem = createPictureItem()).setTag(imageRef);
      if (isOnScreen())
        imageItem.setImage(ImageDecoder.decode(imageData)); 
      addScreenItem(imageItem);
    } 
  }
  
  /**
   * Drops the decoded images of tagged items; the tag keeps the record key, so reloadImages can
   * decode them again on restore.
   */
  private void clearImages() {
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        Object item;
        ImageItem imageItem;
        if ((item = items.elementAt(i)) instanceof ImageItem && 
          !StringUtils.isEmpty((imageItem = (ImageItem) item).getTag())) {
          imageItem.setImage(null);
        } 
      } 
    } 
  }
  
  private void reloadImages() {
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        Object item;
        ImageItem imageItem;
        byte[] imageData;
        if ((item = items.elementAt(i)) instanceof ImageItem && 
          !StringUtils.isEmpty((imageItem = (ImageItem) item).getTag()) && 
          (imageData = RecordStorage.load(imageItem.getTag())) != null) {
          imageItem.setImage(ImageDecoder.decode(imageData));
        } 
      } 
    } 
  }
  
  /**
   * Uses color 0, no id, the current time and status -1, so createMessage picks the time and
   * status itself.
   */
  public final ChatMessage addMessage(Object sender, String text, Image icon, Contact contact) {
    return addMessageWithOptions(sender, text, 0, icon, contact, null, 0L, (byte) -1);
  }
  
  /**
   * A trailing NUL forces the marked color. For each sender kind, a color of 0 or below is
   * replaced by that kind's default.
   */
  public final ChatMessage addMessageWithOptions(Object sender, String text, int color, Image icon, Contact contact, String messageId, long time, byte status) {
    if (text != null && text.endsWith("\000"))
      color = ColorScheme.MARKED_COLOR; 
    boolean outgoing = false;
    int textColor = color;
    String prefix = "";
    if (sender != null) {
      if (sender == SYSTEM_SENDER) {
        if (color < 0 || color == 0)
          textColor = 34816; 
        prefix = "";
      } else if (sender == "") {
        if (color < 0 || color == 0)
          textColor = 0; 
        prefix = !StringUtils.isEmpty(this.senderName) ? this.senderName : 
          Localizer.translate("Me");
        outgoing = true;
      } else if (sender instanceof String) {
        if (color < 0 || color == 0)
          textColor = 3368703; 
        prefix = (String) sender;
      } else {
        if (color < 0 || color == 0)
          textColor = 3368703; 
        prefix = ARROW;
      } 
    } 
    ChatMessage chatMessage = createMessage(this, prefix, text, textColor, icon, contact, outgoing, messageId, time, status);
    String line = new StringBuffer().append(prefix).append(text).toString();
    TextInputBox textInputBox;
    // An open write dialog gets the same line as plain text, prefix included.
    if ((textInputBox = this.inputBox) != null)
      textInputBox.appendLine(line); 
    if (sender != null && sender != SYSTEM_SENDER)
      markHasMessages(); 
    return chatMessage;
  }
  
  /**
   * Resets the icon of every message group that has a sender to that sender's current avatar.
   */
  public final void refreshAvatars() {
    setRepaintEnabled(false);
    synchronized (items) {
      for (int i = 0; i < items.size(); i++) {
        Component component;
        Object data = (component = (Component) items.elementAt(i)).getData();
        Contact sender;
        if (component instanceof FormGroup && data instanceof ChatMessage && (
          sender = ((ChatMessage) data).sender) != null)
          ((FormGroup) component).setIcon(sender.getAvatar()); 
      } 
    } 
    setRepaintEnabled(true);
  }
  
  private static boolean isPendingItem(Component component) {
    if (component instanceof FormGroup && 
      component.getData() instanceof PendingTransfer)
      return true; 
    return false;
  }
  
  /**
   * With activeOnly false any transfer line counts; with true only those whose transfer reports
   * itself active.
   */
  private boolean hasTransferInProgress(boolean activeOnly) {
    synchronized (items) {
      for (int i = items.size() - 1; i >= 0; i--) {
        Component component = (Component) items.elementAt(i);
        if (isPendingItem(component) && (
          !activeOnly || ((PendingTransfer) component.getData()).isActive()))
          return true; 
      } 
      return false;
    } 
  }
  
  /**
   * Exceptions while releasing messages are logged, so the superclass release always runs.
   */
  public final void releaseMessages() {
    try {
      synchronized (items) {
        for (int i = 0; i < items.size(); i++) {
          Object data;
          if ((data = ((Component) items.elementAt(i)).getData()) instanceof ChatMessage)
            ((ChatMessage) data).release(); 
        } 
      } 
    } catch (Exception exception) {
      MORANGE.log(
          new StringBuffer().append("VC.RA: ").append(exception).toString());
    } 
    super.releaseMessages();
  }
  
  private void closeRoomIfAny() {
    Object room;
    if ((room = this.chatSession.getChat().getRawValue()) instanceof ChatRoom)
      ((ChatRoom) room).leave(); 
  }
  
  /**
   * Leaves the room if there is one, cancels every transfer line, closes the session, then clears
   * chatSession before going back; later calls must handle a null session.
   */
  private void endChatSession() {
    closeRoomIfAny();
    synchronized (items) {
      for (int i = items.size() - 1; i >= 0; i--) {
        Component component;
        if (isPendingItem(component = (Component) items.elementAt(i)))
          ((PendingTransfer) component.getData()).cancel(); 
      } 
    } 
    closeSession();
    this.chatSession = null;
    super.handleBackKey();
  }
  
  /**
   * The menu is hidden first. End Chat asks for confirmation while a transfer is active or the
   * chat is a room, and otherwise ends the chat at once.
   */
  public final boolean handleCommand(Command command, Displayable displayable) {
    boolean handled = false;
    hideMenu();
    if (command == writeCommand) {
      showWriteDialog();
      handled = true;
    } else if (command == endChatCommand) {
      if (hasTransferInProgress(true)) {
        this.yesCommand.tag = endChatCommand;
        Vector vector;
        (vector = new Vector()).addElement(this.yesCommand);
        vector.addElement(this.noCommand);
        showDialog(new StringBuffer()
            .append(Localizer.translate("You have unfinished file transfer.")).append("\n")
            .append(Localizer.translate("Confirm to exit?")).toString(), null, vector, 0);
      } else if (this.chatSession.getChat().getRawValue() instanceof ChatRoom) {
        this.yesCommand.tag = endChatCommand;
        Vector vector;
        (vector = new Vector()).addElement(this.yesCommand);
        vector.addElement(this.noCommand);
        showDialog(new StringBuffer().append(Localizer.translate("End Chat")).append("?")
            .toString(), null, vector, 0);
      } else {
        endChatSession();
      } 
      handled = true;
    } else if (command == smileysCommand) {
      ItemFactory.showSmileys(this);
      handled = true;
    } else if (command == commonPhrasesCommand) {
      ChatPhrases.show(this);
      handled = true;
    } else if (command == pictureCommand) {
      this.pendingMediaType = 1;
      CameraCapture.capture(this);
      handled = true;
    } else if (command == fileCommand) {
      this.pendingMediaType = 2;
      ChatRoom chatRoom;
      if ((chatRoom = getChatRoom()) != null && chatRoom.usesRoomFiles()) {
        FriendsManager.getInstance();
        FriendsManager.browseFiles(chatRoom);
      } else {
        FileManagerLoader.getFileManager().browse(this, null, 0);
      } 
      handled = true;
    } else if (command == pingCommand) {
      this.chatSession.sendPing();
      handled = true;
    } else if (command == jumpToBottomCommand) {
      scrollToBottom();
      handled = true;
    } else if (command == historyCommand) {
      // Rooms open history by room id; plain contacts with no raw value open it with account type,
      // account id and friend id, each URL-encoded; other chats open nothing.
      ChatController chatController;
      if ((chatController = this.chatSession) != null) {
        Contact contact;
        if ((contact = chatController.getChat()) != null && 
          contact.getRawValue() instanceof ChatRoom) {
          Screen.openUri(new StringBuffer()
              .append("moapp:mochat:ShowHistory?friendId=")
              .append(((ChatRoom) contact.getRawValue()).getId()).toString());
        } else if (contact != null && contact.getRawValue() == null) {
          Screen.openUri(new StringBuffer()
              .append("moapp:moim:ShowHistory?myAccountType=").append(StringUtils.urlEncode(
                String.valueOf(
                  chatController.getChat().getAccount().profile
                  .getType((byte) 0))))
              .append("&myAccountId=")
              .append(StringUtils.urlEncode(
                chatController.getChat().getAccount().profile.getId((byte) 0)))
              .append("&friendAccountId=")
              .append(
                StringUtils.urlEncode(chatController.getChat().getAccountId((byte) 0)))
              .toString());
        } 
      } 
      handled = true;
    } else if (command == this.profileCommand) {
      ChatController chatController;
      if ((chatController = this.chatSession) != null && chatController
        .getChat() != null) {
        FriendsList.getInstance();
        FriendsList.showFriendDetails(chatController.getChat());
      } 
      handled = true;
    } else {
      if (command == this.yesCommand) {
        if (this.yesCommand.tag == endChatCommand)
          endChatSession(); 
        return handled;
      } 
      if (command == goBackCommand) {
        leaveScreen();
        return handled;
      } 
      if (command == endChatDialogCommand) {
        endChatSession();
        return handled;
      } 
      if (command == cameraSettingsCommand) {
        MORANGE.instance.handleAction("$:CAMERA_RESOLUTION");
        return handled;
      } 
      // Tagged commands count only for pending chats with a String tag. A "mochatroom:SendPicture"
      // tag also starts the camera, and every such tag is passed to applyTitle.
      if (!(command instanceof ActionCommand) || 
        this.chatSession == null || 
        this.chatSession.getChat() == null || 
        !this.chatSession.getChat().isPending() || 
        !(((ActionCommand) command).tag instanceof String))
        return handled; 
      String tag;
      if (StringUtils.startsWith(tag = (String) ((ActionCommand) command).tag, "mochatroom:SendPicture")) {
        this.pendingMediaType = 1;
        CameraCapture.capture(this);
      } 
      FriendsManager.getInstance();
      FriendsManager.applyTitle(this.chatSession.getChat().getRawValue(), tag);
      handled = true;
    } 
    return handled;
  }
  
  /**
   * Refuses with a message when the chat's account is offline. Otherwise it opens a multiline
   * input box titled with the contact's name and sends typing state 1.
   */
  public final void showWriteDialog() {
    if (this.chatSession != null && this.chatSession
      .getChat() != null && this.chatSession
      .getChat().getAccount() != null && !this.chatSession
      .getChat().getAccount().isOnline()) {
      showMessage(Localizer.translate("You are offline."), 1);
      return;
    } 
    (this.inputBox = new TextInputBox(new StringBuffer()
        .append(Localizer.translate("Write to")).append(" ").append(this.chatSession
          .getChat().getDisplayName()).toString(), 
        null, 500).setMultiline(true)).setListener(this);
    this.chatSession.sendTyping((byte) 1);
  }
  
  /**
   * Both submenus are cleared and rebuilt on each call, so each entry reflects the chat's current
   * pending state and the features reported by supportsFeature. End Chat is offered only when
   * messages, transfers or a pending chat exist.
   */
  public final void addCommands(Vector commands) {
    sendMenu.clear();
    viewMenu.clear();
    if (CameraCapture.isSupported() && !this.chatSession.getChat().isPending() && 
      this.chatSession.getChat().supportsFeature(4))
      sendMenu.add(pictureCommand); 
    if (FileManagerLoader.isSupported() && !this.chatSession.getChat().isPending() && 
      this.chatSession.getChat().supportsFeature(8))
      sendMenu.add(fileCommand); 
    if (!this.chatSession.getChat().isPending() && 
      this.chatSession.getChat().supportsFeature(256))
      addMenuCommand(commands, pingCommand); 
    if (!this.chatSession.getChat().isPending() && 
      this.chatSession.getChat().supportsFeature(4096))
      viewMenu.add(historyCommand); 
    addMenuCommand(commands, backCommand);
    if (!isAtBottom())
      addMenuCommand(commands, jumpToBottomCommand); 
    if (hasPendingTransfer() || this.chatSession.getChat().isPending())
      addMenuCommand(commands, endChatCommand); 
    if (MORANGE.platform == null) {
      addMenuCommand(commands, writeCommand);
      sendMenu.add(smileysCommand);
    } 
    if (ChatPhrases.isAvailable())
      sendMenu.add(commonPhrasesCommand); 
    addMenuCommand(commands, separatorBeforeSend);
    // Profile goes into View for plain contacts, or whenever no outside commands are set.
    if (this.chatSession.getChat().getRawValue() == null || this.menuItems
      .isEmpty())
      viewMenu.add(this.profileCommand); 
    synchronized (this.menuItems) {
      for (int i = 0; i < this.menuItems.size(); i++)
        addMenuCommand(commands, (Command) this.menuItems.elementAt(i)); 
    } 
    if (sendMenu.hasItems())
      addMenuCommand(commands, sendMenu); 
    if (viewMenu.hasItems())
      addMenuCommand(commands, viewMenu); 
  }
  
  /**
   * Ignores null input. Shrinking has no limit (-1) for plain contacts and 65535 for other chats,
   * but anything still over 65535 bytes is refused with a dialog offering camera settings; 70000
   * bytes after shrinking would be refused.
   */
  public final void sendPicture(byte[] data, Image image, String name) {
    if (data == null || image == null)
      return; 
    LocalFile localFile = new LocalFile(data);
    FileNames.shrink(localFile, (this.chatSession
        .getChat().getRawValue() == null) ? -1 : 65535);
    if ((data = localFile.data)
      .length > 65535) {
      Vector vector;
      (vector = new Vector()).addElement(cameraSettingsCommand);
      vector.addElement(ActionCommand.CLOSE);
      showDialog(Localizer.translate("Picture is too big. Please change camera setting."), null, vector, 0);
      return;
    } 
    ChatController chatController = this.chatSession;
    new StringBuffer().append(FileNames.newName()).append(".").append(NameGenerator.next()).toString();
    chatController.sendPicture(data, image);
  }
  
  public final boolean isAvailable() {
    return false;
  }
  
  public final void onPictureReceived(LocalFile file) {
    ChatController chatController;
    if ((chatController = this.chatSession) == null)
      return; 
    // The decoded image is sent only when both data and icon exist and the data is at most 65535
    // bytes.
    if (this.pendingMediaType == 1) {
      FileNames.shrink(file, (this.chatSession
          .getChat().getRawValue() == null) ? -1 : 65535);
      Image image = ImageDecoder.decode(file.data);
      if (file.data != null && file.icon != null) {
        if (file.data.length > 65535) {
          showMessage(Localizer.translate("Picture is too big."), 1);
          return;
        } 
        chatController.sendPicture(file.data, image);
      } 
    } else if (this.pendingMediaType == 2) {
      chatController.sendFile(file.data, file.name);
    } 
  }
  
  public final byte[] loadData(int start, int length, Object source, int[] result) {
    return null;
  }
  
  private ChatRoom getChatRoom() {
    ChatController chatController;
    if ((chatController = this.chatSession) == null)
      return null; 
    Contact contact;
    if ((contact = chatController.getChat()) == null)
      return null; 
    Object room;
    if (!((room = contact.getRawValue()) instanceof ChatRoom))
      return null; 
    return (ChatRoom) room;
  }
  
  public final void onFileStart(LocalFile file) {}
  
  public final void onFileProgress(String name, String path, byte state) {}
  
  public final byte onFileTransfer(String name, String path, String type, int offset, int length, byte[] chunk, Object source) {
    return 0;
  }
  
  /**
   * FIRE opens the write dialog only without a platform and only when hasBlockingItem holds; every
   * other key goes to the superclass.
   */
  public final boolean handleKey(int keyCode) {
    if (keyToAction(keyCode) == Canvas.FIRE && 
      hasBlockingItem() && MORANGE.platform == null) {
      showWriteDialog();
      return true;
    } 
    return super.handleKey(keyCode);
  }
  
  /**
   * The write-dialog state is cleared and typing state 2 sent even when the text is empty. The
   * local echo is created first, so its id can go to the server with the text and later receipts
   * can find it in updateStatus.
   */
  public final void sendText(String text, Object param) {
    if (this.inputBox != null) {
      this.inputBox = null;
      this.chatSession.sendTyping((byte) 2);
    } 
    if (StringUtils.isEmpty(text))
      return; 
    markHasMessages();
    ChatMessage chatMessage = addMessage("", text, this.chatSession
        .getImage(), this.chatSession.getSelf());
    this.chatSession.sendToServer(text, chatMessage.id, 
        chatMessage);
    super.scrollToBottom();
  }
  
  /**
   * Only the first selected phrase is sent; an empty selection sends nothing.
   */
  public final void onResult(Vector selection) {
    if (selection.isEmpty())
      return; 
    sendText(((ItemFactory) selection.elementAt(0)).text, null);
  }
  
  public final boolean supportsScroll() {
    return true;
  }
  
  public final void paint(Graphics graphics) {
    super.paint(graphics);
    if (isOnScreen() && isTypingVisible()) {
      int x = 0;
      // At the bottom of the list the typing line sits above the bar, the soft keys and the input
      // field. When scrolled up, it is drawn at the very bottom over a background fill: with a 320
      // pixel screen, 20 pixel soft keys and a 14 pixel font, y is 286.
      int y = screenHeight - getBottomBarHeight() - Layout.getSoftKeyHeight() - typingFont.getHeight() - this.inputField.getHeight() - 1;
      if (!super.isAtBottom()) {
        y = screenHeight - typingFont.getHeight() - Layout.getSoftKeyHeight();
        graphics.setColor(getBackgroundColor());
        graphics.fillRect(0, y, screenWidth, typingFont.getHeight());
      } 
      graphics.setColor(11184810);
      graphics.setFont(typingFont);
      if (Component.rightToLeft)
        x = screenWidth - this.typingTextWidth; 
      graphics.drawString(this.typingText, x, y, 0);
    } 
  }
  
  /**
   * With typingStartTime at 0 the elapsed time is the whole clock value, so the line counts as
   * hidden.
   */
  public final boolean isTypingVisible() {
    return (System.currentTimeMillis() - this.typingStartTime < 
      TYPING_TIMEOUT) ? true : 
      false;
  }
  
  /**
   * Registering with the ticker starts the timeout; false resets the start to 0 and unregisters
   * the screen.
   */
  public final void setTyping(boolean typing) {
    this.typingStartTime = typing ? System.currentTimeMillis() : 0L;
    if (typing) {
      typingTicker.register(this);
    } else {
      typingTicker.unregister(this);
    } 
  }
  
  public final int getBottomBarHeight() {
    return (MORANGE.platform != null) ? 
      MORANGE.platform.getBarHeight() : 
      0;
  }
  
  /**
   * Applies only to the text-field input. Here -32768 marks the field as off screen; it is pinned
   * above the soft keys only while the bottom spacer ends inside the viewport, for example ending
   * at 250 with a 300 pixel viewport.
   */
  public final void layoutItems() {
    super.layoutItems();
    if (this.inputField instanceof StyledTextField) {
      int wasHidden = (this.inputField.x == -32768) ? 1 : 0;
      // the input field is only placed when the list ends above the visible area's bottom
      if (this.bottomSpacer.y + this.bottomSpacer.getHeight() < Screen.getViewportHeight()) {
        this.inputField.setPosition((short) 0, 
            (short) (screenHeight - this.inputField.getHeight() - Layout.getSoftKeyHeight() - 2));
      } else {
        this.inputField.setPosition((short) -32768, (short) -32768);
      } 
      // Lays out again only when the hidden state changed, so a stable layout does not loop.
      if (((this.inputField.x == -32768) ? 1 : 0) != wasHidden)
        relayout(); 
    } 
  }
  
  public final int getBackgroundColor() {
    return 16777215;
  }
  
  public final boolean hasSoftKeys() {
    return false;
  }
  
  public final void onRestore() {
    // Read before super.onRestore runs. The scroll offset is carried over when the previous view
    // was also a chat screen, then images dropped by leaveScreen are decoded again.
    BaseView previous = BrowserController.previous;
    super.onRestore();
    if (previous instanceof ChatScreen)
      super.scrollOffset = previous.scrollOffset; 
    reloadImages();
  }
  
  /**
   * These accessors let the anonymous listeners compare the chosen command by identity.
   */
  public static ActionCommand getBroadcastCommand() {
    return broadcastCommand;
  }
  
  public static ActionCommand getResendCommand() {
    return resendCommand;
  }
  
  public static ActionCommand getPhoneWriteCommand() {
    return phoneWriteCommand;
  }
  
  public static ActionCommand getCopyCommand() {
    return copyCommand;
  }
  
  public static ActionCommand getOpenUrlCommand() {
    return openUrlCommand;
  }
  
  public static ActionCommand getSaveImageCommand() {
    return saveImageCommand;
  }
  
  public static void saveImageFrom(ChatScreen screen, String imageRef) {
    screen.saveImageFile(imageRef);
  }
}

package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of Components with a title, focus, keys, touch, commands and menus; also the registry
 * of the link handlers that openUrl hands each scheme to.
 */
public class Screen extends BaseView implements CommandListener {

	public static final Command backCommand = new ActionCommand("Back", Command.BACK, 900);
	public static final Command exitCommand = new ActionCommand("Exit", Command.EXIT, 1000);
	public static final Command dialogCancelCommand = new ActionCommand("Cancel", Command.CANCEL, 1000);

	/** The screen whose touch scrolling runs. */
	public static Screen activeCanvas;

	private static final Hashtable handlers = new Hashtable();

	public Vector items = new Vector();
	public Vector commands;
	public Vector stack = new Vector();
	public Vector markerItems = new Vector();
	public String title;
	public String subtitle;
	public Image icon;
	public int focusIndex = -1;
	public int width;
	public int height;
	public int backgroundColor = 0xFFFFFF;
	public int stateFlags;
	public boolean showPtr;
	public boolean home;
	public boolean autoScroll;
	public boolean showHeader = true;
	public boolean parsing;
	public String baseUrl;
	public String pageUrl;
	public String formName;
	public String pageKey;
	public int defaultIndex = -1;
	public int selectedIndex = -1;
	public CommandListener listener;
	public Component softMenu;
	public ScriptRunner scriptRunner;

	private int repaintLocks;
	private boolean layoutValid;
	private int contentHeight;
	private final FlingScroller scroller = new FlingScroller();

	public Screen() {
		this(null, null, false);
	}

	public Screen(String title, Image icon, boolean home) {
		this.title = title;
		this.icon = icon;
		this.home = home;
		scroller.setCanvas(this);
	}

	///**** links ****///

	public static void register(String scheme, Object handler) {
		handlers.put(scheme, handler);
	}

	public static void registerUrlHandler(String scheme, UrlHandler handler) {
		handlers.put(scheme, handler);
	}

	public static Object find(String url) {
		return handlers.get(scheme(url));
	}

	public static void remove(String url) {
		handlers.remove(scheme(url));
	}

	private static String scheme(String url) {
		int i = url == null ? -1 : url.indexOf(':');
		return i < 0 ? StringUtils.nonNull(url) : url.substring(0, i);
	}

	/** Opens a link: a registered handler, a screen registered by its key, a server page or the platform. */
	public static boolean openUrl(String url) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		MORANGE.log("S.OU: " + url);
		Object handler = handlers.get(scheme(url));
		if (handler instanceof EventHandler && ((EventHandler) handler).handleAction(url)) {
			return true;
		}
		if (handler instanceof UrlHandler && ((UrlHandler) handler).handleUrl(url)) {
			return true;
		}
		if (Event.open(url)) {
			return true;
		}
		if (StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://")) {
			return MORANGE.openUrl(url);
		}
		Browser.getInstance().navigate(url);
		return true;
	}

	public static boolean openUri(String url) {
		return openUrl(url);
	}

	public static boolean openExternal(String url) {
		return openUrl(url);
	}

	///**** items ****///

	public Component addItem(Component item) {
		synchronized (items) {
			items.addElement(item);
			item.screen = this;
		}
		relayout();
		return item;
	}

	public Component addScreenItem(Component item) {
		return addItem(item);
	}

	public void insertItem(Component item, int index) {
		synchronized (items) {
			if (index < 0 || index > items.size()) {
				index = items.size();
			}
			items.insertElementAt(item, index);
			item.screen = this;
		}
		relayout();
	}

	/** Inserts after the last item whose sort key is not greater than the item's own. */
	public void insertItem(Component item, boolean atEnd) {
		synchronized (items) {
			int i = items.size();
			if (!atEnd) {
				while (i > 0 && ((Component) items.elementAt(i - 1)).sortKey > item.sortKey) {
					i--;
				}
			}
			insertItem(item, i);
		}
	}

	public void removeItem(Component item) {
		synchronized (items) {
			items.removeElement(item);
		}
		relayout();
	}

	public void clearContent() {
		stateFlags = 0;
		relayout();
	}

	public Component findComponent(String key) {
		if (StringUtils.isEmpty(key)) {
			return null;
		}
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Component c = (Component) items.elementAt(i);
				if (key.equals(c.getKey()) || key.equals(c.getTag())) {
					return c;
				}
			}
		}
		return null;
	}

	public void syncItems() {
		if (!layoutValid) {
			layoutItems();
		}
	}

	public void resetState() {
		focusIndex = -1;
		scrollOffset = 0;
		stateFlags = 0;
		onReset();
	}

	public void releaseMessages() {
		relayout();
	}

	public void dispose() {
		synchronized (items) {
			items.removeAllElements();
		}
		commands = null;
		focusIndex = -1;
		relayout();
	}

	///**** commands and menus ****///

	/** Adds the screen's own commands to the menu. */
	public void addCommands(Vector commands) {
	}

	/** Adds a command to a menu vector, in the order of its priority. */
	public void addCommand(Vector menu, Command command) {
		if (command == null || menu.contains(command)) {
			return;
		}
		int p = priority(command);
		int i = menu.size();
		while (i > 0 && priority((Command) menu.elementAt(i - 1)) > p) {
			i--;
		}
		menu.insertElementAt(command, i);
	}

	private static int priority(Command c) {
		return c instanceof ActionCommand ? ((ActionCommand) c).priority : c.getPriority();
	}

	public void appendCommands(Vector menu, Command command) {
		addCommand(menu, command);
	}

	public void addMenuCommand(Vector menu, Command command) {
		addCommand(menu, command);
	}

	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	/** The menu of this screen: the server's commands, the screen's own and Back or Exit. */
	public Vector buildMenu() {
		Vector menu = new Vector();
		if (commands != null) {
			for (int i = 0; i < commands.size(); i++) {
				addCommand(menu, (Command) commands.elementAt(i));
			}
		}
		addCommands(menu);
		addCommand(menu, previous != null ? backCommand : exitCommand);
		menu.addElement(dialogCancelCommand);
		return menu;
	}

	public void commandAction(Command c, Displayable d) {
		if (c instanceof ActionCommand && ((ActionCommand) c).hasItems()) {
			Vector items = ((ActionCommand) c).items, sub = new Vector();
			for (int i = 0; i < items.size(); i++) {
				sub.addElement(items.elementAt(i));
			}
			sub.addElement(dialogCancelCommand); // a way back from the submenu
			showMenu("", this, sub, 0);
			return;
		}
		if (!handleCommand(c, d) && listener != null && listener != this) {
			listener.commandAction(c, d);
		}
	}

	public boolean handleCommand(Command command, Displayable displayable) {
		if (command == backCommand) {
			handleBackKey();
			return true;
		}
		if (command == exitCommand) {
			MORANGE.instance.destroyApp(true);
			return true;
		}
		if (command instanceof ActionCommand) {
			Object tag = ((ActionCommand) command).tag;
			if (tag instanceof String && !"-".equals(command.getLabel())) {
				return openUrl((String) tag);
			}
		}
		return false;
	}

	public void showDialog(String text, CommandListener listener, Vector commands, int selected) {
		showMenu(text, listener == null ? this : listener, commands, selected);
	}

	public void alert(String text, CommandListener listener, Vector commands, int selected) {
		showDialog(text, listener, commands, selected);
	}

	/** Asks to confirm; Yes hands the screen an ActionCommand of type 2 that targets the command. */
	public void alert(String text, int flags, Command target) {
		Vector v = new Vector();
		ActionCommand yes = new ActionCommand(2, "Yes", Command.OK, 1, null);
		yes.target = target;
		v.addElement(yes);
		v.addElement(new ActionCommand(0, "No", Command.CANCEL, 2, null));
		showDialog(text, this, v, 0);
	}

	public void showToast(String text, int mode) {
		showMessage(text, mode);
	}

	public void hideMenu() {
		if (MORANGE.instance.display.getCurrent() != BaseView.instance.canvas && isActive()) {
			MORANGE.instance.display.setCurrent(BaseView.instance.canvas);
		}
	}

	public void showProgress(String text, Session session) {
		showProgress(text);
	}

	public String getLeftSoftLabel() {
		return null;
	}

	/** The left soft key's own action; false leaves it to open the menu. */
	public boolean handleLeftSoftKey() {
		return false;
	}

	public String backLabel() {
		return Localizer.translate(previous != null ? "Back" : "Exit");
	}

	public boolean onBack() {
		handleBackKey();
		return true;
	}

	public void setContent(Vector commands, CommandListener listener, boolean home) {
		this.home = home;
		if (commands != null) {
			this.commands = commands;
		}
		if (listener != null) {
			setCommandListener(listener);
		}
	}

	///**** item actions ****///

	public boolean followItem(Component item) {
		return handleCommand(item);
	}

	public boolean handleCommand(Component item) {
		onItemSelected(item);
		return true;
	}

	public void onItemSelected(Component item) {
		handleItem(item);
	}

	/** Opens the item's link, if it has one. */
	public boolean tryFollow(Component item) {
		String url = item.getUrl();
		if (!StringUtils.isEmpty(url) && !(item instanceof Request)) {
			return openUrl(url);
		}
		return false;
	}

	public boolean handleItem(Component item) {
		item.activate();
		return true;
	}

	/** A text field ended its editing. */
	public void onSubmit(Component item) {
		onComposeAction(item);
	}

	public void onComposeAction(Component item) {
	}

	///**** titles ****///

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	public void setTitle(String title, Image icon) {
		this.icon = icon;
		setTitle(title);
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
		repaint();
	}

	/** Shows the anchor that follows '#' in a link: the marker item with that key. */
	public void reindex(String url) {
		String anchor = url.substring(url.indexOf('#') + 1);
		syncItems();
		for (int i = 0; i < markerItems.size(); i++) {
			Marker m = (Marker) markerItems.elementAt(i);
			if (anchor.equals(m.getKey())) {
				m.setActive(true);
				setFocus(m);
			}
		}
	}

	public void setPageKey(String key) {
		this.pageKey = key;
	}

	public String getPath() {
		return StringUtils.orDefault(pageUrl, pageKey);
	}

	public String resolveUrl(String url) {
		return BrowserController.resolve(baseUrl, url);
	}

	public boolean isInline() {
		return false;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean isCacheable() {
		return false;
	}

	public boolean allowsBack() {
		return true;
	}

	///**** painting ****///

	public void setRepaintEnabled(boolean enabled) {
		repaintLocks += enabled ? -1 : 1;
		if (repaintLocks < 0) {
			repaintLocks = 0;
		}
		if (repaintLocks == 0) {
			relayout();
		}
	}

	public void setBusy(boolean enabled) {
		setRepaintEnabled(enabled);
	}

	public void setUpdating(boolean enabled) {
		setRepaintEnabled(enabled);
	}

	public void setUpdatesEnabled(boolean enabled) {
		setRepaintEnabled(enabled);
	}

	public void setPaintEnabled(boolean enabled) {
		setRepaintEnabled(enabled);
	}

	public void setLoading(boolean enabled) {
		setRepaintEnabled(enabled);
	}

	public void setActive(boolean active) {
		setRepaintEnabled(active);
	}

	public void requestRepaint() {
		if (repaintLocks == 0 && isActive()) {
			repaint();
		}
	}

	public void redraw() {
		requestRepaint();
	}

	public void refreshDisplay() {
		requestRepaint();
	}

	public void refreshView() {
		relayout();
	}

	public void relayout() {
		layoutValid = false;
		requestRepaint();
	}

	public void invalidateLayout() {
		relayout();
	}

	public void refreshLayout() {
		relayout();
	}

	public void flushDisplay() {
		requestRepaint();
	}

	public void updateView(boolean layout, boolean scroll) {
		if (layout) {
			relayout();
		}
		if (scroll && autoScroll) {
			scrollToBottom();
		}
	}

	public void invalidate() {
		relayout();
	}

	/** Refreshes the texts and the layout of the screen. */
	public void refresh() {
		onRefresh();
	}

	public void onRefresh() {
		layoutValid = false;
		repaint();
	}

	public int titleHeight() {
		return showHeader && !StringUtils.isEmpty(getTitle()) ? Images.fontHeight + 6 : 0;
	}

	public int getContentWidth() {
		return screenWidth - scrollbarWidth();
	}

	public static int getViewportHeight() {
		return screenHeight - Softkeys.getHeight();
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int scrollbarWidth() {
		return 4;
	}

	private int viewHeight() {
		return screenHeight - titleHeight() - Softkeys.getHeight() - getButtonBarHeight();
	}

	public boolean hasSoftKeys() {
		return true;
	}

	public boolean supportsScroll() {
		return true;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/** Places the visible items one below the other. */
	public void layoutItems() {
		int y = 0;
		int w = getContentWidth();
		width = screenWidth;
		height = screenHeight;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Component c = (Component) items.elementAt(i);
				if (!c.visible) {
					c.setPosition((short) -32768, (short) -32768);
					continue;
				}
				y += placeBefore(c, y);
				c.layout(Images.font, (short) w, 0, (short) y, 0, (short) w, null);
				y += c.height;
			}
			restoreFocus(focusIndex); // the focused entry may have left the list
		}
		contentHeight = y;
		layoutValid = true;
		scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - viewHeight()));
	}

	public final void draw(Graphics g) {
		if (!layoutValid) {
			layoutItems();
		}
		paint(g);
	}

	public void paint(Graphics g) {
		g.setColor(getBackgroundColor());
		g.fillRect(0, 0, screenWidth, screenHeight);
		paintPage(g);
		int th = titleHeight();
		if (th > 0) {
			g.setColor(0x2266AA);
			g.fillRect(0, 0, screenWidth, th);
			g.setColor(0xFFFFFF);
			g.setFont(Images.font);
			String t = getTitle();
			if (!StringUtils.isEmpty(subtitle)) {
				t = t + " - " + subtitle;
			}
			g.drawString(t, 3, 3, Graphics.TOP | Graphics.LEFT);
		}
		int vh = viewHeight();
		if (contentHeight > vh && vh > 0) {
			int bar = Math.max(8, vh * vh / contentHeight);
			int pos = th + (vh - bar) * scrollOffset / Math.max(1, contentHeight - vh);
			g.setColor(0x999999);
			g.fillRect(screenWidth - scrollbarWidth(), pos, scrollbarWidth(), bar);
		}
		paintButtonBar(g);
	}

	/** Paints the items that lie in the visible area. */
	public void paintPage(Graphics g) {
		int top = titleHeight();
		int vh = viewHeight();
		g.setClip(0, top, screenWidth, vh);
		Component focused = getCurrent();
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Component c = (Component) items.elementAt(i);
				int y = c.y - scrollOffset + top;
				if (c.visible && c.x != -32768 && y + c.height > top && y < top + vh) {
					c.paint(g, c.x, y, c.height, 0, c == focused);
				}
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public void paintButtonBar(Graphics g) {
	}

	/** The room a screen takes before an item, at y, for what it draws there itself. */
	protected int placeBefore(Component item, int y) {
		return 0;
	}

	///**** focus and scrolling ****///

	public Component getCurrent() {
		synchronized (items) {
			return focusIndex >= 0 && focusIndex < items.size() ? (Component) items.elementAt(focusIndex) : null;
		}
	}

	public void setFocus(Component item) {
		int i = items.indexOf(item);
		if (i >= 0) {
			focusIndex = i;
			scrollTo(item);
			requestRepaint();
		}
	}

	public int getSelectedIndex() {
		return focusIndex;
	}

	public void setSelectedIndex(int index) {
		focusIndex = index;
		requestRepaint();
	}

	public void restoreFocus(int index) {
		focusIndex = Math.min(index, items.size() - 1);
	}

	public boolean isItemVisible(int index) {
		return index >= 0 && index < items.size() && isItemVisible((Component) items.elementAt(index));
	}

	public boolean isItemVisible(Component c) {
		syncItems();
		return c != null && c.visible && c.y + c.height > scrollOffset && c.y < scrollOffset + viewHeight();
	}

	public boolean isAtBottom() {
		syncItems();
		return scrollOffset >= contentHeight - viewHeight();
	}

	public void scrollToBottom() {
		syncItems();
		setScrollOffset(contentHeight - viewHeight());
	}

	public void setScrollOffset(int offset) {
		scrollOffset = Math.max(0, Math.min(offset, contentHeight - viewHeight()));
		requestRepaint();
	}

	private void scrollTo(Component c) {
		syncItems();
		if (c.y < scrollOffset) {
			setScrollOffset(c.y);
		} else if (c.y + c.height > scrollOffset + viewHeight()) {
			setScrollOffset(c.y + c.height - viewHeight());
		}
	}

	/** Moves the focus to the next focusable item in a direction, or scrolls when there is none in view. */
	private void moveFocus(int dir) {
		syncItems();
		synchronized (items) {
			for (int i = focusIndex + dir; i >= 0 && i < items.size(); i += dir) {
				Component c = (Component) items.elementAt(i);
				if (c.visible && c.isFocusable() && c.x != -32768) {
					if (c.y > scrollOffset + viewHeight() * 2 || c.y + c.height < scrollOffset - viewHeight()) {
						break;
					}
					focusIndex = i;
					scrollTo(c);
					return;
				}
			}
		}
		setScrollOffset(scrollOffset + dir * viewHeight() / 3);
	}

	///**** keys and touch ****///

	public int keyToAction(int keyCode) {
		try {
			return BaseView.instance.canvas.getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	public int translateKey(int keyCode) {
		return keyToAction(keyCode);
	}

	public boolean handleKey(int keyCode) {
		if (keyCode == Softkeys.BACK) {
			return false;
		}
		switch (keyToAction(keyCode)) {
			case Canvas.UP:
				moveFocus(-1);
				return true;
			case Canvas.DOWN:
				moveFocus(1);
				return true;
			case Canvas.FIRE:
				Component c = getCurrent();
				if (c != null) {
					followItem(c);
				}
				return true;
			default:
				return false;
		}
	}

	public void pointer(int x, int y, int type) {
		if (type == 0) {
			handlePress(x, y);
		} else if (type == 2) {
			handleDrag(x, y);
		} else {
			handleRelease(x, y);
		}
	}

	public void handlePress(int x, int y) {
		activeCanvas = this;
		scroller.onPress(x, y);
	}

	public void handleDrag(int x, int y) {
		scroller.onMove(x, y);
	}

	public void handleRelease(int x, int y) {
		scroller.onRelease(x, y);
	}

	/** A tap (3) or a long press (1) at a point: focuses the item there and, on a tap, selects it. */
	public void pointerAction(int x, int y, int type) {
		syncItems();
		int cy = y - titleHeight() + scrollOffset;
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Component c = (Component) items.elementAt(i);
				if (c.visible && c.isFocusable() && cy >= c.y && cy < c.y + c.height) {
					focusIndex = i;
					requestRepaint();
					if (type == 3) {
						followItem(c);
					}
					return;
				}
			}
		}
	}

	///**** life cycle ****///

	public void onShown() {
		onResume();
	}

	public void onResume() {
		onResumed();
	}

	public void onResumed() {
		relayout();
	}

	public void onRestore() {
	}

	public void onReset() {
	}

	public void activate() {
		show();
		onActivate();
	}

	public void onActivate() {
	}

	public boolean isActive() {
		return BaseView.instance.current == this;
	}

	public boolean isOnScreen() {
		return isActive() && BaseView.instance.canvas.isShown();
	}

	public boolean isVisible() {
		return isOnScreen();
	}

	/** Leaves the screen for the one shown before it. */
	public void closeScreen() {
		if (isActive()) {
			BaseView back = previous;
			previous = null;
			if (back == null) {
				back = HomePage.getInstance().section.page;
			}
			if (back != this) {
				BaseView.instance.show(back, 1);
			}
		}
	}

	public void goBack() {
	}

	public void handleBackKey() {
		goBack();
		if (previous == null && !isActive()) {
			return;
		}
		closeScreen();
	}
}

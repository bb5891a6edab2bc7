package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class EventFeedScreen extends FormPage implements EventListener, PostListener, ChatListener, ResponseHandler, ScreenLifecycle, LifecycleListener, StateListener {

    private static EventFeedScreen instance;

    private static final Command refreshCommand = new ActionCommand("Refresh", Command.SCREEN, 1);

    private ImageItem imageButton;

    private StyledTextField composeField;

    private FormGroup moreButton;

    private static final String loadingText = new StringBuffer().append(Localizer.get("Loading")).append("...").toString();

    private Hashtable pendingRequests = new Hashtable();

    private String searchQuery;

    private Event event;

    private boolean refreshPending = false;

    private boolean resumePending = false;

    public static boolean setResumePending(EventFeedScreen screen, boolean value) {
        screen.resumePending = value;
        return screen.resumePending;
    }

    public static void runRefresh(EventFeedScreen screen) {
        screen.refreshItems();
    }

    private void refreshItems() {
        setBusy(false);
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                Object data = ((Component) items.elementAt(i)).getData();
                if (data instanceof Post) {
                    ((Post) data).refresh();
                }
            }
        }
        setBusy(true);
    }

    private EventFeedScreen() {
        super(new FeedConnection());
        Image icon;
        instance = this;
        Event.register("moeventfeed:ShowMain", this);
        setPageKey("moeventfeed:ShowMain");
        MORANGE.instance.session.router.register(FeedRequest.TYPE_FEED, this);
        MORANGE.instance.addLifecycleListener(this);
        MORANGE.instance.addStateListener(this);
        backgroundColor = 16777215;
        boolean cameraAvailable = CameraCapture.isAvailable();
        CardEdge card = new CardEdge(this, "", -1, true, (byte) 1).setSelectable(true);
        card.setFlags(1024);
        card.marginTop = 0;
        card.color = 0;
        addItem(card);
        if (cameraAvailable) {
            if (Images.density <= 16) {
                icon = Images.load(Images.iconLarge);
            } else {
                icon = Images.load(Images.iconSmall);
            }
            addItem(new Spacer(this).setWidth(icon.getWidth() + 5).setFlags(1024));
            this.imageButton = new ImageItem(this, icon, 0);
            this.imageButton.setSelectable(true);
            this.imageButton.setAction("sleep(0)");
            this.imageButton.setFlags(1024);
            addItem(this.imageButton);
            addItem(new Spacer(this).setFlags(1024));
        }
        this.composeField = new StyledTextField(this, null, Localizer.get("What's on your mind?"), null, 4096, TextField.ANY, true, -1);
        this.composeField.setProperty("textOnEmpty", Localizer.get("What's on your mind?"));
        this.composeField.setProperty("bgGradientStart", "FFFFFF");
        this.composeField.setProperty("bgGradientEnd", "EEEEEE");
        this.composeField.setFlags(1024);
        addItem(this.composeField);
        if (cameraAvailable) {
            addItem(new Spacer(this).setSelectable(true).setFlags(1026));
        }
        addItem(new CardEdge(this, "", -1, true, (byte) 2).setSelectable(true)).setFlags(1024);
        SeparatorItem sep = new SeparatorItem(this, 4);
        sep.setFlags(1024);
        sep.sortKey = Long.MIN_VALUE;
        addItem(sep);
        this.moreButton = new FormGroup(this);
        this.moreButton.setProperty("xMargin", 0);
        this.moreButton.color = 16777215;
        this.moreButton.setSpacing(2);
        this.moreButton.sortKey = Long.MAX_VALUE;
        updateMoreButton();
        addItem(this.moreButton);
        // Periodically refreshes the posts; while the app is suspended the refresh is deferred.
        TimerTask refreshTask = new TimerTask() {
            public final void run() {
                if (MORANGE.instance.suspended) {
                    EventFeedScreen.setResumePending(EventFeedScreen.this, true);
                } else {
                    EventFeedScreen.runRefresh(EventFeedScreen.this);
                }
            }
        };
        MORANGE.instance.timer.schedule(refreshTask, 0, 120000);
    }

    public static synchronized EventFeedScreen getInstance() {
        if (instance == null) {
            new EventFeedScreen();
        }
        return instance;
    }

    public final void setSearchQuery(String query) {
        if (!StringUtils.equalsIgnoreCase(query, this.searchQuery, true)) {
            this.searchQuery = query;
            removeAllPosts();
            this.pendingRequests.clear();
        }
    }

    private void removeAllPosts() {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((Component) this.items.elementAt(i)).getData() instanceof Post) {
                    this.items.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    private void updateMoreButton() {
        this.moreButton.setAction("sleep(0)");
        this.moreButton.setTitle(Localizer.get("View More"));
        relayout();
    }

    private void showLoading() {
        this.moreButton.setTitle(new StringBuffer().append(Localizer.get("Loading")).append("...").toString());
        relayout();
    }

    public final void onComposeAction(Component item) {
        String text;
        if (item == this.composeField && !StringUtils.isBlank(text = this.composeField.getText())) {
            this.composeField.setText(null);
            Post.submit(text);
        }
    }

    public final void addPostFromBytes(byte[] bytes, Image image, String title) {
        LocalFile file = new LocalFile(bytes);
        FileNames.shrink(file, 65535);
        Post.add(file.data, image, title);
    }

    public final boolean allowsBack() {
        return true;
    }

    public final void onPostRemoved(LocalFile file) {
    }

    public final void onStatus(String from, String text, byte status) {
    }

    public final void addPost(LocalFile file) {
        FileNames.shrink(file, 65535);
        Post.add(file.data, file.icon == null ? Images.placeholder : file.icon, file.title);
    }

    public final byte[] requestData(int start, int length, Object source, int[] values) {
        return null;
    }

    private int countPosts() {
        int count = 0;
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (((Component) this.items.elementAt(i)).getData() instanceof Post) {
                    count++;
                }
            }
        }
        return count;
    }

    private void openItem(PostAction item) {
        if (item != null) {
            if (item.hasFlag(6)) {
                new TextInputBox(StringUtils.orDefault(item.title, Localizer.get("Please enter text")), item.text, item.getMaxLength(), item.constraints, item).show(this);
            } else {
                if (item.hasFlag(1)) {
                    if (StringUtils.startsWith(item.link, "http://") || StringUtils.startsWith(item.link, "https://")) {
                        Screen.openExternal(new StringBuffer().append("moapp:").append(item.link).toString());
                    } else {
                        Navigation nav = new Navigation();
                        nav.url = item.link;
                        super.navigate(nav);
                    }
                } else {
                    openItemUrl(item, item.link);
                }
            }
            if (!item.isLocked() && item.hasFlag(16)) {
                removeItem(item.post.entry);
            }
        }
    }

    public final boolean followItem(Component item) {
        if (item == this.moreButton) {
            requestPage(countPosts() + 10);
            return true;
        }
        else if (item == this.imageButton) {
            CameraCapture.capture(this);
            return true;
        }
        else {
            Object data = item.getData();
            if (data instanceof Post) {
                Post post = (Post) data;
                if (post.isFailed()) {
                    Vector menuItems = new Vector();
                    menuItems.addElement(new ActionCommand(0, Localizer.get("Post Again"), Command.SCREEN, 0, post));
                    menuItems.addElement(ActionCommand.CLOSE);
                    showMenu("", this, menuItems, 0);
                    return true;
                }
                Vector actions = (Vector) post.record.getValue((byte) 2);
                if (actions != null && !actions.isEmpty()) {
                    if (actions.size() == 1) {
                        openItem((PostAction) actions.firstElement());
                        return true;
                    }
                    Vector menuItems = new Vector();
                    for (int i = 0; i < actions.size(); i++) {
                        PostAction action = (PostAction) actions.elementAt(i);
                        menuItems.addElement(new ActionCommand(0, action.label, Command.SCREEN, i, action));
                    }
                    menuItems.addElement(ActionCommand.CLOSE);
                    showMenu("", this, menuItems, 0);
                    return true;
                }
            }
            return super.followItem(item);
        }
    }

    public final void onCancel() {
    }

    public final byte onRequestStatus(String method, String url, String location, int appType, int memoryInfo, byte[] data, Object status) {
        return 0;
    }

    public final void handle(Object key, FormPage page, byte[] data) {
        FeedConnection entry = (FeedConnection) key;
        entry.setPending(false);
        Object removed = this.pendingRequests.remove(entry);
        if (removed instanceof PostAction) {
            PostAction item = (PostAction) removed;
            if (item.hasFlag(4)) {
                item.post.record.set((byte) 0, item.post.record.getInt((byte) 0) + 1);
                item.post.refreshRecord();
            } else if (item.hasFlag(8)) {
                byte pollFlags = item.post.record.getFlags((byte) 0);
                if ((pollFlags & 2) == 0) {
                    item.post.record.set((byte) 0, (byte) (pollFlags | 2));
                } else {
                    item.post.record.set((byte) 0, (byte) (pollFlags & -3));
                }
                item.post.refreshRecord();
                item.updateLabel();
            } else {
                requestInitialPage();
            }
            Dialog.show(Localizer.get("Posted"), null, null, 5000);
            item.post.setBusy(false);
        }
    }

    private void openItemUrl(PostAction item, String url) {
        item.post.setBusy(true);
        FeedConnection entry = new FeedConnection();
        this.pendingRequests.put(entry, item);
        entry.bind(entry.headers);
        entry.setHandler(this);
        entry.send(url, null, entry.headers, null, true, false);
    }

    public final void addCommands(Vector commands) {
        appendCommands(commands, refreshCommand);
    }

    public final boolean handleCommand(Command command, Displayable displayable) {
        boolean handled = false;
        if (command == refreshCommand) {
            this.controller.reset();
            this.controller.setPage(this);
            refreshFeed();
            handled = true;
        }
        else if (command instanceof ActionCommand) {
            Object data = ((ActionCommand) command).tag;
            if (data instanceof PostAction) {
                openItem((PostAction) data);
                handled = true;
            } else if (data instanceof Post) {
                Post post = (Post) data;
                if (post.isFailed()) {
                    removeItem(post.entry);
                    Post.submit(post.text);
                }
            }
        }
        if (!handled) {
            return super.handleCommand(command, displayable);
        }
        return handled;
    }

    public final void onLinkClicked(String url, Object data) {
        if (data instanceof PostAction) {
            PostAction item = (PostAction) data;
            String resolved = new StringBuffer().append(item.link).append(StringUtils.clean(url)).toString();
            if (item.hasFlag(1)) {
                Screen.openExternal(new StringBuffer().append("moapp:").append(resolved).toString());
            } else {
                openItemUrl(item, resolved);
            }
        }
    }

    private void collectPostIds(Vector request) {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                Object data = ((Component) this.items.elementAt(i)).getData();
                if (data instanceof Post) {
                    request.addElement(((Post) data).record.getValue((byte) 3));
                }
            }
        }
    }

    private void requestPage(int count) {
        showLoading();
        Vector request = new Vector();
        request.addElement(new Integer(count));
        collectPostIds(request);
        sendRequest((byte) 5, request, null);
    }

    private void refreshFeed() {
        requestInitialPage();
    }

    private void loadCachedPosts() {
        byte[] data = RecordStorage.read(new StringBuffer().append("ES_").append(MORANGE.instance.userName).toString());
        if (data != null) {
            Vector posts = new Vector();
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                while (stream.available() > 0) {
                    posts.addElement(new Post(stream));
                }
                stream.close();
            } catch (Exception e) {
                MORANGE.log(new StringBuffer().append("EL.RFC: ").append(e).toString());
                return;
            }
            setBusy(false);
            synchronized (this.items) {
                clearContent();
                for (int i = 0; i < posts.size(); i++) {
                    Post post = (Post) posts.elementAt(i);
                    if (!containsPost((byte[]) post.record.getValue((byte) 3))) {
                        super.insertItem(post.entry, false);
                    }
                }
            }
            setBusy(true);
        }
    }

    public final void onShow() {
        loadCachedPosts();
    }

    public final void onHide() {
        RecordStorage.open(new StringBuffer().append("ES_").append(MORANGE.instance.userName).toString()).close();
        refreshFeed();
    }

    public final void onReset() {
        this.controller.reset();
        this.controller.setPage(this);
        refreshFeed();
        sendRequest((byte) 3, null, null);
    }

    public final boolean isCacheable() {
        return true;
    }

    public final void onEvent(Event event) {
        this.event = event;
        this.controller = event.controller;
    }

    public final void onResume() {
        super.onResume();
        if (this.event != null) {
            this.controller = this.event.controller;
            this.showPtr = this.event.controller.screen.showPtr;
        }
        if (countPosts() == 0) {
            onShow();
            onReset();
        }
    }

    private void requestInitialPage() {
        requestPage(20);
    }

    public static void sendRequest(byte requestType, Vector args, Object extra) {
        MORANGE.instance.session.send(extra == null ? null : FileNames.currentKey(), FeedRequest.TYPE_FEED, 2, new FeedRequest().build(requestType, args), extra);
    }

    public final Response readResponse(int type, InputStream input) throws IOException {
        if (type == FeedRequest.TYPE_FEED) {
            return new FeedRequest().read(input);
        }
        return null;
    }

    public final void onResponse(String from, Response response) {
        if (FileNames.accepts(response, this)) {
            FeedRequest request = (FeedRequest) response;
            Vector args = request.items;
            Object extra = MORANGE.instance.session.receive(from);
            switch (request.type) {
                case 3:
                    if (!args.isEmpty()) {
                        args.addElement(new ActionCommand(0, "-", Command.SCREEN, ((ActionCommand) args.lastElement()).priority + 1, null));
                    }
                    this.commands = args.isEmpty() ? null : args;
                    return;
                case 11:
                case 12:
                    int status = ((Byte) args.elementAt(0)).byteValue();
                    if (status != 0) {
                        Post post = (Post) extra;
                        if (post != null) {
                            post.cancel();
                            return;
                        }
                        return;
                    }
                    Post post = (Post) extra;
                    if (post != null) {
                        setBusy(false);
                        synchronized (this.items) {
                            if (this.items.contains(post.entry)) {
                                super.clearContent();
                                super.removeItem(post.entry);
                                Post next = (Post) args.elementAt(1);
                                next.record.set((byte) 0, post.entry.sortKey);
                                super.insertItem(next.entry, false);
                                this.controller.setPage(this);
                            }
                        }
                        setBusy(true);
                        return;
                    }
                    return;
                case 5:
                    setBusy(false);
                    synchronized (this.items) {
                        super.clearContent();
                        int oldFirstNumber = firstPostNumber();
                        int oldFocusIndex = this.focusIndex;
                        // Layout: count of post ids to remove, those ids, then the new posts.
                        int index = 1;
                        int removeCount = ((Integer) args.elementAt(0)).intValue();
                        for (int i = 0; i < removeCount; i++) {
                            removeMatchingPosts((byte[]) args.elementAt(index));
                            index++;
                        }
                        while (index < args.size()) {
                            Post newPost = (Post) args.elementAt(index);
                            if (!containsPost((byte[]) newPost.record.getValue((byte) 3))) {
                                super.insertItem(newPost.entry, false);
                            }
                            index++;
                        }
                        super.restoreFocus(oldFocusIndex);
                        if (oldFirstNumber != 0 && firstPostNumber() > oldFirstNumber) {
                            this.stateFlags |= 1;
                        }
                    }
                    setBusy(true);
                    updateMoreButton();
                    if (!args.isEmpty()) {
                        this.controller.setPage(this);
                        return;
                    }
                    return;
                case 21:
                    if (MORANGE.instance.suspended) {
                        this.refreshPending = true;
                        return;
                    } else {
                        requestInitialPage();
                        return;
                    }
                case 22:
                    if (MORANGE.instance.suspended) {
                        this.refreshPending = true;
                        return;
                    } else {
                        refreshFeed();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    private void removeMatchingPosts(byte[] id) {
        if (id != null && id.length != 0) {
            for (int i = 0; i < this.items.size(); i++) {
                Object data = ((Component) this.items.elementAt(i)).getData();
                if ((data instanceof Post) && FileNames.same(id, (byte[]) ((Post) data).record.getValue((byte) 3))) {
                    this.items.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    private boolean containsPost(byte[] id) {
        if (id == null || id.length == 0) {
            return false;
        }
        for (int i = 0; i < this.items.size(); i++) {
            Object data = ((Component) this.items.elementAt(i)).getData();
            if ((data instanceof Post) && FileNames.same(id, (byte[]) ((Post) data).record.getValue((byte) 3))) {
                return true;
            }
        }
        return false;
    }

    private int firstPostNumber() {
        for (int i = 0; i < this.items.size(); i++) {
            Object data = ((Component) this.items.elementAt(i)).getData();
            if (data instanceof Post) {
                return ((Post) data).serial;
            }
        }
        return 0;
    }

    public final void paintPage(Graphics g) {
        super.paintPage(g);
        if (this.items.isEmpty()) {
            g.setFont(Images.smallFont);
            g.setColor(13421772);
            g.drawString(loadingText, (this.width - g.getFont().stringWidth(loadingText)) / 2, (this.height - titleHeight()) / 2, 0);
        }
    }

    private void saveCache() {
        if (!StringUtils.isBlank(MORANGE.instance.userName)) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                synchronized (this.items) {
                    int remaining = 20;
                    for (int i = 0; i < this.items.size() && remaining > 0; i++) {
                        Object data = ((Component) this.items.elementAt(i)).getData();
                        if (data instanceof Post) {
                            ((Post) data).write(stream);
                            remaining--;
                        }
                    }
                }
            } catch (Exception e) {
                MORANGE.log(new StringBuffer().append("EL.STC: ").append(e).toString());
                return;
            }
            try {
                RecordStorage.write(new StringBuffer().append("ES_").append(MORANGE.instance.userName).toString(), FileNames.toByteArray(stream));
            } catch (Exception e) {
            }
        }
    }

    public final void onShutdown() {
        saveCache();
    }

    public final void onPause() {
        this.controller.reset();
    }

    public final void suspendedChanged(boolean suspended) {
        if (!suspended) {
            if (this.refreshPending) {
                this.refreshPending = false;
                requestInitialPage();
            }
            if (this.resumePending) {
                this.resumePending = false;
                refreshItems();
            }
        }
    }
}

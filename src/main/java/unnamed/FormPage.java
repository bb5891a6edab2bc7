/*
 * Turns a page's binary content into components, loads the images those components point to,
 * handles the page's commands, touches and keys, and writes a form submission. loadBytes unwraps
 * the bytes and calls parseItems, which reads a header and then the components, groups input
 * fields and form groups, and keeps the last DataItem as a script that runs after the view is
 * refreshed. Image loading is split in two steps: isAllLoaded or collectRefs gather urls that
 * still lack images, and applyImages with assignImage copies images back into the components and
 * records each url in renderedKeys. A submission takes two calls: followItem first fills the
 * request fields and asks the controller to submit, and writeRequest then serializes those fields
 * and clears them.
 */
package unnamed;

import Main.MORANGE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Browser page: reads its items from a binary stream, loads the images they
 * refer to, handles the page's commands and keys, and writes form submissions.
 */
public class FormPage extends Screen {
    public static final Command refreshCommand = new ActionCommand("Refresh", Command.SCREEN, 1);
    public static final Command exitCommand = Screen.exitCommand;
    /**
     * Both priorities are set relative to backCommand, with home one step below more; if
     * backCommand had priority 200, home would get 99 and more 100, and in MIDP a lower number
     * ranks higher.
     */
    public static final Command homeCommand = new ActionCommand("Home Screen", Command.SCREEN, backCommand.getPriority() - 101);
    public static final Command moreCommand = new ActionCommand("-", Command.SCREEN, backCommand.getPriority() - 100);

    public BrowserController controller;
    /**
     * Held only by goBack while it clears the controller's busy flag.
     */
    private Object lock = new Object();
    /**
     * Set by markDirty and cleared only after a load with fetch true; onResume reloads the page
     * only while this is set, the page is empty and the controller is idle.
     */
    private boolean dirty = false;
    /**
     * Each url whose image assignImage has already handled, stored as both key and value;
     * nonRenderedKey reads it so that collectRefs skips those urls, and resetState clears it.
     */
    private Hashtable renderedKeys = new Hashtable();

    /**
     * The request fields below are filled by followItem from a valid Request and read by
     * writeRequest, which clears them after writing.
     */
    public String requestTitle;
    /**
     * When set, writeRequest writes this item as the body in place of the page's items and then
     * clears it.
     */
    public ImageItem pendingItem;
    public String binaryName;
    public byte[] binaryData;
    /**
     * A normalized path; matchesFilter writes only the items whose normalized path contains it.
     */
    public String filterKey;
    public String requestUrl;
    public String requestMethod;
    public Component currentRequest;

    public FormPage(BrowserController controller) {
        super("", null, false);
        this.controller = controller;
    }

    @Override
    public String getTitle() {
        // A missing title is passed to StringUtils.orDefault with a single space as the fallback.
        return StringUtils.orDefault(super.getTitle(), " ");
    }

    public void addCommands(Vector commands) {
        // Home pages add none of the page commands to the list.
        if (home) {
            return;
        }
        addCommand(commands, refreshCommand);
        addCommand(commands, moreCommand);
        addCommand(commands, homeCommand);
    }

    public final String getCaption() {
        return null;
    }

    public final boolean isSecure() {
        return false;
    }

    public void goBack() {
        synchronized (lock) {
            controller.setBusy(false);
        }
    }

    public final String getFullTitle() {
        // Uses the page path when no title is set; isAllLoaded uses this value to look up its
        // Loader.
        return StringUtils.orDefault(super.title, getPath());
    }

    public final void markDirty() {
        dirty = true;
    }

    public void onResume() {
        super.onResume();
        // A reload happens only when all three conditions hold, so a page that already has items
        // or is still loading is left as it is.
        if (items.isEmpty() && !controller.isBusy() && dirty) {
            controller.reload();
        }
        if (getButtonBar() != null) {
            getButtonBar().select((byte) 0);
        }
    }

    public final ButtonBar getButtonBar() {
        // Locks items, as the other readers of the list do, and returns a bar only when it is the
        // first item; an empty list gives null.
        synchronized (items) {
            if (items.isEmpty()) {
                return null;
            }
            Component component = (Component) items.firstElement();
            if (!(component instanceof ButtonBar)) {
                return null;
            }
            return (ButtonBar) component;
        }
    }

    private void parseStream(InputStream input) throws IOException {
        // FileNames.readInto fills this page's header fields; setTitle is then called again so
        // that PageRegistry holds an entry under the title just read.
        FileNames.readInto(input, this);
        setTitle(super.title);
    }

    /**
     * Synchronized, and it starts with resetState, so the parse replaces the page's content. With
     * fetch false only the header is read. Components are read until the stream has no bytes left
     * or parsing turns false.
     */
    public final synchronized void parseItems(InputStream input, boolean fetch) throws IOException {
        DataItem dataItem = null;
        resetState();
        parseStream(input);
        if (!fetch) {
            return;
        }
        parsing = true;
        boolean inline = isInline();
        boolean grouped = false;
        Vector group = null;
        while (input.available() > 0 && parsing) {
            Component component = Component.parse(this, input);
            // A null component is skipped, and reading goes on with the next one.
            if (component == null) {
                continue;
            } else if (component instanceof ButtonBar) {
                // The button bar ends the page.
                addItem(component);
                break;
            } else if (component instanceof InputField) {
                InputField field = (InputField) component;
                // Only fields with no index of their own get one. For example, a field with index
                // -1, defaultIndex 3 and key "q" gets 3; with an empty key and selectedIndex 1 it
                // gets 1.
                if (field.index < 0) {
                    if (defaultIndex >= 0 && !StringUtils.isEmpty(component.getKey())) {
                        field.index = defaultIndex;
                    } else if (selectedIndex >= 0) {
                        field.index = selectedIndex;
                    }
                }
                // The field goes in as it is when the page is not inline, the field is not
                // required and no multiple group is open, or when the field has no name; otherwise
                // ItemFactory builds the items from the field into the open group or into the
                // page.
                if ((!inline && !field.required && (group == null || !grouped))
                        || StringUtils.isEmpty(field.name)) {
                    if (group == null) {
                        addItem(field);
                    } else {
                        group.addElement(field);
                        field.attach();
                    }
                } else {
                    ItemFactory.create(this, group == null ? items : group, field.name, -1, -1, field.flags,
                            field.index, field.placeholder, field.getKey(), false, field);
                }
            } else if (component instanceof FormGroup) {
                FormGroup formGroup = (FormGroup) component;
                // A form group opens a new group vector that later fields and components go into;
                // a non-form group closes an open group without being added, and is added only
                // when no group is open.
                if (formGroup.isForm()) {
                    grouped = formGroup.isMultiple();
                    group = new Vector();
                    formGroup.collectInto(group);
                    addItem(formGroup);
                } else {
                    if (group != null) {
                        grouped = false;
                        group = null;
                    } else {
                        addItem(formGroup);
                    }
                }
            } else {
                if (group != null) {
                    group.addElement(component);
                    component.attach();
                } else {
                    // The children of an image item are added right after it, as top-level items.
                    if (component instanceof ImageItem) {
                        addItem(component);
                        Vector children = ((ImageItem) component).getChildren();
                        if (children != null) {
                            for (int i = 0; i < children.size(); i++) {
                                addItem((ImageItem) children.elementAt(i));
                            }
                        }
                    } else {
                        addItem(component);
                    }
                }
            }
            // Markers start out inactive and are also listed in markerItems; for DataItems only
            // the last one read is kept.
            if (component instanceof Marker) {
                Marker marker = (Marker) component;
                marker.setActive(false);
                markerItems.addElement(component);
            } else if (component instanceof DataItem) {
                dataItem = (DataItem) component;
            }
        }
        // The data of the last DataItem becomes the page's ScriptRunner, which startScripts begins
        // only once loadBytes is done.
        if (dataItem != null) {
            ByteArrayInputStream scriptStream = new ByteArrayInputStream(dataItem.data);
            scriptRunner = new ScriptRunner(this, scriptStream);
            scriptStream.close();
        }
    }

    public final synchronized void loadBytes(byte[] bytes, boolean fetch) throws IOException {
        // A null or empty array returns before anything changes, so the page keeps its current
        // items.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // The byte count is passed to collectIfLow before the stream is unwrapped and again before
        // parsing.
        MORANGE.instance.collectIfLow(bytes.length);
        InputStream input = FileNames.unwrap(new ByteArrayInputStream(bytes));
        setLoading(false);
        MORANGE.instance.collectIfLow(bytes.length);
        parseItems(input, fetch);
        input.close();
        setLoading(true);
        // The bytes are handed to storeResponse only while the controller holds a last response;
        // otherwise null is stored.
        Object cached = ((bytes == null) || (null == controller.lastResponse)) ? null : bytes;
        synchronized (items) {
            // After parsing, every top-level InputField gets bit 0x20 set in its flags; fields
            // held inside groups are not reached by this loop.
            for (int i = 0; i < items.size(); i++) {
                Component item = (Component) items.elementAt(i);
                if (item instanceof InputField) {
                    ((InputField) item).flags |= 0x20;
                }
            }
        }
        // A path containing '#' is reindexed after parsing, when the items it refers to exist.
        if (StringUtils.normalize(getPath()).indexOf('#') >= 0) {
            reindex(getPath());
        }
        MORANGE.log((System.currentTimeMillis() - startTime) + "ms. " + items.size() + " : " + getPath());
        controller.storeResponse(this, (byte[]) cached);
        updateView(true, false);
        refreshLayout();
        // Only a full load clears the dirty flag; a header-only load leaves it as it was.
        if (fetch) {
            dirty = false;
        }
        // Scripts start last, on their own thread, once the items, view and layout are in place.
        startScripts();
    }

    private void startScripts() {
        ScriptRunner runner = scriptRunner;
        if (runner != null) {
            new Thread(runner).start();
        }
    }

    public final void requestPage(boolean reload, boolean redirect) {
        // Refresh passes true for both flags; the page's path, base url and listener go with the
        // request.
        controller.fetch(getPath(), baseUrl, this, listener, reload, redirect);
    }

    /**
     * Returns true when the command was acted on; an ActionCommand whose target is not a
     * Component, and any command not listed here, give false.
     */
    public boolean handleCommand(Command command, Displayable screen) {
        boolean handled = false;
        if (command == refreshCommand) {
            requestPage(true, true);
        } else if (command == exitCommand) {
            MORANGE.instance.destroyApp(true);
        } else if (command == homeCommand) {
            // Loading is stopped before the home screen opens.
            controller.stopLoading();
            HomeLinkHandler.openHome();
        } else if (command instanceof ActionCommand) {
            ActionCommand action = (ActionCommand) command;
            // Type 2 actions on links, form groups and input fields go through followItem; any
            // other Component target is activated.
            if (action.type == 2 && action.target instanceof LinkItem) {
                followItem((LinkItem) action.target);
            } else if (action.type == 2 && action.target instanceof FormGroup) {
                followItem((FormGroup) action.target);
            } else if (action.type == 2 && action.target instanceof InputField) {
                followItem((InputField) action.target);
            } else {
                if (!(action.target instanceof Component)) {
                    return handled;
                }
                ((Component) action.target).activate();
            }
        } else {
            return handled;
        }
        return true;
    }

    public boolean followItem(Component item) {
        // tryFollow gets the first chance; only when it declines is the item treated as a request.
        if (tryFollow(item)) {
            return true;
        }
        // A valid Request fills the request fields: its key or else the page path as url, its url
        // as title, its method or "GET", and its normalized path as the filter. A request filled
        // earlier and not yet written stays in place when the item is not a valid Request.
        if (item instanceof Request && ((Request) item).isValid()) {
            requestUrl = StringUtils.orDefault(item.getKey(), getPath());
            requestTitle = item.getUrl();
            requestMethod = StringUtils.orDefault(((Request) item).getMethod(), "GET");
            filterKey = StringUtils.normalize(item.getPath());
            currentRequest = item;
        }
        // Without a current request, url and method, the item goes to the base class handler and
        // nothing is submitted.
        if (currentRequest == null || StringUtils.isEmpty(requestUrl) || StringUtils.isEmpty(requestMethod)) {
            return super.handleItem(item);
        }
        MORANGE.log(requestUrl + " " + requestMethod);
        controller.submit(this);
        return true;
    }

    public final boolean navigate(Navigation nav) {
        controller.stopLoading();
        return controller.navigateTo(this, nav, true);
    }

    public void resetState() {
        // renderedKeys is cleared so that images can be found and assigned again after a reparse;
        // persistent pages also drop the stored record at their path.
        super.resetState();
        renderedKeys.clear();
        if (super.isPersistent()) {
            RecordStorage.delete(getPath());
        }
    }

    /**
     * The cache is checked first, so a cached url gives an image even when data is null. Decoding
     * skips the first 4 bytes: a 104-byte array decodes bytes 4 to 103. Images.empty is never
     * cached, and running out of memory is logged and gives null.
     */
    public static Image decodeImage(String url, byte[] data, boolean cache) {
        try {
            Image cached = ImageCache.get(url);
            if (cached != null) {
                return cached;
            }
            if (data == null) {
                return null;
            }
            Image decoded = ImageDecoder.decode(data, 4, data.length - 4);
            if (decoded != Images.empty && cache) {
                ImageCache.put(url, decoded);
            }
            return decoded;
        } catch (OutOfMemoryError oom) {
            MORANGE.log("DI: " + oom);
            return null;
        }
    }

    /**
     * Entries alternate between url and image. The loop stops at size - 1, so an unpaired last url
     * is skipped: with 5 entries, indexes 0 and 2 are handled and 4 is not. Byte arrays are
     * decoded and cached, and other value types are skipped.
     */
    public final void applyImages(Vector entries) {
        if (entries.isEmpty()) {
            return;
        }
        setLoading(false);
        for (int i = 0; i < entries.size() - 1; i += 2) {
            FormPage self;
            Vector items;
            String url = (String) entries.elementAt(i);
            Object image = entries.elementAt(i + 1);
            if (image instanceof Image) {
                self = this;
                items = this.items;
            } else if (image instanceof byte[]) {
                self = this;
                items = this.items;
                image = decodeImage(url, (byte[]) image, true);
            } else {
                continue;
            }
            assignImage(self, items, url, (Image) image);
        }
        setLoading(true);
        // finishLoad is called after every pass that had entries, even when none of them could be
        // assigned.
        controller.finishLoad();
    }

    private static void assignImage(FormPage page, Vector items, String url, Image image) {
        // The url counts as handled before items is checked, so a null list still marks it and
        // collectRefs no longer asks for it.
        page.renderedKeys.put(url, url);
        if (items == null) {
            return;
        }
        synchronized (items) {
            // Layout is marked invalid under the items lock before any image changes, since new
            // images can change item sizes.
            page.invalidateLayout();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.elementAt(i);
                if (item instanceof FormGroup) {
                    FormGroup group = (FormGroup) item;
                    // One url can fill several slots: a group's source sets its image, its action
                    // url sets the image field, and its alternate source sets the background.
                    if (StringUtils.sameAs(url, page.resolveUrl(group.getSource()))) {
                        group.setImage(image);
                    }
                    if (StringUtils.sameAs(url, page.resolveUrl(group.actionUrl))) {
                        group.image = image;
                    }
                    if (StringUtils.sameAs(url, page.resolveUrl(group.getAltSource()))) {
                        group.setBackground(image);
                    }
                    // Groups with children are prepared and then searched the same way, to any
                    // depth.
                    if (group.children != null) {
                        group.prepare();
                        assignImage(page, group.children, url, image);
                    }
                } else if (item instanceof ImageItem) {
                    ImageItem img = (ImageItem) item;
                    if (url.equals(page.resolveUrl(img.getSource()))) {
                        img.setImage(image);
                    }
                    if (url.equals(page.resolveUrl(img.dataUrl))) {
                        img.image = image;
                    }
                } else if (item instanceof ButtonBar) {
                    ButtonBar bar = (ButtonBar) item;
                    // The three button urls fill slots 0, 1 and 2 of each event's image array:
                    // icon, selected icon and selected background.
                    for (int j = 0; j < bar.buttons.size(); j++) {
                        Event event = (Event) bar.buttons.elementAt(j);
                        if (url.equals(page.resolveUrl(event.iconUrl))) {
                            event.images[0] = image;
                        }
                        if (url.equals(page.resolveUrl(event.selectedIconUrl))) {
                            event.images[1] = image;
                        }
                        if (url.equals(page.resolveUrl(event.selectedBackgroundUrl))) {
                            event.images[2] = image;
                        }
                    }
                }
            }
        }
    }

    private String nonRenderedKey(String url) {
        // A null url, or one that assignImage has already handled, gives null, which
        // collectMissing reads as nothing to ask for.
        if (url == null || renderedKeys.containsKey(url)) {
            return null;
        }
        return url;
    }

    private static void collectMissing(String url, Image image, FormPage page, Vector refs, int x, int y) {
        // A url is wanted only when its slot has no image or only Images.empty; the resolved url
        // is paired with the given coordinates.
        if ((image == null || image == Images.empty) && !StringUtils.isEmpty(url)) {
            String resolved = page.nonRenderedKey(page.resolveUrl(url));
            if (!StringUtils.isEmpty(resolved)) {
                refs.addElement(new LinkRef(resolved, x, y));
            }
        }
    }

    /**
     * Walks the items in order, and for each item first collects its own missing urls into a batch
     * and then recurses into a form group's children, so a group's refs come before those of its
     * children. Items with skipRefs are left out, and a url already in refs or in seen is added
     * only once.
     */
    private static void collectMissingRefs(FormPage page, Vector items, Vector refs, Vector seen) {
        if (items == null) {
            return;
        }
        synchronized (items) {
            Vector batch = new Vector();
            for (int i = 0; i < items.size(); i++) {
                Component item = (Component) items.elementAt(i);
                if (item instanceof FormGroup && !((FormGroup) item).skipRefs) {
                    FormGroup group = (FormGroup) item;
                    collectMissing(group.getSource(), group.getSourceImage(), page, batch, group.posX, group.posY);
                    collectMissing(group.actionUrl, group.getActionImage(), page, batch, 0, 0);
                    // The alternate source is given the group's width and height rather than its
                    // position; action urls and button icons get 0, 0.
                    collectMissing(group.getAltSource(), group.getImage(), page, batch, group.getWidth(), group.height);
                } else if (item instanceof ImageItem && !((ImageItem) item).skipRefs) {
                    ImageItem img = (ImageItem) item;
                    collectMissing(img.getSource(), img.thumb, page, batch, img.posX, img.posY);
                    collectMissing(img.dataUrl, img.image, page, batch, 0, 0);
                } else if (item instanceof ButtonBar) {
                    ButtonBar bar = (ButtonBar) item;
                    for (int j = 0; j < bar.buttons.size(); j++) {
                        Event event = (Event) bar.buttons.elementAt(j);
                        collectMissing(event.iconUrl, event.images[0], page, batch, 0, 0);
                        collectMissing(event.selectedIconUrl, event.images[1], page, batch, 0, 0);
                        collectMissing(event.selectedBackgroundUrl, event.images[2], page, batch, 0, 0);
                    }
                }
                for (int j = 0; j < batch.size(); j++) {
                    LinkRef ref = (LinkRef) batch.elementAt(j);
                    if (ref != null && !StringUtils.isEmpty(ref.url) && !LinkRef.contains(refs, ref.url) && !seen.contains(ref.url)) {
                        refs.addElement(ref);
                    }
                }
                // The batch is emptied after each item so that refs are never added twice.
                batch.removeAllElements();
                if (item instanceof FormGroup) {
                    collectMissingRefs(page, ((FormGroup) item).children, refs, seen);
                }
            }
        }
    }

    public final void collectRefs(Vector refs, Vector seen) {
        collectMissingRefs(this, items, refs, seen);
    }

    /**
     * Returns true only when no wanted url is left. The missing urls and the cached pairs go to
     * the Loader found by the page's full title; any url that then appears in cached is removed
     * from missing. The cached pairs are always applied and the display flushed, and both lists
     * are emptied before returning.
     */
    public final boolean isAllLoaded() {
        Vector cached = new Vector();
        Vector missing = new Vector();
        collectUrls(items, cached, missing);
        if (!missing.isEmpty()) {
            Loader loader = Loader.forKey(getFullTitle());
            if (loader != null) {
                loader.load(missing, cached);
            }
            for (int i = 0; i < cached.size(); i++) {
                missing.removeElement(cached.elementAt(i));
            }
        }
        applyImages(cached);
        flushDisplay();
        boolean done = missing.isEmpty();
        cached.removeAllElements();
        missing.removeAllElements();
        return done;
    }

    // Cached images go into cached as url/image pairs; other urls go into missing.
    private static void resolveImages(Vector urls, Vector cached, Vector missing) {
        for (int i = 0; i < urls.size(); i++) {
            String url = (String) urls.elementAt(i);
            // cached holds urls and images side by side, so contains finds a url that was already
            // paired.
            if (cached.contains(url)) {
                continue;
            }
            Image image = ImageCache.get(url);
            if (image == null) {
                if (missing.contains(url)) {
                    continue;
                }
                missing.addElement(url);
            } else {
                cached.addElement(url);
                cached.addElement(image);
            }
        }
    }

    private void addIfMissing(Vector urls, String url, Image image) {
        if ((image == null || image == Images.empty) && !StringUtils.isEmpty(url)) {
            // Urls are resolved against the page before they are stored, so they match the keys
            // used by ImageCache and assignImage.
            urls.addElement(resolveUrl(url));
        }
    }

    /**
     * Unlike collectMissingRefs, it neither skips items with skipRefs nor checks renderedKeys.
     * urls is only cleared after the loop, so each resolveImages call scans the earlier urls
     * again; the contains checks keep cached and missing free of duplicates.
     */
    private void collectUrls(Vector items, Vector cached, Vector missing) {
        if (items == null) {
            return;
        }
        synchronized (items) {
            Vector urls = new Vector();
            for (int i = 0; i < items.size(); i++) {
                Component item = (Component) items.elementAt(i);
                if (item instanceof FormGroup) {
                    FormGroup group = (FormGroup) item;
                    addIfMissing(urls, group.getSource(), group.getSourceImage());
                    addIfMissing(urls, group.actionUrl, group.getActionImage());
                    addIfMissing(urls, group.getAltSource(), group.getImage());
                } else if (item instanceof ImageItem) {
                    ImageItem img = (ImageItem) item;
                    addIfMissing(urls, img.getSource(), img.thumb);
                    addIfMissing(urls, img.dataUrl, img.image);
                } else if (item instanceof ButtonBar) {
                    ButtonBar bar = (ButtonBar) item;
                    for (int j = 0; j < bar.buttons.size(); j++) {
                        Event event = (Event) bar.buttons.elementAt(j);
                        addIfMissing(urls, event.iconUrl, event.images[0]);
                        addIfMissing(urls, event.selectedIconUrl, event.images[1]);
                        addIfMissing(urls, event.selectedBackgroundUrl, event.images[2]);
                    }
                }
                resolveImages(urls, cached, missing);
                if (item instanceof FormGroup) {
                    collectUrls(((FormGroup) item).children, cached, missing);
                }
            }
            urls.removeAllElements();
        }
    }

    private boolean matchesFilter(Component item) {
        // Needs filterKey to be set, as followItem does for a valid request. Items whose path
        // contains it are kept, except Requests other than the one being submitted.
        return StringUtils.normalize(item.getPath()).indexOf(filterKey) >= 0
                && (item == currentRequest || !(item instanceof Request));
    }

    /**
     * Only the top-level items are checked; children inside groups are written only by the
     * components that hold them.
     */
    private void writeItems(Vector items, OutputStream output) throws IOException {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if (matchesFilter((Component) items.elementAt(i))) {
                    ((Component) items.elementAt(i)).write(output);
                }
            }
        }
    }

    public final void writeRequest(OutputStream output) throws IOException {
        // The url is resolved before the request fields are cleared below; the url bytes are
        // written without a length prefix, and the method is written with one.
        String url = resolveUrl(requestUrl);
        MORANGE.log("Submit: " + url);
        FileNames.writeBytes(output, StringUtils.encode(url));
        FileNames.writeLengthed(output, StringUtils.encode(requestMethod));
        requestTitle = null;
        requestMethod = null;
        requestUrl = null;
        // The byte counts the tagged entries that follow: seven are always written, one more when
        // formName is set and one more when ready. With both, 9 is written.
        int flags = 7 + (StringUtils.isEmpty(formName) ? 0 : 1) + (MORANGE.instance.ready ? 1 : 0);
        output.write(flags);
        if (!StringUtils.isEmpty(formName)) {
            output.write(9);
            FileNames.writeBytes(output, StringUtils.encode(formName));
        }
        output.write(4);
        FileNames.writeBytes(output, StringUtils.encode(getPath()));
        output.write(80);
        // Four fifths of the screen width, so a 240-pixel screen sends 192.
        FileNames.writeBytes(output, FileNames.shortBytes((short) (4 * Screen.getScreenWidth() / 5)));
        output.write(81);
        FileNames.writeBytes(output, new byte[]{Codes.table[Codes.position]});
        output.write(85);
        FileNames.writeBytes(output, FileNames.shortBytes((short) Screen.getScreenWidth()));
        if (MORANGE.instance.ready) {
            output.write(86);
            FileNames.writeBytes(output, StringUtils.encode(MORANGE.instance.userAgent));
        }
        output.write(87);
        FileNames.writeBytes(output, FileNames.shortBytes((short) Screen.getScreenHeight()));
        output.write(88);
        FileNames.writeBytes(output, FileNames.shortBytes((short) BaseView.layoutWidth));
        output.write(89);
        FileNames.writeBytes(output, FileNames.shortBytes((short) BaseView.layoutHeight));
        // The body is the pending item, or else the named binary data, or else the page's items
        // that match the filter; the field that was used is cleared after it is written.
        if (pendingItem != null) {
            pendingItem.write(output);
            pendingItem = null;
        } else if (binaryData != null && !StringUtils.isEmpty(binaryName)) {
            FileNames.writeBytes(output, StringUtils.encode("mobinary:" + binaryName));
            FileNames.writeBlock(output, binaryData);
            binaryData = null;
            binaryName = null;
        } else {
            writeItems(items, output);
        }
        // Cleared here so that the next followItem needs a new valid request.
        currentRequest = null;
    }

    public final void handlePress(int x, int y) {
        ButtonBar bar = controller.buttonBar;
        // The controller's button bar gets the touch first; the page sees it only when the bar
        // does not take it.
        if (bar != null && bar.handleTouch(x, y, true)) {
            return;
        }
        super.handlePress(x, y);
    }

    public final void handleDrag(int x, int y) {
        super.handleDrag(x, y);
    }

    public final void handleRelease(int x, int y) {
        ButtonBar bar = controller.buttonBar;
        if (bar != null && bar.handleTouch(x, y, false)) {
            return;
        }
        super.handleRelease(x, y);
    }

    public final boolean handleKey(int keyCode) {
        int key = translateKey(keyCode);
        // With a bar, left and right first try to move the page focus; only when the focus index
        // does not change does the bar get the key, and the key counts as handled either way.
        // Other keys go to the bar first and then to the page.
        if (controller.buttonBar != null) {
            if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                int oldCursor = focusIndex;
                super.handleKey(keyCode);
                if (focusIndex == oldCursor) {
                    controller.buttonBar.dispatchKey(key);
                }
                return true;
            }
            if (controller.buttonBar.dispatchKey(key)) {
                return true;
            }
        }
        return super.handleKey(keyCode);
    }

    public void paintPage(Graphics g) {
        super.paintPage(g);
        // The loading strip is drawn only while the controller is busy and visible; the extra
        // frame is drawn only during a reload.
        if (controller.isBusy() && controller.isVisible()) {
            if (controller.reloading) {
                FileNames.paintLoadingFrame(g, this);
            }
            int barHeight = Images.bar.getHeight();
            // The strip sits above the button bar and the bottom margin, drawn as two rows of the
            // bar image tiled one pixel apart. For example, a 320 screen, a 40 bar, a 10 image and
            // a 5 margin give rows at 265 and 255.
            int y = screenHeight - getButtonBarHeight() - barHeight - Layout.getBottomMargin();
            for (int x = 0; x < BaseView.layoutWidth; x++) {
                g.drawImage(Images.bar, x, y, 0);
                g.drawImage(Images.bar, x, y - barHeight, 0);
            }
            g.setFont(Images.font);
            g.setColor(0xFFFFFF);
            // The label is empty unless the controller is open or the session state is not 0; it
            // is centred on the screen width.
            String label = (controller.isOpen() || MORANGE.instance.session.state != 0) ? loadingLabel : "";
            g.drawString(label, (screenWidth - g.getFont().stringWidth(label)) / 2, y + Images.fontBaseline - barHeight / 2, 0);
        }
    }

    public final boolean hasButtonBar() {
        if (controller.buttonBar != null) {
            return true;
        }
        return false;
    }

    public final int getButtonBarHeight() {
        ButtonBar buttonBar = controller.buttonBar;
        if (buttonBar != null) {
            return buttonBar.getHeight();
        }
        return 0;
    }

    public final void paintButtonBar(Graphics g) {
        ButtonBar bar = controller.buttonBar;
        if (bar != null) {
            bar.paint(g);
        }
    }

    /**
     * Localized once, when the class is loaded.
     */
    private static final String loadingLabel = Localizer.localize("Loading");

    /**
     * A soft menu takes the key first. Home pages show "Back" when the controller is open and can
     * go back, and otherwise "Hide" or a blank; other pages return null.
     */
    public String getLeftSoftLabel() {
        if (softMenu != null) {
            return softMenu.getLabel();
        }
        if (home) {
            if (controller.isOpen() && controller.canGoBack()) {
                return "Back";
            }
            return MORANGE.instance.enableHide ? "Hide" : " ";
        }
        return null;
    }

    /**
     * Mirrors getLeftSoftLabel, so the label and the action stay in step; home pages always report
     * the key as handled.
     */
    public boolean handleLeftSoftKey() {
        if (softMenu != null) {
            softMenu.activate();
            return true;
        } else if (home) {
            if (controller.isOpen() && controller.canGoBack()) {
                handleBackKey();
            } else if (MORANGE.instance.enableHide) {
                MORANGE.instance.pauseApp();
            }
            return true;
        }
        return false;
    }

    public void setContent(Vector commands, CommandListener listener, boolean home) {
        this.home = home;
        // A null command list or listener keeps the current one.
        if (commands != null) {
            this.commands = commands;
        }
        if (listener != null) {
            setCommandListener(listener);
        }
    }

    public final void setTitle(String title) {
        // The registry entry for the previous title is removed before the new one is put, so each
        // page stays registered under its current title only, with its resolved page url.
        String previous = super.title;
        super.setTitle(title);
        if (!StringUtils.isEmpty(previous)) {
            PageRegistry.getInstance().pages.remove(previous);
        }
        if (!StringUtils.isEmpty(title)) {
            PageRegistry.getInstance().pages.put(title, new PageEntry(title, this, resolveUrl(pageUrl)));
        }
    }

    public boolean isCacheable() {
        return false;
    }

    public final boolean isTopLevel() {
        return true;
    }
}

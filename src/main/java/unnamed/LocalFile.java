package unnamed;

import javax.microedition.lcdui.Image;

public final class LocalFile implements Sortable {

    public String folder;

    public String name;

    public byte[] data;

    public int size;

    public long timestamp;

    public Image icon;

    public byte[] thumbnail;

    public String title;

    public Image thumbnailImage;

    public LocalFile(String folder, String name, byte[] data, int size, long timestamp) {
        this.folder = normalizeUrl(folder);
        this.name = StringUtils.trim(name);
        this.data = data;
        this.size = size;
        this.timestamp = timestamp;
    }

    public LocalFile(byte[] data) {
        this.data = data;
    }

    public static String normalizeUrl(String url) {
        String result;
        if (StringUtils.isBlank(url)) {
            result = "file:///";
        } else if (StringUtils.startsWith(url, "file:///")) {
            result = url;
        } else if (url.charAt(0) == '/') {
            result = new StringBuffer().append("file://").append(url).toString();
        } else {
            result = new StringBuffer().append("file:///").append(url).toString();
        }
        return result;
    }

    public final String fullPath() {
        return new StringBuffer().append(this.folder).append(this.name).toString();
    }

    public final boolean isRoot() {
        return StringUtils.isBlank(this.name) && StringUtils.hasPrefix(this.folder, "file:///");
    }

    public final int compareTo(Sortable other) {
        LocalFile file = (LocalFile) other;
        if (isDirectoryPath(this.name) == isDirectoryPath(file.name)) {
            return StringUtils.compareIgnoreCase(this.name, file.name);
        } else if (isDirectoryPath(this.name)) {
            return -1;
        } else {
            return 1;
        }
    }

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof LocalFile)) {
            return false;
        }
        LocalFile file = (LocalFile) other;
        if (StringUtils.compareIgnoreCase(this.name, file.name) != 0 || StringUtils.compareIgnoreCase(this.folder, file.folder) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return (StringUtils.nonNull(this.name) + "/" + StringUtils.nonNull(this.folder)).toLowerCase().hashCode();
    }

    private static boolean isDirectoryPath(String name) {
        return !StringUtils.isBlank(name) && (name.endsWith("/") || name.equals(".."));
    }

    public final boolean isFolder() {
        return isDirectoryPath(this.name);
    }
}

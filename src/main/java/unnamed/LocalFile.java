package unnamed;

import javax.microedition.lcdui.Image;

public final class LocalFile implements Sortable {

    public String name;

    public String path;

    public byte[] data;

    public int size;

    public long timestamp;

    public Image icon;

    public byte[] thumbnail;

    public String title;

    public Image thumbnailImage;

    public LocalFile(String name2, String path2, byte[] data2, int size2, long timestamp2) {
        this.name = normalizeUrl(name2);
        this.path = StringUtils.trim(path2);
        this.data = data2;
        this.size = size2;
        this.timestamp = timestamp2;
    }

    public LocalFile(byte[] data2) {
        this.data = data2;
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
        return new StringBuffer().append(this.name).append(this.path).toString();
    }

    public final boolean isRoot() {
        return StringUtils.isBlank(this.path) && StringUtils.hasPrefix(this.name, "file:///");
    }

    public final int compareTo(Sortable other) {
        LocalFile other2 = (LocalFile) other;
        if (isDirectoryPath(this.path) == isDirectoryPath(other2.path)) {
            return StringUtils.compareIgnoreCase(this.path, other2.path);
        } else if (isDirectoryPath(this.path)) {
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
        LocalFile other2 = (LocalFile) other;
        if (StringUtils.compareIgnoreCase(this.path, other2.path) != 0 || StringUtils.compareIgnoreCase(this.name, other2.name) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return (StringUtils.nonNull(this.path) + "/" + StringUtils.nonNull(this.name)).toLowerCase().hashCode();
    }

    private static boolean isDirectoryPath(String path2) {
        return !StringUtils.isBlank(path2) && (path2.endsWith("/") || path2.equals(".."));
    }

    public final boolean isFolder() {
        return isDirectoryPath(this.path);
    }
}

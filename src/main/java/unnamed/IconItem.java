/*
 * Builds a fixed Buddy entry around a blank Contact that shows a supplied title and image, starts
 * with an empty FormGroup of children, and returns no avatar, empty detail text and group type 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconItem extends Buddy {
    private Image icon;

    public IconItem(String title, Image ico, Owner own) {
        super(new Contact(), own);
        super.profile.setValue((byte) 0, title);
        this.icon = ico;
        super.loginState = 2;
        super.presenceObserver = null;
        super.children = new FormGroup(null);
    }

    public final Image getDefaultIcon() {
        return this.icon;
    }

    public final Image getAvatar() {
        return null;
    }

    public final Image getCachedIcon() {
        return Images.defaultIcon;
    }

    public final String getDetail(int mode) {
        return "";
    }

    public final int getGroupType() {
        return 0;
    }
}

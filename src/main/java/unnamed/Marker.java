package unnamed;

/** A named place of a server page (a link "page#name" goes to it); not drawn. */
public class Marker extends Component {

	public boolean active;

	public Marker(Screen screen, String name) {
		super(screen, 9);
		this.key = name;
		this.selectable = false;
	}

	public int getItemHeight() {
		return 0;
	}

	/** Makes this the place the page shows: it scrolls there. */
	public void setActive(boolean active) {
		this.active = active;
		if (active && screen != null) {
			screen.setScrollOffset(y);
		}
	}
}

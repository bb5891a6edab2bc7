package unnamed;

/** An item that belongs to a parent item, such as a list entry in its group. */
public class ChildItem extends Component {

	public ChildItem parent;

	public ChildItem(Screen screen, int kind) {
		super(screen, kind);
	}
}

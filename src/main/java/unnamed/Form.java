package unnamed;

/** An item that belongs to a parent item, such as a list entry in its group. */
public class Form extends Component {

	public Form parent;

	public Form(Screen screen, int kind) {
		super(screen, kind);
	}
}

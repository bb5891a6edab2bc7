package unnamed;

/** The script of a server page (run by ScriptRunner); not drawn. */
public class DataItem extends Component {

	public byte[] data;

	public DataItem(Screen screen, byte[] data) {
		super(screen, 10);
		this.data = data == null ? new byte[0] : data;
		this.visible = false;
		this.selectable = false;
	}
}

package unnamed;

/** The fields of a message sent to a friend, by index. */
public final class FieldSet extends Attributes {

	public FieldSet(byte[] indices, Object[] values) {
		super(indices, values);
	}
}

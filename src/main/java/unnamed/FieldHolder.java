package unnamed;

/** What takes the fields read from a record, one by one. */
public interface FieldHolder {
	void setField(byte id, byte[] data);
}

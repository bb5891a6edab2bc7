package unnamed;

import java.util.Hashtable;

/** A record of values by index: the fields of a server message, or the settings of a friend. */
public class Attributes {

	public Hashtable table = new Hashtable();

	public Attributes() {
	}

	public Attributes(byte[] indices, Object[] values) {
		for (int i = 0; i < indices.length; i++) {
			set(indices[i], values[i]);
		}
	}

	public final Object get(int key) {
		return table.get(new Integer(key));
	}

	public final void set(int key, Object value) {
		if (value == null) {
			table.remove(new Integer(key));
		} else {
			table.put(new Integer(key), value);
		}
	}

	public final Object getValue(byte index) {
		return get(index);
	}

	public final void setValue(byte index, Object value) {
		set(index, value);
	}

	public final void put(byte index, Object value) {
		set(index, value);
	}

	public final void put(byte index, boolean value) {
		set(index, new Boolean(value));
	}

	public final byte[] getBytes(int index) {
		Object v = get(index);
		return v instanceof byte[] ? (byte[]) v : v == null ? null : StringUtils.encode(v.toString());
	}

	public final String getText(byte index) {
		Object v = get(index);
		return v == null ? null : v instanceof byte[] ? StringUtils.decode((byte[]) v) : v.toString();
	}

	public final String getField(byte index) {
		return getText(index);
	}

	public final boolean getFlag(byte index) {
		Object v = get(index);
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : getKind(index) != 0;
	}

	public final boolean isFlagSet(byte index) {
		return getFlag(index);
	}

	public final int getKind(byte index) {
		Object v = get(index);
		if (v instanceof Integer) {
			return ((Integer) v).intValue();
		} else if (v instanceof Byte) {
			return ((Byte) v).byteValue();
		} else if (v instanceof String) {
			return StringUtils.toInt((String) v, 10, 0);
		}
		return 0;
	}
}

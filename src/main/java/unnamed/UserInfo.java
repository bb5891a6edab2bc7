/*
 * Holds a user's name, PIN, flags and version, filled by FileNames.readFields with this object as
 * the FieldHolder. setField maps ids 1 to 4 and ignores other ids, and writeTo writes the same
 * four ids back.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UserInfo implements FieldHolder {
    
    public String pin;

    public short flags;

    public short version;

    public String name;
    
    public UserInfo(InputStream in) throws IOException {
		FileNames.readFields(in, this);
	}
	
	public final void setField(byte id, byte[] data) {
		switch (id) {
		case 1:
			name = StringUtils.decode(data);
			break;
		case 2:
			pin = StringUtils.decode(data);
			break;
		case 3:
			flags = FileNames.readShort(data);
			break;
		case 4:
			version = FileNames.readShort(data);
			break;
		}
	}

	public final void writeTo(OutputStream out) throws IOException {
		// Field count first, followed by each id that setField maps and its bytes.
		out.write(4);
		out.write(1);
		FileNames.writeBytes(out, StringUtils.encode(name));
		out.write(2);
		FileNames.writeBytes(out, StringUtils.encode(pin));
		out.write(3);
		FileNames.writeBytes(out, FileNames.toBytes(flags));
		out.write(4);
		FileNames.writeBytes(out, FileNames.toBytes(version));
	}
	
}

package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Image;

/** Makes images from PNG or JPEG bytes; Images.empty where the bytes are no image. */
public final class ImageDecoder {

	public static Image decode(byte[] data) {
		return data == null ? Images.empty : decode(data, 0, data.length);
	}

	public static Image decode(byte[] data, int offset, int length) {
		try {
			return Image.createImage(data, offset, length);
		} catch (Throwable e) {
			MORANGE.log("ID.D: " + e);
			return Images.empty;
		}
	}

	public static Image decodeRange(byte[] data, int offset, int length) {
		return data == null ? Images.empty : decode(data, offset, length);
	}

	public static boolean isPng(byte[] data, int offset) {
		return data != null && data.length > offset + 3 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G';
	}
}

package unnamed;

import Main.MORANGE;

/** The phone's camera (none where MMAPI cannot capture video) and the file extension of its pictures. */
public final class NameGenerator {

	private static Camera camera;

	public static synchronized Camera getCamera() {
		String encodings = MORANGE.getSystemProperty("video.snapshot.encodings");
		if (camera == null && CameraCapture.isSupported() && !StringUtils.isBlank(encodings)) {
			camera = new Camera(encodings);
		}
		return camera;
	}

	/** The extension of a new picture: that of the chosen camera encoding, jpg by default. */
	public static String next() {
		Camera c = getCamera();
		return c != null && c.encoding().indexOf("png") >= 0 ? "png" : "jpg";
	}
}

package unnamed;

/** The answer of matrix:addfriendby (FriendsManager.addFriendByUsername): the server's message is shown. */
public final class JkClosure5 implements TextCallback {

	private final String username;

	public JkClosure5(FriendsManager manager, String username) {
		this.username = username;
		if (Layout2.instance.statusLabel == null) {
			Layout2.instance.statusLabel = new ProgressLabel(AddFriendMenu.getInstance());
		}
	}

	public void onText(String text) {
		Layout2.instance.statusLabel.setText("");
		if (text == null) {
			Layout2.instance.showMessage(StringUtils.replace(Localizer.translate("Could not add %1"), "%1", username), 1);
		} else {
			HttpRequest.showMessage(text);
		}
	}
}

package unnamed;

/** The answer of matrix:addfriendby (FriendsManager.addFriendByUsername): the server's message is shown. */
public final class AddFriendCallback implements TextCallback {

	private final String username;

	public AddFriendCallback(FriendsManager manager, String username) {
		this.username = username;
		if (BaseView.instance.statusLabel == null) {
			BaseView.instance.statusLabel = new ProgressLabel(AddFriendMenu.getInstance());
		}
	}

	public void onText(String text) {
		BaseView.instance.statusLabel.setText("");
		if (text == null) {
			BaseView.instance.showMessage(StringUtils.replace(Localizer.translate("Could not add %1"), "%1", username), 1);
		} else {
			HttpRequest.showMessage(text);
		}
	}
}

/*
 * Builds a menu screen of ways to add a friend and routes each choice to the session controller or
 * the friends manager. The constructor lays out an input field, five option groups split by
 * separators, and two hidden numeric text fields for a PIN and a mobile number. Picking the PIN or
 * mobile group opens the matching field, and text submitted from it reaches onSubmit. The other
 * groups open in-app addresses or send an invite message.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public final class AddFriendMenu extends Screen {
	private FormGroup addByMobile;

	private FormGroup addByPin;

	private FormGroup addByName;

	private FormGroup friendsYouMayKnow;

	private FormGroup tellAFriend;

	private StyledTextField friendPinField;

	private StyledTextField friendMobileField;

	private InputField addFriendItem;

	private static AddFriendMenu instance;

	/**
	 * Runs once through getInstance. Updates stay off while items are added, and showPin fills the
	 * PIN group's description as the last step before updates are turned back on.
	 */
	private AddFriendMenu() {
		super(Localizer.translate("Add Friend"), null, false);
		instance = this;
		super.setSubtitle("");

		super.setUpdatesEnabled(false);

		this.addFriendItem = new InputField(this, Localizer.translate("Add Friend"), 135);
		super.addItem(this.addFriendItem);

		super.addItem(new SeparatorItem(this, 4));

		this.addByMobile = new FormGroup(this, Localizer.translate("Add by Mobile Number"), null, null, null, 2, null, null);
		this.addByMobile.alignment = 2;

		this.addByPin = new FormGroup(this, Localizer.translate("Add by PIN"), null, null, null, 2, null, null);
		this.addByName = new FormGroup(this, Localizer.translate("Add by Name"), null, null, null, 2, null, null);
		this.addByName.alignment = 2;

		this.friendsYouMayKnow = new FormGroup(this, Localizer.translate("Friends You May Know"), null, null, null, 2, null,
				null);
		this.friendsYouMayKnow.alignment = 2;

		this.tellAFriend = new FormGroup(this, Localizer.translate("Tell a Friend"), null, null, null, 2, null, null);
		this.tellAFriend.alignment = 2;

		super.addItem(this.addByMobile).setStyle("U");
		super.addItem(this.addByPin).setStyle("U");
		super.addItem(this.addByName).setStyle("U");
		super.addItem(this.friendsYouMayKnow).setStyle("U");

		super.addItem(new SeparatorItem(this, 4));
		super.addItem(this.tellAFriend).setStyle("U");

		// This field and the mobile field stay hidden until handleCommand opens them. The numeric
		// editor type is set after each one is created.
		this.friendPinField = new StyledTextField(this, null, null, null, -1, 200, TextField.ANY, false, -1);
		this.friendPinField.setLabel(Localizer.translate("Friend's PIN"));
		this.friendPinField.setEditorType(TextField.NUMERIC);
		this.friendPinField.setVisible(false);
		super.addItem(this.friendPinField);

		this.friendMobileField = new StyledTextField(this, null, null, null, -1, 200, TextField.PHONENUMBER, false,
				-1);
		this.friendMobileField.setLabel(Localizer.translate("Friend's Mobile Number"));
		this.friendMobileField.setEditorType(TextField.NUMERIC);
		this.friendMobileField.setVisible(false);
		super.addItem(this.friendMobileField);

		this.showPin();
		super.setUpdatesEnabled(true);
	}

	public static synchronized AddFriendMenu getInstance() {
		if (instance == null) {
			instance = new AddFriendMenu();
		}
		return instance;
	}

	public final void showPin() {
		super.setUpdatesEnabled(false);
		String pin = null;
		ChatRoom self = SessionController.getInstance().selfContact;

		// Reads field number 4 of the own contact's info. With no own contact the PIN stays null,
		// and the description is left unchanged.
		pin = (self == null) ? null : self.info.getField((byte) 4);

		if (!StringUtils.isEmpty(pin)) {
			this.addByPin.setDescription(StringUtils.replace(Localizer.translate("Your PIN: %1"), "%1", pin));
		}
		super.setUpdatesEnabled(true);
	}

	public final void refresh() {
		super.redraw();
	}

	public final void onSubmit(Component item) {
		String text;

		// Null or empty input is ignored. A PIN goes to the session controller and a mobile number
		// goes to the friends manager.
		if (item == this.friendPinField) {
			if (!StringUtils.isEmpty(text = this.friendPinField.getText())) {
				SessionController.getInstance().addContactByPin(text);
			}
		} else if ((item == this.friendMobileField) && !StringUtils.isEmpty(text = this.friendMobileField.getText())) {
			FriendsManager.getInstance().addByMobileNumber(text);
		}
	}

	public static void sendInvite(String target) {
		FriendsManager mgr = FriendsManager.getInstance();

		// Fills the invite template by replacing %ME% with the own contact's name and %PROD% with
		// the product name.
		String smsString = StringUtils.replace(mgr.inviteTemplate, "%ME%", SessionController.getInstance().selfContact.getName());
		String smsText = StringUtils.replace(smsString, "%PROD%", Localizer.productName);

		// Parameters are joined with tab characters. For target 555 the url ends with a tab,
		// to=555, a tab, noEdit=1, a tab and silent=0. A null or empty target leaves the to part
		// out.
		String url = "SendSMS?sms=" + smsText + (StringUtils.isEmpty(target) ? "" : ("\tto=" + target)) + "\tnoEdit=1"
				+ "\tsilent=0";
		new HttpRequest().send(url);
	}

	/**
	 * Returns true when one of the five groups was handled, and otherwise lets the base screen
	 * decide.
	 */
	public final boolean handleCommand(Component item) {
		if (item == this.addByPin) {
			this.friendPinField.open();
		} else if (item == this.addByMobile) {
			this.friendMobileField.open();
		} else if (item == this.addByName) {
			Screen.openUrl("moapp:mochat:SearchForFriends");
		} else if (item == this.friendsYouMayKnow) {
			Screen.openUrl("moapp:req:Recommendations");
		} else if (item == this.tellAFriend) {
			sendInvite(null);
		} else {
			return super.handleCommand(item);
		}
		return true;
	}
}

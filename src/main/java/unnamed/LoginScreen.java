package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/** The login screen: user name, password, the auto-login toggle and Login. */
public final class LoginScreen extends Screen {

	private static final Command loginCommand = new ActionCommand("Login", Command.OK, 1);

	private final StyledTextField userField;
	private final StyledTextField passField;
	private final FormGroup autoItem;
	private final FormGroup loginItem;
	private boolean autoLogin;

	public LoginScreen(String user, String pass) {
		super(Localizer.translate("Login"), null, false);
		userField = new StyledTextField(this, Localizer.translate("User name"), null, "username", 64, TextField.ANY, false, 0);
		passField = new StyledTextField(this, Localizer.translate("Password"), null, "password", 64, TextField.PASSWORD, false, 1);
		userField.setText(user);
		passField.setText(pass);
		autoItem = new FormGroup(this, Localizer.translate("Auto login"), null, null, null, 7, null, "autologin");
		loginItem = new FormGroup(this, Localizer.translate("Login"), null, null, null, 7, null, "login");
		setAutoLogin(!MORANGE.instance.skipAutoLogin);
		addItem(userField);
		addItem(passField);
		addItem(autoItem);
		addItem(loginItem);
		focusIndex = 0;
	}

	private void setAutoLogin(boolean on) {
		autoLogin = on;
		autoItem.setDescription(Localizer.translate(on ? "On" : "Off"));
		relayout();
	}

	/** The login screen takes the place of what was shown; its right soft key exits. */
	public void show() {
		previous = null;
		BaseView.instance.show(this, 2);
	}

	public void addCommands(java.util.Vector menu) {
		addCommand(menu, loginCommand);
	}

	public boolean handleCommand(Command command, Displayable displayable) {
		if (command == loginCommand) {
			login();
			return true;
		}
		return super.handleCommand(command, displayable);
	}

	public boolean handleItem(Component item) {
		if (item == autoItem) {
			setAutoLogin(!autoLogin);
		} else if (item == loginItem) {
			login();
		} else {
			return super.handleItem(item);
		}
		return true;
	}

	public void onSubmit(Component item) {
		if (item == userField) {
			setFocus(passField);
		}
	}

	/** Refuses an empty field; else saves the credentials for the next start and logs in. */
	private void login() {
		final String user = StringUtils.trim(userField.getText()).toLowerCase();
		String pass = passField.getText();
		if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pass)) {
			showMessage(Localizer.translate("Please enter your user name and password."), 1);
			return;
		}
		final String hash = new PasswordEncoder().encode(pass);
		MORANGE.instance.skipAutoLogin = !autoLogin;
		MORANGE.instance.autoLoginUser = autoLogin ? user : "";
		Settings.put("PASSWORDMD5_" + user, hash);
		Settings.put("DEFAULT_USER", MORANGE.instance.autoLoginUser);
		new Thread() {
			public void run() {
				MORANGE.instance.loginUser(user, hash, true);
			}
		}.start();
	}
}

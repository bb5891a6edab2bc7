/** English locale defaults: left-to-right, English texts. */
public class en extends unnamed.LocaleSetup {

	public void apply(unnamed.BaseView host) {
		unnamed.Component.rightToLeft = false;
		unnamed.Localizer.setLanguage("en");
	}
}

package unnamed;

/** The locale defaults, a class loaded by its language key ("en"): apply sets them before the first view. */
public abstract class LocaleSetup {
	public abstract void apply(BaseView host);
}

package unnamed;

import Main.MORANGE;

/** The common phrases of a chat: the JAD property ChatPhrases ("|" between phrases) or the built-in ones, translated. */
public final class ChatPhrases {

	private static final String DEFAULTS = "Hello!|How are you?|I'm busy, talk to you later.|OK|Thank you!|Bye!";

	private static String[] phrases() {
		String[] list = StringUtils.split(MORANGE.instance.getPropertyOrDefault("ChatPhrases", DEFAULTS), "|");
		for (int i = 0; i < list.length; i++) {
			list[i] = Localizer.translate(list[i]);
		}
		return list;
	}

	/** Whether there is a phrase to offer. */
	public static boolean isAvailable() {
		String[] list = phrases();
		for (int i = 0; i < list.length; i++) {
			if (list[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Shows the phrases; the chosen one goes to source.onResult as a Vector of one ItemFactory. */
	public static void show(SelectionListener source) {
		ItemFactory.choose(phrases(), source);
	}
}

package Main;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import unnamed.ActionCommand;
import unnamed.BaseView;
import unnamed.Localizer;

/** The language menu's listener: applies the chosen language, wakes the first run, asks for a restart later. */
public final class RestartPromptListener implements CommandListener {

    private final Object lock;
    private final Vector commands;
    private final boolean exitOnCancel;

    public RestartPromptListener(Object lock, Vector commands, boolean exitOnCancel) {
        this.lock = lock;
        this.commands = commands;
        this.exitOnCancel = exitOnCancel;
    }

    public void commandAction(Command c, Displayable d) {
        // Language commands are of kind 0 with the language index as priority; Cancel only closes the menu.
        if (commands.contains(c) && ((ActionCommand) c).type == 0
                && MORANGE.selectLanguage(((ActionCommand) c).priority) && exitOnCancel) {
            // Not the first run (that one has no Cancel): the texts made before the change need a restart.
            Alert prompt = new Alert("", Localizer.translate("Please restart Morange to use the new language."),
                    null, AlertType.INFO);
            prompt.setTimeout(Alert.FOREVER);
            prompt.addCommand(new Command(Localizer.translate("OK"), Command.OK, 1));
            prompt.setCommandListener(this);
            MORANGE.instance.display.setCurrent(prompt); // queued after the menu's own return to the canvas
        } else if (d instanceof Alert) {
            MORANGE.instance.display.setCurrent(BaseView.instance.canvas);
        }
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}

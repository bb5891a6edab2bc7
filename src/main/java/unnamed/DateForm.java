/*
 * Shows a date picker that takes over the display and then returns to whatever screen was showing
 * before. show loads the given time into a single DateField, or now when the time is 0, and then
 * remembers the previous screen and displays the form. OK restores that screen and passes the
 * chosen time in milliseconds to the callback once. Back restores the screen without calling the
 * callback, and Today resets the field.
 */
package unnamed;

import Main.MORANGE;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DateForm extends Form implements CommandListener {
	private DateField f_date;
	private Command todayCommand = new ActionCommand("Today", Command.SCREEN, 2);
	public static final Command okCommand = new ActionCommand("OK", Command.OK, 1);
	public static final Command backCommand = new ActionCommand("Back", Command.BACK, 1000);
	private DateCallback listener;
	public Object previous;

	public DateForm(String title, int mode) {
		super(title);
		addCommand(todayCommand);
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		f_date = new DateField(null, mode);
	}
	
	public final void show(long current, DateCallback callback) {
		// Clearing the form first keeps exactly one field after repeated shows.
		deleteAll();
		append(f_date);
		listener = callback;
		
		if(current == 0) {
			f_date.setDate(new Date());
		} else {
			f_date.setDate(new Date(current));	
		}
		
		rememberCurrent();
	}

	///**** overrided methods ****///
	
	public final void commandAction(Command c, Displayable d) {
		if(c == okCommand) {
			Screen screen = null;
			// The previous screen is deactivated while the callback runs and reactivated
			// afterwards; clearing listener makes the callback fire only once.
			if((screen = FileNames.findScreen(previous)) != null) {
				screen.setActive(false);
			}
			
			restorePrevious();
			
			listener.onDateSelected(f_date.getDate().getTime());
			listener = null;
			
			if(screen != null) {
				screen.setActive(true);
			}
			
		} else if(c == backCommand) {
			restorePrevious();
			
		} else if(c == todayCommand) {
			f_date.setDate(new Date());
		}
	}
	
	private void rememberCurrent() {
		Displayable d = MORANGE.instance.display.getCurrent();
		// When the form is already current, the screen remembered by the earlier show is kept.
		if(d == this) return;
		
		previous = d;
		// The canvas is swapped for the main screen view so that restorePrevious takes the
		// BaseView path.
		if(previous == BaseView.instance.canvas) {
			previous = BaseView.instance.mainScreen;
		}
		
		MORANGE.instance.display.setCurrent(this);
	}
	
	private void restorePrevious() {
		if(previous instanceof BaseView) {
			BaseView.instance.show((BaseView)previous, 0);
			MORANGE.instance.display.setCurrent(BaseView.instance.canvas);
			
			if(MORANGE.platform != null) {
			}
			
		} else {
			// If previous is not a Displayable, for example null, the display falls back to
			// Screen.instance.canvas.
			MORANGE.instance.display.setCurrent(previous instanceof Displayable ? (Displayable) previous : Screen.instance.canvas);
		}
		
		previous = null;
	}
}

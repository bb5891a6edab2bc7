package unnamed;

import Main.MORANGE;

/** Timer task that updates MORANGE.clock and repaints the current view. */
public final class ClockTask extends java.util.TimerTask {

	public void run() {
		MORANGE.instance.updateClock();
		BaseView view = BaseView.instance.current;
		if (view != null) {
			view.refresh();
		}
	}
}

package unnamed;

/**
 * Touch scrolling for a list screen: tells taps from drags, scrolls the screen
 * while the pen is dragged and keeps scrolling with falling speed after a quick swipe.
 *
 * The fling speed is taken in pixels per second from the swipe
 * (scrollDelta * 1000 / pressDuration) and is lowered by a fixed step on every frame.
 * After a press, checkStall waits 300 ms; when neither movement nor release
 * arrives in that time, the press is reported to the screen.
 */
public final class FlingScroller implements MessageHandler {

	/** Runs the check that follows a press. */
	private static final MessageDispatcher stallScheduler = new MessageDispatcher();
	/** Runs the fling animation. */
	private static final MessageDispatcher flingScheduler = new MessageDispatcher();
	/** Movement in pixels beyond which a press counts as a drag. */
	private static int dragThreshold;
	/** Speed lost on every animation frame. */
	private int decayStep = 10;
	/** Screen that is scrolled. */
	private Screen canvas;
	/** Message token for the check after a press. */
	private final Object token_stall = new Object();
	/** Message token for the fling animation. */
	private final Object token_fling = new Object();
	/** Time from the press to the release, in milliseconds. */
	private long pressDuration = 0;
	/** Vertical distance from press to release. */
	private int scrollDelta = 0;
	/** Timestamp of the initial press, 0 after the release. */
	private long startTime = 0;
	/** Y coordinate of the initial press. */
	private int startY = -1;
	/** X coordinate of the initial press. */
	private int startX = -1;
	/** Current fling speed in pixels per second; above zero while a fling runs. */
	private volatile int flingSpeed;
	/** True once the pen has moved beyond the drag threshold. */
	private boolean isDrag = false;
	/** Set when a press stops a running fling, so that the following release is not taken as a tap. */
	private boolean stoppedFling = false;
	/** Lock for wait/notify, used to wake up checkStall(). */
	private final Object syncLock = new Object();
	/** Last Y position seen by onMove(), used to compute the delta. -1 means not dragging. */
	private int lastMoveY = -1;

	public final void setCanvas(Screen canvas) {
		this.canvas = canvas;
		// dragThreshold is static, so the last setCanvas call sets it for every scroller, e.g. a
		// height of 320 gives 10 px.
		dragThreshold = BaseView.screenHeight / 32;
	}

	/**
	 * Waits up to 300 ms for a notification from onMove() or onRelease().
	 * If none arrives in time, the press is reported to the screen at its start position.
	 */
	private void checkStall() {
		try {
			long waitStart = System.currentTimeMillis();
			synchronized (syncLock) {
				syncLock.wait(300);
			}
			// If wait returns sooner than 300 ms, onMove or onRelease woke it. startTime > 0 means
			// the pen is still down.
			if (System.currentTimeMillis() - waitStart >= 300 && startTime > 0 && !isDrag) {
				this.canvas.pointerAction(this.startX, this.startY, 1);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts a gesture on pen press.
	 * A press within 500 ms of the previous one is ignored. A press during a
	 * running fling stops the fling; otherwise the check after a press is started.
	 */
	public final void onPress(int x, int y) {
		// startTime is 0 after a release. So this drops only a press within 500 ms of an earlier
		// press that was never released.
		if (startTime > 0 && System.currentTimeMillis() - startTime <= 500) {
			return;
		}
		if (flingSpeed <= 0) {
			stallScheduler.post(this, token_stall);
		} else {
			stoppedFling = true;
		}
		startTime = System.currentTimeMillis();
		startX = x;
		startY = y;
		isDrag = false;
		pressDuration = 0;
		scrollDelta = 0;
		synchronized (syncLock) {
			// A zero speed ends the loop in runFling.
			flingSpeed = 0;
		}
		lastMoveY = y;
	}

	/**
	 * Ends a gesture on pen release.
	 * A drag that took at most 500 ms starts a fling; a press without drag
	 * is reported to the screen as a tap, unless it only stopped a fling.
	 */
	public final void onRelease(int x, int y) {
		synchronized (syncLock) {
			syncLock.notifyAll();
		}
		// At least 1 ms, since runFling divides by this value.
		pressDuration = Math.max(1, System.currentTimeMillis() - startTime);
		scrollDelta = y - startY;
		startTime = 0;
		this.startY = 0;
		this.startX = 0;

		if (isDrag && pressDuration <= 500) {
			// Start the fling animation
			flingScheduler.post(this, token_fling, true);
		} else if (!isDrag) {
			if (stoppedFling) {
				stoppedFling = false;
			} else {
				this.canvas.pointerAction(x, y, 3);
			}
		}
		isDrag = false;
		lastMoveY = -1;
	}

	/**
	 * Handles pen movement.
	 * Once the pen is farther than the drag threshold from the press point,
	 * the gesture is a drag and the screen scrolls by twice the movement.
	 */
	public final void onMove(int x, int y) {
		// Moves at negative x or over the scrollbar strip at the right edge are ignored.
		if (x < 0 || x >= BaseView.screenWidth - Screen.scrollbarWidth()) {
			return;
		}
		isDrag = isDrag || Math.abs(startX - x) > dragThreshold || Math.abs(startY - y) > dragThreshold;
		if (isDrag) {
			synchronized (syncLock) {
				syncLock.notifyAll();
			}
			if (lastMoveY >= 0) {
				// Moving the pen up raises the offset, by twice the pen movement, e.g. 5 px up
				// scrolls 10 px.
				canvas.setScrollOffset(canvas.scrollOffset + (lastMoveY - y) * 2);
				// When the selected item scrolls out of view, the selection is cleared.
				if (!canvas.isItemVisible(canvas.getSelectedIndex())) {
					canvas.setSelectedIndex(-1);
				}
			}
		}
		lastMoveY = y;
	}

	/**
	 * Runs the fling animation: scrolls by the current speed times the elapsed time
	 * on every 20 ms frame and lowers the speed, until it reaches zero or the
	 * screen has been replaced.
	 */
	private void runFling() {
		// For example, 150 px in 300 ms gives 500 px/s. Losing 10 per 20 ms frame, the fling runs
		// about 50 frames.
		flingSpeed = Math.abs((scrollDelta * 1000) / (int) pressDuration);
		Screen screen = canvas;
		// A downward swipe (positive delta) lowers the offset, matching the direction used in
		// onMove.
		int direction = scrollDelta > 0 ? -1 : 1;
		long lastTime = System.currentTimeMillis();
		// A setCanvas call during the fling stops it.
		while (flingSpeed > 0 && screen == canvas) {
			long elapsed = System.currentTimeMillis() - lastTime;
			// Moves at least 1 px per frame, even when elapsed time rounds to zero.
			int targetY = screen.scrollOffset + direction * Math.max(1, (int) (elapsed * flingSpeed / 1000L));
			lastTime = System.currentTimeMillis();
			screen.setScrollOffset(targetY);
			Screen.activeCanvas.redraw();
			synchronized (syncLock) {
				flingSpeed -= decayStep;
			}
			try {
				Thread.sleep(20);
			} catch (Exception ex) {}
		}
	}

	/**
	 * Callback for posted messages: runs checkStall() for token_stall
	 * and runFling() for token_fling.
	 */
	public final void handle(MessageDispatcher scheduler, Object token) {
		if (token == this.token_stall) {
			checkStall();
		} else if (token == this.token_fling) {
			runFling();
		}
	}
}

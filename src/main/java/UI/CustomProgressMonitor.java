package UI;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/** A ProgressMonitor that may be updated from a worker thread: each update runs on the event thread. */
public class CustomProgressMonitor extends ProgressMonitor {

	public CustomProgressMonitor(Component parent, Object message, String note, int min, int max) {
		super(parent, message, note, min, max);
	}

	@Override
	public void setProgress(final int nv) {
		// On the event thread the update applies at once. From other threads it is queued in call
		// order, so it may apply after this returns.
		if (SwingUtilities.isEventDispatchThread()) {
			super.setProgress(nv);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				CustomProgressMonitor.super.setProgress(nv);
			}
		});
	}
}

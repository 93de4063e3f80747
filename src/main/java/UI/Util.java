package UI;

import javax.swing.JOptionPane;

/** Small dialog helpers shared by the windows. */
public class Util {

	/** Yes/No warning dialog; true when the user answers Yes. */
	public static boolean ConfirmWarningDialog(String message, String title) {
		// Closing the dialog returns CLOSED_OPTION, which counts as No.
		return JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}
}

/*
 * Shows a blocking information dialog with the program name and version from App, and the logo
 * loaded from the class path.
 */
package Splash;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import app.App;

/** The about box. */
public class Splash_2 {

	public static void showAboutBox() {
		App app = new App();
		JOptionPane.showMessageDialog(null, app.getName() + "\nVersión " + app.getVersion(), "Acerca de",
				JOptionPane.INFORMATION_MESSAGE, new ImageIcon(Splash_2.class.getResource("/peldalia/logviewer.png")));
	}
}

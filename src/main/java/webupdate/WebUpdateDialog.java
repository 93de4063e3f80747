/*
 * Dialog that, while it is built, loads a properties file from App's update URL and compares its
 * version with the installed one. The download button is enabled only when the published version
 * is newer. The published file name, resolved against the update URL, is kept in fields that
 * download() reads later. download() copies the file into the working directory under that name
 * and replaces any file already there.
 */
package webupdate;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.App;

/** Compares the installed version with the one the update server publishes and downloads it when newer. */
public class WebUpdateDialog extends JDialog {

	private final JLabel labelStatus = new JLabel();
	private final JButton butDownload = new JButton("Descargar");
	private final JButton butClose = new JButton("Cerrar");
	private URL fileURL;
	private String fileName;

	public WebUpdateDialog(Frame parent, boolean modal, App app) {
		super(parent, "Actualizar Software", modal);
		String available = "-";
		butDownload.setEnabled(false);
		// the update URL holds version= and file=, a name beside it
		try {
			URL url = new URL(app.getUpdateURL());
			Properties latest = new Properties();
			try (InputStream in = url.openStream()) {
				latest.load(in);
			}
			// A missing version key gives null; isNewer then throws, and the catch below reports
			// it.
			available = latest.getProperty("version");
			if (isNewer(available, app.getVersion())) {
				fileName = latest.getProperty("file");
				// A relative name resolves beside the properties file: ".../latest.properties"
				// with file=x.jar gives ".../x.jar".
				fileURL = new URL(url, fileName);
				butDownload.setEnabled(true);
				labelStatus.setText("Hay una nueva versión disponible.");
			}
			else
				labelStatus.setText("El programa está actualizado.");
		}
		catch (Exception e) {
			// The dialog is still built. The available version shows "-" if the read failed, or
			// the value read if the comparison failed.
			labelStatus.setText("Error consultando actualizaciones: " + e.getMessage());
		}

		JPanel info = new JPanel(new GridLayout(3, 1));
		info.add(new JLabel("Versión instalada: " + app.getVersion()));
		info.add(new JLabel("Versión disponible: " + available));
		info.add(labelStatus);
		JPanel buttons = new JPanel();
		buttons.add(butDownload);
		buttons.add(butClose);
		add(info, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);

		butDownload.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				download();
			}
		});
		butClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				dispose();
			}
		});
		pack();
	}

	/** saves the new version into the working directory */
	private void download() {
		// A relative name is resolved against the working directory; a name with folders lands in
		// those folders.
		File target = new File(fileName).getAbsoluteFile();
		try (InputStream in = fileURL.openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			labelStatus.setText("Nueva versión guardada en " + target.getPath());
			butDownload.setEnabled(false);
		}
		catch (Exception e) {
			labelStatus.setText("Error descargando: " + e.getMessage());
		}
		pack();
	}

	/** true when version a is newer than b, compared number by number (1.10 is newer than 1.9) */
	private static boolean isNewer(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// "1.10" against "1.9": part 0 gives 1-1=0, part 1 gives 10-9=1, so it is newer. "1.0"
			// against "1" counts the missing part as 0 and gives false. A part that is not numeric
			// throws NumberFormatException.
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) return d > 0;
		}
		return false;
	}
}

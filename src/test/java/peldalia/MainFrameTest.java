/*
 * Drives MainFrame through Swing on the event thread against a BufferDevice server, started once
 * on a free port, and checks the saved files, the device's records and users, and the config file.
 * A Swing timer answers every JOptionPane with the value in answer and queues the pane's message,
 * so tests read dialog texts in order with message(). reset() restores records, users and the
 * config before each test, and closeWindows() disposes every window after it. Clicks that may open
 * a modal dialog go through invokeLater, so the test thread can keep waiting on the queue.
 */
package peldalia;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import device.BufferDevice;
import webupdate.WebUpdateDialog;

/** Each job through MainFrame as main builds it, against the device stand-in (Xvfb). */
public class MainFrameTest {

	/**
	 * One device serves every test; its thread is a daemon, so it does not keep the JVM alive.
	 */
	static BufferDevice device;
	/**
	 * Bytes of the records file, put back into device.records before each test.
	 */
	static byte[] calls;
	/**
	 * Filled by the timer on the event thread and drained by the test thread.
	 */
	static final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
	/**
	 * Set by the test thread and read by the timer on the event thread, hence volatile.
	 */
	static volatile int answer;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainFrame frame;

	@BeforeClass
	public static void startDevice() throws Exception {
		// Path relative to the working directory the tests run from.
		calls = Files.readAllBytes(new File("../stubs/device/calls.txt").toPath());
		// Port 0 takes a free port, which reset() reads back from device.server.
		device = new BufferDevice(0, calls);
		device.start();
		// answers every JOptionPane with the current answer, keeping its message
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Swing timers keep firing while a modal dialog runs its own event loop, so the
				// timer can close dialogs opened from the event thread.
				new Timer(50, new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						for (Window w : Window.getWindows())
							if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
									&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
								JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
								// a tick after it shows: a dialog hidden sooner may block its caller
								if (pane.getClientProperty("seen") == null)
									pane.putClientProperty("seen", true);
								else if (pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
									// Setting the value makes the pane's dialog close;
									// showConfirmDialog then returns this int.
									pane.setValue(answer);
									// a dialog opened on the event thread has its JOptionPane call on this stack
									boolean onEdt = false;
									for (StackTraceElement e : new Throwable().getStackTrace())
										onEdt |= e.getClassName().equals(JOptionPane.class.getName());
									// The prefix makes a text assertion fail when a dialog was
									// shown from a worker thread.
									messages.add((onEdt ? "" : "off the event thread: ") + pane.getMessage());
								}
							}
					}
				}).start();
			}
		});
	}

	@Before
	public void reset() throws Exception {
		messages.clear();
		answer = JOptionPane.YES_OPTION;
		// A DELETE in an earlier test replaced the array, so the original records are put back.
		device.records = calls;
		device.users.clear();
		writeConfig(device.server.getLocalPort());
	}

	@After
	public void closeWindows() throws Exception {
		edt(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) w.dispose();
			}
		});
	}

	static void writeConfig(int port, String... keyValues) throws Exception {
		Properties p = new Properties();
		p.setProperty("hostName", "127.0.0.1");
		p.setProperty("hostPort", "" + port);
		// keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) p.setProperty(keyValues[i], keyValues[i + 1]);
		try (FileOutputStream f = new FileOutputStream(MainFrame.configFileName)) {
			p.store(f, null);
		}
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	MainFrame open() throws Exception {
		edt(new Runnable() {
			public void run() {
				// Built on the event thread, as Swing components require.
				frame = new MainFrame();
				frame.setVisible(true);
			}
		});
		return frame;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** presses the button later on the event thread, as a user does */
	void click(String button) throws Exception {
		// The button is found by field name through reflection, so renaming the field in MainFrame
		// breaks the tests.
		final AbstractButton b = field(frame, button);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	static String message() throws Exception {
		// Waits up to 20 seconds for the next dialog text; a timeout fails the test.
		String m = messages.poll(20, TimeUnit.SECONDS);
		assertNotNull("no message shown", m);
		return m;
	}

	void setText(String name, String text) throws Exception {
		((JTextField) field(frame, name)).setText(text);
	}

	void setAdmin(final boolean admin) throws Exception {
		final AbstractButton box = field(frame, "checkAdmin");
		edt(new Runnable() {
			public void run() {
				box.setSelected(admin);
			}
		});
	}

	void selectFormat(final int index) throws Exception {
		final JComboBox<?> combo = field(frame, "comboFormat");
		edt(new Runnable() {
			public void run() {
				combo.setSelectedIndex(index);
			}
		});
	}

	void waitEnabled() throws Exception {
		// Polls for up to 10 seconds (200 tries of 50 ms) until the frame is enabled again.
		for (int i = 0; i < 200 && !frame.isEnabled(); i++) Thread.sleep(50);
		assertTrue(frame.isEnabled());
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		// Polls for up to 10 seconds for a showing window of the type.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	static Properties config() throws Exception {
		Properties p = new Properties();
		try (FileInputStream f = new FileInputStream(MainFrame.configFileName)) {
			p.load(f);
		}
		return p;
	}

	/** the download of the stand-in's records: the file and the device as they are afterwards */
	byte[] download(String button, String fileName) throws Exception {
		File out = new File(tmp.getRoot(), fileName);
		setText("textFName", out.getPath());
		click(button);
		// Download-and-delete first asks for confirmation, which the timer answers Yes.
		if (button.equals("butDownloadDelete")) assertTrue(message().startsWith("Luego de descargar"));
		assertEquals("Archivo guardado.", message());
		waitEnabled();
		return Files.readAllBytes(out.toPath());
	}

	@Test
	public void startReadsStoredSettings() throws Exception {
		// Nothing listens on 41355; the test only checks how the stored values fill the fields.
		writeConfig(41355, "hostPasswd", PassCrypt.encrypt("secreta"), "extension", "105", "admin", "0",
				"fileName", "/datos.2026/viejo.txt");
		open();
		assertEquals("127.0.0.1", ((JTextField) field(frame, "textHost")).getText());
		assertEquals("41355", ((JTextField) field(frame, "textPort")).getText());
		assertEquals("secreta", ((JTextField) field(frame, "textPasswd")).getText());
		assertEquals("105", ((JTextField) field(frame, "textCasilla")).getText());
		assertFalse(((AbstractButton) field(frame, "checkAdmin")).isSelected());
		// The folder keeps its dot, while the file name becomes twelve digits with the .txt
		// extension.
		assertTrue(((JTextField) field(frame, "textFName")).getText().matches("/datos\\.2026/\\d{12}\\.txt"));
	}

	@Test
	public void adminToggleEnablesAdminActions() throws Exception {
		open();
		setAdmin(false);
		// Extension mode shows the extension field and disables the three admin-only buttons;
		// admin mode does the opposite.
		assertTrue(((JTextField) field(frame, "textCasilla")).isVisible());
		for (String b : new String[] { "butDelete", "butDownloadDelete", "butAdminUsers" })
			assertFalse(b, ((AbstractButton) field(frame, b)).isEnabled());
		setAdmin(true);
		assertFalse(((JTextField) field(frame, "textCasilla")).isVisible());
		for (String b : new String[] { "butDelete", "butDownloadDelete", "butAdminUsers" })
			assertTrue(b, ((AbstractButton) field(frame, b)).isEnabled());
	}

	@Test
	public void formatSetsFileExtension() throws Exception {
		open();
		setText("textFName", "/datos/buffer.txt");
		selectFormat(1);
		// Format index 1 switches the extension to .csv and index 0 switches it back to .txt.
		assertEquals("/datos/buffer.csv", ((JTextField) field(frame, "textFName")).getText());
		selectFormat(0);
		assertEquals("/datos/buffer.txt", ((JTextField) field(frame, "textFName")).getText());
	}

	@Test
	public void downloadKeepsBufferAndSavesSettings() throws Exception {
		open();
		assertArrayEquals(calls, download("butDownload", "buffer.txt"));
		assertArrayEquals(calls, device.records);
		Properties p = config();
		// The settings saved after the download hold the file path, admin "1" and the password as
		// PassCrypt text.
		assertEquals(new File(tmp.getRoot(), "buffer.txt").getPath(), p.getProperty("fileName"));
		assertEquals("1", p.getProperty("admin"));
		assertNotEquals("1234", p.getProperty("hostPasswd"));
		assertEquals("1234", PassCrypt.decrypt(p.getProperty("hostPasswd")));
	}

	@Test
	public void downloadAsCsv() throws Exception {
		open();
		selectFormat(1);
		String csv = new String(download("butDownload", "buffer.csv"), StandardCharsets.ISO_8859_1);
		String expected = "";
		for (String line : new String(calls, StandardCharsets.ISO_8859_1).split("\n"))
			expected += line.replace(' ', ',') + System.lineSeparator();
		assertEquals(expected, csv);
		// No temporary file is left beside the CSV.
		assertFalse(new File(tmp.getRoot(), "buffer.csv.tmp").exists());
	}

	@Test
	public void downloadAndDeleteEmptiesDevice() throws Exception {
		open();
		assertArrayEquals(calls, download("butDownloadDelete", "buffer.txt"));
		assertEquals(0, device.records.length);
	}

	@Test
	public void extensionUserGetsOnlyOwnRecords() throws Exception {
		device.users.put(101, "abc");
		open();
		setAdmin(false);
		setText("textCasilla", "101");
		setText("textPasswd", "abc");
		String expected = "";
		for (String line : new String(calls, StandardCharsets.ISO_8859_1).split("\n"))
			if (line.split(" ")[2].equals("101")) expected += line + "\n";
		assertEquals(expected, new String(download("butDownload", "101.txt"), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void bufferSize() throws Exception {
		open();
		click("jMenuItem2");
		// Expected size is all bytes: the full pages plus the FRAM tail.
		assertEquals("Tamaño actual del buffer: " + calls.length + " bytes.", message());
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		open();
		// With No the confirmation shows and the records stay; with Yes the confirmation is
		// followed by a success message.
		answer = JOptionPane.NO_OPTION;
		click("butDelete");
		assertTrue(message().startsWith("Si continúa"));
		assertArrayEquals(calls, device.records);
		answer = JOptionPane.YES_OPTION;
		click("butDelete");
		assertTrue(message().startsWith("Si continúa"));
		assertEquals("Se han borrado los datos del buffer", message());
		assertEquals(0, device.records.length);
	}

	@Test
	public void usersWindowAddsAndDeletes() throws Exception {
		open();
		click("butAdminUsers");
		final UsersFrame users = window(UsersFrame.class);
		final JList<?> list = field(users, "listUsers");
		for (String[] user : new String[][] { { "101", "abc" }, { "102", "xyz" } }) {
			((JTextField) field(users, "textExtension")).setText(user[0]);
			((JTextField) field(users, "textPassword")).setText(user[1]);
			final AbstractButton add = field(users, "butAdd");
			// invokeAndWait returns after update() has run on the event thread, so the list is
			// already refreshed.
			edt(new Runnable() {
				public void run() {
					add.doClick();
				}
			});
		}
		assertEquals(2, list.getModel().getSize());
		// A TreeMap prints in extension order.
		assertEquals("{101=abc, 102=xyz}", device.users.toString());

		final AbstractButton delete = field(users, "butDelete");
		edt(new Runnable() {
			public void run() {
				list.setSelectedIndex(0);
				delete.doClick();
			}
		});
		assertEquals("102 xyz", list.getModel().getElementAt(0));
		assertEquals("{102=xyz}", device.users.toString());

		((JTextField) field(users, "textExtension")).setText("x");
		final AbstractButton add = field(users, "butAdd");
		// invokeLater, so the test thread waits in message() while the error dialog is open.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				add.doClick();
			}
		});
		assertEquals("Número de extensión no válido.", message());

		// the deleted user can no longer log in
		setAdmin(false);
		setText("textCasilla", "101");
		setText("textPasswd", "abc");
		click("butDownload");
		assertEquals("Error: extensión no registrada", message());
	}

	@Test
	public void connectionErrorsLeaveWindowUsable() throws Exception {
		open();
		String[][] cases = { { "textPort", "abc", "Número de puerto no válido." },
				{ "textPasswd", "9999", "Error: contraseña incorrecta" },
				{ "textCasilla", "x", "Número de extensión no válido." } };
		for (String[] c : cases) {
			// Admin mode except in the extension case, since the extension field is used only
			// outside admin mode.
			setAdmin(!c[0].equals("textCasilla"));
			JTextField f = field(frame, c[0]);
			String old = f.getText();
			f.setText(c[1]);
			click("jMenuItem2");
			assertEquals(c[2], message());
			f.setText(old);
		}
		// Binding and then closing gives a port with no listener, so the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setAdmin(true);
		setText("textPort", "" + closed.getLocalPort());
		click("butDownload");
		assertEquals("Error: no se pudo conectar con 127.0.0.1:" + closed.getLocalPort(), message());
		waitEnabled();
	}

	@Test
	public void updateDownloadsNewerVersion() throws Exception {
		// The property stays set for later tests in this JVM; updateSaysUpToDate sets its own.
		System.setProperty("webupdate.url", new File("../stubs/update/latest.properties").toURI().toString());
		open();
		click("menuUpgrade");
		WebUpdateDialog dlg = window(WebUpdateDialog.class);
		final AbstractButton get = field(dlg, "butDownload");
		edt(new Runnable() {
			public void run() {
				get.doClick();
			}
		});
		// The download lands in the working directory under the published file name.
		File saved = new File("buffer-1.1.txt").getAbsoluteFile();
		assertEquals("Nueva versión guardada en " + saved, ((JLabel) field(dlg, "labelStatus")).getText());
		assertArrayEquals(Files.readAllBytes(new File("../stubs/update/buffer-1.1.txt").toPath()),
				Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void updateSaysUpToDate() throws Exception {
		File latest = tmp.newFile("latest.properties");
		// Version 1.0 equals App's version, so isNewer is false and the button stays disabled.
		Files.write(latest.toPath(), "version=1.0\nfile=x.jar\n".getBytes());
		System.setProperty("webupdate.url", latest.toURI().toString());
		open();
		click("menuUpgrade");
		WebUpdateDialog dlg = window(WebUpdateDialog.class);
		assertEquals("El programa está actualizado.", ((JLabel) field(dlg, "labelStatus")).getText());
		assertFalse(((AbstractButton) field(dlg, "butDownload")).isEnabled());
	}

	@Test
	public void aboutBoxNamesProgramAndVersion() throws Exception {
		open();
		click("menuAbout");
		assertEquals("Administrador de Buffer\nVersión 1.0", message());
	}
}

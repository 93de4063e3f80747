/*
 * Client for the buffer device over one TCP connection. The constructor connects and logs in, and
 * every later call writes one command line and reads its answer on the same streams, so calls must
 * run one after another. Text answers end at a newline. Page and FRAM data come back raw with no
 * line end, so readRaw must be given the exact byte count, which readBuffer first asks for with
 * PAGES and FRAM. The bytes fetched are saved whole, saved filtered by extension, or later turned
 * into CSV.
 */
package bsocket;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import UI.CustomProgressMonitor;

/** Client of the buffer device: one ASCII command line, one answer; "ERR <mensaje>" is thrown. */
public class BSocket {

	public static final int BYTES_PER_PAGE = 512;

	/**
	 * When set, readBuffer reports its progress here; null means no progress is reported.
	 */
	public CustomProgressMonitor ProgressMonitor;

	private final Socket socket = new Socket();
	private DataInputStream in;
	private OutputStream out;

	/** connects and logs in; extension 0 is the administrator */
	public BSocket(String host, String password, int port, int extension) throws Exception {
		try {
			socket.connect(new InetSocketAddress(host, port), 5000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}
		catch (IOException e) {
			// out may still be null here, so Close skips QUIT and only closes the socket.
			Close();
			throw new Exception("no se pudo conectar con " + host + ":" + port);
		}
		try {
			// A refused login comes back as the exception carrying the device's text, and the
			// socket is closed before it is rethrown.
			command("LOGIN " + extension + " " + password);
		}
		catch (Exception e) {
			Close();
			throw e;
		}
	}

	private void send(String cmd) throws IOException {
		// ISO-8859-1 writes each char as one byte; a char outside that set becomes '?'.
		out.write((cmd + "\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	private String readLine() throws Exception {
		StringBuilder line = new StringBuilder();
		int c;
		// Reads one byte at a time because the stream is unbuffered; a buffered reader could
		// swallow raw page bytes that follow the line.
		while ((c = in.read()) != '\n') {
			if (c < 0) throw new Exception("conexión cerrada por el dispositivo");
			line.append((char) c);
		}
		return line.toString();
	}

	private String command(String cmd) throws Exception {
		send(cmd);
		String answer = readLine();
		// "ERR x" becomes an exception with message "x"; any other answer is returned unchanged.
		if (answer.startsWith("ERR ")) throw new Exception(answer.substring(4));
		return answer;
	}

	private byte[] readRaw(String cmd, int length) throws IOException {
		send(cmd);
		byte[] data = new byte[length];
		// Blocks until all length bytes arrive; an early end of stream throws EOFException.
		in.readFully(data);
		return data;
	}

	public int getPagesLength() throws Exception {
		return Integer.parseInt(command("PAGES"));
	}

	public int getFRamLength() throws Exception {
		return Integer.parseInt(command("FRAM"));
	}

	public void deleteAllData() throws Exception {
		command("DELETE");
	}

	/** reads every flash page, then the FRAM tail */
	private byte[] readBuffer() throws Exception {
		int pages = getPagesLength();
		int fram = getFRamLength();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int i = 0; i < pages; i++) {
			data.write(readRaw("PAGE " + i, BYTES_PER_PAGE));
			// FRAM counts as one more step: with 3 pages and a maximum of 100, progress reads 25,
			// 50 and 75, then 100 after FRAM.
			if (ProgressMonitor != null)
				ProgressMonitor.setProgress((i + 1) * ProgressMonitor.getMaximum() / (pages + 1));
		}
		data.write(readRaw("READFRAM", fram));
		if (ProgressMonitor != null) ProgressMonitor.setProgress(ProgressMonitor.getMaximum());
		return data.toByteArray();
	}

	/** downloads the buffer to the file as it is; returns the bytes read */
	public int saveLogToFile(String file, boolean deleteAfter) throws Exception {
		byte[] data = readBuffer();
		try (FileOutputStream f = new FileOutputStream(file)) {
			f.write(data);
		}
		// The delete runs only after the file is written, so a write error keeps the buffer on the
		// device.
		if (deleteAfter) deleteAllData();
		return data.length;
	}

	/** downloads the buffer keeping only the records of one extension (third field) */
	public int saveLogToFileAndFilter(String file, int extension) throws Exception {
		byte[] data = readBuffer();
		try (FileOutputStream f = new FileOutputStream(file)) {
			for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\n")) {
				String[] fields = line.trim().split("\\s+");
				// A line such as "a b 101 c" splits into four fields and is kept for extension
				// 101; lines with fewer than three fields are dropped.
				if (fields.length > 2 && fields[2].equals(String.valueOf(extension)))
					f.write((line + "\n").getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		// Returns the size of the whole download, not the number of bytes written to the file.
		return data.length;
	}

	/** each user as "extension password" */
	public String[] getUsers() throws Exception {
		// The first answer is a count, and that many lines follow, one per user.
		String[] users = new String[Integer.parseInt(command("USERS"))];
		for (int i = 0; i < users.length; i++)
			users[i] = readLine();
		return users;
	}

	public void addUser(int extension, String password) throws Exception {
		command("ADDUSER " + extension + " " + password);
	}

	public void deleteUser(int extension) throws Exception {
		command("DELUSER " + extension);
	}

	/** says goodbye to the device and closes; never throws */
	public void Close() {
		try {
			// Errors are swallowed so that Close never throws and can run twice.
			if (out != null) send("QUIT");
		}
		catch (Exception e) {
		}
		try {
			socket.close();
		}
		catch (Exception e) {
		}
	}

	/** writes each non-empty line's fields joined by commas */
	public static void convertTxtToCSV(String txt, String csv) throws Exception {
		try (BufferedReader r = new BufferedReader(new FileReader(txt, StandardCharsets.ISO_8859_1));
				PrintWriter w = new PrintWriter(csv, "ISO-8859-1")) {
			String line;
			// "a  b c" becomes "a,b,c"; blank lines are skipped, and println ends each line with
			// the platform separator.
			while ((line = r.readLine()) != null)
				if (!line.trim().isEmpty()) w.println(String.join(",", line.trim().split("\\s+")));
		}
	}
}

/*
 * Stand-in for the buffer device (an outside box on the LAN), for tries and tests only.
 * It answers the device protocol of DESIGN.md from memory: the records given at the start,
 * cut into flash pages of 512 bytes plus a FRAM tail, and the extension users.
 * Run: java stubs/device/BufferDevice.java [port] [records file]   (port 41355, password 1234)
 */
package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class BufferDevice extends Thread {

	static final int PAGE = 512;
	static final String ADMIN_PASSWORD = "1234";

	public final ServerSocket server;
	public volatile byte[] records;
	public final Map<Integer, String> users = new TreeMap<Integer, String>();

	/** port 0 takes a free one */
	public BufferDevice(int port, byte[] records) throws Exception {
		server = new ServerSocket(port);
		this.records = records;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 41355;
		byte[] records = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : new byte[0];
		System.out.println("Dispositivo de buffer en el puerto " + port + ", " + records.length + " bytes");
		new BufferDevice(port, records).run();
	}

	/** one client at a time, as the program connects */
	public void run() {
		while (true) {
			try (Socket s = server.accept()) {
				serve(s);
			}
			catch (Exception e) {
				if (server.isClosed()) return;
			}
		}
	}

	private void serve(Socket s) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
		OutputStream out = s.getOutputStream();
		int login = -1;
		String line;
		while ((line = in.readLine()) != null && !line.equals("QUIT")) {
			String[] w = line.split(" ");
			int pages = records.length / PAGE;
			String answer = "OK";
			byte[] raw = null;
			try {
				if (w[0].equals("LOGIN")) {
					int ext = Integer.parseInt(w[1]);
					String password = ext == 0 ? ADMIN_PASSWORD : users.get(ext);
					if (password == null) answer = "ERR extensión no registrada";
					else if (!password.equals(w.length > 2 ? w[2] : "")) answer = "ERR contraseña incorrecta";
					else login = ext;
				}
				else if (login < 0) answer = "ERR debe iniciar sesión";
				else if (w[0].equals("PAGES")) answer = "" + pages;
				else if (w[0].equals("FRAM")) answer = "" + (records.length - pages * PAGE);
				else if (w[0].equals("PAGE")) {
					int n = Integer.parseInt(w[1]);
					if (n < 0 || n >= pages) answer = "ERR página inexistente";
					else raw = Arrays.copyOfRange(records, n * PAGE, n * PAGE + PAGE);
				}
				else if (w[0].equals("READFRAM")) raw = Arrays.copyOfRange(records, pages * PAGE, records.length);
				else if (login != 0) answer = "ERR sólo el administrador puede hacerlo";
				else if (w[0].equals("DELETE")) records = new byte[0];
				else if (w[0].equals("USERS")) {
					answer = "" + users.size();
					for (Map.Entry<Integer, String> u : users.entrySet())
						answer += "\n" + u.getKey() + " " + u.getValue();
				}
				else if (w[0].equals("ADDUSER")) users.put(Integer.parseInt(w[1]), w[2]);
				else if (w[0].equals("DELUSER")) {
					if (users.remove(Integer.parseInt(w[1])) == null) answer = "ERR extensión no registrada";
				}
				else answer = "ERR comando desconocido";
			}
			catch (RuntimeException e) {
				answer = "ERR comando no válido";
			}
			out.write(raw != null ? raw : (answer + "\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}
}

/*
 * Window that lists the device's users and adds or deletes them. Each action opens a new
 * connection through parent.tryConnect, makes its change, reads the list again and closes. Add
 * takes the extension and password from the text fields. Delete takes the extension from the first
 * word of the selected "extension password" entry. update(-1, null) only lists.
 */
package peldalia;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import bsocket.BSocket;

/** The users (extension and password) that may read their calls from the buffer. */
public class UsersFrame extends JFrame {

	private final MainFrame parent;
	private final JList<String> listUsers = new JList<String>();
	private final JTextField textExtension = new JTextField(5);
	private final JTextField textPassword = new JTextField(8);
	private final JButton butAdd = new JButton("Agregar");
	private final JButton butDelete = new JButton("Eliminar");

	/** builds the window, shows it and lists the device's users */
	public UsersFrame(MainFrame parent) {
		this.parent = parent;
		setTitle("Administrar Usuarios");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel fields = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fields.add(new JLabel("Extensión"));
		fields.add(textExtension);
		fields.add(new JLabel("Contraseña"));
		fields.add(textPassword);
		fields.add(butAdd);
		fields.add(butDelete);
		add(new JScrollPane(listUsers), BorderLayout.CENTER);
		add(fields, BorderLayout.SOUTH);

		butAdd.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				int extension;
				try {
					extension = Integer.valueOf(textExtension.getText());
				}
				catch (Exception e) {
					MsgErr("Número de extensión no válido.");
					return;
				}
				update(extension, textPassword.getText());
			}
		});
		butDelete.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				String user = listUsers.getSelectedValue();
				// An entry looks like "101 abc", so the first word is the extension; with nothing
				// selected the button does nothing.
				if (user != null) update(Integer.valueOf(user.split(" ")[0]), null);
			}
		});

		update(-1, null);
		pack();
		setVisible(true);
	}

	/** adds the user (password given) or deletes it (none), when extension >= 0, then lists the users */
	private void update(int extension, String password) {
		BSocket sock = parent.tryConnect();
		// Without a socket the list stays as it was.
		if (sock == null) return;
		try {
			// A null password selects deletion; an empty password field still adds.
			if (extension >= 0 && password != null)
				sock.addUser(extension, password);
			else if (extension >= 0)
				sock.deleteUser(extension);
			listUsers.setListData(sock.getUsers());
		}
		catch (Exception e) {
			MsgErr("Error: " + e.getMessage());
		}
		// Runs after an error too, because the catch does not return.
		sock.Close();
	}

	private void MsgErr(String s) {
		JOptionPane.showMessageDialog(this, s, "Error", JOptionPane.ERROR_MESSAGE);
	}
}

/*
 * Provides the Swing main window for downloading, measuring and clearing a remote buffer over a
 * BSocket connection. The constructor builds the form, then fills the host, port, password, admin
 * flag, extension and destination file from the Buffer.config properties file, using built-in
 * defaults for anything missing. Each action that talks to the device first calls tryConnect,
 * which validates the fields, opens the socket and writes the current settings back to the config
 * file before returning it. Downloads run on a SwingWorker with the frame disabled until
 * ProgressNotify re-enables it and records the saved file name. The format combo box and
 * updateFileExtension keep the destination name's suffix matched to .txt or .csv.
 */
package peldalia;

import Splash.Splash_2;

import UI.CustomProgressMonitor;
import UI.Util;

import app.App;

import bsocket.BSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import webupdate.WebUpdateDialog;

public class MainFrame extends javax.swing.JFrame {

	/**
	 * The name is relative, so the file is read and written in the process's working directory.
	 */
	final static String configFileName = "Buffer.config";
	/**
	 * Shared settings store; the constructor's loadProps call creates it, and every later
	 * getProperty/setProperty relies on that having happened.
	 */
	Properties configProps = null;
	

	/** loads configuration file into the Properties object */
	private boolean loadProps() {
		
			// Created before reading, so a missing or unreadable file still leaves an empty,
			// usable Properties; the constructor ignores loadProps' result and depends on this.
			if ( configProps == null )
				configProps = new Properties();
			
			// On a first run the file does not exist, the exception lands in the catch below, and
			// the method returns false with configProps empty.
			try (FileInputStream in = new FileInputStream(configFileName)) {
				configProps.load(in);
				return true;
			}
			catch (Exception e) {
				System.out.println("error cargando config: "+e); 
				return false;
			}
	}
	
	/** saves properties to configuration file */
	private void saveProps() {
		// Rewrites the whole file with every entry in configProps; a write error is only printed,
		// so callers carry on unaware.
		try (FileOutputStream out = new FileOutputStream(configFileName)) {
			// The second argument is written into the file as its header comment line.
			configProps.store(out, "PAC");
		}
		catch (Exception e) {
			System.out.println("error guardando config: "+e);
		}
	}
	
    /** Creates new form MainFrame */
    public MainFrame() {
        // Must run first: every following line sets text or state on components that
        // initComponents creates.
        initComponents();
        
        loadProps();
        
        String s;
        // Only the stored file's directory is reused; e.g. "/data/out/log.txt" becomes
        // "/data/out", then "/data/out/" below, and a fresh timestamp name is appended after it.
        s = configProps.getProperty("fileName");
                
        if (s == null ) s = "";
        // get only the parent directory of the file
        s = new File(s).getParent();
        
        // getParent returns null for an empty string or a bare name with no directory, and the
        // prefix then stays empty. Only '/' is tested, so a parent ending in any other character
        // gets a '/' appended.
        if ( s == null )
        	s = "";
        else
            if ( s.length() > 0 )
            	if ( s.charAt(s.length()-1) != '/' )
            		s +="/";
                    
        textFName.setText(s);
        
        // The pattern gives twelve digits, year down to minute, with no extension;
        // updateFileExtension at the end of the constructor adds ".txt" or ".csv".
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
        textFName.setText(s + df.format(new Date()));
        
        // With no saved host, the default depends on the operating system: Windows gets a host
        // name, other systems a fixed numeric address.
        s = configProps.getProperty("hostName");
        if ( s == null )
        	if (System.getProperty("os.name").contains("Windows"))
                        s = "nexo_ep";
                else
        		s = "192.168.1.10";
        textHost.setText(s);
        
        s = configProps.getProperty("hostPort");
        // Fallback port; it matches the value in the port field's tooltip.
        if ( s == null ) s = "41355";
        textPort.setText(s);
	
        // A saved password passes through PassCrypt.decrypt, the counterpart of the encrypt call
        // in tryConnect; the default applies only when no password is saved.
        s = configProps.getProperty("hostPasswd");
        if ( s == null ) 
        	s = "1234";
        else
        	s = PassCrypt.decrypt(s); 
        textPasswd.setText(s);
        
        // initComponents leaves the box selected, and setting an already-selected box again
        // changes nothing; going to false first makes the next call an actual change.
        checkAdmin.setSelected(false);
        checkAdmin.setSelected(true); // to cause a event to be fired and enable/disable services
        
        // "1" selects admin mode and any other saved value selects extension mode; with no saved
        // value admin mode stays on.
        s = configProps.getProperty("admin");
        if ( s != null ) {
        	if ( s.equals("1") )
        		checkAdmin.setSelected(true);
        	else
        		checkAdmin.setSelected(false);
        }
        
        // The extension text is restored in either mode; it is parsed as an integer only later, by
        // tryConnect or the download worker.
        s = configProps.getProperty("extension");
        if ( s != null ) 
        	textCasilla.setText(s);
        
        // createImageIcon returns null when logviewer.png is not found beside this class, so this
        // call requires that resource to be present.
        setIconImage( createImageIcon("logviewer.png","").getImage());
        
        // The combo box starts on index 0, so the timestamp name gets ".txt"; a name without a dot
        // gets "." added first.
        updateFileExtension();
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected  ImageIcon createImageIcon(String path,
                                               String description) {
        // A path without a leading '/' resolves relative to this class's package, unlike the
        // "/peldalia/..." lookups in initComponents.
        java.net.URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }
    

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // The placeholder texts set below, such as "jTextField1", are all replaced by the
        // constructor after this method returns.
        jPanel1 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        textHost = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        textPort = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        textPasswd = new javax.swing.JPasswordField();
        jLabel5 = new javax.swing.JLabel();
        jPanel3 = new javax.swing.JPanel();
        checkAdmin = new javax.swing.JCheckBox();
        textCasilla = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        textFName = new javax.swing.JTextField();
        jButton3 = new javax.swing.JButton();
        butDownload = new javax.swing.JButton();
        butDownloadDelete = new javax.swing.JButton();
        comboFormat = new javax.swing.JComboBox<>();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        butAdminUsers = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        jMenuItem2 = new javax.swing.JMenuItem();
        butDelete = new javax.swing.JMenuItem();
        jMenu3 = new javax.swing.JMenu();
        menuUpgrade = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        menuAbout = new javax.swing.JMenuItem();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Nexo E & P - Administrador de Buffer");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Conexión Nexo E & P"));
        // Four rows of two cells: each label is followed by its input, so the order of the add
        // calls fixes the rows.
        jPanel1.setLayout(new java.awt.GridLayout(4, 2));

        jLabel2.setText("Host / Dirección IP");
        jPanel1.add(jLabel2);

        textHost.setText("jTextField1");
        textHost.setToolTipText("Dirección IP o nombre de host de Nexo E&P. Si está dentro de una red LAN puede utilizar el nombre 'nexo_ep'");
        jPanel1.add(textHost);

        jLabel3.setText("Puerto");
        jPanel1.add(jLabel3);

        textPort.setText("jTextField2");
        textPort.setToolTipText("Puerto de Nexo E&P. El puerto por defecto es 41355");
        jPanel1.add(textPort);

        jLabel4.setText("Contraseña");
        jPanel1.add(jLabel4);

        textPasswd.setText("jPasswordField1");
        textPasswd.setToolTipText("Contraseña para acceso a Buffer. Por defecto el valor es 1234");
        jPanel1.add(textPasswd);

        jLabel5.setText("Extensión / Administrador");
        jPanel1.add(jLabel5);

        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.LINE_AXIS));

        checkAdmin.setMnemonic('m');
        checkAdmin.setSelected(true);
        checkAdmin.setText("Administrador");
        // Both listeners are registered, but only the change listener does work; the action
        // handler is empty.
        checkAdmin.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                checkAdminStateChanged(evt);
            }
        });
        checkAdmin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkAdminActionPerformed(evt);
            }
        });
        jPanel3.add(checkAdmin);

        textCasilla.setText("100");
        jPanel3.add(textCasilla);

        jPanel1.add(jPanel3);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Buffer"));

        jLabel1.setText("Archivo de destino");

        textFName.setText("buffer.txt");
        textFName.setToolTipText("Archivo donde se guardará el contenido del buffer");

        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/folder-saved-search.png"))); // NOI18N
        jButton3.setMnemonic('x');
        jButton3.setText("Examinar...");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        butDownload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/go-down.png"))); // NOI18N
        butDownload.setMnemonic('d');
        butDownload.setText("Descargar Buffer y dejar datos intactos");
        butDownload.setToolTipText("Obtener datos y mantener una copia en Nexo E & P");
        butDownload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butDownloadActionPerformed(evt);
            }
        });

        butDownloadDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/user-trash.png"))); // NOI18N
        butDownloadDelete.setMnemonic('f');
        butDownloadDelete.setText("Descargar Buffer y Borrar todos los datos");
        butDownloadDelete.setToolTipText("Obtener datos y borrar el buffer interno de Nexo E & P");
        butDownloadDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butDownloadDeleteActionPerformed(evt);
            }
        });

        // Index 0 means plain text and index 1 CSV; download, the file chooser handler and
        // updateFileExtension all test these indices, so reordering the items changes their
        // behavior.
        comboFormat.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Texto puro", "Separado por comas" }));
        // Fires when the selection changes and rewrites the destination suffix to match.
        comboFormat.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboFormatActionPerformed(evt);
            }
        });
        comboFormat.addAncestorListener(new javax.swing.event.AncestorListener() {
            public void ancestorAdded(javax.swing.event.AncestorEvent evt) {
                comboFormatAncestorAdded(evt);
            }
            public void ancestorRemoved(javax.swing.event.AncestorEvent evt) {
            }
            public void ancestorMoved(javax.swing.event.AncestorEvent evt) {
            }
        });

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(butDownloadDelete, javax.swing.GroupLayout.DEFAULT_SIZE, 501, Short.MAX_VALUE)
                    .addComponent(butDownload, javax.swing.GroupLayout.DEFAULT_SIZE, 501, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(textFName, javax.swing.GroupLayout.PREFERRED_SIZE, 142, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(comboFormat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jButton3, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(comboFormat, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(textFName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(jButton3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 28, Short.MAX_VALUE)
                .addComponent(butDownload)
                .addGap(15, 15, 15)
                .addComponent(butDownloadDelete, javax.swing.GroupLayout.PREFERRED_SIZE, 31, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        jMenu1.setMnemonic('a');
        jMenu1.setText("Archivo");

        jMenuItem1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/application-exit.png"))); // NOI18N
        jMenuItem1.setText("Salir");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuBar1.add(jMenu1);

        jMenu2.setMnemonic('v');
        jMenu2.setText("Avanzadas");

        butAdminUsers.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/vmail-backup.png"))); // NOI18N
        butAdminUsers.setText("Administrar Usuarios");
        butAdminUsers.setToolTipText("Administrar los usuarios que pueden acceder al buffer");
        butAdminUsers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butAdminUsersActionPerformed(evt);
            }
        });
        jMenu2.add(butAdminUsers);
        jMenu2.add(jSeparator1);

        jMenuItem2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/user-info.png"))); // NOI18N
        jMenuItem2.setText("Consultar tamaño actual de Buffer en Nexo E & P");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu2.add(jMenuItem2);

        butDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/edit-delete.png"))); // NOI18N
        butDelete.setText("Eliminar contenido del Buffer");
        butDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                butDeleteActionPerformed(evt);
            }
        });
        jMenu2.add(butDelete);

        jMenuBar1.add(jMenu2);

        jMenu3.setMnemonic('y');
        jMenu3.setText("Ayuda");

        menuUpgrade.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/emblem-new.png"))); // NOI18N
        menuUpgrade.setText("Actualizar Software");
        menuUpgrade.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuUpgradeActionPerformed(evt);
            }
        });
        jMenu3.add(menuUpgrade);
        jMenu3.add(jSeparator2);

        menuAbout.setIcon(new javax.swing.ImageIcon(getClass().getResource("/peldalia/gtk-about.png"))); // NOI18N
        menuAbout.setText("Acerca de Nexo E&P Buffer");
        menuAbout.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                menuAboutActionPerformed(evt);
            }
        });
        jMenu3.add(menuAbout);

        jMenuBar1.add(jMenu3);

        setJMenuBar(jMenuBar1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 539, Short.MAX_VALUE)
                    .addComponent(jPanel2, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the window from the preferred sizes of the layout built above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jMenuItem1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        // Exits at once; settings are written only by tryConnect and ProgressNotify, so leaving
        // here discards nothing already saved.
        System.exit(0);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // The chooser opens at the current destination path.
        JFileChooser fc = new JFileChooser(new File(textFName.getText()));

        FileNameExtensionFilter ftxt = new FileNameExtensionFilter("Archivos de texto", "txt");
        FileNameExtensionFilter fcsv = new FileNameExtensionFilter("Archivos separado por comas", "csv");
        fc.addChoosableFileFilter(ftxt);
        fc.addChoosableFileFilter(fcsv);
        
        // Preselects the filter that matches the current format.
        if (comboFormat.getSelectedIndex() == 0)
            fc.setFileFilter(ftxt);
        else
            fc.setFileFilter(fcsv);
        
        // Cancelling leaves the name and format unchanged.
        if ( fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) return;        
        
        // The filter active at approval sets the format; any filter other than ftxt, including the
        // chooser's all-files one, selects CSV.
        if ( fc.getFileFilter() == ftxt )
            comboFormat.setSelectedIndex(0);
        else
            comboFormat.setSelectedIndex(1);
        
        // updateFileExtension then fixes the suffix; e.g. "/tmp/out.log" chosen with the text
        // filter ends up as "/tmp/out.txt".
        textFName.setText(fc.getSelectedFile().getAbsolutePath());
        
        updateFileExtension();
    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * Called through invokeLater from the download worker; err is non-null on the failure path,
     * where getMessage is read from it.
     */
    public void ProgressNotify(boolean wasOK, int read_bytes, Exception err) {
    	if ( wasOK ) {    		
    		MsgInfo("Archivo guardado.");
    		
    		// The path is saved only after success, so the next launch proposes the same
    		// directory.
    		configProps.setProperty("fileName", textFName.getText());
    		saveProps();    		
    	}
    	else
    		MsgErr("Error: "+err.getMessage());
    	
    	// Undoes the setEnabled(false) in download; both worker outcomes reach this line.
    	setEnabled(true);
    	toFront();
    }
    
    /**
     * In CSV mode the raw data goes to the destination name plus ".tmp" and is converted
     * afterwards; in text mode it goes straight to the destination.
     */
    private void download(boolean deleteAfter) {

		String fileName;

                // e.g. "/data/out/x.csv" in CSV mode is downloaded first into
                // "/data/out/x.csv.tmp".
                if ( comboFormat.getSelectedIndex() == 0 )
                    fileName = textFName.getText();
                else
                    fileName = textFName.getText() + ".tmp";
                
        	// Both confirmations come before any connection is made, so declining opens no socket.
        	if ( deleteAfter ) {
                    boolean response = Util.ConfirmWarningDialog("Luego de descargar los datos se borrará el buffer del Nexo E & P.\nDesea continuar?", "Confirmar acción");

                    if ( response == false ) return;
                }

        
                // The check is on the final destination name, not the ".tmp" name.
                if ( new File(textFName.getText()).exists() ) {
                    boolean response = Util.ConfirmWarningDialog("El archivo especificado ya existe, sobrescribir?", "Confirmar sobreescribir");

                    if ( response == false ) return;
                }

                
		// try connect
		final BSocket sock = tryConnect();
		// tryConnect has already shown the error message.
		if (sock==null) return;
				
		final MainFrame parent = this;
		
		// Blocks further clicks while the worker runs.
		setEnabled(false);
				
		// The local class reads sock, fileName and deleteAfter from the enclosing method, which
		// works because none of them is reassigned.
		class myWorker extends SwingWorker {
			 public Object doInBackground() {
			 int read_bytes = 0;
			 try {
				 	// Admin mode downloads the whole log, deleting it when deleteAfter is set;
				 	// extension mode filters by the number in textCasilla and ignores deleteAfter.
				 	// A non-numeric extension throws and goes to the catch block.
				 	if (checkAdmin.isSelected())
					 read_bytes = sock.saveLogToFile(fileName, deleteAfter);
				 else
					 read_bytes = sock.saveLogToFileAndFilter(fileName, Integer.valueOf(textCasilla.getText()));
					// Closed before the CSV conversion, so the connection is released even when
					// conversion fails; the catch then calls Close again.
					sock.Close();
                    
                                        // Reads the ".tmp" file, writes the destination, then
                                        // deletes the ".tmp" file.
                                        if ( comboFormat.getSelectedIndex() == 1 ) {
                                            BSocket.convertTxtToCSV(fileName, textFName.getText());
                                            (new File(fileName)).delete();
                                        }
                                         
					// ProgressNotify opens dialogs and re-enables the frame, so it is handed to the
					// event dispatch thread instead of running on the worker thread.
					final int bytes = read_bytes;
					java.awt.EventQueue.invokeLater(new Runnable() {
						public void run() { parent.ProgressNotify(true, bytes, null); }
					});
			 
			 }catch (final Exception e) {read_bytes = 0; sock.Close(); java.awt.EventQueue.invokeLater(new Runnable() {
						public void run() { parent.ProgressNotify(false, 0, e); }
					}); }
				 // Returns no value; the outcome reaches the frame only through ProgressNotify.
				 return null;
			 }
		}
				
		myWorker worker = new myWorker();
		// execute returns at once, so this method ends while the download is still running.
		worker.execute();
		
    }
    
    private void butDownloadActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butDownloadActionPerformed
    	download(false);
    }//GEN-LAST:event_butDownloadActionPerformed

	/**
	 * Shows a modal error dialog owned by this frame.
	 */
	private void MsgErr(String s) {
		JOptionPane.showMessageDialog(this, s, "Error", JOptionPane.ERROR_MESSAGE );
	}
	
	void MsgInfo(String msg) {
		JOptionPane.showMessageDialog(this, msg , "Información", JOptionPane.INFORMATION_MESSAGE );
	}
	
	/** attempts to connect to Nexo E&P; on error shows a message box and
	 * returns null
	 * 
	 * @return the connected socket, or null on error
	 */
	public BSocket tryConnect() {
		BSocket sock;
		int port = 0, casilla = 0;
                		
		// The extension is parsed only in extension mode; admin mode passes 0.
		if ( ! checkAdmin.isSelected() )
                    		try {
                                    casilla = Integer.valueOf(textCasilla.getText());
					
                            }
                            catch ( Exception e) {
                                    this.MsgErr("Número de extensión no válido.");
                                    return null;
                            }
                
		try {
			port = Integer.valueOf(textPort.getText());
		}
		catch ( Exception e) {
			this.MsgErr("Número de puerto no válido.");
			return null;
		}
		
		// Rejects ports outside 0..65535; 0 passes this check.
		if ( port < 0 || port > 65535 ) {
			this.MsgErr("Número de puerto no válido.");
			return null;
		}
		
		try {
			// Any exception from the BSocket constructor is shown and null is returned, so the
			// settings below are not saved.
			sock = new BSocket(textHost.getText(), textPasswd.getText(), port,casilla);
		}
		catch ( Exception e) {
			this.MsgErr("Error: "+e.getMessage());
			return null;
		}
		
		// Reached only after the socket was created, so a failed attempt leaves the saved settings
		// as they were.
		configProps.setProperty("hostName", textHost.getText());
		configProps.setProperty("hostPort", textPort.getText());
		// Stored through PassCrypt.encrypt, which the constructor reverses with decrypt.
		configProps.setProperty("hostPasswd", PassCrypt.encrypt(textPasswd.getText()));
                                configProps.setProperty("extension", textCasilla.getText());
                
		if ( this.checkAdmin.isSelected() )
			configProps.setProperty("admin", "1");
		else
			configProps.setProperty("admin", "0");
		
		saveProps();
		// Every socket returned here carries a progress monitor owned by this frame, with range 0
		// to 100.
		sock.ProgressMonitor = new CustomProgressMonitor(this,"","",0,100);
		
		return sock;
	}
	
    private void butDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butDeleteActionPerformed
    	// Confirmation comes before connecting, so declining opens no socket.
    	boolean response = Util.ConfirmWarningDialog("Si continúa se perderán todos los datos del buffer.\nDesea continuar?", "Confirmar acción");
		
		if ( !response ) return;
		
		// try connect
		BSocket sock = tryConnect();
		if (sock==null) return;
		
		try {
			// Unlike download, this runs directly on the event dispatch thread, and the window
			// waits for it.
			sock.deleteAllData();
			MsgInfo("Se han borrado los datos del buffer");
		}
		catch ( Exception e ) {
			MsgErr("Error borrando datos: "+e.getMessage());
		}
		// Closed on both the success and error paths.
		sock.Close();
    }//GEN-LAST:event_butDeleteActionPerformed

    private void butDownloadDeleteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butDownloadDeleteActionPerformed
    	download(true);
    }//GEN-LAST:event_butDownloadDeleteActionPerformed

    private void jMenuItem2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
    			
    	BSocket sock = tryConnect();
    	
    	if (sock==null) return;
    	
    	int fram_length = 0, pages = 0, total_bytes;
    	
    	try {
    		// Both values must be read; if either throws, the socket is closed and nothing is
    		// shown but the error.
    		fram_length = sock.getFRamLength();
    		pages = sock.getPagesLength();
    		
    		sock.Close();
    	}
    	catch ( Exception e ) {
    		MsgErr("Error: "+ e.getMessage());
    		sock.Close();
    		return;
    	}
    	
    	// Bytes counted separately plus whole pages times BSocket.BYTES_PER_PAGE, computed in int
    	// arithmetic.
    	total_bytes = fram_length + pages * BSocket.BYTES_PER_PAGE;
  
    	MsgInfo("Tamaño actual del buffer: "+total_bytes+" bytes.");
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    /**
     * Returns the text after the last '.' of the file name, or null when the file name has no dot.
     * For "a.b.txt" it returns "txt", and for "buffer." it returns "". A dot in a directory name
     * does not count.
     */
    private String getFileExtension(String filename) {
        
        // Both '/' and the platform separator are checked, so a dot in a Windows-style directory
        // name is also ignored.
        if ( filename.lastIndexOf('.') < 0 || filename.lastIndexOf('.') < filename.lastIndexOf('/')
                || filename.lastIndexOf('.') < filename.lastIndexOf(File.separatorChar) ) return null;

	return filename.substring(filename.lastIndexOf('.') + 1, filename.length());
    }
    
    /**
     * Replaces the text after the last dot, keeping the dot: "x.txt" in CSV mode becomes "x." and
     * then "x.csv", "x" becomes "x.txt", and "x.tar.gz" becomes "x.tar.txt".
     */
    private void updateFileExtension() {
        String ext = getFileExtension(textFName.getText());
        String filename = textFName.getText();

        if ( ext != null )
            filename = filename.substring(0, filename.length() - ext.length());
        else
            filename += ".";
             
        if ( comboFormat.getSelectedIndex() == 0 )
            filename +="txt";
        else
            filename +="csv";
        
        textFName.setText(filename);
    }
    private void comboFormatActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_comboFormatActionPerformed
        
        updateFileExtension();
        
    }//GEN-LAST:event_comboFormatActionPerformed

    private void comboFormatAncestorAdded(javax.swing.event.AncestorEvent evt) {//GEN-FIRST:event_comboFormatAncestorAdded
        
    }//GEN-LAST:event_comboFormatAncestorAdded

    private void menuAboutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuAboutActionPerformed
        Splash_2.showAboutBox();
    }//GEN-LAST:event_menuAboutActionPerformed

    private void butAdminUsersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_butAdminUsersActionPerformed
        // The new frame gets this window as its parent and is only positioned here.
        UsersFrame u = new UsersFrame(this);
        u.setLocationRelativeTo(this);
    }//GEN-LAST:event_butAdminUsersActionPerformed

    private void checkAdminStateChanged(javax.swing.event.ChangeEvent evt) {//GEN-FIRST:event_checkAdminStateChanged

        // Admin mode hides the extension field and enables deleting, download-and-delete and user
        // management; extension mode shows the field and disables all three.
        if ( checkAdmin.isSelected() ) {
            textCasilla.setVisible(false);
            checkAdmin.setText("Administrador");
            butDelete.setEnabled(true);
            butDownloadDelete.setEnabled(true);
            butAdminUsers.setEnabled(true);    
        } else {
            textCasilla.setVisible(true);
            checkAdmin.setText("Extensión");
            butDelete.setEnabled(false);
            butDownloadDelete.setEnabled(false);
            butAdminUsers.setEnabled(false);
        }
        
        // Lays out the frame again so hiding or showing textCasilla takes effect.
        this.layout();
    }//GEN-LAST:event_checkAdminStateChanged

    private void checkAdminActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_checkAdminActionPerformed
    
    
    }//GEN-LAST:event_checkAdminActionPerformed

    private void menuUpgradeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_menuUpgradeActionPerformed
        // The second argument makes the dialog modal, so setVisible blocks until it is closed.
        WebUpdateDialog dlg = new WebUpdateDialog(this, true, new App());
        dlg.setLocationRelativeTo(this);
	dlg.setVisible(true);
    }//GEN-LAST:event_menuUpgradeActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The frame is built and shown on the event dispatch thread.
            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JMenuItem butAdminUsers;
    private javax.swing.JMenuItem butDelete;
    private javax.swing.JButton butDownload;
    private javax.swing.JButton butDownloadDelete;
    private javax.swing.JCheckBox checkAdmin;
    /**
     * Raw type; callers use only its selected index, 0 for text and 1 for CSV.
     */
    private javax.swing.JComboBox comboFormat;
    private javax.swing.JButton jButton3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JMenuItem menuAbout;
    private javax.swing.JMenuItem menuUpgrade;
    private javax.swing.JTextField textCasilla;
    /**
     * Holds the full destination path that download, the chooser, updateFileExtension and
     * ProgressNotify all read or rewrite.
     */
    private javax.swing.JTextField textFName;
    private javax.swing.JTextField textHost;
    private javax.swing.JPasswordField textPasswd;
    private javax.swing.JTextField textPort;
    // End of variables declaration//GEN-END:variables

}

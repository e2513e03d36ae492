/*
 * Builds a Swing panel that collects options for an external sacd_extract program, runs it on
 * selected ISO files or on a server address, and shows the program's output in a text area.
 * Settings are loaded from a per-package Preferences node when the panel is constructed and
 * written back each time a conversion starts, so the next launch reopens with the same choices.
 * Execute disables its button and hands the work to a background thread running ConversionRunable,
 * which builds one argument list per input and passes it to ProcessRunner. Check for Updates
 * probes numbered archive names on an update server; when the archive for the current version
 * cannot be opened, it installs the first one it can download beside the running jar and
 * relaunches the application.
 */
package com.minonex.kevin.sacd_extract;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Top-level panel placed inside the frame given to the constructor; the Quit button disposes that
 * frame.
 */
@SuppressWarnings("serial")
public class SacdExtractGui extends JPanel {

	// Preference Keys
	private static final String DIR_KEY = "DIR_KEY";
	/**
	 * INPUT_TYPE holds "FILE" or "SERVER", SERVER holds the "ip:port" text, CHANNEL_MODE and
	 * OUTPUT_MODE hold enum toString values read back through fromString, and DSD, PRINT and
	 * CUE_SHEET hold checkbox booleans.
	 */
	private static final String INPUT_TYPE_KEY = "INPUT_TYPE";
	private static final String CHANNEL_MODE_KEY = "CHANNEL_MODE";
	private static final String OUTPUT_MODE_KEY = "OUTPUT_MODE";
	private static final String CUE_SHEET_KEY = "CUE_SHEET";
	private static final String DSD_KEY = "DSD";
	private static final String PRINT_KEY = "PRINT";
	private static final String SERVER_KEY = "SERVER";

	// GUI variables
	private JFileChooser chooser;
	private JCheckBox cueSheetBox;
	private JCheckBox dstTodsdBox;
	private JButton btnExecute;
	private JPanel fileChooserPanel;
	private JButton btnHelp;
	private JButton btnCheckForUpdates;
	private JComboBox<ChannelMode> channelModeBox;
	private JPanel optionsPanel;
	private final JFrame frame;
	private JComboBox<OutputMode> outputModeBox;
	private JTextArea textArea;
	private JLabel copyrightLabel;
	private JPanel buttonsPanel;
	private JPanel optionsGroupPanel;
	private JPanel strutPanel;
	private Component verticalStrut;
	private JPanel inputTypePanel;
	private JLabel versionLabel;
	private JCheckBox chckbxPrint;
	private JPanel inputPanel;
	private JPanel serverInputPanel;
	/**
	 * In server mode the getIPAddressPort text from this field is both saved under SERVER_KEY and
	 * passed as the --input value.
	 */
	private IPField ipField;
	private JLabel lblIpAddress;
	private JRadioButton rdbtnFileInput;
	private JRadioButton rdbtnServerInput;
	/**
	 * Background task behind Execute: saves the current options, then builds and runs one
	 * sacd_extract command per selected ISO file, or a single command for the server address.
	 */
	private class ConversionRunable implements Runnable {
		@Override
		public void run() {
			// Every path below sets the button enabled again: after the file loop, after the
			// empty-selection warning, and after the server run.
			btnExecute.setEnabled(false);
			ProcessRunner runner = new ProcessRunner();
			textArea.setText("");
			// Options are saved before any command is built, so they persist even when no file is
			// selected and only the warning is shown.
			boolean dsd = dstTodsdBox.isSelected();
			prefs.putBoolean(DSD_KEY, dsd);
			boolean cue = cueSheetBox.isSelected();
			prefs.putBoolean(CUE_SHEET_KEY, cue);
			boolean doPrint = chckbxPrint.isSelected();
			prefs.putBoolean(PRINT_KEY, doPrint);
			
			ChannelMode mode = (ChannelMode) channelModeBox.getSelectedItem();
			prefs.put(CHANNEL_MODE_KEY, mode.toString());
			OutputMode outputMode = (OutputMode) outputModeBox.getSelectedItem();
			prefs.put(OUTPUT_MODE_KEY, outputMode.toString());
			
			// Only a name containing "win" selects "sacd_extract.exe"; every other name, matched
			// or not, uses "./sacd_extract".
			String osName = System.getProperty("os.name").toLowerCase();
			
			if (rdbtnFileInput.isSelected()) {
				prefs.put(INPUT_TYPE_KEY, "FILE");
				// Saving the chooser's current folder lets the next launch reopen the folder last
				// browsed.
				prefs.put(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath());
				if (chooser.getSelectedFiles().length > 0) {
					for (File f : chooser.getSelectedFiles()) {
						// A fresh list per file keeps flags from the previous file from piling up.
						List<String> commands = new ArrayList<>();
						if (osName.contains("nux")) {
							commands.add("./sacd_extract");
						} else if (osName.contains("win")) {
							commands.add("sacd_extract.exe");
						} else if (osName.contains("mac")) {
							commands.add("./sacd_extract");
						} else {
							commands.add("./sacd_extract");
						}
						if (dsd) {
							commands.add("-c");
						} 
						if (cue) {
							commands.add("-C");
						}
						if (doPrint) {
							commands.add("-P");
						}
						// Any mode other than MULTI, DUAL included, yields "-2".
						switch (mode) {
							case DUAL:
								commands.add("-2");
								break;
							case MULTI:
								commands.add("-m");
								break;
							default:
								commands.add("-2");
								break;
						}
						// Output modes without a case here add no output flag.
						switch (outputMode) {
							case PHILLIPS_DSDIFF:
								commands.add("-p");
								break;
							case PHILLIPS_DSDIFF_MASTER_EDIT:
								commands.add("-e");
								break;
							case SONY_DSF:
								commands.add("-s");
								break;
							case RAW_ISO:
								commands.add("-I");
								break;
							default:
								break;
						}
						// Example: with Convert DST to DSD and Cue Sheet ticked, DUAL and SONY_DSF
						// on Linux, the list is ./sacd_extract -c -C -2 -s --input /path/disc.iso.
						commands.add("--input");
						commands.add(f.getAbsolutePath());
						
						
						runner.runCommand(commands, textArea);
					}
					btnExecute.setEnabled(true);
				} else {
					JOptionPane.showMessageDialog(getParent(), "Please select a file(s) to convert.", "No file selected", JOptionPane.WARNING_MESSAGE);
					btnExecute.setEnabled(true);
				}
			} else {
				// Builds the same flags as the file branch, but only one command, with the address
				// text as the --input value.
				prefs.put(INPUT_TYPE_KEY, "SERVER");
				prefs.put(SERVER_KEY, ipField.getIPAddressPort());
				List<String> commands = new ArrayList<>();
				if (osName.contains("nux")) {
					commands.add("./sacd_extract");
				} else if (osName.contains("win")) {
					commands.add("sacd_extract.exe");
				} else if (osName.contains("mac")) {
					commands.add("./sacd_extract");
				} else {
					commands.add("./sacd_extract");
				}
				if (dsd) {
					commands.add("-c");
				} 
				if (cue) {
					commands.add("-C");
				}
				if (doPrint) {
					commands.add("-P");
				}
				switch (mode) {
					case DUAL:
						commands.add("-2");
						break;
					case MULTI:
						commands.add("-m");
						break;
					default:
						commands.add("-2");
						break;
				}
				switch (outputMode) {
					case PHILLIPS_DSDIFF:
						commands.add("-p");
						break;
					case PHILLIPS_DSDIFF_MASTER_EDIT:
						commands.add("-e");
						break;
					case SONY_DSF:
						commands.add("-s");
						break;
					case RAW_ISO:
						commands.add("-I");
						break;
					default:
						break;
				}
				commands.add("--input");
				commands.add(ipField.getIPAddressPort());
				
				runner.runCommand(commands, textArea);
				btnExecute.setEnabled(true);

			}
		}
	}


	/**
	 * Groups the two input-type radio buttons so that selecting one clears the other.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JPanel serverAddressPanel;
	private Component glueAbove;
	private Component glueBelow;
	private Component horizontalStrut;

	/**
	 * Node is keyed by this class's package, so every instance reads and writes the same stored
	 * settings.
	 */
	private Preferences prefs = Preferences.userNodeForPackage(SacdExtractGui.class);
	private CardLayout cl_inputPanel;
	

	/**
	 * init must run first because setPreviousPreferences writes into the components it creates.
	 */
	public SacdExtractGui(JFrame parentFrame) {
		frame = parentFrame;
		init();
		setPreviousPreferences();
	}

	/**
	 * Synchronizing on the panel serializes only the thread start; the conversion itself runs
	 * unguarded on the new thread.
	 */
	private synchronized void executeConversion() {
		// Disabled here, on the event thread, so a second quick click finds it off.
		btnExecute.setEnabled(false);
		new Thread(new ConversionRunable()).start();
	}
	
	/**
	 * Returns the directory containing the running jar. The location path is URL-encoded, and
	 * URLDecoder turns '+' into a space, so '+' is first escaped as %2B; for example
	 * "/opt/a+b%20c/app.jar" yields "/opt/a+b c". On decoding failure the undecoded path is
	 * returned.
	 */
	public String getCurrentJarPath() {
		String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = new File(path).getParentFile().getPath();
		try {
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} 
		catch (UnsupportedEncodingException ex) {
			return path;
		}
	 }

	/**
	 * Lays out the footer, the input area with its file and server cards, the options and buttons
	 * group on the right, and the output text area in the center.
	 */
	private void init() {
		this.setLayout(new BorderLayout(0, 0));
		this.setPreferredSize(new Dimension(850, 650));
		JPanel footerPanel = new JPanel();
		this.add(footerPanel, BorderLayout.SOUTH);
		Version version = VersionReader.readVersion();
		GridBagLayout gbl_footerPanel = new GridBagLayout();
		// Four real columns plus the trailing 0 width and Double.MIN_VALUE weight; only columns 0
		// and 2 take spare width, which keeps column 1 centered.
		gbl_footerPanel.columnWidths = new int[]{325, 195, 275, 49, 0};
		gbl_footerPanel.rowHeights = new int[]{27, 15, 0, 0};
		gbl_footerPanel.columnWeights = new double[]{1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_footerPanel.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		footerPanel.setLayout(gbl_footerPanel);
		
		JButton btnExit = new JButton("Quit");
		btnExit.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnExit.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent arg0) {
				frame.dispose();
			}
		});
		GridBagConstraints gbc_btnExit = new GridBagConstraints();
		gbc_btnExit.anchor = GridBagConstraints.NORTH;
		gbc_btnExit.insets = new Insets(0, 0, 5, 5);
		gbc_btnExit.gridx = 1;
		gbc_btnExit.gridy = 0;
		footerPanel.add(btnExit, gbc_btnExit);
		
		try {
			copyrightLabel = new LinkLabel("Copyright \u00a9 Acme Audio Co.", new URI("http://www.updates.example/"));
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		copyrightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		GridBagConstraints gbc_copyrightLabel = new GridBagConstraints();
		gbc_copyrightLabel.anchor = GridBagConstraints.NORTH;
		gbc_copyrightLabel.insets = new Insets(0, 0, 5, 5);
		gbc_copyrightLabel.gridx = 1;
		gbc_copyrightLabel.gridy = 1;
		footerPanel.add(copyrightLabel, gbc_copyrightLabel);
		
		JLabel rightsLabel = new JLabel("All Rights Reserved");
		rightsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		rightsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		GridBagConstraints gbc_rightsLabel = new GridBagConstraints();
		gbc_rightsLabel.anchor = GridBagConstraints.NORTH;
		gbc_rightsLabel.insets = new Insets(0, 0, 0, 5);
		gbc_rightsLabel.gridx = 1;
		gbc_rightsLabel.gridy = 2;
		footerPanel.add(rightsLabel, gbc_rightsLabel);
		
		versionLabel = new JLabel("New label");
		// Example: an OS string "x" with version 7 displays "x v7".
		versionLabel.setText(version.getOs()+" v"+version.getVersion());
		versionLabel.setForeground(UIManager.getColor("TextField.disabledText"));
		GridBagConstraints gbc_versionLabel = new GridBagConstraints();
		gbc_versionLabel.anchor = GridBagConstraints.NORTHEAST;
		gbc_versionLabel.gridx = 3;
		gbc_versionLabel.gridy = 2;
		footerPanel.add(versionLabel, gbc_versionLabel);
		
		JPanel topPanel = new JPanel();
		this.add(topPanel, BorderLayout.NORTH);
		topPanel.setLayout(new BorderLayout(0, 0));
		
		inputPanel = new JPanel();
		topPanel.add(inputPanel, BorderLayout.CENTER);
		
		// The card names "server" and "file" must match the strings passed to show in the radio
		// listeners, setPreviousPreferences and the end of init.
		cl_inputPanel = new CardLayout(0, 0);
		inputPanel.setLayout(cl_inputPanel);
		
		serverInputPanel = new JPanel();
		serverInputPanel.setBorder(new TitledBorder(null, "Server Information", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		inputPanel.add(serverInputPanel, "server");
		serverInputPanel.setLayout(new BoxLayout(serverInputPanel, BoxLayout.Y_AXIS));
		
		glueAbove = Box.createGlue();
		serverInputPanel.add(glueAbove);
		
		serverAddressPanel = new JPanel();
		serverInputPanel.add(serverAddressPanel);
		serverAddressPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		lblIpAddress = new JLabel("IP Address | Port:");
		serverAddressPanel.add(lblIpAddress);
		
		ipField = new IPField();
		serverAddressPanel.add(ipField);
		// This default port is overwritten by setPreviousPreferences with the stored or default
		// address.
		ipField.setPort("2002");
		
		glueBelow = Box.createGlue();
		serverInputPanel.add(glueBelow);
		
		fileChooserPanel = new JPanel();
		inputPanel.add(fileChooserPanel, "file");
		fileChooserPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Select File(s)", TitledBorder.LEFT, TitledBorder.TOP, null, null));
		fileChooserPanel.setLayout(new BorderLayout(0, 0));
		
		chooser = new JFileChooser();
		fileChooserPanel.add(chooser);
		// The control buttons are hidden, so the selection is read directly through
		// getSelectedFiles when Execute runs; the filter lists files with the .iso extension.
		chooser.setMultiSelectionEnabled(true);
		chooser.setControlButtonsAreShown(false);
		chooser.setFileFilter(new FileNameExtensionFilter("iso", "iso"));
		
		optionsGroupPanel = new JPanel();
		optionsGroupPanel.setBorder(new TitledBorder(null, "Options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		topPanel.add(optionsGroupPanel, BorderLayout.EAST);
		optionsGroupPanel.setLayout(new BorderLayout(0, 0));
		
		buttonsPanel = new JPanel();
		optionsGroupPanel.add(buttonsPanel, BorderLayout.SOUTH);
		buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
		
		btnExecute = new JButton("Execute");
		buttonsPanel.add(btnExecute);
		btnExecute.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent arg0) {
				executeConversion();
			}
		});
		btnExecute.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		JPanel helpUpdateRow = new JPanel();
		buttonsPanel.add(helpUpdateRow);
		
		JPanel helpUpdatePanel = new JPanel();
		helpUpdateRow.add(helpUpdatePanel);
		
		btnHelp = new JButton("Help");
		helpUpdatePanel.add(btnHelp);
		
		btnCheckForUpdates = new JButton("Check for Updates");
		btnCheckForUpdates.setEnabled(true);
		btnCheckForUpdates.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// versionUpdate runs on the event thread, so the wait cursor covers its network
				// calls; versionUpdate itself resets the cursor before its up-to-date message.
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				versionUpdate();
				setCursor(Cursor.getDefaultCursor());				
			}
		});
		helpUpdatePanel.add(btnCheckForUpdates);
		
		btnHelp.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				runHelp();
			}
		});
		
		optionsPanel = new JPanel();
		optionsGroupPanel.add(optionsPanel, BorderLayout.NORTH);
		
		JLabel channelLbl = new JLabel("Channel Mode:");
		// Items are the enum constants, which lets ConversionRunable cast the selection straight
		// back to ChannelMode.
		channelModeBox = new JComboBox<ChannelMode>(ChannelMode.values());
		
		// Two columns fill left to right, so each label pairs with its combo box; the seven items
		// make four rows, with Print alone in the last.
		optionsPanel.setLayout(new GridLayout(0, 2, 0, 20));
		optionsPanel.add(channelLbl);
		optionsPanel.add(channelModeBox);
		
		JLabel outputLbl = new JLabel("Output Mode:");
		outputLbl.setHorizontalAlignment(SwingConstants.LEFT);
		optionsPanel.add(outputLbl);
		outputModeBox = new JComboBox<>(OutputMode.values());
		optionsPanel.add(outputModeBox);
		
		cueSheetBox = new JCheckBox("Cue Sheet");
		optionsPanel.add(cueSheetBox);
		
		dstTodsdBox = new JCheckBox("Convert DST to DSD");
		optionsPanel.add(dstTodsdBox);
		
		chckbxPrint = new JCheckBox("Print");
		optionsPanel.add(chckbxPrint);
		
		strutPanel = new JPanel();
		optionsGroupPanel.add(strutPanel, BorderLayout.CENTER);
		strutPanel.setLayout(new BoxLayout(strutPanel, BoxLayout.Y_AXIS));
		
		// The 100-pixel strut holds the options apart from the buttons at the bottom of the group.
		verticalStrut = Box.createVerticalStrut(100);
		strutPanel.add(verticalStrut);
		
		inputTypePanel = new JPanel();
		topPanel.add(inputTypePanel, BorderLayout.NORTH);
		inputTypePanel.setLayout(new BoxLayout(inputTypePanel, BoxLayout.X_AXIS));
		
		rdbtnFileInput = new JRadioButton("File Input");
		rdbtnFileInput.setSelected(true);
		rdbtnFileInput.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent arg0) {
				cl_inputPanel.show(inputPanel, "file");
				
			}
		});
		buttonGroup.add(rdbtnFileInput);
		inputTypePanel.add(rdbtnFileInput);
		
		rdbtnServerInput = new JRadioButton("Server Input");
		rdbtnServerInput.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				cl_inputPanel.show(inputPanel, "server");
				// Moves focus to the next component after the server panel when the server card is
				// shown.
				serverInputPanel.transferFocus();
			}
		});
		horizontalStrut = Box.createHorizontalStrut(20);
		inputTypePanel.add(horizontalStrut);
		buttonGroup.add(rdbtnServerInput);
		inputTypePanel.add(rdbtnServerInput);
		
		textArea = new JTextArea();
		
		JScrollPane scrollPane = new JScrollPane(textArea);
		this.add(scrollPane, BorderLayout.CENTER);
		
		// Starts on the file card; setPreviousPreferences may switch to the server card
		// afterwards.
		cl_inputPanel.show(inputPanel, "file");
	}

	/**
	 * Starts a new JVM from java.home running the jar this code was loaded from, without waiting
	 * for it, then exits the current one. A failure to launch prints the trace, and the exit still
	 * happens.
	 */
	public void restartApplication() {
	    String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	    try {
	        final File currentJar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());

	        final ArrayList<String> command = new ArrayList<String>();
	        command.add(javaBin);
	        command.add("-jar");
	        command.add(currentJar.getPath());

	        final ProcessBuilder builder = new ProcessBuilder(command);
	        builder.start();
	    } catch (URISyntaxException | IOException e) {
	        e.printStackTrace();
	    }
	    System.exit(0);
	}
	
	/**
	 * Runs sacd_extract with "-?" and shows its output in a read-only dialog; the command runs
	 * before pack, so the dialog can be sized to the text already written.
	 */
	private void runHelp() {
		JDialog dialog = new JDialog();
		JTextArea area = new JTextArea();
		area.setEditable(false);
		JScrollPane pane = new JScrollPane(area);
		dialog.getContentPane().add(pane);
		ProcessRunner runner = new ProcessRunner();
		List<String> commands = new ArrayList<>();
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("nux")) {
			commands.add("./sacd_extract");
		} else if (osName.contains("win")) {
			commands.add("sacd_extract.exe");
		} else if (osName.contains("mac")) {
			commands.add("./sacd_extract");
		} else {
			commands.add("./sacd_extract");
		}
		commands.add("-?");
		runner.runCommand(commands, area);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setTitle("Help");
		dialog.pack();
		dialog.setLocationRelativeTo(this.getParent());
		dialog.setVisible(true);
	}
	
	
	private void setPreviousPreferences() {
		channelModeBox.setSelectedItem(ChannelMode.fromString(prefs.get(CHANNEL_MODE_KEY, ChannelMode.DUAL.toString())));
		outputModeBox.setSelectedItem(OutputMode.fromString(prefs.get(OUTPUT_MODE_KEY, OutputMode.PHILLIPS_DSDIFF.toString())));
		chckbxPrint.setSelected(prefs.getBoolean(PRINT_KEY, false));
		chooser.setCurrentDirectory(new File(prefs.get(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath())));
		dstTodsdBox.setSelected(prefs.getBoolean(DSD_KEY, false));
		cueSheetBox.setSelected(prefs.getBoolean(CUE_SHEET_KEY, false));
		String inputType = prefs.get(INPUT_TYPE_KEY, "FILE");
		if (inputType.equals("SERVER")) {
			rdbtnServerInput.setSelected(true);
			cl_inputPanel.show(inputPanel, "server");
		} else {
			rdbtnFileInput.setSelected(true);
			cl_inputPanel.show(inputPanel, "file");
		}
		String ip = prefs.get(SERVER_KEY, "0.0.0.0:2002");
		ipField.setIP(ip.split(":")[0]);
		ipField.setPort(ip.split(":")[1]);
	}


	/**
	 * Extracts every entry of the downloaded archive into the jar's directory, keeping entry
	 * paths. Any failure shows an error dialog and is rethrown so the caller sees it.
	 */
	private void unzipDownload(String download) throws IOException {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		ZipEntry zipEntry = null;
		try {
			fis = new FileInputStream(download);
			zis = new ZipInputStream(new BufferedInputStream(fis));
			while ((zipEntry = zis.getNextEntry()) != null) {
				FileOutputStream fos = null;
				try {
					byte[] tmp = new byte[4 * 1024];
					String opFilePath = (getCurrentJarPath() + "/" + zipEntry.getName());
					// skip entries that would be written outside the application directory
					String baseDir = new File(getCurrentJarPath()).getCanonicalPath() + File.separator;
					// Example: with base "/opt/app/", an entry "../x.txt" resolves to "/opt/x.txt"
					// and is skipped; the trailing separator also keeps a sibling "/opt/app2" from
					// matching.
					if (!new File(opFilePath).getCanonicalPath().startsWith(baseDir)) {
						continue;
					}
					if (zipEntry.isDirectory()) {
						new File(opFilePath).mkdirs();
						continue;
					}
					// Parent folders are created here because a file entry can come before, or
					// without, its directory entry.
					new File(opFilePath).getParentFile().mkdirs();
					fos = new FileOutputStream(opFilePath);
					int size = 0;
					// read returns -1 at the end of the current entry, not of the whole archive.
					while ((size = zis.read(tmp)) != -1) {
						fos.write(tmp, 0, size);
					}
					fos.flush();
					fos.close();
				} catch (Exception ex) {
					if (fos != null)
						fos.close();
					throw new IOException(ex);
				}
			}
			zis.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "The update could not be installed.", "Update Failed", JOptionPane.ERROR_MESSAGE);
			throw e1;
		} finally {
			try {
				if (zis != null)
					zis.close();
				if (fis != null)
					fis.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Opens the archive name for the running version on the update server; if that opens, reports
	 * up to date. Otherwise tries version numbers from the current one up to 99, downloads and
	 * unzips the first archive it can fetch, and restarts.
	 */
	private void versionUpdate() {
		Version version = VersionReader.readVersion();
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		int versionNum = version.getVersion();
		// Example: version 7 gives "iso2dsd_<os>_v7.zip", where <os> is the string from the
		// version file.
		String downloadFileName = "iso2dsd_" + version.getOs() + "_v" + versionNum + ".zip";
		boolean isToDate = false;
		try {
			URL website = new URL("http://www.updates.example/"+downloadFileName);
			// Only the ability to open the stream is tested; nothing is read from it here.
			rbc = Channels.newChannel(website.openStream());
			isToDate = true;
			setCursor(Cursor.getDefaultCursor());
			JOptionPane.showMessageDialog(this, "ISO2DSD is already up to date!", "No Action Needed", JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			isToDate = false;
		} finally {
			try {
				if(rbc != null){
					rbc.close();
				}
			} catch (IOException e) { }
		}
		if (!isToDate) {
			// Try each version number in turn and install the first archive that can be downloaded
			for(int i = versionNum; i < 100; i++) {
				// isToDate stops further attempts once one download and install succeeds.
				if (!isToDate) {
					downloadFileName = "iso2dsd_" + version.getOs() + "_v" + i + ".zip";
					try {
						URL website = new URL("http://www.updates.example/"+downloadFileName);
						rbc = Channels.newChannel(website.openStream());
						// The archive is saved beside the jar, where unzipDownload reads it back
						// from.
						fos = new FileOutputStream(getCurrentJarPath()+"/"+downloadFileName);
						// Long.MAX_VALUE as the count lets the transfer run until the source
						// stream ends.
						fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
						// Set before unzipping; if unzipDownload throws, the catch resets it to
						// false and the loop moves on to the next number.
						isToDate = true;
						unzipDownload(getCurrentJarPath()+"/"+downloadFileName);
						rbc.close();
						fos.close();
						// restartApplication exits the JVM, so a successful install never returns
						// to the loop.
						restartApplication();
					} catch (IOException e) {
						isToDate = false;
					} finally {
						try {
							if(rbc != null){
								rbc.close();
							}
							if(fos != null){
								fos.close();
							}
						} catch (IOException e) { }
					}
				}
			}
		}
		
	}

}

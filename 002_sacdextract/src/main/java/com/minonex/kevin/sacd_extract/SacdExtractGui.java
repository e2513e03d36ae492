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

@SuppressWarnings("serial")
public class SacdExtractGui extends JPanel {

	// Preference Keys
	private static final String DIR_KEY = "DIR_KEY";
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
	private JLabel lblNewLabel;
	private JPanel panel_2;
	private JPanel panel_3;
	private JPanel panel_4;
	private Component verticalStrut;
	private JPanel panel_5;
	private JLabel lblNewLabel_2;
	private JCheckBox chckbxPrint;
	private JPanel inputPanel;
	private JPanel serverInputPanel;
	private IPField textField;
	private JLabel lblIpAddress;
	private JRadioButton rdbtnFileInput;
	private JRadioButton rdbtnServerInput;
	private class ConversionRunable implements Runnable {
		@Override
		public void run() {
			btnExecute.setEnabled(false);
			ProcessRunner runner = new ProcessRunner();
			textArea.setText("");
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
			
			String osName = System.getProperty("os.name").toLowerCase();
			
			if (rdbtnFileInput.isSelected()) {
				prefs.put(INPUT_TYPE_KEY, "FILE");
				prefs.put(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath());
				if (chooser.getSelectedFiles().length > 0) {
					for (File f : chooser.getSelectedFiles()) {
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
						commands.add(f.getAbsolutePath());
						
						
						runner.runCommand(commands, textArea);
					}
					btnExecute.setEnabled(true);
				} else {
					JOptionPane.showMessageDialog(getParent(), "Please select a file(s) to convert.", "No file selected", JOptionPane.WARNING_MESSAGE);
					btnExecute.setEnabled(true);
				}
			} else {
				prefs.put(INPUT_TYPE_KEY, "SERVER");
				prefs.put(SERVER_KEY, textField.getIPAddressPort());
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
				commands.add(textField.getIPAddressPort());
				
				runner.runCommand(commands, textArea);
				btnExecute.setEnabled(true);

			}
		}
	}


	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JPanel panel_6;
	private Component glue;
	private Component glue_1;
	private Component horizontalStrut;

	private Preferences prefs = Preferences.userNodeForPackage(SacdExtractGui.class);
	private CardLayout cl_inputPanel;
	

	public SacdExtractGui(JFrame parentFrame) {
		frame = parentFrame;
		init();
		setPreviousPreferences();
	}

	private synchronized void executeConversion() {
		// Disabled here, on the event thread, so a second quick click finds it off.
		btnExecute.setEnabled(false);
		new Thread(new ConversionRunable()).start();
	}
	
	public String getCurrentJarPath() {
		String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = new File(path).getParentFile().getPath();
		String decodedPath = "";
		try {
			decodedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
			return decodedPath;
		} 
		catch (UnsupportedEncodingException ex) {
			return path;
		}
	 }

	private void init() {
		this.setLayout(new BorderLayout(0, 0));
		this.setPreferredSize(new Dimension(850, 650));
		JPanel panel_8 = new JPanel();
		this.add(panel_8, BorderLayout.SOUTH);
		Version version = VersionReader.readVersion();
		GridBagLayout gbl_panel_8 = new GridBagLayout();
		gbl_panel_8.columnWidths = new int[]{325, 195, 275, 49, 0};
		gbl_panel_8.rowHeights = new int[]{27, 15, 0, 0};
		gbl_panel_8.columnWeights = new double[]{1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
		gbl_panel_8.rowWeights = new double[]{0.0, 0.0, 0.0, Double.MIN_VALUE};
		panel_8.setLayout(gbl_panel_8);
		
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
		panel_8.add(btnExit, gbc_btnExit);
		
		try {
			lblNewLabel = new LinkLabel("Copyright \u00a9 Acme Audio Co.", new URI("http://www.updates.example/"));
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
		gbc_lblNewLabel.anchor = GridBagConstraints.NORTH;
		gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
		gbc_lblNewLabel.gridx = 1;
		gbc_lblNewLabel.gridy = 1;
		panel_8.add(lblNewLabel, gbc_lblNewLabel);
		
		JLabel lblNewLabel_1 = new JLabel("All Rights Reserved");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_1.setAlignmentX(Component.CENTER_ALIGNMENT);
		GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
		gbc_lblNewLabel_1.anchor = GridBagConstraints.NORTH;
		gbc_lblNewLabel_1.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_1.gridx = 1;
		gbc_lblNewLabel_1.gridy = 2;
		panel_8.add(lblNewLabel_1, gbc_lblNewLabel_1);
		
		GridBagConstraints gbc_lblNewLabel_3 = new GridBagConstraints();
		gbc_lblNewLabel_3.insets = new Insets(0, 0, 0, 5);
		gbc_lblNewLabel_3.gridx = 1;
		gbc_lblNewLabel_3.gridy = 3;
		
		lblNewLabel_2 = new JLabel("New label");
		lblNewLabel_2.setText(version.getOs()+" v"+version.getVersion());
		lblNewLabel_2.setForeground(UIManager.getColor("TextField.disabledText"));
		GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
		gbc_lblNewLabel_2.anchor = GridBagConstraints.NORTHEAST;
		gbc_lblNewLabel_2.gridx = 3;
		gbc_lblNewLabel_2.gridy = 2;
		panel_8.add(lblNewLabel_2, gbc_lblNewLabel_2);
		
		JPanel panel_7 = new JPanel();
		this.add(panel_7, BorderLayout.NORTH);
		panel_7.setLayout(new BorderLayout(0, 0));
		
		inputPanel = new JPanel();
		panel_7.add(inputPanel, BorderLayout.CENTER);
		
		cl_inputPanel = new CardLayout(0, 0);
		inputPanel.setLayout(cl_inputPanel);
		
		serverInputPanel = new JPanel();
		serverInputPanel.setBorder(new TitledBorder(null, "Server Information", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		inputPanel.add(serverInputPanel, "server");
		serverInputPanel.setLayout(new BoxLayout(serverInputPanel, BoxLayout.Y_AXIS));
		
		glue = Box.createGlue();
		serverInputPanel.add(glue);
		
		panel_6 = new JPanel();
		serverInputPanel.add(panel_6);
		panel_6.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		
		lblIpAddress = new JLabel("IP Address | Port:");
		panel_6.add(lblIpAddress);
		
		textField = new IPField();
		panel_6.add(textField);
		textField.setPort("2002");
		
		glue_1 = Box.createGlue();
		serverInputPanel.add(glue_1);
		
		fileChooserPanel = new JPanel();
		inputPanel.add(fileChooserPanel, "file");
		fileChooserPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Select File(s)", TitledBorder.LEFT, TitledBorder.TOP, null, null));
		fileChooserPanel.setLayout(new BorderLayout(0, 0));
		
		chooser = new JFileChooser();
		fileChooserPanel.add(chooser);
		chooser.setMultiSelectionEnabled(true);
		chooser.setControlButtonsAreShown(false);
		chooser.setFileFilter(new FileNameExtensionFilter("iso", "iso"));
		
		panel_3 = new JPanel();
		panel_3.setBorder(new TitledBorder(null, "Options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel_7.add(panel_3, BorderLayout.EAST);
		panel_3.setLayout(new BorderLayout(0, 0));
		
		panel_2 = new JPanel();
		panel_3.add(panel_2, BorderLayout.SOUTH);
		panel_2.setLayout(new BoxLayout(panel_2, BoxLayout.Y_AXIS));
		
		btnExecute = new JButton("Execute");
		panel_2.add(btnExecute);
		btnExecute.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent arg0) {
				executeConversion();
			}
		});
		btnExecute.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		JPanel panel = new JPanel();
		panel_2.add(panel);
		
		JPanel panel_1 = new JPanel();
		panel.add(panel_1);
		
		btnHelp = new JButton("Help");
		panel_1.add(btnHelp);
		
		btnCheckForUpdates = new JButton("Check for Updates");
		btnCheckForUpdates.setEnabled(true);
		btnCheckForUpdates.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				versionUpdate();
				setCursor(Cursor.getDefaultCursor());				
			}
		});;
		panel_1.add(btnCheckForUpdates);
		
		btnHelp.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				runHelp();
			}
		});
		
		optionsPanel = new JPanel();
		panel_3.add(optionsPanel, BorderLayout.NORTH);
		
		JLabel channelLbl = new JLabel("Channel Mode:");
		channelModeBox = new JComboBox<ChannelMode>(ChannelMode.values());
		
		optionsPanel.setLayout(new GridLayout(0, 2, 0, 20));
		optionsPanel.add(channelLbl);
		optionsPanel.add(channelModeBox);
		
		JLabel depthLbl = new JLabel("Output Mode:");
		depthLbl.setHorizontalAlignment(SwingConstants.LEFT);
		optionsPanel.add(depthLbl);
		outputModeBox = new JComboBox<>(OutputMode.values());
		optionsPanel.add(outputModeBox);
		
		cueSheetBox = new JCheckBox("Cue Sheet");
		optionsPanel.add(cueSheetBox);
		
		dstTodsdBox = new JCheckBox("Convert DST to DSD");
		optionsPanel.add(dstTodsdBox);
		
		chckbxPrint = new JCheckBox("Print");
		optionsPanel.add(chckbxPrint);
		
		panel_4 = new JPanel();
		panel_3.add(panel_4, BorderLayout.CENTER);
		panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.Y_AXIS));
		
		verticalStrut = Box.createVerticalStrut(100);
		panel_4.add(verticalStrut);
		
		panel_5 = new JPanel();
		panel_7.add(panel_5, BorderLayout.NORTH);
		panel_5.setLayout(new BoxLayout(panel_5, BoxLayout.X_AXIS));
		
		rdbtnFileInput = new JRadioButton("File Input");
		rdbtnFileInput.setSelected(true);
		rdbtnFileInput.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent arg0) {
				cl_inputPanel.show(inputPanel, "file");
				
			}
		});
		buttonGroup.add(rdbtnFileInput);
		panel_5.add(rdbtnFileInput);
		
		rdbtnServerInput = new JRadioButton("Server Input");
		rdbtnServerInput.addActionListener(new ActionListener() { 
			@Override
			public void actionPerformed(ActionEvent e) {
				cl_inputPanel.show(inputPanel, "server");
				serverInputPanel.transferFocus();
			}
		});
		horizontalStrut = Box.createHorizontalStrut(20);
		panel_5.add(horizontalStrut);
		buttonGroup.add(rdbtnServerInput);
		panel_5.add(rdbtnServerInput);
		
		textArea = new JTextArea();
		
		JScrollPane scrollPane = new JScrollPane(textArea);
		this.add(scrollPane, BorderLayout.CENTER);
		
		cl_inputPanel.show(inputPanel, "file");
	}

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
		textField.setIP(ip.split(":")[0]);
		textField.setPort(ip.split(":")[1]);
	}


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
					if (!new File(opFilePath).getCanonicalPath().startsWith(baseDir)) {
						continue;
					}
					if (zipEntry.isDirectory()) {
						new File(opFilePath).mkdirs();
						continue;
					}
					new File(opFilePath).getParentFile().mkdirs();
					fos = new FileOutputStream(opFilePath);
					int size = 0;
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

	private void versionUpdate() {
		Version version = VersionReader.readVersion();
		ReadableByteChannel rbc = null;
		FileOutputStream fos = null;
		int versionNum = version.getVersion();
		String downloadFileName = "iso2dsd_" + version.getOs() + "_v" + versionNum + ".zip";
		boolean isToDate = false;
		try {
			URL website = new URL("http://www.updates.example/"+downloadFileName);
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
				if (!isToDate) {
					downloadFileName = "iso2dsd_" + version.getOs() + "_v" + i + ".zip";
					try {
						URL website = new URL("http://www.updates.example/"+downloadFileName);
						rbc = Channels.newChannel(website.openStream());
						fos = new FileOutputStream(getCurrentJarPath()+"/"+downloadFileName);
						fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
						isToDate = true;
						unzipDownload(getCurrentJarPath()+"/"+downloadFileName);
						rbc.close();
						fos.close();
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

package com.minonex.kevin.dsf2flac;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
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
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Dsf2FlacGui extends JPanel {

    /**
     * Key name for directory preference.
     */
    private final static String DIR_KEY = "DIR_KEY";

    /**
     * Key name for sample rate preference.
     */
    private final static String SAMPLE_RATE_KEY = "SAMPLE_RATE";

    /**
     * Key name for bit depth preference.
     */
    private final static String BIT_DEPTH_KEY = "BIT_BEPTH";

    /**
     * Key name for dither preference.
     */
    private final static String DITHER_KEY = "DITHER";

    /**
     * Key name for flac preference.
     */
    private final static String FLAC_KEY = "FLAC";

    /**
     * Key name for scale preference.
     */
    private final static String SCALE_KEY = "SCALE";

    /**
     * Access to user preferences. (Flags, directories, etc)
     */
    private Preferences prefs = Preferences.userNodeForPackage(Dsf2FlacGui.class);

    /**
     * Reference to the embedded file chooser.
     */
    private JFileChooser chooser;

    /**
     * Checkbox indicating that the no dither option is enabled for the conversions.
     */
    private JCheckBox noDitherCheckBox;

    /**
     * Checkbox indicating that the FLAC/DoP mode is enabled for the conversions.
     */
    private JCheckBox encodeCheckBox;

    /**
     * Run button that will execute the dsf 2 flac command..
     */
    private JButton btnExecute;

    /**
     * Reference to the panel wrapper for the file chooser.
     */
    private JPanel panel_9;

    /**
     * Help button that will run the command to retrieve the convertor help doc.
     */
    private JButton btnHelp;

    /**
     * Box to hold the sample rate selection.
     */
    private JComboBox<SampleRate> sampleRateBox;

    /**
     * Reference to the panel wrapper for the conversion options.
     */
    private JPanel optionsPanel;

    /**
     * Reference to the parent frame.
     */
    private final JFrame frame;
    private JButton btnCheckForUpdates;
    private JComboBox<BitDepth> bitDepthBox;

    /**
     * Text area to present the command output.
     */
    private JTextArea textArea;
    private JComboBox<Scale> scaleBox;
    private JLabel lblNewLabel;
    private JPanel panel_2;
    private JPanel panel_3;
    private JPanel panel_4;
    private Component verticalStrut;
    private JPanel panel_5;
    private JLabel lblNewLabel_2;

    /**
     * Runs the conversion for each selected file by passing the chosen options as command line arguments to a spawned
     * dsf2flac process and showing its output in the text area. The arguments are:
     * <p>
     * -d when FLAC/DoP mode is selected.
     * <p>
     * -n when dithering is disabled.
     * <p>
     * -r the selected sample rate.
     * <p>
     * -b the selected bit depth.
     * <p>
     * -s the selected scale.
     * <p>
     * -i the file that was selected to be converted.
     */
    private class ConversionRunable implements Runnable {

        public void run() {

            btnExecute.setEnabled(false);
            final ProcessRunner runner = new ProcessRunner();

            textArea.setText("");

            final BitDepth bitDepth = (BitDepth) bitDepthBox.getSelectedItem();

            prefs.put(BIT_DEPTH_KEY, bitDepth.toString());

            final SampleRate rate = (SampleRate) sampleRateBox.getSelectedItem();

            prefs.put(SAMPLE_RATE_KEY, rate.toString());

            final Scale scale = (Scale) scaleBox.getSelectedItem();
            prefs.put(SCALE_KEY, scale.name());

            final boolean dsd = encodeCheckBox.isSelected();
            prefs.putBoolean(FLAC_KEY, dsd);

            final boolean noDither = noDitherCheckBox.isSelected();
            prefs.putBoolean(DITHER_KEY, noDither);

            prefs.put(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath());

            String osName = System.getProperty("os.name").toLowerCase();

            if (chooser.getSelectedFiles().length <= 0) {
                JOptionPane.showMessageDialog(getParent(), "Please select a file(s) to convert.",
                        "No file selected", JOptionPane.WARNING_MESSAGE);
            }

            for (final File f : chooser.getSelectedFiles()) {

                final List<String> commands = new ArrayList<String>();
                if (osName.contains("nux")) {
                    commands.add("./dsf2flac");
                } else if (osName.contains("win")) {
                    commands.add("dsf2flac.exe");
                } else if (osName.contains("mac")) {
                    commands.add("./dsf2flac");
                }

                if (dsd) {
                    commands.add("-d");
                }

                if (noDither) {
                    commands.add("-n");
                }

                commands.add("-r");
                commands.add(rate.toString());

                commands.add("-b");
                commands.add(bitDepth.toString());

                commands.add("-s");
                commands.add(scale.toString());

                commands.add("-i");
                commands.add(f.getAbsolutePath());

                runner.runCommand(commands, textArea);
            }

            btnExecute.setEnabled(true);
        }
    }

    /**
     * Construct application.
     *
     * @param frame
     *            the parent frame
     */
    public Dsf2FlacGui(final JFrame frame) {
        this.frame = frame;
        init();
        setPreviousPreferences();
    }

    /**
     * Set the initial values for the Java graphical elements to the values stored in the current users preferences
     * file.
     */
    private void setPreviousPreferences() {

        sampleRateBox.setSelectedItem(SampleRate.fromString(prefs.get(SAMPLE_RATE_KEY, SampleRate.HZ_88200.toString())));
        bitDepthBox.setSelectedItem(BitDepth.fromString(prefs.get(BIT_DEPTH_KEY, BitDepth._24.toString())));
        encodeCheckBox.setSelected(prefs.getBoolean(FLAC_KEY, false));
        chooser.setCurrentDirectory(new File(prefs.get(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath())));
        noDitherCheckBox.setSelected(prefs.getBoolean(DITHER_KEY, false));
        scaleBox.setSelectedItem(Scale.valueOf(prefs.get(SCALE_KEY, Scale._4.name())));
    }

    /**
     * Execute conversion, spawning a new thread to the process.
     */
    private synchronized void executeConversion() {
        // Disabled here, on the event thread, so a second quick click finds it off.
        btnExecute.setEnabled(false);
        final ConversionRunable runable = new ConversionRunable();
        final Thread thread = new Thread(runable);
        thread.start();
    }

    public String getCurrentJarPath() {
        final String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        final File f = new File(path);
        final String parentPath = f.getParentFile().getPath();
        String decodedPath = "";
        try {
            decodedPath = URLDecoder.decode(parentPath.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return parentPath;
        }
        return decodedPath;
    }

    /**
     * Setup GUI elements.
     */
    private void init() {
        setLayout(new BorderLayout(0, 0));
        setPreferredSize(new Dimension(850, 650));

        final JPanel panel_8 = new JPanel();
        add(panel_8, BorderLayout.SOUTH);

        final Version v = VersionReader.readVersion();

        final GridBagLayout gbl_panel_8 = new GridBagLayout();
        gbl_panel_8.columnWidths = new int[] {325, 195, 275, 49, 0};
        gbl_panel_8.rowHeights = new int[] {27, 15, 15, 0};
        gbl_panel_8.columnWeights = new double[] {1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        gbl_panel_8.rowWeights = new double[] {0.0, 0.0, 0.0, Double.MIN_VALUE};
        panel_8.setLayout(gbl_panel_8);

        final JButton btnExit = new JButton("Quit");
        btnExit.setAlignmentX(0.5f);
        btnExit.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent event) {
                frame.dispose();
            }
        });

        final GridBagConstraints gbc_btnExit = new GridBagConstraints();
        gbc_btnExit.anchor = GridBagConstraints.NORTH;
        gbc_btnExit.insets = new Insets(0, 0, 5, 5);
        gbc_btnExit.gridx = 1;
        gbc_btnExit.gridy = 0;
        panel_8.add(btnExit, gbc_btnExit);

        try {
            lblNewLabel = new LinkLabel("Copyright \u00A9 Acme Audio Ltd.", new URI("http://www.vendor.example/"));
        } catch (final URISyntaxException e1) {
            e1.printStackTrace();
        }
        lblNewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        lblNewLabel.setAlignmentX(0.5f);
        final GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.NORTHWEST;
        gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 1;
        panel_8.add(lblNewLabel, gbc_lblNewLabel);

        final JLabel lblNewLabel_1 = new JLabel("All Rights Reserved");
        lblNewLabel_1.setHorizontalAlignment(SwingConstants.CENTER);
        lblNewLabel_1.setAlignmentX(0.5f);
        final GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
        gbc_lblNewLabel_1.anchor = GridBagConstraints.NORTH;
        gbc_lblNewLabel_1.insets = new Insets(0, 0, 0, 5);
        gbc_lblNewLabel_1.gridx = 1;
        gbc_lblNewLabel_1.gridy = 2;
        panel_8.add(lblNewLabel_1, gbc_lblNewLabel_1);

        lblNewLabel_2 = new JLabel("New label");
        lblNewLabel_2.setText(v.getOs() + " v" + v.getVersion());
        lblNewLabel_2.setForeground(UIManager.getColor("TextField.disabledText"));
        final GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
        gbc_lblNewLabel_2.anchor = GridBagConstraints.NORTHEAST;
        gbc_lblNewLabel_2.gridx = 3;
        gbc_lblNewLabel_2.gridy = 2;
        panel_8.add(lblNewLabel_2, gbc_lblNewLabel_2);

        final JPanel panel_7 = new JPanel();
        add(panel_7, BorderLayout.NORTH);
        panel_7.setLayout(new BorderLayout(0, 0));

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
            public void actionPerformed(final ActionEvent event) {
                executeConversion();
            }
        });
        btnExecute.setAlignmentX(0.5f);

        final JPanel panel = new JPanel();
        panel_2.add(panel);

        final JPanel panel_1 = new JPanel();
        panel.add(panel_1);

        btnHelp = new JButton("Help");
        panel_1.add(btnHelp);

        btnCheckForUpdates = new JButton("Check for Updates");
        btnCheckForUpdates.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                versionUpdate();
                setCursor(Cursor.getDefaultCursor());
            }
        });
        panel_1.add(btnCheckForUpdates);
        btnHelp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                runHelp();
            }
        });

        optionsPanel = new JPanel();
        panel_3.add(optionsPanel, BorderLayout.NORTH);

        final JLabel rateLbl = new JLabel("Sample Rate (Hz)");
        sampleRateBox = new JComboBox<SampleRate>(SampleRate.values());

        encodeCheckBox = new JCheckBox("FLAC/DoP mode");

        scaleBox = new JComboBox<Scale>(Scale.values());
        scaleBox.setSelectedItem(Scale._4);
        optionsPanel.setLayout(new GridLayout(0, 2, 0, 20));
        optionsPanel.add(rateLbl);
        optionsPanel.add(sampleRateBox);

        final JLabel depthLbl = new JLabel("Bit Depth");
        depthLbl.setHorizontalAlignment(SwingConstants.LEFT);
        optionsPanel.add(depthLbl);

        bitDepthBox = new JComboBox<BitDepth>(BitDepth.values());

        optionsPanel.add(bitDepthBox);
        final JLabel scaleCheckBox = new JLabel("Scale (dB)");
        optionsPanel.add(scaleCheckBox);
        optionsPanel.add(scaleBox);
        noDitherCheckBox = new JCheckBox("No dither");
        optionsPanel.add(noDitherCheckBox);

        optionsPanel.add(encodeCheckBox);

        panel_4 = new JPanel();
        panel_3.add(panel_4, BorderLayout.CENTER);
        panel_4.setLayout(new BoxLayout(panel_4, BoxLayout.Y_AXIS));

        verticalStrut = Box.createVerticalStrut(100);
        panel_4.add(verticalStrut);

        panel_9 = new JPanel();
        panel_9.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Select File(s)",
                TitledBorder.LEFT, TitledBorder.TOP, null, null));
        panel_7.add(panel_9, BorderLayout.CENTER);
        panel_9.setLayout(new BorderLayout(0, 0));

        chooser = new JFileChooser();
        panel_9.add(chooser);
        chooser.setMultiSelectionEnabled(true); // allow multiple selection
        chooser.setControlButtonsAreShown(false);

        // set filter for dff and dsf file extensions.
        chooser.setFileFilter(new FileNameExtensionFilter("dsf, dff", "dsf", "dff"));

        panel_5 = new JPanel();
        panel_7.add(panel_5, BorderLayout.NORTH);

        textArea = new JTextArea();
        final JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane, BorderLayout.CENTER);
    }

    public void restartApplication() {

        final String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File currentJar;
        try {
            currentJar = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            /* Build command: java -jar application.jar */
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
     * Executes the -h flag arguments of the dsf2flac process and presents the resulting text in a dialog for the
     * user.
     */
    private void runHelp() {
        final JDialog dialog = new JDialog();
        final JTextArea area = new JTextArea();

        area.setEditable(false);

        final JScrollPane pane = new JScrollPane(area);

        dialog.getContentPane().add(pane);

        final ProcessRunner runner = new ProcessRunner();

        final List<String> commands = new ArrayList<String>();
        final String osName = System.getProperty("os.name").toLowerCase();

        if (osName.contains("nux")) {
            commands.add("./dsf2flac");
        } else if (osName.contains("win")) {
            commands.add("dsf2flac.exe");
        } else if (osName.contains("mac")) {
            commands.add("./dsf2flac");
        }

        commands.add("-h");

        runner.runCommand(commands, area);

        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle("Help");
        dialog.pack();
        dialog.setLocationRelativeTo(getParent());
        dialog.setVisible(true);
    }

    private void unzipDownload(final String download) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        ZipEntry ze;
        try {
            fis = new FileInputStream(download);
            zis = new ZipInputStream(new BufferedInputStream(fis));
            while ((ze = zis.getNextEntry()) != null) {
                try {
                    final byte[] tmp = new byte[4096];
                    int size = 0;

                    // output file for the particular entry
                    fos = null;

                    String opFilePath = getCurrentJarPath() + "/";

                    opFilePath = opFilePath + ze.getName();

                    // skip entries that would be written outside the application directory
                    final String baseDir = new File(getCurrentJarPath()).getCanonicalPath() + File.separator;
                    if (!new File(opFilePath).getCanonicalPath().startsWith(baseDir)) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        new File(opFilePath).mkdirs();
                        continue;
                    }
                    new File(opFilePath).getParentFile().mkdirs();

                    fos = new FileOutputStream(opFilePath);

                    while ((size = zis.read(tmp)) != -1) {
                        fos.write(tmp, 0, size);
                    }
                    fos.flush();
                    fos.close();
                } catch (final Exception ex) {
                    if (fos != null) {
                        fos.close();
                    }
                    throw new IOException(ex);
                }
            }
            zis.close();
        } catch (final IOException e2) {
            e2.printStackTrace();
            JOptionPane.showMessageDialog(this, "The update could not be installed.", "Update Failed",
                    JOptionPane.ERROR_MESSAGE);
            throw e2;
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks the update site for the existing releases. If the user neeeds to update the current implementation on
     * their machine, a new version will be retrieved and the software will restart with the update.
     */
    private void versionUpdate() {
        final Version version = VersionReader.readVersion();
        final int versionNum = version.getVersion();
        String downloadFileName = "dsd2flac_" + version.getOs() + "_v" + versionNum + ".zip";
        ReadableByteChannel rbc = null;
        boolean isToDate = false;

        FileOutputStream fos = null;
        try {

            final URL website = new URL("http://www.vendor.example/" + downloadFileName);
            rbc = Channels.newChannel(website.openStream());

            isToDate = true;
            setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(this, "Dsf2Flac is already up to date!", "No Action Needed",
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (final IOException e1) {
            isToDate = false;
        } finally {
            try {
                if (rbc != null) {
                    rbc.close();
                }
            } catch (final IOException e) {
            }
        }

        if (!isToDate) {
            for (int k = versionNum; k < 100; k++) {
                if (!isToDate) {
                    downloadFileName = "dsd2flac_" + version.getOs() + "_v" + k + ".zip";
                    try {

                        final URL website = new URL("http://www.vendor.example/" + downloadFileName);
                        rbc = Channels.newChannel(website.openStream());
                        fos = new FileOutputStream(getCurrentJarPath() + "/" + downloadFileName);
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);

                        isToDate = true;

                        unzipDownload(getCurrentJarPath() + "/" + downloadFileName);

                        rbc.close();
                        fos.close();
                        restartApplication();

                    } catch (final IOException e1) {
                        isToDate = false;
                    } finally {
                        try {
                            if (rbc != null) {
                                rbc.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (final IOException e) {
                        }
                    }
                }
            }
        }
    }
}

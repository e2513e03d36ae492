/*
 * Builds a Swing panel where the user picks DSF or DFF files and conversion options, then runs an
 * external dsf2flac program once per selected file, passing the options as command-line flags and
 * handing the runner a text area for its output. The chosen options and the last directory are
 * kept in per-user Preferences. The constructor first builds the components and then restores the
 * saved values into them, and each conversion run writes the current values back. Execute moves
 * the work to a background thread and keeps the button disabled until every file has been handled.
 * Help runs the program with -h and shows the text in a dialog. The update check probes a remote
 * site for numbered zip releases, unpacks one next to the running jar and relaunches the
 * application.
 */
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
    private JPanel fileChooserPanel;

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
    /**
     * Runs versionUpdate on the event thread and shows a wait cursor while it works.
     */
    private JButton btnCheckForUpdates;
    /**
     * Offers every BitDepth constant. The selection becomes the -b value and is saved under
     * BIT_DEPTH_KEY as its numeric text.
     */
    private JComboBox<BitDepth> bitDepthBox;

    /**
     * Text area to present the command output.
     */
    private JTextArea textArea;
    /**
     * Offers every Scale constant. The selection is saved with name() and restored with
     * Scale.valueOf, so the stored string must exactly match a constant name.
     */
    private JComboBox<Scale> scaleBox;
    private JLabel copyrightLabel;
    private JPanel buttonsPanel;
    private JPanel optionsGroupPanel;
    private JPanel strutPanel;
    private Component verticalStrut;
    private JPanel topSpacerPanel;
    /**
     * Shows the OS and version number from VersionReader in the footer's lower-right cell.
     */
    private JLabel versionLabel;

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

        /**
         * Reads every option from the components and saves it to preferences, then builds and runs
         * one command per selected file. The Execute button stays disabled for the whole run and
         * is re-enabled at the end, even when nothing was selected.
         */
        public void run() {

            btnExecute.setEnabled(false);
            final ProcessRunner runner = new ProcessRunner();

            textArea.setText("");

            final BitDepth bitDepth = (BitDepth) bitDepthBox.getSelectedItem();

            // Preferences are written before the empty-selection check, so pressing Execute with
            // no file still remembers the chosen options and directory.
            prefs.put(BIT_DEPTH_KEY, bitDepth.toString());

            final SampleRate rate = (SampleRate) sampleRateBox.getSelectedItem();

            prefs.put(SAMPLE_RATE_KEY, rate.toString());

            final Scale scale = (Scale) scaleBox.getSelectedItem();
            // Scale is stored with name() rather than toString(), matching the Scale.valueOf call
            // that restores it at startup.
            prefs.put(SCALE_KEY, scale.name());

            final boolean dsd = encodeCheckBox.isSelected();
            prefs.putBoolean(FLAC_KEY, dsd);

            final boolean noDither = noDitherCheckBox.isSelected();
            prefs.putBoolean(DITHER_KEY, noDither);

            // Stores the chooser's current folder so the next launch opens in the same place.
            prefs.put(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath());

            // The name is lowercased once so the substring tests below match names such as "Linux"
            // or "Windows 10". If none of "nux", "win" or "mac" matches, no program name is added
            // and the argument list starts with the first flag.
            String osName = System.getProperty("os.name").toLowerCase();

            // With no selection the warning is shown, the loop below runs zero times, and control
            // falls straight through to re-enabling the button.
            if (chooser.getSelectedFiles().length <= 0) {
                JOptionPane.showMessageDialog(getParent(), "Please select a file(s) to convert.",
                        "No file selected", JOptionPane.WARNING_MESSAGE);
            }

            for (final File f : chooser.getSelectedFiles()) {

                // Each file gets a fresh argument list. For example, with FLAC/DoP on, no-dither
                // off, 24-bit and file /music/a.dsf on Linux, the list is ./dsf2flac -d -r, the
                // rate text, -b 24 -s, the scale text, -i /music/a.dsf.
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

                // One runner and one text area serve every file. The area was cleared once before
                // the loop, not once per file.
                runner.runCommand(commands, textArea);
            }

            // Re-enables Execute after all commands have been issued. executeConversion disabled
            // it before this thread started.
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
        // The components must exist before setPreviousPreferences writes saved values into them,
        // so init runs first.
        init();
        setPreviousPreferences();
    }

    /**
     * Set the initial values for the Java graphical elements to the values stored in the current users preferences
     * file.
     */
    private void setPreviousPreferences() {

        // Each option falls back to a default when its key is absent: 88200 Hz, 24-bit, FLAC/DoP
        // off, no-dither off and scale _4.
        sampleRateBox.setSelectedItem(SampleRate.fromString(prefs.get(SAMPLE_RATE_KEY, SampleRate.HZ_88200.toString())));
        bitDepthBox.setSelectedItem(BitDepth.fromString(prefs.get(BIT_DEPTH_KEY, BitDepth._24.toString())));
        encodeCheckBox.setSelected(prefs.getBoolean(FLAC_KEY, false));
        // When no directory was saved, the chooser's own current directory is the default, which
        // leaves it unchanged.
        chooser.setCurrentDirectory(new File(prefs.get(DIR_KEY, chooser.getCurrentDirectory().getAbsolutePath())));
        noDitherCheckBox.setSelected(prefs.getBoolean(DITHER_KEY, false));
        // The saved string must be an exact Scale constant name, since Enum.valueOf throws
        // IllegalArgumentException for any other text.
        scaleBox.setSelectedItem(Scale.valueOf(prefs.get(SCALE_KEY, Scale._4.name())));
    }

    /**
     * Execute conversion, spawning a new thread to the process.
     */
    private synchronized void executeConversion() {
        // Disabled here, on the event thread, so a second quick click finds it off.
        btnExecute.setEnabled(false);
        // The conversion runs on its own thread so the event thread stays free to repaint.
        // ConversionRunable re-enables the button when its loop finishes.
        new Thread(new ConversionRunable()).start();
    }

    /**
     * Returns the folder holding the jar or class directory this code was loaded from,
     * URL-decoded. Plus signs are escaped to %2B first because URLDecoder turns '+' into a space:
     * "/opt/a+b%20c" becomes "/opt/a%2Bb%20c" and decodes to "/opt/a+b c". If UTF-8 were
     * unsupported, the raw, still-encoded path would be returned.
     */
    public String getCurrentJarPath() {
        final String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        final File f = new File(path);
        final String parentPath = f.getParentFile().getPath();
        try {
            return URLDecoder.decode(parentPath.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return parentPath;
        }
    }

    /**
     * Setup GUI elements.
     */
    private void init() {
        setLayout(new BorderLayout(0, 0));
        setPreferredSize(new Dimension(850, 650));

        final JPanel footerPanel = new JPanel();
        add(footerPanel, BorderLayout.SOUTH);

        // Read once here for the footer label. versionUpdate reads the version again on its own.
        final Version v = VersionReader.readVersion();

        final GridBagLayout gbl_footerPanel = new GridBagLayout();
        // Columns 0 and 2 carry weight 1.0 and share any extra width equally. Column 1, which
        // holds Quit and the two text labels, and column 3, which holds the version label, keep
        // their base widths.
        gbl_footerPanel.columnWidths = new int[] {325, 195, 275, 49, 0};
        gbl_footerPanel.rowHeights = new int[] {27, 15, 15, 0};
        gbl_footerPanel.columnWeights = new double[] {1.0, 0.0, 1.0, 0.0, Double.MIN_VALUE};
        gbl_footerPanel.rowWeights = new double[] {0.0, 0.0, 0.0, Double.MIN_VALUE};
        footerPanel.setLayout(gbl_footerPanel);

        final JButton btnExit = new JButton("Quit");
        btnExit.setAlignmentX(Component.CENTER_ALIGNMENT);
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
        footerPanel.add(btnExit, gbc_btnExit);

        try {
            // LinkLabel opens this URI in the desktop browser when clicked.
            copyrightLabel = new LinkLabel("Copyright \u00A9 Acme Audio Ltd.", new URI("http://www.vendor.example/"));
        } catch (final URISyntaxException e1) {
            e1.printStackTrace();
        }
        copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
        copyrightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        final GridBagConstraints gbc_copyrightLabel = new GridBagConstraints();
        gbc_copyrightLabel.anchor = GridBagConstraints.NORTHWEST;
        gbc_copyrightLabel.insets = new Insets(0, 0, 5, 5);
        gbc_copyrightLabel.gridx = 1;
        gbc_copyrightLabel.gridy = 1;
        footerPanel.add(copyrightLabel, gbc_copyrightLabel);

        final JLabel rightsLabel = new JLabel("All Rights Reserved");
        rightsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        rightsLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        final GridBagConstraints gbc_rightsLabel = new GridBagConstraints();
        gbc_rightsLabel.anchor = GridBagConstraints.NORTH;
        gbc_rightsLabel.insets = new Insets(0, 0, 0, 5);
        gbc_rightsLabel.gridx = 1;
        gbc_rightsLabel.gridy = 2;
        footerPanel.add(rightsLabel, gbc_rightsLabel);

        // The placeholder text is replaced at once with the OS name, " v" and the version number
        // read above.
        versionLabel = new JLabel("New label");
        versionLabel.setText(v.getOs() + " v" + v.getVersion());
        versionLabel.setForeground(UIManager.getColor("TextField.disabledText"));
        final GridBagConstraints gbc_versionLabel = new GridBagConstraints();
        gbc_versionLabel.anchor = GridBagConstraints.NORTHEAST;
        gbc_versionLabel.gridx = 3;
        gbc_versionLabel.gridy = 2;
        footerPanel.add(versionLabel, gbc_versionLabel);

        final JPanel topPanel = new JPanel();
        add(topPanel, BorderLayout.NORTH);
        topPanel.setLayout(new BorderLayout(0, 0));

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
            public void actionPerformed(final ActionEvent event) {
                executeConversion();
            }
        });
        btnExecute.setAlignmentX(Component.CENTER_ALIGNMENT);

        final JPanel helpUpdateRow = new JPanel();
        buttonsPanel.add(helpUpdateRow);

        final JPanel helpUpdatePanel = new JPanel();
        helpUpdateRow.add(helpUpdatePanel);

        btnHelp = new JButton("Help");
        helpUpdatePanel.add(btnHelp);

        btnCheckForUpdates = new JButton("Check for Updates");
        btnCheckForUpdates.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // versionUpdate runs synchronously here, so the wait cursor stays up during the
                // network probes and any download. versionUpdate itself resets the cursor before
                // showing its up-to-date message.
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                versionUpdate();
                setCursor(Cursor.getDefaultCursor());
            }
        });
        helpUpdatePanel.add(btnCheckForUpdates);
        btnHelp.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                runHelp();
            }
        });

        optionsPanel = new JPanel();
        optionsGroupPanel.add(optionsPanel, BorderLayout.NORTH);

        final JLabel rateLbl = new JLabel("Sample Rate (Hz)");
        sampleRateBox = new JComboBox<SampleRate>(SampleRate.values());

        encodeCheckBox = new JCheckBox("FLAC/DoP mode");

        scaleBox = new JComboBox<Scale>(Scale.values());
        // This default selection is overwritten by setPreviousPreferences, which runs after init.
        scaleBox.setSelectedItem(Scale._4);
        // Zero rows with two columns lays the controls out as label and control pairs: rate, bit
        // depth and scale, then the two checkboxes sharing the fourth row.
        optionsPanel.setLayout(new GridLayout(0, 2, 0, 20));
        optionsPanel.add(rateLbl);
        optionsPanel.add(sampleRateBox);

        final JLabel depthLbl = new JLabel("Bit Depth");
        depthLbl.setHorizontalAlignment(SwingConstants.LEFT);
        optionsPanel.add(depthLbl);

        bitDepthBox = new JComboBox<BitDepth>(BitDepth.values());

        optionsPanel.add(bitDepthBox);
        final JLabel scaleLbl = new JLabel("Scale (dB)");
        optionsPanel.add(scaleLbl);
        optionsPanel.add(scaleBox);
        noDitherCheckBox = new JCheckBox("No dither");
        optionsPanel.add(noDitherCheckBox);

        optionsPanel.add(encodeCheckBox);

        strutPanel = new JPanel();
        optionsGroupPanel.add(strutPanel, BorderLayout.CENTER);
        strutPanel.setLayout(new BoxLayout(strutPanel, BoxLayout.Y_AXIS));

        // A fixed 100-pixel strut keeps space between the options grid at the top of the group and
        // the buttons at its bottom.
        verticalStrut = Box.createVerticalStrut(100);
        strutPanel.add(verticalStrut);

        fileChooserPanel = new JPanel();
        fileChooserPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Select File(s)",
                TitledBorder.LEFT, TitledBorder.TOP, null, null));
        topPanel.add(fileChooserPanel, BorderLayout.CENTER);
        fileChooserPanel.setLayout(new BorderLayout(0, 0));

        chooser = new JFileChooser();
        fileChooserPanel.add(chooser);
        chooser.setMultiSelectionEnabled(true); // allow multiple selection
        // With its control buttons hidden, the chooser never approves a selection itself.
        // ConversionRunable reads getSelectedFiles directly when Execute is pressed.
        chooser.setControlButtonsAreShown(false);

        // set filter for dff and dsf file extensions.
        chooser.setFileFilter(new FileNameExtensionFilter("dsf, dff", "dsf", "dff"));

        topSpacerPanel = new JPanel();
        topPanel.add(topSpacerPanel, BorderLayout.NORTH);

        // Receives dsf2flac output for conversions and is cleared at the start of each run.
        textArea = new JTextArea();
        final JScrollPane scrollPane = new JScrollPane(textArea);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Launches a new JVM with java -jar on the jar this code was loaded from, then exits the
     * current one with status 0 whether or not the launch succeeded. Using the java binary under
     * java.home keeps the restart on the same runtime.
     */
    public void restartApplication() {

        final String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File currentJar;
        try {
            // The location is converted with toURI rather than getPath, so File(URI) resolves
            // percent-escapes without the manual decoding that getCurrentJarPath performs.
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
        // Help output goes to a separate read-only text area in a new dialog, not to the main
        // output area.
        final JDialog dialog = new JDialog();
        final JTextArea area = new JTextArea();

        area.setEditable(false);

        final JScrollPane pane = new JScrollPane(area);

        dialog.getContentPane().add(pane);

        final ProcessRunner runner = new ProcessRunner();

        final List<String> commands = new ArrayList<String>();
        // The program name is chosen by the same OS test as in ConversionRunable, and only -h is
        // passed.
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

        // A new dialog is built each time Help is pressed, and disposing it on close releases it.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setTitle("Help");
        dialog.pack();
        dialog.setLocationRelativeTo(getParent());
        dialog.setVisible(true);
    }

    /**
     * Extracts every entry of the zip at the given path into the folder returned by
     * getCurrentJarPath, keeping each entry's relative path. A failure on any entry closes that
     * entry's output stream and is wrapped as an IOException. An error dialog is then shown and
     * the exception is rethrown to the caller, while finally closes the zip and file streams.
     */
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
                    // Entries are copied in 4096-byte chunks. read returns -1 at the end of the
                    // current entry, not at the end of the whole archive.
                    final byte[] tmp = new byte[4096];
                    int size = 0;

                    // output file for the particular entry
                    fos = null;

                    // Entry names use '/' as the separator, so an entry "lib/x.so" lands in a lib
                    // folder inside the jar folder.
                    String opFilePath = getCurrentJarPath() + "/";

                    opFilePath = opFilePath + ze.getName();

                    // skip entries that would be written outside the application directory
                    final String baseDir = new File(getCurrentJarPath()).getCanonicalPath() + File.separator;
                    // For example, an entry named ../x resolves to the jar folder's parent, does
                    // not start with baseDir, and is skipped.
                    if (!new File(opFilePath).getCanonicalPath().startsWith(baseDir)) {
                        continue;
                    }
                    if (ze.isDirectory()) {
                        new File(opFilePath).mkdirs();
                        continue;
                    }
                    // Parent folders are created here because a file entry may come before, or
                    // without, an entry for its directory.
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
                    // Wrapping the failure sends it to the outer catch, so extraction stops at the
                    // first failing entry instead of moving on.
                    throw new IOException(ex);
                }
            }
            zis.close();
        } catch (final IOException e2) {
            e2.printStackTrace();
            // The dialog is shown before rethrowing, and versionUpdate's catch then treats the
            // failure like a missing download and tries the next number.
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
        // The installed version and OS are used to build names such as dsd2flac_, the OS name,
        // _v5.zip for version 5.
        final Version version = VersionReader.readVersion();
        final int versionNum = version.getVersion();
        String downloadFileName = "dsd2flac_" + version.getOs() + "_v" + versionNum + ".zip";
        ReadableByteChannel rbc = null;
        boolean isToDate = false;

        FileOutputStream fos = null;
        try {

            final URL website = new URL("http://www.vendor.example/" + downloadFileName);
            // Only opening the stream matters here. If the zip for the current version number
            // opens, the install counts as up to date and nothing is downloaded. Any IOException,
            // including a missing file, leads on to the download loop.
            rbc = Channels.newChannel(website.openStream());

            isToDate = true;
            // Resets the wait cursor set by the button handler before the modal message appears.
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
            // Tries version numbers from the current one up to 99 in turn. The isToDate guard
            // skips all remaining numbers once a download and extraction succeed.
            for (int k = versionNum; k < 100; k++) {
                if (!isToDate) {
                    downloadFileName = "dsd2flac_" + version.getOs() + "_v" + k + ".zip";
                    try {

                        final URL website = new URL("http://www.vendor.example/" + downloadFileName);
                        rbc = Channels.newChannel(website.openStream());
                        fos = new FileOutputStream(getCurrentJarPath() + "/" + downloadFileName);
                        // Copies the whole download into a file of the same name next to the jar
                        // before it is extracted.
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);

                        // isToDate is set before extraction. If unzipDownload throws, the catch
                        // resets it to false and the loop tries the next number.
                        isToDate = true;

                        unzipDownload(getCurrentJarPath() + "/" + downloadFileName);

                        rbc.close();
                        fos.close();
                        // restartApplication ends with System.exit, so after a successful
                        // extraction the loop does not continue past this call.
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

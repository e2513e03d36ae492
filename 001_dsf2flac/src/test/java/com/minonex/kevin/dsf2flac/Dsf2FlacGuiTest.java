/*
 * End-to-end tests of the conversion panel. Each test writes DSD files to a temporary folder, sets
 * options through the Components helpers and clicks Execute. It then waits for one completed
 * conversion per file and checks the FLAC headers, the decoded PCM, the dialogs, or a fresh
 * panel's restored options. The dsf2flac script is copied once into the class folder, where
 * ProcessRunner looks for the converter.
 */
package com.minonex.kevin.dsf2flac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the panel as a user does, with the converter stand-in laid beside the classes as the start command lays
 * it beside the jar.
 */
public class Dsf2FlacGuiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Dsf2FlacGui gui = new Dsf2FlacGui(new JFrame());
    /**
     * The first text area in the panel, read as the converter's output log.
     */
    private final JTextArea output = Components.find(gui, JTextArea.class, a -> true);
    /**
     * DSD64 runs at 2822400 one-bit samples a second, so a quarter second is 2822400 / 8 / 4 =
     * 88200 bytes per channel. Different seeds keep left and right apart.
     */
    private final byte[] left = dsd(1);
    private final byte[] right = dsd(2);

    @BeforeClass
    public static void layConverterBesideTheClasses() throws IOException {
        final File converter = new File(new ProcessRunner().getCurrentJarPath(), "dsf2flac");
        Files.copy(Paths.get("../stubs/dsf2flac"), converter.toPath(), StandardCopyOption.REPLACE_EXISTING);
        converter.setExecutable(true);
    }

    /** A quarter second of DSD64, oldest bit first. */
    private static byte[] dsd(final int seed) {
        final byte[] bytes = new byte[88200];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private File writeDsf(final String name) throws IOException {
        // DSF stores each channel in 4096-byte blocks, left then right, so 88200 bytes need (88200
        // + 4095) / 4096 = 22 blocks, with the last pair padded with zeros. The 92 header bytes
        // are the 28-byte DSD chunk, the 52-byte fmt chunk and the 12-byte data chunk header.
        final int blocks = (left.length + 4095) / 4096;
        final ByteBuffer b = ByteBuffer.allocate(92 + blocks * 8192).order(ByteOrder.LITTLE_ENDIAN);
        b.put("DSD ".getBytes()).putLong(28).putLong(b.capacity()).putLong(0);
        b.put("fmt ".getBytes()).putLong(52).putInt(1).putInt(0).putInt(2).putInt(2).putInt(2822400).putInt(1)
                .putLong(left.length * 8L).putInt(4096).putInt(0);
        b.put("data".getBytes()).putLong(12 + blocks * 8192);
        for (int i = 0; i < blocks * 8192; i++) {
            // Byte i lies in block i / 4096, with even blocks left and odd blocks right, and at is
            // its place in that channel. For example, i = 12300 is in block 3 (right) at 4096 + 12
            // = 4108.
            final byte[] channel = i / 4096 % 2 == 0 ? left : right;
            final int at = i / 8192 * 4096 + i % 4096;
            // DSF keeps the oldest bit in the lowest position, so each byte is bit-reversed:
            // Integer.reverse moves its eight bits to the top and >>> 24 brings them back down.
            b.put(at < channel.length ? (byte) (Integer.reverse(channel[at]) >>> 24) : 0);
        }
        return write(name, b);
    }

    private File writeDff(final String name) throws IOException {
        final ByteBuffer b = ByteBuffer.allocate(146 + 2 * left.length);
        b.put("FRM8".getBytes()).putLong(b.capacity() - 12).put("DSD ".getBytes());
        b.put("FVER".getBytes()).putLong(4).putInt(0x01050000);
        // PROP's 74 bytes are its 4-byte SND form type, the 16-byte FS rate chunk, the 22-byte
        // CHNL chunk naming two channels and the 32-byte CMPR chunk: 4 + 16 + 22 + 32.
        b.put("PROP".getBytes()).putLong(74).put("SND FS  ".getBytes()).putLong(4).putInt(2822400);
        b.put("CHNL".getBytes()).putLong(10).putShort((short) 2).put("SLFTSRGT".getBytes());
        b.put("CMPR".getBytes()).putLong(20).put("DSD ".getBytes()).put((byte) 14).put("not compressed\0".getBytes());
        b.put("DSD ".getBytes()).putLong(2 * left.length);
        // DFF is big-endian, the ByteBuffer default, and keeps the oldest bit highest, so the
        // source bytes go in unchanged, left and right alternating one byte at a time.
        for (int i = 0; i < left.length; i++) {
            b.put(left[i]).put(right[i]);
        }
        return write(name, b);
    }

    private File write(final String name, final ByteBuffer b) throws IOException {
        final File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), b.array());
        return file;
    }

    /** Sample rate and bits per sample from a FLAC file's STREAMINFO. */
    private static int[] streamInfo(final File flac) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(flac, "r")) {
            final byte[] b = new byte[22];
            f.readFully(b);
            // STREAMINFO follows the fLaC marker and the 4-byte block header, so its sample rate
            // is the 20 bits from byte 18 to the top half of byte 20. Bits per sample minus one is
            // the low bit of byte 20 plus the top half of byte 21.
            final int rate = (b[18] & 0xff) << 12 | (b[19] & 0xff) << 4 | (b[20] & 0xff) >> 4;
            return new int[] {rate, ((b[20] & 1) << 4 | (b[21] & 0xff) >> 4) + 1};
        }
    }

    private void execute(final File... files) throws Exception {
        final JFileChooser chooser = Components.find(gui, JFileChooser.class, c -> true);
        chooser.setCurrentDirectory(folder.getRoot());
        chooser.setSelectedFiles(files);
        Components.click(gui, "Execute");
        // Waits until Execute is enabled again and the log holds one Conversion completed per
        // file. split with -1 yields count + 1 pieces, so two files need more than two pieces.
        Components.waitFor(() -> Components.button(gui, "Execute").isEnabled()
                && output.getText().split("Conversion completed", -1).length > files.length);
    }

    @Test
    public void executeConvertsEachSelectedFileToFlacBesideIt() throws Exception {
        Components.choose(gui, "88200", "176400");
        Components.choose(gui, "24", "20");
        Components.choose(gui, "-6", "0");
        Components.check(gui, "No dither", true);
        Components.check(gui, "FLAC/DoP mode", false);
        execute(writeDsf("one.dsf"), writeDff("two.dff"));

        assertEquals(2, output.getText().split("Conversion completed", -1).length - 1);
        // Progress lines never reach the final log, as progressLinesAreOverwrittenInPlace shows in
        // small.
        assertFalse(output.getText(), output.getText().contains("Progress"));
        assertTrue(output.getText(), output.getText().contains("no dither"));
        assertEquals("[176400, 20]", Arrays.toString(streamInfo(new File(folder.getRoot(), "one.flac"))));
        assertEquals("[176400, 20]", Arrays.toString(streamInfo(new File(folder.getRoot(), "two.flac"))));
    }

    @Test
    public void dopModeCarriesTheDsdBitsUnderAlternatingMarkers() throws Exception {
        Components.check(gui, "FLAC/DoP mode", true);
        execute(writeDsf("dop.dsf"));

        final File flac = new File(folder.getRoot(), "dop.flac");
        // DoP carries 16 DSD bits in each 24-bit sample, so 2822400 / 16 = 176400 Hz.
        assertEquals("[176400, 24]", Arrays.toString(streamInfo(flac)));
        final Process decoder = new ProcessBuilder("flac", "-d", "-s", "-c", "--force-raw-format", "--endian=big",
                "--sign=signed", flac.getPath()).start();
        final byte[] pcm;
        try (InputStream in = decoder.getInputStream()) {
            pcm = in.readAllBytes();
        }
        // Each frame holds two DSD bytes per channel, so 88200 / 2 frames, times two channels,
        // times three bytes, gives 3 * 88200 bytes.
        assertEquals(left.length * 3, pcm.length);
        for (int frame = 0; frame < left.length / 2; frame++) {
            for (int channel = 0; channel < 2; channel++) {
                final byte[] dsd = channel == 0 ? left : right;
                final int at = (frame * 2 + channel) * 3;
                // Each sample is a marker byte, alternating 0x05 and 0xFA from frame to frame,
                // then the next two DSD bytes, oldest first. The DSF input was written
                // bit-reversed, so the converter must undo that for these bytes to match.
                assertEquals(frame % 2 == 0 ? 0x05 : 0xFA, pcm[at] & 0xff);
                assertEquals(dsd[2 * frame], pcm[at + 1]);
                assertEquals(dsd[2 * frame + 1], pcm[at + 2]);
            }
        }
    }

    @Test
    public void executeWithNothingSelectedWarnsAndTheOptionsComeBackOnTheNextStart() throws Exception {
        Components.choose(gui, "88200", "352800");
        Components.choose(gui, "24", "16");
        Components.choose(gui, "-6", "-2");
        Components.check(gui, "No dither", true);
        Components.check(gui, "FLAC/DoP mode", true);
        Components.click(gui, "Execute");

        final JDialog warning = Components.dialog("No file selected");
        final JOptionPane pane = Components.find(warning, JOptionPane.class, p -> true);
        assertEquals("Please select a file(s) to convert.", pane.getMessage());
        warning.dispose();

        // A fresh panel comes up with the options picked above, so they outlive the panel that set
        // them.
        final Dsf2FlacGui next = new Dsf2FlacGui(new JFrame());
        assertEquals("352800", Components.box(next, "88200").getSelectedItem().toString());
        assertEquals("16", Components.box(next, "24").getSelectedItem().toString());
        assertEquals("-2", Components.box(next, "-6").getSelectedItem().toString());
        assertTrue(Components.button(next, "No dither").isSelected());
        assertTrue(Components.button(next, "FLAC/DoP mode").isSelected());
    }

    @Test
    public void helpShowsTheConvertersUsage() throws Exception {
        Components.click(gui, "Help");
        final JDialog help = Components.dialog("Help");
        final String text = Components.find(help, JTextArea.class, a -> true).getText();
        help.dispose();
        assertTrue(text, text.contains("usage: dsf2flac") && text.contains("-d"));
    }

    @Test
    public void progressLinesAreOverwrittenInPlace() {
        final JTextArea area = new JTextArea();
        // printf turns %% into % and \n into line ends. The expected text keeps no Progress line,
        // ends Reading, the blank line and Next with a space, and adds none after Conversion
        // completed.
        new ProcessRunner().runCommand(Arrays.asList("printf",
                "Reading\\nProgress: 10%%\\nProgress: 90%%\\nConversion completed\\n\\nNext\\n"), area);
        assertEquals("Reading \nConversion completed\n \nNext \n", area.getText());
    }
}

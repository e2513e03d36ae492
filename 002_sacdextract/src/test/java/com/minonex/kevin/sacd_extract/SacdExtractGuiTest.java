/*
 * End-to-end tests of the extraction panel. They write disc images to a temporary folder or serve
 * one over a loopback socket, set the input mode, options and address through the Components
 * helpers, and click Execute. They then check the output log, the copies written beside the
 * classes, the dialogs and a fresh panel's restored options. The sacd_extract script is copied
 * once into the class folder, where ProcessRunner looks for it.
 */
package com.minonex.kevin.sacd_extract;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the panel as a user does, with the extractor stand-in laid beside the classes as the start command lays
 * it beside the jar.
 */
public class SacdExtractGuiTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final SacdExtractGui gui = new SacdExtractGui(new JFrame());
	private final JTextArea output = Components.find(gui, JTextArea.class, a -> true);
	private static final File JAR_FOLDER = new File(new ProcessRunner().getCurrentJarPath());

	@BeforeClass
	public static void layExtractorBesideTheClasses() throws IOException {
		File extractor = new File(JAR_FOLDER, "sacd_extract");
		Files.copy(Paths.get("../stubs/sacd_extract"), extractor.toPath(), StandardCopyOption.REPLACE_EXISTING);
		extractor.setExecutable(true);
	}

	/** An image of this many sectors, with the master TOC signature at sector 510 or not. */
	private static byte[] image(int sectors, boolean masterToc) {
		// Sector 510 starts 510 * 2048 = 1044480 bytes in, so only images of more than 510 sectors
		// can hold the signature. Seeding with the sector count gives equal sizes equal bytes.
		byte[] image = new byte[sectors * 2048];
		new Random(sectors).nextBytes(image);
		if (masterToc) {
			System.arraycopy("SACDMTOC".getBytes(), 0, image, 510 * 2048, 8);
		}
		return image;
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a match at the very end still counts. part is a
		// regular expression, in which a dot matches any character.
		return text.split(part, -1).length - 1;
	}

	/** Types the address into the IP field, octet by octet, then the port. */
	private void typeAddress(String ip, int port) {
		List<JFormattedTextField> fields = new ArrayList<>();
		Components.find(gui, JFormattedTextField.class, f -> !fields.add(f));
		String[] octets = (ip + "." + port).split("\\.");
		for (int i = 0; i < octets.length; i++) {
			fields.get(i).setText(octets[i]);
		}
	}

	private void execute(String ending, int runs) throws Exception {
		Components.click(gui, "Execute");
		// Waits until Execute is enabled again and the ending text appears at least runs times, or
		// until about a minute has passed.
		Components.waitFor(() -> Components.button(gui, "Execute").isEnabled() && count(output.getText(), ending) >= runs);
	}

	@Test
	public void fileInputExtractsEachSelectedImage() throws Exception {
		File disc = new File(folder.getRoot(), "disc.iso");
		Files.write(disc.toPath(), image(600, true));
		File other = new File(folder.getRoot(), "other.iso");
		Files.write(other.toPath(), image(16, false));
		Components.click(gui, "File Input");
		Components.choose(gui, "Phillips DSDIFF", "Raw ISO");
		Components.check(gui, "Print", true);
		JFileChooser chooser = Components.find(gui, JFileChooser.class, c -> true);
		chooser.setCurrentDirectory(folder.getRoot());
		chooser.setSelectedFiles(new File[] {disc, other});
		execute("We are done", 2);

		String text = output.getText();
		// Each run's log ends with a blank line before We are done, and no Processing line is
		// kept.
		assertEquals(text, 2, count(text, " \n\nWe are done"));
		assertFalse(text, text.contains("Processing"));
		assertEquals(text, 2, count(text, "Completed: 100%\n"));
		assertTrue(text, text.contains("Master TOC (SACDMTOC) at sector 510: found"));
		assertTrue(text, text.contains("Master TOC (SACDMTOC) at sector 510: not found"));
		for (File input : new File[] {disc, other}) {
			// With Raw ISO output, each image is copied byte for byte into the class folder under
			// its own name, and the copies are removed here.
			File copy = new File(JAR_FOLDER, input.getName());
			assertArrayEquals(Files.readAllBytes(input.toPath()), Files.readAllBytes(copy.toPath()));
			copy.delete();
		}
	}

	@Test
	public void serverInputExtractsTheImageTheServerSends() throws Exception {
		byte[] disc = image(520, true);
		File copy;
		// Listens on loopback with a backlog of 1. The thread takes one connection, sends the
		// whole image and closes the socket, which ends the input.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
					out.write(disc);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}).start();
			Components.click(gui, "Server Input");
			typeAddress("127.0.0.1", server.getLocalPort());
			Components.choose(gui, "Phillips DSDIFF", "Raw ISO");
			Components.check(gui, "Print", true);
			execute("We are done", 1);
			// The port is only known inside the try, so the copy's name, address then port, is
			// built here.
			copy = new File(JAR_FOLDER, "127.0.0.1_" + server.getLocalPort() + ".iso");
		}
		assertTrue(output.getText(), output.getText().contains("Master TOC (SACDMTOC) at sector 510: found"));
		assertArrayEquals(disc, Files.readAllBytes(copy.toPath()));
		copy.delete();
	}

	@Test
	public void refusedServerIsReportedAndTheOptionsComeBackOnTheNextStart() throws Exception {
		int closedPort;
		// The port is bound and then released, so nothing listens on it and the extractor's
		// connection is refused.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = server.getLocalPort();
		}
		Components.choose(gui, "Dual", "Multi");
		Components.choose(gui, "Phillips DSDIFF", "Sony DSF");
		Components.check(gui, "Cue Sheet", true);
		Components.check(gui, "Convert DST to DSD", true);
		Components.check(gui, "Print", true);
		Components.click(gui, "Server Input");
		typeAddress("127.0.0.1", closedPort);
		execute("sacd_extract: cannot read 127.0.0.1:" + closedPort, 1);
		assertTrue(output.getText(), output.getText().contains("Connection refused"));

		// A fresh panel reads back every option set above, including Server Input and the typed
		// address.
		SacdExtractGui next = new SacdExtractGui(new JFrame());
		assertEquals("Multi", Components.box(next, "Dual").getSelectedItem().toString());
		assertEquals("Sony DSF", Components.box(next, "Phillips DSDIFF").getSelectedItem().toString());
		for (String option : new String[] {"Cue Sheet", "Convert DST to DSD", "Print", "Server Input"}) {
			assertTrue(option, Components.button(next, option).isSelected());
		}
		assertEquals("127.0.0.1:" + closedPort, Components.find(next, IPField.class, f -> true).getIPAddressPort());
	}

	@Test
	public void executeWithNoFileSelectedWarns() throws Exception {
		// With File Input chosen and no file selected, Execute warns instead of running.
		Components.click(gui, "File Input");
		Components.click(gui, "Execute");
		JDialog warning = Components.dialog("No file selected");
		Object message = Components.find(warning, JOptionPane.class, p -> true).getMessage();
		warning.dispose();
		assertEquals("Please select a file(s) to convert.", message);
	}

	@Test
	public void helpShowsTheExtractorsUsage() throws Exception {
		Components.click(gui, "Help");
		JDialog help = Components.dialog("Help");
		String text = Components.find(help, JTextArea.class, a -> true).getText();
		help.dispose();
		assertTrue(text, text.contains("usage: sacd_extract") && text.contains("--input"));
	}
}

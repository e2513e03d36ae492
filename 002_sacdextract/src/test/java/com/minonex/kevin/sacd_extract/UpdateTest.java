/*
 * Tests the panel's Check for Updates button against a local HTTP server process, started for each
 * test, which the JVM uses as its HTTP proxy and which serves zip archives placed in a temporary
 * folder. Each test first publishes an archive holding a version.txt. When no update is expected,
 * the button is clicked in this JVM and the resulting dialog is read. Otherwise the click happens
 * in a child JVM running main, and the test checks its exit value and the files left in the jar's
 * folder, which teardown deletes.
 */
package com.minonex.kevin.sacd_extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Check for Updates against the update site stand-in, which the JVM reaches as its HTTP proxy.
 */
public class UpdateTest {

	private static File JAR_FOLDER = new File(new ProcessRunner().getCurrentJarPath());

	@Rule
	public TemporaryFolder site = new TemporaryFolder();

	private Process server;
	private int port;

	@Before
	public void startSite() throws IOException {
		// Port 0 asks the system for a free port; its number is kept and the socket closed so the
		// server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server = new ProcessBuilder("../stubs/update_site", site.getRoot().getPath(), String.valueOf(port)).start();
		// Blocks until the server writes its first line of output, so the test does not start
		// before then.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@After
	public void stopSiteAndRemoveTheUpdate() {
		server.destroy();
		// Deletes what a successful update leaves beside the program, so later tests read the
		// default version again.
		new File(JAR_FOLDER, "version.txt").delete();
		new File(JAR_FOLDER, "iso2dsd_Linux_v2.zip").delete();
	}

	private void publish(String name, int version) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site.getRoot(), name)))) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			// Same two-line layout that VersionTest writes, here naming version N for Linux.
			zip.write(("OS: Linux\nVersion: " + version + "\n").getBytes("UTF-8"));
		}
	}

	@Test
	public void runningVersionOnTheSiteIsAlreadyUpToDate() throws Exception {
		publish("iso2dsd_Linux_v1.zip", 1);
		// These properties send the GUI's HTTP requests to the local server, whatever host they
		// name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		SacdExtractGui gui = new SacdExtractGui(new JFrame());
		// The click is queued on the event thread while this thread waits for the dialog titled No
		// Action Needed.
		SwingUtilities.invokeLater(() -> Components.button(gui, "Check for Updates").doClick());
		JDialog answer = Components.dialog("No Action Needed");
		Object message = Components.find(answer, JOptionPane.class, p -> true).getMessage();
		answer.dispose();
		assertEquals("ISO2DSD is already up to date!", message);
	}

	/** restartApplication ends the JVM, so the check runs in a child JVM; its exit value is returned. */
	private int checkForUpdatesInAChildJvm() throws Exception {
		// The child gets this JVM's classpath, the proxy settings and the same preferences root.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port,
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				UpdateTest.class.getName()).inheritIO().start();
		boolean ended = child.waitFor(60, TimeUnit.SECONDS);
		// Kills a child that is still running after the 60-second wait; assertTrue then fails the
		// test before exitValue is read.
		child.destroyForcibly();
		assertTrue(ended);
		return child.exitValue();
	}

	@Test
	public void nextVersionIsUnpackedBesideTheProgram() throws Exception {
		publish("iso2dsd_Linux_v2.zip", 2);
		// Exit value 0 rather than 2 means no Update Failed dialog appeared in the child.
		assertEquals(0, checkForUpdatesInAChildJvm());
		assertEquals(2, VersionReader.readVersion().getVersion());
		assertTrue(new File(JAR_FOLDER, "iso2dsd_Linux_v2.zip").isFile());
	}

	@Test
	public void cutShortArchiveIsReportedAndTheProgramDoesNotRestart() throws Exception {
		publish("iso2dsd_Linux_v2.zip", 2);
		File zip = new File(site.getRoot(), "iso2dsd_Linux_v2.zip");
		// Keeps only the first 50 bytes of the archive, so the child is expected to exit with 2.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 50));
		assertEquals(2, checkForUpdatesInAChildJvm());
	}

	/** In the child JVM: the program's panel with Check for Updates clicked; 2 when it reports a failed update. */
	public static void main(String[] args) throws Exception {
		SacdExtractGui gui = new SacdExtractGui(new JFrame());
		SwingUtilities.invokeLater(() -> Components.button(gui, "Check for Updates").doClick());
		// If a dialog titled Update Failed is found, the child exits with 2; if the call returns
		// null, main simply returns.
		if (Components.dialog("Update Failed") != null) {
			System.exit(2);
		}
	}
}

/*
 * Tests how version.txt in the jar's folder is read: the panel shows its OS and version as a label
 * such as PC v3, a missing file yields Linux version 1, and an unrecognised OS name yields
 * UNKNOWN.
 */
package com.minonex.kevin.sacd_extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

public class VersionTest {

	private final File versionFile = new File(new ProcessRunner().getCurrentJarPath(), "version.txt");

	@After
	public void removeVersionFile() {
		versionFile.delete();
	}

	@Test
	public void panelShowsTheVersionLaidBesideTheClasses() throws Exception {
		// OS PC with version 3 is expected to become the label text PC v3.
		Files.write(versionFile.toPath(), "OS: PC\nVersion: 3\n".getBytes("UTF-8"));
		SacdExtractGui gui = new SacdExtractGui(new JFrame());
		assertNotNull(Components.find(gui, JLabel.class, l -> "PC v3".equals(l.getText())));
	}

	@Test
	public void missingVersionFileGivesLinuxVersionOne() {
		// Deleted here as well, in case an earlier run left the file behind.
		versionFile.delete();
		Version version = VersionReader.readVersion();
		assertEquals(Version.OS.LINUX, version.getOs());
		assertEquals(1, version.getVersion());
	}

	@Test
	public void unknownOsNameGivesUnknown() throws Exception {
		Files.write(versionFile.toPath(), "OS: Amiga\nVersion: 2\n".getBytes("UTF-8"));
		assertEquals(Version.OS.UNKNOWN, VersionReader.readVersion().getOs());
	}
}

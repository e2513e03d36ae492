/*
 * Checks that the panel's version label comes from the version.txt beside the classes, and that
 * without that file VersionReader gives Linux version 1.
 */
package com.minonex.kevin.dsf2flac;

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
        // Written before the panel is built, because the panel reads the OS and Version lines into
        // its Windows v7 label.
        Files.write(versionFile.toPath(), "OS: Windows\nVersion: 7\n".getBytes("UTF-8"));
        final Dsf2FlacGui gui = new Dsf2FlacGui(new JFrame());
        assertNotNull(Components.find(gui, JLabel.class, l -> "Windows v7".equals(l.getText())));
    }

    @Test
    public void missingVersionFileGivesLinuxVersionOne() {
        versionFile.delete();
        final Version version = VersionReader.readVersion();
        assertEquals(Version.OS.LINUX, version.getOs());
        assertEquals(1, version.getVersion());
    }
}

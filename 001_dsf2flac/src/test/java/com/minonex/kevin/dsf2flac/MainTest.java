/*
 * Checks in a separate JVM that clicking Quit ends the program even while the Help dialog is open.
 * main starts the program and makes the clicks, and the test waits up to 60 seconds for that JVM
 * to exit, then kills it if it is still running.
 */
package com.minonex.kevin.dsf2flac;

import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.Test;

public class MainTest {

    @Test
    public void quitEndsTheProgramEvenWithTheHelpDialogOpen() throws Exception {
        final Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                MainTest.class.getName()).inheritIO().start();
        final boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue(ended);
    }

    /** In the child JVM: the program started by its Main, Help opened, then Quit clicked. */
    public static void main(final String[] args) throws Exception {
        Main.main(args);
        final Frame[] frame = new Frame[1];
        Components.waitFor(() -> {
            for (final Frame f : Frame.getFrames()) {
                // Keeps the last showing JFrame, which is the program's window once Main has shown
                // it.
                frame[0] = f instanceof JFrame && f.isShowing() ? f : frame[0];
            }
            return frame[0] != null;
        });
        Components.click(frame[0], "Help");
        Components.click(frame[0], "Quit");
    }
}

/*
 * Builds and shows the program's window on the Swing event thread: one frame around a Dsf2FlacGui,
 * sized to its contents and centred on screen.
 */
package com.minonex.kevin.dsf2flac;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts Dsf2Flac: a frame holding the {@link Dsf2FlacGui} panel. Disposing the frame (Quit) ends the program.
 */
public class Main {

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                final JFrame frame = new JFrame("Dsf2Flac");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosed(final WindowEvent e) {
                        // The frame is disposed first, and only then does windowClosed end the
                        // whole JVM, so another window still open, such as the help dialog, cannot
                        // keep the program running.
                        System.exit(0);
                    }
                });
                frame.getContentPane().add(new Dsf2FlacGui(frame));
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}

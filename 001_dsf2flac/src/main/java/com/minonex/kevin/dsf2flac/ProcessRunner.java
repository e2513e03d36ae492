/*
 * Runs an external command from the folder that holds the running jar and feeds its combined
 * output, line by line, into a Swing text area. getCurrentJarPath supplies that working folder.
 * Lines that mention "Progress" or "Conversion completed" overwrite the area's last line, so
 * progress updates in place. Other lines are appended, after first ending any progress line left
 * open.
 */
package com.minonex.kevin.dsf2flac;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

public class ProcessRunner {
	public String getCurrentJarPath() {	    
	    String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
	    path =  new File(path).getParentFile().getPath();
	    
	    String decodedPath = "";
		try {
			// Turning "+" into "%2B" keeps literal plus signs in folder names; URLDecoder would
			// otherwise decode them as spaces.
			decodedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			decodedPath = path;
		}
	    
	    return decodedPath;
	}
	public void runCommand(List<String> command, JTextArea outputArea) {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(new File(getCurrentJarPath()));
		
		// Merging stderr into stdout lets one reader drain both streams, so error text shows up in
		// order with normal output.
		pb.redirectErrorStream(true);
		
		BufferedReader in = null;
		try {
			Process p = pb.start();
			
			in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			 
			String line;
			// readLine blocks until the process writes a line, so the method returns only once the
			// process closes its output.
			while ((line = in.readLine()) != null) {
				line = line.replace("[2K", "");
			    if (line.contains("Progress") || line.contains("Conversion completed")) {
			    	// Progress lines overwrite the last line instead of appending a new one
			    	int startCaret = -1;
					try {
						// After "abc \n" the area has two lines and the last one is empty at
						// offset 5, so the first progress text goes in at 5. Later progress lines
						// replace that same span.
						startCaret = outputArea.getLineStartOffset(outputArea.getLineCount() - 1);
						
						if (startCaret == -1) {
							outputArea.append(line + " \n");
							continue;
						}
						
						outputArea.replaceRange(line, startCaret, outputArea.getLineEndOffset(outputArea.getLineCount() - 1));
					} catch (BadLocationException e) {
						e.printStackTrace();
					}
					
					continue;
			    }
			    
				// A progress line leaves the last line open, so it is ended before the next line.
				if (!outputArea.getText().isEmpty() && !outputArea.getText().endsWith("\n")) {
					line = "\n" + line;
				}
				outputArea.append(line + " \n");
				// Moving the caret to the end keeps the newest output scrolled into view.
				outputArea.setCaretPosition(outputArea.getDocument().getLength());
			}
			
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

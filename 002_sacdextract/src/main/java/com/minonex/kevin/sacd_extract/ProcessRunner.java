package com.minonex.kevin.sacd_extract;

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
	
	/**
	 * Returns the directory that holds the running jar or classes folder, with URL escapes such as
	 * %20 decoded.
	 */
	public String getCurrentJarPath(){  
		String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath(); 

		File jarFile = new File(path);
		path = jarFile.getParentFile().getPath();

		String decodedPath = "";
		try {
			decodedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			decodedPath = path;
		}

		return decodedPath;

	}	
	
	/**
	 * Blocks until the process closes its output stream.
	 */
	public void runCommand(List<String> command, JTextArea outputArea){
		
		ProcessBuilder pb = new ProcessBuilder(command);
		// Running from the jar's directory makes relative paths resolve beside it.
		pb.directory(new File(getCurrentJarPath())); // set the launching path
		// stderr is merged into stdout so that one reader drains both.
		pb.redirectErrorStream(true);
		
		BufferedReader in = null;
		try {
			
			// Run the process		
			Process p = pb.start();

			in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));

			String line;
			while ((line = in.readLine()) != null) {

				line = line.replace("[2K", ""); // strip the terminal erase-line sequence
				
				// Progress lines overwrite the area's last line instead of appending, so a running
				// counter updates in place.
				if(line.contains("Completed:") || line.contains("Processing")){
					// replace the existing text in output

					int startCaret = -1;
					try {
						startCaret = outputArea.getLineStartOffset(outputArea.getLineCount() - 1);
						
						if (startCaret == -1) {
							outputArea.append(line + " \n");
							continue;
						} else {
							// Get the previous line boundaries
							int endCaret = outputArea.getLineEndOffset(outputArea.getLineCount() - 1);

							// now replace the text
							outputArea.replaceRange(line, startCaret, endCaret);
						}

					} catch (BadLocationException e) {
						e.printStackTrace();
					}

				}else{

					if (line.contains("We are done")){
						// A blank line sets the final message apart from the progress output.
						line = "\n" + line;
					}
					// A progress line leaves the last line open, so it is ended before the next line.
					if (!outputArea.getText().isEmpty() && !outputArea.getText().endsWith("\n")) {
						line = "\n" + line;
					}

					outputArea.append(line + " \n");
					outputArea.setCaretPosition(outputArea.getDocument().getLength()); // Scroll to bottom
				}

			}

			in.close();

		} catch (IOException e1) {
			e1.printStackTrace();
		}       
		
		
	}

}

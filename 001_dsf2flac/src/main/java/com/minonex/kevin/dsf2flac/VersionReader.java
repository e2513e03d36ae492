/*
 * Reads version.txt from the jar's folder into a Version. Lines containing "OS:" or "Version:" set
 * fields, and a later line overrides an earlier one. If the file is missing or unreadable, the
 * defaults LINUX and 1 are kept.
 */
package com.minonex.kevin.dsf2flac;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class VersionReader {
	public static Version readVersion() {
		BufferedReader in = null;
		Version.OS os = Version.OS.LINUX;
		int version = 1;
		try {
			in = new BufferedReader(new InputStreamReader(
					new FileInputStream(getCurrentJarPath() + "/version.txt"), "UTF-8"));

			String line;
			while ((line = in.readLine()) != null) {

				if (line.contains("OS:")) {
					line = line.replace("OS: ", "").trim();
					// Upper-casing lets "Windows" match WINDOWS. Any other name makes valueOf
					// throw IllegalArgumentException, which is not caught here.
					os = Version.OS.valueOf(line.toUpperCase());
					continue;
				}
				
				if (line.contains("Version:")) {
					line = line.replace("Version: ", "").trim();
					// A value that is not a number throws NumberFormatException out of
					// readVersion; only IOException is caught.
					version = Integer.parseInt(line);
					continue;
				}
			}

		} catch (IOException e1) {
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		
		return new Version(os, version);
	}

	private static String getCurrentJarPath() {
		String path = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		path = new File(path).getParentFile().getPath();

		String decodedPath = "";
		try {
			// Same decoding as in ProcessRunner, so plus signs in the path survive.
			decodedPath = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			decodedPath = path;
		}

		return decodedPath;
	}
	
	private VersionReader() {
	}

}

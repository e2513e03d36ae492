package com.minonex.kevin.sacd_extract;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class VersionReader {
	/**
	 * Reads version.txt beside the jar ("OS: Linux" and "Version: 1" lines); a missing or unreadable file yields
	 * LINUX and version 1, and an OS name other than OSX, PC or Linux yields UNKNOWN.
	 */
	public static Version readVersion() {
		Version.OS os = Version.OS.LINUX;
		int version = 1;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(new ProcessRunner().getCurrentJarPath() + "/version.txt"), "UTF-8"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.contains("OS:")) {
					try {
						os = Version.OS.valueOf(line.replace("OS:", "").trim().toUpperCase());
					} catch (IllegalArgumentException e) {
						os = Version.OS.UNKNOWN;
					}
				} else if (line.contains("Version:")) {
					version = Integer.parseInt(line.replace("Version:", "").trim());
				}
			}
		} catch (IOException e) {
		}
		return new Version(os, version);
	}

	private VersionReader() {
	}
}

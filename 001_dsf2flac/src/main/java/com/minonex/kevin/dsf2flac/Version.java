package com.minonex.kevin.dsf2flac;

/**
 * Immutable pair of an operating system and an integer version number. OS.toString gives display
 * names such as "Windows" rather than the constant names.
 */
public class Version {

	public enum OS {
		OSX, WINDOWS, LINUX;

		public String toString() {
			switch (this) {
			case OSX:
				return "OSX";
			case WINDOWS:
				return "Windows";
			case LINUX:
				return "Linux";
			default:
				return "Linux";
			}
		}
	}

	private final OS os;
	private final int version;

	public Version(final OS os, final int version) {
		this.os = os;
		this.version = version;
	}

	public OS getOs() {
		return os;
	}

	public int getVersion() {
		return version;
	}
}

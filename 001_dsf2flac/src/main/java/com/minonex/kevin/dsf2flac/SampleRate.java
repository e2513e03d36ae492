/*
 * Converts three sample rates to and from their decimal text. fromString falls back to HZ_88200
 * for any unknown string.
 */
package com.minonex.kevin.dsf2flac;

public enum SampleRate  {
	HZ_88200, HZ_176400, HZ_352800;
	
	public String toString() {
		switch(this) {
		case HZ_88200: return "88200";
		case HZ_176400: return "176400";
		case HZ_352800: return "352800";
		default: return "176400";
		}
	}
	
	public static SampleRate fromString(String string) {
		switch(string) {
		case "88200": return HZ_88200;
		
		case "176400": return HZ_176400;

		case "352800": return HZ_352800;
		default: return HZ_88200;
		}
	}
}

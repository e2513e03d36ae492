/*
 * Channel layout choice with display labels Dual and Multi; fromString reverses toString and
 * returns DUAL for any unrecognised label.
 */
package com.minonex.kevin.sacd_extract;

public enum ChannelMode {
	DUAL,
	MULTI
	;

	@Override
	public String toString() {
		switch (this) {
			case DUAL: return "Dual"; 
			case MULTI: return "Multi";
		}
		
		return "Dual";
	}
	
	public static ChannelMode fromString(String string){	
		switch (string) {
			case "Dual":
				return ChannelMode.DUAL;
			case "Multi":
				return ChannelMode.MULTI;
		}
		
		return ChannelMode.DUAL;
	}	
		
}

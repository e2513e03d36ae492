/*
 * Output format choice with display labels. fromString maps each label from toString back to its
 * constant and returns RAW_ISO for any other text. A null string throws NullPointerException from
 * the string switch.
 */
package com.minonex.kevin.sacd_extract;

public enum OutputMode {
	PHILLIPS_DSDIFF,
	PHILLIPS_DSDIFF_MASTER_EDIT,
	SONY_DSF,
	RAW_ISO
	;

	@Override
	public String toString() {
		switch (this) {
			case PHILLIPS_DSDIFF: return "Phillips DSDIFF"; 
			case PHILLIPS_DSDIFF_MASTER_EDIT: return "DSDIFF Edit Master";
			case SONY_DSF: return "Sony DSF";
			case RAW_ISO: return "Raw ISO";
		}
		
		return "Raw ISO";
	}
	
	public static OutputMode fromString(String string){	
		switch (string) {
			case "Phillips DSDIFF":
				return OutputMode.PHILLIPS_DSDIFF;
			case "DSDIFF Edit Master":
				return OutputMode.PHILLIPS_DSDIFF_MASTER_EDIT;
			case "Sony DSF":
				return OutputMode.SONY_DSF;			
			case "Raw ISO":
				return OutputMode.RAW_ISO;
		}
		
		return OutputMode.RAW_ISO;
	}	
		
}

/*
 * Immutable pairing of an operating system with an integer version number.
 */
package com.minonex.kevin.sacd_extract;

public class Version {
	
	private final OS os;
	private final int version;
	
	public enum OS {
		OSX,
		PC,
		LINUX,
		UNKNOWN
		;
		
		@Override
		public String toString() {
			switch (this) {
				case OSX: return "OSX"; 
				case PC: return "PC";
				case LINUX: return "Linux";
			}
			
			// UNKNOWN is the only constant not matched above, so it displays as N/A.
			return "N/A";
		}
		
	}
	
	public Version(OS os, int version){
		this.os = os;
		this.version = version;
	}
	
	public OS getOs(){
		return this.os;
	}
	
	public int getVersion(){
		return this.version;
	}

}

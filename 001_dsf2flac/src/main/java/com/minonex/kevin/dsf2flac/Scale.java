package com.minonex.kevin.dsf2flac;

/**
 * Thirteen steps whose toString gives the signed whole numbers from -6 to 6, in declaration order,
 * for use as command text.
 */
public enum Scale {
	_06, _05, _04, _03, _02, _01, _0, _1, _2, _3, _4, _5, _6;

	public String toString() {
		switch (this) {
		case _06:
			return "-6";
		case _05:
			return "-5";
		case _04:
			return "-4";
		case _03:
			return "-3";
		case _02:
			return "-2";
		case _01:
			return "-1";
		case _0:
			return "0";
		case _1:
			return "1";
		case _2:
			return "2";
		case _3:
			return "3";
		case _4:
			return "4";
		case _5:
			return "5";
		case _6:
			return "6";
		default:
			return "4";
		}
	}
}

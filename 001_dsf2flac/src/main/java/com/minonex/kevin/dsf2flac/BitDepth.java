/*
 * Lists the three output bit depths offered for conversion and maps each to and from its numeric
 * text, such as "20". Any unrecognised text given to fromString yields 24, and the trailing return
 * in toString is also 24.
 */
package com.minonex.kevin.dsf2flac;

public enum BitDepth {
    _24,
    _20,
    _16;

    @Override
    public String toString() {
        switch (this) {
            case _24:
                return "24";
            case _20:
                return "20";
            case _16:
                return "16";
        }
        return "24";
    }

    public static BitDepth fromString(final String string) {
        switch (string) {
            case "16":
                return BitDepth._16;
            case "20":
                return BitDepth._20;
            case "24":
                return BitDepth._24;
            default:
                return BitDepth._24;
        }
    }
}

/*
 * Bit-flag constants for text layout (horizontal and vertical alignment, plus line, clipping,
 * measuring and reading-direction options). Each value is a distinct single bit, so callers can OR
 * several into one int mask.
 */
package com.crystal.geart3d;

class DT_FORMAT {
	public static final int DTFMT_BOTTOM = 0x00000010;
	public static final int DTFMT_CALCRECT = 0x00000200;
	public static final int DTFMT_HCENTER = 0x00000004;
	public static final int DTFMT_LEFT = 0x00000001;
	public static final int DTFMT_NOCLIP = 0x00000100;
	public static final int DTFMT_RIGHT = 0x00000002;
	public static final int DTFMT_RTLREADING = 0x00000400;
	public static final int DTFMT_SINGLELINE = 0x00000040;
	public static final int DTFMT_TOP = 0x00000008;
	public static final int DTFMT_VCENTER = 0x00000020;
	public static final int DTFMT_WORDBREAK = 0x00000080;
}

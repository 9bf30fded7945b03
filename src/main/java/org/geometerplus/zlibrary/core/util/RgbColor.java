/*
 * An immutable colour that keeps each channel in 0..255 by masking its inputs and converts to and
 * from a packed 0xRRGGBB int; equal colours have equal packed values, which serve as the hash.
 */
package org.geometerplus.zlibrary.core.util;

/**
 * An opaque colour with 8-bit red, green and blue channels.
 */
public final class RgbColor {
	public final short red;
	public final short green;
	public final short blue;

	public RgbColor(int r, int g, int b) {
		red = (short)(r & 0xFF);
		green = (short)(g & 0xFF);
		blue = (short)(b & 0xFF);
	}

	public RgbColor(int intValue) {
		// Bits above 23 are dropped, so 0xFF123456 gives the channels 0x12, 0x34 and 0x56.
		this((intValue >> 16) & 0xFF, (intValue >> 8) & 0xFF, intValue & 0xFF);
	}

	/** The colour packed as 0xRRGGBB. */
	public int getIntValue() {
		return (red << 16) + (green << 8) + blue;
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof RgbColor)) {
			return false;
		}
		RgbColor color = (RgbColor)o;
		return color.red == red && color.green == green && color.blue == blue;
	}

	public int hashCode() {
		return getIntValue();
	}
}

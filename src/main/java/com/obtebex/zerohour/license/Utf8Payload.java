/*
 * Holds one decoded field: its number, wire type, numeric value and raw bytes. asString returns an
 * empty string when bytes is null and UTF-8 text otherwise.
 */
package com.obtebex.zerohour.license;

import java.nio.charset.StandardCharsets;

public final class Utf8Payload {
	public int fieldNumber;
	public int wireType;
	public long value;
	public byte[] bytes;

	public final String asString() {
		// Decodes the whole array.
		return null == bytes ? "" : new String(this.bytes, StandardCharsets.UTF_8);
    }

    public Utf8Payload() {
    }
}

package com.obtebex.zerohour.license;

import java.nio.charset.StandardCharsets;

public final class Utf8Payload {
	public int length;
	public int offset;
	public long stamp;
	public byte[] bytes;

	public final String asString() {
		// Decodes the whole array. Offset and length are not applied.
		return null == bytes ? "" : new String(this.bytes, StandardCharsets.UTF_8);
    }

    public Utf8Payload() {
    }
}

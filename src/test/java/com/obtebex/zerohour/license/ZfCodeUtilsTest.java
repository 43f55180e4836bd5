package com.obtebex.zerohour.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ZfCodeUtilsTest {
	@Test
	public void keyCodesAreFoundAndNormalised() {
		assertEquals("ZF-1A2B-3C4D-5E6F", ZfCodeUtils.extractCode("code zf 1a2b_3c4d.5e6f!"));
		assertNull(ZfCodeUtils.extractCode("xzf1a2b3c4d5e6f"));
		assertNull(ZfCodeUtils.extractCode(null));
		assertEquals("ZF-1A2B-3C4D-5E6F", ZfCodeUtils.normalizeCode(" zf1a2b 3c4d5e6f "));
		assertEquals("ZF-ABCD-EFGH-1234", ZfCodeUtils.normalizeCode("abcd-efgh-1234"));
		assertEquals("ABC", ZfCodeUtils.normalizeCode(" abc "));
		assertEquals("", ZfCodeUtils.normalizeCode(null));
	}
}

/*
 * Adds two boxed integers by unboxing both, so a null argument throws NullPointerException.
 */
package com.obtebex.zerohour.license;

import java.util.function.BiFunction;

/**
 * Sums two {@link Integer}s.
 */
public final class IntSumFunction implements BiFunction<Integer, Integer, Integer> {
	@Override
	public final Integer apply(final Integer l, final Integer r) {
		return Integer.sum(l, r);
	}
}

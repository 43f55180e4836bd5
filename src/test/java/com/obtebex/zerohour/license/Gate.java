package com.obtebex.zerohour.license;

/** Test side only: where a job sits behind the signature check, its outcome comes from here. */
public final class Gate {
	private Gate() {
	}

	/** The check keeps its result in a static cache; the tests fill that cache, nothing else. */
	public static void signaturePassed() {
		ZeroFrontSupport.signatureValid = Boolean.TRUE;
	}

	/** Back to an unchecked signature, so the app computes it again. */
	public static void reset() {
		ZeroFrontSupport.signatureValid = null;
	}
}

/*
 * Strips leading zero coefficients at construction, so degree is the array length minus one and
 * isZero only has to look at the first coefficient. add lines the shorter array up with the
 * low-degree end of the longer one and XORs them, then rebuilds through the constructor so any
 * cancelled leading terms are stripped again.
 */
package galois;

/**
 * A polynomial over a {@link GaloisField}; coefficients run from the highest degree down, without
 * leading zeros, and the zero polynomial is {0}.
 */
public final class GaloisPoly {

	public final GaloisField field;

	public final int[] coefficients;

	public GaloisPoly(final GaloisField field, final int[] coefficients) {
		this.field = field;
		int first = 0;
		// Stops at the last element, so an all-zero array keeps a single 0. For example, {0,0,5}
		// becomes {5} and {0,0} becomes {0}.
		while (first < coefficients.length - 1 && coefficients[first] == 0) {
			first++;
		}
		if (first == 0) {
			// With no leading zero the caller's array is kept without a copy, so it must not be
			// changed afterwards.
			this.coefficients = coefficients;
		} else {
			this.coefficients = new int[coefficients.length - first];
			System.arraycopy(coefficients, first, this.coefficients, 0, this.coefficients.length);
		}
	}

	public int degree() {
		return coefficients.length - 1;
	}

	public boolean isZero() {
		return coefficients[0] == 0;
	}

	/** Sum (= difference) of the two polynomials. */
	public GaloisPoly add(final GaloisPoly other) {
		if (isZero()) {
			return other;
		}
		if (other.isZero()) {
			return this;
		}
		final int[] longer = coefficients.length >= other.coefficients.length ? coefficients : other.coefficients;
		final int[] shorter = longer == coefficients ? other.coefficients : coefficients;
		final int[] sum = longer.clone();
		final int offset = longer.length - shorter.length;
		for (int i = 0; i < shorter.length; i++) {
			// For example, {1,2,3} + {4,5}: offset 1 gives {1, 2^4, 3^5} = {1,6,6}. Equal leading
			// terms cancel to 0, and the constructor strips them.
			sum[offset + i] ^= shorter[i];
		}
		return new GaloisPoly(field, sum);
	}
}

/*
 * Builds exp and log tables once, in the constructor, so that a product becomes a table lookup on
 * the sum of two logarithms modulo size - 1.
 */
package galois;

/**
 * Arithmetic in GF(size) built from a primitive polynomial, as the Reed-Solomon step of the QR
 * encoder uses it. Elements are ints below size; addition is XOR.
 */
public final class GaloisField {

	// x^8 + x^4 + x^3 + x^2 + 1, the QR code field, generator base 0
	public static final GaloisField QR_CODE_FIELD = new GaloisField(0x011D, 256, 0);

	public final int[] expTable;

	public final int[] logTable;

	public final GaloisPoly zero;

	public final int size;

	public final int generatorBase;

	public GaloisField(final int primitive, final int size, final int generatorBase) {
		this.size = size;
		this.generatorBase = generatorBase;
		expTable = new int[size];
		logTable = new int[size];
		// Repeated doubling: when value reaches size, the primitive is XORed in and the result
		// masked. For QR_CODE_FIELD, 128 doubles to 256, and (256 ^ 0x11D) & 255 = 0x1D.
		int value = 1;
		for (int i = 0; i < size; i++) {
			expTable[i] = value;
			value <<= 1;
			if (value >= size) {
				value = (value ^ primitive) & (size - 1);
			}
		}
		// Runs only to size - 2. logTable[0] is never set, and multiply never reads it because it
		// returns early for a 0 factor.
		for (int i = 0; i < size - 1; i++) {
			logTable[expTable[i]] = i;
		}
		zero = new GaloisPoly(this, new int[]{0});
	}

	public int multiply(final int a, final int b) {
		if (a == 0 || b == 0) {
			return 0;
		}
		// For example, 2 * 2: both logs are 1, so the result is expTable[2] = 4.
		return expTable[(logTable[a] + logTable[b]) % (size - 1)];
	}
}

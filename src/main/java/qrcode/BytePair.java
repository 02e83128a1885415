/*
 * Pairs one block's data bytes with its error-correction bytes.
 */
package qrcode;

public final class BytePair {

	public final byte[] dataBytes;

	public final byte[] ecBytes;

	public BytePair(final byte[] data, final byte[] errorCorrection) {
		this.dataBytes = data;
		this.ecBytes = errorCorrection;
	}
}

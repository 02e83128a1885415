package qrcode;

public final class BytePair {

	public final byte[] first;

	public final byte[] second;

	/**
	 * Stores both arrays by reference, so later changes by the caller show through.
	 */
	public BytePair(final byte[] exact, final byte[] compact) {
		this.first = exact;
		this.second = compact;
	}
}

package qrcode;

public final class ByteMatrix {

	public final int width;

	public final int height;

	public final byte[][] bytes;

	/**
	 * Rows are indexed by y, so bytes[y][x] holds the cell at column x, row y.
	 */
	public ByteMatrix(final int width, final int height) {
		bytes = new byte[height][width];
		this.width = width;
		this.height = height;
	}

	public final byte get(final int x, final int y) {
		return bytes[y][x];
	}

	public final void set(final int x, final int y, final int value) {
		this.bytes[y][x] = (byte) value;
	}

	// Prints the entire cell matrix to text form
	@Override
	public final String toString() {
		// Initial capacity only: two chars per cell plus two; the newline per row can make the
		// builder grow.
		final StringBuilder result = new StringBuilder(2 * width * height + 2);
		for (int y = 0; y < height; y++) {
			final byte[] row = bytes[y];
			for (int x = 0; x < width; x++) {
				switch (row[x]) {
					case 0:
						result.append(" 0");
						break;
					case 1:
						result.append(" 1");
						break;
					// Any value other than 0 or 1 prints as two spaces, keeping columns aligned.
					default:
						result.append("  ");
						break;
				}
			}
			result.append('\n');
		}
		return result.toString();
	}
}

/*
 * apply lays the symbol out in a fixed order. It first marks every cell free with -1, then writes
 * finders, separators, the dark module, alignment and timing patterns, format information and
 * version information. Last, it walks the data path and fills only cells still at -1. That order
 * is required because the data walk treats any cell that is not -1 as reserved. penaltyRuns only
 * reads a filled matrix and returns a score.
 */
package qrcode;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;
import com.google.zxing.qrcode.encoder.ByteMatrix;

/**
 * Places a QR symbol into a matrix (function patterns, format and version information, masked
 * data) and scores runs of one colour for the mask choice. Cells hold 1 for dark, 0 for light.
 */
public final class MaskUtil {

	// Format information cells beside the top-left finder, least significant bit first.
	private static final int[][] FORMAT_CELLS = {{8, 0}, {8, 1}, {8, 2}, {8, 3}, {8, 4}, {8, 5}, {8, 7}, {8, 8},
			{7, 8}, {5, 8}, {4, 8}, {3, 8}, {2, 8}, {1, 8}, {0, 8}};

	private MaskUtil() {
	}

	/**
	 * Clears the matrix and builds the whole symbol with the given mask; ecLevel is 1 = L, 2 = M,
	 * 3 = Q, 4 = H.
	 */
	public static void apply(final BitArray data, final int ecLevel, final Version version, final int mask,
			final ByteMatrix matrix) throws WriterException {
		// -1 marks a free cell; the alignment, timing and data steps all test for it, so this
		// clear has to come first.
		matrix.clear((byte) -1);
		final int size = matrix.getWidth();
		// Top-left, top-right and bottom-left corners; set takes x before y.
		placeFinder(matrix, 0, 0);
		placeFinder(matrix, size - 7, 0);
		placeFinder(matrix, 0, size - 7);
		// Light separators around the finders, and the dark module.
		for (int i = 0; i < 8; i++) {
			matrix.set(i, 7, 0);
			matrix.set(size - 8 + i, 7, 0);
			matrix.set(i, size - 8, 0);
			matrix.set(7, i, 0);
			matrix.set(size - 8, i, 0);
			matrix.set(7, size - 8 + i, 0);
		}
		// For example, in a version 1 symbol of 21 cells this is (8, 13).
		matrix.set(8, size - 8, 1);
		// Alignment patterns, except where they would cover a finder.
		if (version.getVersionNumber() >= 2) {
			final int[] centers = version.getAlignmentPatternCenters();
			for (final int cy : centers) {
				for (final int cx : centers) {
					// A center that is already filled lies inside a finder: for example, (6, 6),
					// (6, 18) and (18, 6) in version 2. Only (18, 18) gets a pattern there.
					if (matrix.get(cx, cy) == -1) {
						for (int dy = -2; dy <= 2; dy++) {
							for (int dx = -2; dx <= 2; dx++) {
								final int ring = Math.max(Math.abs(dx), Math.abs(dy));
								// Distance 0 and 2 from the center is dark and distance 1 is
								// light, giving the 5x5 pattern.
								matrix.set(cx + dx, cy + dy, ring == 1 ? 0 : 1);
							}
						}
					}
				}
			}
		}
		// Timing patterns on row and column 6, dark on even positions.
		for (int i = 8; i < size - 8; i++) {
			// The -1 test leaves alignment cells that cross row or column 6 as they are. (i + 1) %
			// 2 is 1 for even i, so i = 8 is dark.
			if (matrix.get(i, 6) == -1) {
				matrix.set(i, 6, (i + 1) % 2);
			}
			if (matrix.get(6, i) == -1) {
				matrix.set(6, i, (i + 1) % 2);
			}
		}
		// Format information: level bits and mask, BCH(15,5) code, XOR 0x5412; written twice.
		final int formatData = ErrorCorrectionLevel.values()[ecLevel - 1].getBits() << 3 | mask;
		// For example, level M (getBits 0) with mask 5 gives formatData 5, remainder 0xDC, and
		// format = 0x14DC ^ 0x5412 = 0x40CE.
		final int format = (formatData << 10 | bchCode(formatData, 0x537)) ^ 0x5412;
		for (int i = 0; i < 15; i++) {
			// The second copy puts bits 0-7 along row 8 leftwards from the right edge, and bits
			// 8-14 down column 8 starting at y = size - 7.
			final int bit = format >> i & 1;
			matrix.set(FORMAT_CELLS[i][0], FORMAT_CELLS[i][1], bit);
			if (i < 8) {
				matrix.set(size - 1 - i, 8, bit);
			} else {
				matrix.set(8, size - 7 + (i - 8), bit);
			}
		}
		// Version information from version 7: 6 version bits and a BCH(18,6) code, in two 6x3 blocks.
		if (version.getVersionNumber() >= 7) {
			// Shifted by 12 because the remainder by the 13-bit 0x1F25 has at most 12 bits.
			final int info = version.getVersionNumber() << 12 | bchCode(version.getVersionNumber(), 0x1F25);
			int bitIndex = 0;
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 3; j++) {
					final int bit = info >> bitIndex & 1;
					bitIndex++;
					// Bit k goes to (k / 3, size - 11 + k % 3) in one block and to the transposed
					// cell in the other.
					matrix.set(i, size - 11 + j, bit);
					matrix.set(size - 11 + j, i, bit);
				}
			}
		}
		// Data in two-column strips from the bottom right, upwards then downwards, skipping
		// column 6 and every function cell; remainder cells get light bits.
		int bitIndex = 0;
		int direction = -1;
		int y = size - 1;
		// x drops from 6 to 5 at the timing column. With an odd size such as 21, the strips are
		// 20-19 down to 8-7, then 5-4, 3-2 and 1-0.
		for (int x = size - 1; x > 0; x -= 2) {
			if (x == 6) {
				x--;
			}
			// y is not reset for each strip. After a strip ends one step outside the matrix, y
			// steps back in and the direction flips, so the next strip starts on the row where the
			// last one ended.
			for (; y >= 0 && y < size; y += direction) {
				for (int i = 0; i < 2; i++) {
					final int column = x - i;
					if (matrix.get(column, y) != -1) {
						continue;
					}
					// Past the end of data the bit is false, but it still goes through the mask
					// below like every other data cell.
					boolean bit = bitIndex < data.getSize() && data.get(bitIndex++);
					if (isMasked(mask, column, y)) {
						bit = !bit;
					}
					matrix.set(column, y, bit);
				}
			}
			direction = -direction;
			y += direction;
		}
		// This is reached when there are more data bits than free cells, so some bits were never
		// placed.
		if (bitIndex != data.getSize()) {
			throw new WriterException("Not all bits consumed: " + bitIndex + '/' + data.getSize());
		}
	}

	/**
	 * Penalty for runs of five or more cells of one colour along rows (horizontal) or columns:
	 * 3 for a run of five, plus 1 for each further cell.
	 */
	public static int penaltyRuns(final ByteMatrix matrix, final boolean horizontal) {
		final int lines = horizontal ? matrix.getHeight() : matrix.getWidth();
		final int cells = horizontal ? matrix.getWidth() : matrix.getHeight();
		final byte[][] array = matrix.getArray();
		int penalty = 0;
		for (int line = 0; line < lines; line++) {
			int run = 0;
			int previous = -1;
			for (int cell = 0; cell < cells; cell++) {
				final int value = horizontal ? array[line][cell] : array[cell][line];
				// previous starts at -1, which no cell of a filled matrix equals, so each line's
				// first cell starts a run of 1.
				if (value == previous) {
					run++;
				} else {
					if (run >= 5) {
						// For example, a run of 7 adds 5.
						penalty += run - 2;
					}
					run = 1;
					previous = value;
				}
			}
			// A run that reaches the end of the line has no colour change to close it, so it is
			// scored here.
			if (run >= 5) {
				penalty += run - 2;
			}
		}
		return penalty;
	}

	private static void placeFinder(final ByteMatrix matrix, final int left, final int top) {
		for (int dy = 0; dy < 7; dy++) {
			for (int dx = 0; dx < 7; dx++) {
				final int ring = Math.max(Math.abs(dx - 3), Math.abs(dy - 3));
				// Distance 3 (the border) and distances 0-1 (the 3x3 center) are dark; distance 2
				// is light.
				matrix.set(left + dx, top + dy, ring == 2 ? 0 : 1);
			}
		}
	}

	private static boolean isMasked(final int mask, final int x, final int y) {
		switch (mask) {
			case 0:
				return (x + y) % 2 == 0;
			case 1:
				return y % 2 == 0;
			case 2:
				return x % 3 == 0;
			case 3:
				return (x + y) % 3 == 0;
			case 4:
				// Uses integer division. For example, x 4, y 3 gives (1 + 1) % 2 = 0, so that cell
				// is masked.
				return (y / 2 + x / 3) % 2 == 0;
			case 5:
				return x * y % 2 + x * y % 3 == 0;
			case 6:
				return (x * y % 2 + x * y % 3) % 2 == 0;
			case 7:
				return (x * y % 3 + (x + y) % 2) % 2 == 0;
			default:
				throw new IllegalArgumentException("Invalid mask pattern: " + mask);
		}
	}

	// Remainder of value * x^(degree of poly) divided by poly over GF(2).
	private static int bchCode(final int value, final int poly) {
		final int polyBits = 32 - Integer.numberOfLeadingZeros(poly);
		int remainder = value << (polyBits - 1);
		// XORs poly in under the highest set bit until fewer than polyBits bits remain. For
		// example, 5 with 0x537 (11 bits): 5 << 10 = 0x1400, XOR 0x537 << 2 = 0x14DC gives 0xDC,
		// which has 8 bits.
		while (32 - Integer.numberOfLeadingZeros(remainder) >= polyBits) {
			remainder ^= poly << (32 - Integer.numberOfLeadingZeros(remainder) - polyBits);
		}
		return remainder;
	}
}

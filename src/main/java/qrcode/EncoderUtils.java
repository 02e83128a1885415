/*
 * Supplies the data-level helpers of the QR encoder. checkCapacity compares a bit count with the
 * data codewords in zxing's Version tables, and isKanjiText decides whether text can go into Kanji
 * mode. appendSegment packs a segment's characters into bits for one mode. It writes only data
 * bits: no mode indicator and no character count.
 */
package qrcode;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.StringUtils;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Capacity check, mode tests and segment data encoding of the QR encoder. */
public final class EncoderUtils {

	public static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

	// Alphanumeric code of each char below 0x60, -1 where the char is not in the set.
	public static final int[] ALPHANUMERIC_TABLE = new int[0x60];

	static {
		Arrays.fill(ALPHANUMERIC_TABLE, -1);
		final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
		for (int i = 0; i < chars.length(); i++) {
			// For example, '0' maps to 0, 'A' to 10, ' ' to 36 and ':' to 44.
			ALPHANUMERIC_TABLE[chars.charAt(i)] = i;
		}
	}

	private EncoderUtils() {
	}

	/**
	 * True when bits fit into the data codewords of the version at the error correction level (1 =
	 * L, 2 = M, 3 = Q, 4 = H).
	 */
	public static boolean checkCapacity(final int bits, final Version version, final int ecLevel) {
		// ecLevel - 1 indexes ErrorCorrectionLevel.values(), whose declaration order is L, M, Q,
		// H. A value outside 1-4 throws ArrayIndexOutOfBoundsException.
		final Version.ECBlocks ecBlocks = version.getECBlocksForLevel(ErrorCorrectionLevel.values()[ecLevel - 1]);
		final int dataBytes = version.getTotalCodewords() - ecBlocks.getTotalECCodewords();
		// Bits are rounded up to whole codewords: for example, 9 bits need 2 data bytes.
		return dataBytes >= (bits + 7) / 8;
	}

	/** True when the text is a whole number of Shift_JIS double-byte Kanji. */
	public static boolean isKanjiText(final String text) {
		// Characters that Shift_JIS cannot encode become a single replacement byte, which then
		// fails the lead-byte test below.
		final byte[] bytes = text.getBytes(StringUtils.SHIFT_JIS_CHARSET);
		if (bytes.length % 2 != 0) {
			return false;
		}
		for (int i = 0; i < bytes.length; i += 2) {
			final int lead = bytes[i] & 0xFF;
			// Only each pair's lead byte is checked here, so text that passes can still throw in
			// appendSegment when the full two-byte code falls outside its ranges.
			if ((lead < 0x81 || lead > 0x9F) && (lead < 0xE0 || lead > 0xEB)) {
				return false;
			}
		}
		return true;
	}

	/** Appends the data bits of content in the given mode; byte mode uses the charset. */
	public static void appendSegment(final String content, final Mode mode, final BitArray bits, final Charset charset)
			throws WriterException {
		switch (mode) {
			case NUMERIC:
				// Groups of 3 digits take 10 bits, a last group of 2 takes 7 and of 1 takes 4.
				for (int i = 0; i < content.length(); i += 3) {
					final int end = Math.min(i + 3, content.length());
					// A non-digit makes parseInt throw NumberFormatException, not WriterException.
					// For example, "12345" gives 123 in 10 bits and 45 in 7 bits, 17 bits in all.
					final int value = Integer.parseInt(content.substring(i, end));
					bits.appendBits(value, end - i == 3 ? 10 : end - i == 2 ? 7 : 4);
				}
				break;
			case ALPHANUMERIC:
				// Pairs take 11 bits (first * 45 + second), a last single char takes 6.
				for (int i = 0; i < content.length(); i += 2) {
					final int first = alphanumericCode(content.charAt(i));
					if (i + 1 < content.length()) {
						// For example, "AB" gives 10 * 45 + 11 = 461 in 11 bits.
						bits.appendBits(first * 45 + alphanumericCode(content.charAt(i + 1)), 11);
					} else {
						bits.appendBits(first, 6);
					}
				}
				break;
			case BYTE:
				for (final byte b : content.getBytes(charset)) {
					bits.appendBits(b, 8);
				}
				break;
			case KANJI:
				final byte[] bytes = content.getBytes(StringUtils.SHIFT_JIS_CHARSET);
				if (bytes.length % 2 != 0) {
					throw new WriterException("Kanji byte size not even");
				}
				// Each Shift_JIS pair is shifted down to a 13-bit value.
				for (int i = 0; i < bytes.length; i += 2) {
					// For example, the pair 0x935F lies in the first range: minus 0x8140 it is
					// 0x121F, then 0x12 * 0xC0 + 0x1F = 3487, written in 13 bits.
					final int code = (bytes[i] & 0xFF) << 8 | (bytes[i + 1] & 0xFF);
					int shifted = -1;
					if (code >= 0x8140 && code <= 0x9FFC) {
						shifted = code - 0x8140;
					} else if (code >= 0xE040 && code <= 0xEBBF) {
						shifted = code - 0xC140;
					}
					if (shifted == -1) {
						throw new WriterException("Invalid byte sequence");
					}
					bits.appendBits((shifted >> 8) * 0xC0 + (shifted & 0xFF), 13);
				}
				break;
			default:
				throw new WriterException("Invalid mode: " + mode);
		}
	}

	private static int alphanumericCode(final char c) throws WriterException {
		// Chars from 0x60 up fall outside the table, so lowercase letters always throw.
		final int code = c < 0x60 ? ALPHANUMERIC_TABLE[c] : -1;
		if (code == -1) {
			throw new WriterException("Invalid alphanumeric character " + c);
		}
		return code;
	}
}

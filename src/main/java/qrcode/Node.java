package qrcode;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

public final class Node {
	// # of chars this edge covers
	public final int length;
	public final Mode mode;
	// Previous edge on the path
	public final Node previous;
	// Start position of this edge
	public final int position;
	public final int encoderIndex;
	public final int cost;

	/**
	 * One edge of the cost graph. cost is the total bits from the start of the text through the
	 * end of this edge.
	 */
	public Node(final Encoder encoder, final Mode mode, final int fromPosition, final int charsetEncoderIndex, final int length, final Node previousEdge, final Version version) {
		this.mode = mode;
		position = fromPosition;
		// Non-byte modes inherit the previous edge's encoder so a later byte edge can tell whether
		// the charset changed; charsetEncoderIndex applies only to byte edges and to first edges.
		encoderIndex = (mode != Mode.BYTE && previousEdge != null) ? previousEdge.encoderIndex : charsetEncoderIndex;
		this.length = length;
		previous = previousEdge;

		var cost = previousEdge != null ? previousEdge.cost : 0;
		// A first byte edge with an encoder other than 0 also counts as a charset change.
		final var hasPreviousDifferentEncoder = (previousEdge != null && encoderIndex != previousEdge.encoderIndex)
				|| (mode == Mode.BYTE && previousEdge == null && encoderIndex != 0);
		final var needsModeSwitch = (previousEdge == null) || (mode != previousEdge.mode) || hasPreviousDifferentEncoder;

		if (needsModeSwitch) {// Switching mode
			// 4 mode-indicator bits plus the character count field for this version.
			cost += 4 + mode.getCharacterCountBits(version);
		}
		switch (mode) {
			case BYTE:
				cost += 8 * encoder.text.substring(fromPosition, fromPosition + length).getBytes(
						encoder.encoders.getCharset(encoderIndex)).length;
				if (hasPreviousDifferentEncoder) {
					// 12 extra bits are charged for the ECI segment that switches the charset.
					cost += 12;
				}
				break;
			case ALPHANUMERIC:
				// Alphanumeric packs a pair into 11 bits and a single char into 6.
				cost += switch (length) {
					case 1 -> 6;
					default -> 11;
				};
				break;
			case NUMERIC:
				// Numeric packs 3 digits into 10 bits, 2 into 7, 1 into 4.
				cost += switch (length) {
					case 1 -> 4;
					case 2 -> 7;
					default -> 10;
				};
				break;
			case KANJI:
				cost += 13;
				break;
			default:
				break;
		}
		this.cost = cost;
	}
}

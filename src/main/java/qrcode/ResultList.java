/*
 * Rebuilds the segment list by walking Node links from the last node back to the first, merging
 * consecutive nodes of one mode and putting an ECI segment in front of each byte run whose charset
 * changes. For GS1 it then adds an FNC1 marker at the front. The bit cost is computed once at the
 * given version and reused while searching that size class for the smallest version that holds it.
 */
package qrcode;

import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;
import java.util.ArrayList;

/**
 * The segments of the cheapest edge path found by {@link Encoder#encode(Version)}, in text order,
 * and the smallest version of that version's size class that holds them.
 */
public final class ResultList {

	public final Encoder encoder;

	public final ArrayList<Segment> segments = new ArrayList<>();

	public final Version version;

	public ResultList(final Encoder encoder, final Version version, final Node last) {
		this.encoder = encoder;
		boolean hasEci = false;
		int length = 0;
		// Walks back from the last edge. A segment starts where the mode changes, or where a byte
		// edge changes the charset, which needs an ECI segment in front of it.
		for (Node node = last; node != null; node = node.previous) {
			// length collects node lengths since the last segment start and is reset once a
			// segment is emitted, so each segment gets the sum over its own nodes.
			length += node.length;
			final Node previous = node.previous;
			final boolean eci = node.mode == Mode.BYTE
					&& (previous == null ? node.encoderIndex != 0 : node.encoderIndex != previous.encoderIndex);
			if (eci) {
				hasEci = true;
			}
			if (previous == null || previous.mode != node.mode || eci) {
				// Inserted at index 0 because nodes are visited from last to first. For example,
				// nodes NUMERIC, NUMERIC, BYTE give a BYTE segment first, then one NUMERIC segment
				// carrying both numeric lengths.
				segments.add(0, new Segment(this, node.mode, node.position, node.encoderIndex, length));
				length = 0;
			}
			if (eci) {
				// Inserted after its byte segment, so it ends up directly in front of it.
				segments.add(0, new Segment(this, Mode.ECI, node.position, node.encoderIndex, 0));
			}
		}
		if (encoder.gs1) {
			// FNC1 comes first, behind an ECI segment when the data holds one.
			if (segments.get(0).mode != Mode.ECI && hasEci) {
				// The added ECI segment has index 0 and goes in only when the data holds an ECI
				// elsewhere and the list does not already start with one.
				segments.add(0, new Segment(this, Mode.ECI, 0, 0, 0));
			}
			// FNC1 goes at index 1 behind a leading ECI, otherwise at index 0.
			segments.add(segments.get(0).mode == Mode.ECI ? 1 : 0, new Segment(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0));
		}
		// Size classes are versions 1-9, 10-26 and 27-40; the count field widths are the same
		// within a class, so the size computed for the given version holds for the whole class.
		int number = version.getVersionNumber();
		final int lowest = number <= 9 ? 1 : number <= 26 ? 10 : 27;
		final int highest = number <= 9 ? 9 : number <= 26 ? 26 : 40;
		final int size = cost(version);
		// First grows until the bits fit or the class's highest version is reached, then shrinks
		// while the next lower version still fits. For example, starting at 5 when 3 is the
		// smallest that fits ends at 3.
		while (number < highest && !EncoderUtils.checkCapacity(size, Version.getVersionForNumber(number), encoder.ecLevel)) {
			number++;
		}
		while (number > lowest && EncoderUtils.checkCapacity(size, Version.getVersionForNumber(number - 1), encoder.ecLevel)) {
			number--;
		}
		this.version = Version.getVersionForNumber(number);
	}

	/** Total bits of all segments at the given version: mode indicators, counts and data. */
	public int cost(final Version version) {
		int bits = 0;
		for (final Segment segment : segments) {
			// Every segment, ECI and FNC1 included, adds a 4-bit mode indicator plus its mode's
			// count field width at this version, which can be 0.
			bits += 4 + segment.mode.getCharacterCountBits(version);
			final int length = segment.length;
			switch (segment.mode) {
				case KANJI:
					bits += 13 * length;
					break;
				case ALPHANUMERIC:
					// For example, 5 characters: 2 pairs of 11 bits plus 6 bits = 28.
					bits += length / 2 * 11 + (length % 2 == 1 ? 6 : 0);
					break;
				case NUMERIC:
					// For example, 7 digits: 2 groups of 10 bits plus 4 bits = 24.
					bits += length / 3 * 10 + (length % 3 == 1 ? 4 : length % 3 == 2 ? 7 : 0);
					break;
				case BYTE:
					// Byte segments are costed by characterCount, not by length like the other
					// modes.
					bits += 8 * segment.characterCount();
					break;
				case ECI:
					// The assignment numbers of the charsets used here fit in 8 bits.
					bits += 8;
					break;
				// FNC1_FIRST_POSITION and any other mode add only the 4 bits and count field
				// above.
				default:
					break;
			}
		}
		return bits;
	}
}

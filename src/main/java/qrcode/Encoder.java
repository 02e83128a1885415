/*
 * Finds the cheapest split of a text into QR segments for a given version by dynamic programming
 * over character positions. encode seeds the table from position 0, then walks positions in order;
 * expandNode proposes byte, kanji, alphanumeric and numeric edges from each stored vertex, and
 * addEdge keeps the cheapest edge per end position, encoder and mode. Node costs are bit counts
 * including mode headers, so the cheapest Node at the end of the text, followed back through
 * previous, is the segmentation wrapped in a ResultList.
 */
package qrcode;

import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.WriterException;
import java.nio.charset.Charset;
import com.google.zxing.qrcode.decoder.Mode;
import com.google.zxing.qrcode.decoder.Version;

public final class Encoder {

	/**
	 * The candidate charset encoders for the text; an edge's encoderIndex picks one of them.
	 */
	public final ECIEncoderSet encoders;

	public final boolean gs1;

	public final String text;

	public final int ecLevel;

	/**
	 * errorCorrectionLevel is 1 = L, 2 = M, 3 = Q or 4 = H.
	 */
	public Encoder(final String content, final Charset charset, final boolean fnc1, final int errorCorrectionLevel) {

		text = content;
		gs1 = fnc1;
		encoders = new ECIEncoderSet(content, charset, -1);
		ecLevel = errorCorrectionLevel;
	}

	public static void addEdge(final Node[][][] edges, final int position, final Node edge) {
		// Edges are stored at the position where they end, position plus their length, and each
		// mode gets a fixed slot from 0 to 3; any other mode, such as ECI, is rejected.
		final var slots = edges[position + edge.length][edge.encoderIndex];
		final int slot = switch (edge.mode) {
			case KANJI -> 0;
			case ALPHANUMERIC -> 1;
			case NUMERIC -> 2;
			case BYTE -> 3;
			default -> throw new IllegalStateException("Illegal mode " + edge.mode);
		};
		// A strict comparison means an edge of equal cost leaves the stored one in place.
		if (slots[slot] == null || slots[slot].cost > edge.cost) {
			slots[slot] = edge;
		}
	}

	/**
	 * Returns true if the char can be encoded in the given mode
	 */
	public static boolean isCharInMode(final Mode mode, final char character) {
		final var canEncode = switch (mode) {
			case NUMERIC -> (character < 0x30 || character > 0x39) ? false : true;
			// Only chars below 0x60 are looked up, which keeps the index inside the table; -1
			// there marks a char alphanumeric mode cannot hold.
			case ALPHANUMERIC -> (character < 0x60 ? EncoderUtils.ALPHANUMERIC_TABLE[character] : -1) != -1;
			case BYTE -> true;
			case KANJI -> EncoderUtils.isKanjiText(String.valueOf(character));
			default -> {
				yield false;
			}
		};
		return canEncode;
	}

	/**
	 * Returns version 9, 26 or 40 for the given size class
	 */
	public static Version getVersion(final int sizeClass) {
		// sizeClass 1 gives version 9, 2 gives 26, and any other value, including 0 or negatives,
		// gives 40.
		return switch (sizeClass - 1) {
			case 0 -> Version.getVersionForNumber(9);
			case 1 -> Version.getVersionForNumber(26);
			default -> Version.getVersionForNumber(40);
		};
	}

	public final void expandNode(final Version version, final Node[][][] edges, final int position, final Node vertex) {
		final var priorityEncoderIndex = encoders.getPriorityEncoderIndex();
		final var priorityContains = (priorityEncoderIndex >= 0);
		final var encoderCount = encoders.length();
		var encoderBegin = 0;
		var encoderEnd = encoderCount;

		// When the priority encoder can encode this char, it is the only one tried for byte edges;
		// otherwise every encoder that can encode the char gets an edge.
		if (priorityContains) {// Try priority extended encoder first
			if (encoders.canEncode(text.charAt(position), priorityEncoderIndex)) {
				encoderBegin = priorityEncoderIndex;
				encoderEnd = priorityEncoderIndex + 1;
			}
		}
		for (var i = encoderBegin; i < encoderEnd; i++) {
			if (!encoders.canEncode(text.charAt(position), i)) {
				continue;
			}
			addEdge(edges, position, new Node(this, Mode.BYTE, position, i, 1, vertex, version));
		}
		if (isCharInMode(Mode.KANJI, text.charAt(position))) {
			addEdge(edges, position, new Node(this, Mode.KANJI, position, 0, 1, vertex, version));
		}

		final var inputLength = text.length();
		if (isCharInMode(Mode.ALPHANUMERIC, text.charAt(position))) {
			// Two alphanumeric chars fit in one edge: at position 0 of "AB1" the edge covers "AB"
			// with size 2.
			final var size = (position + 1 < inputLength
					&& isCharInMode(Mode.ALPHANUMERIC, text.charAt(position + 1))) ? 2 : 1;
			addEdge(edges, position, new Node(this, Mode.ALPHANUMERIC, position, 0, size, vertex, version));
		}

		if (isCharInMode(Mode.NUMERIC, text.charAt(position))) {
			// A numeric edge takes up to three digits: "123" gives 3, "12A" gives 2 and "1A" gives
			// 1.
			final int size = (position + 1 < inputLength
					&& isCharInMode(Mode.NUMERIC, text.charAt(position + 1)))
							? (position + 2 < inputLength
									&& isCharInMode(Mode.NUMERIC, text.charAt(position + 2))) ? 3 : 2 : 1;
			addEdge(edges, position, new Node(this, Mode.NUMERIC, position, 0, size, vertex, version));
		}
	}

	public final ResultList encode(final Version version) throws WriterException {
		final var inputLength = text.length();
		final var encoderCount = encoders.length();
		// Array that represents vertices. There is a vertex for every value of mode and encoder.
		final Node[][][] edges = new Node[inputLength + 1][encoderCount][4];
		// The start has no previous edge, so every first edge pays a mode header.
		expandNode(version, edges, 0, null);
		var position = 1;
		while (position <= inputLength) {
			for (var encoderIndex = 0; encoderIndex < encoders.length(); encoderIndex++) {
				for (var modeIndex = 0; modeIndex < 4; modeIndex++) {
					// Edges only move forward, so all edges ending at a position are settled
					// before it is expanded; the position < inputLength check stops expansion at
					// the end, where charAt would be out of range.
					if (edges[position][encoderIndex][modeIndex] != null && position < inputLength) {
						expandNode(version, edges, position, edges[position][encoderIndex][modeIndex]);
					}
				}
			}
			position++;
		}
		// Select the minimum cost vertex from the last character's represented values
		var bestEncoderIndex = -1;
		var bestModeIndex = -1;
		var minimumCost = Integer.MAX_VALUE;
		for (var encoderIndex = 0; encoderIndex < encoders.length(); encoderIndex++) {
			for (var modeIndex = 0; modeIndex < 4; modeIndex++) {
				if (edges[inputLength][encoderIndex][modeIndex] != null
						&& edges[inputLength][encoderIndex][modeIndex].cost < minimumCost) {
					minimumCost = edges[inputLength][encoderIndex][modeIndex].cost;
					bestModeIndex = modeIndex;
					bestEncoderIndex = encoderIndex;
				}
			}
		}
		// No edge reached the end of the text, so there is no segmentation to return.
		if (bestEncoderIndex < 0) {
			throw new WriterException("Internal error: failed to encode \"" + text + "\"");
		}
		return new ResultList(this, version,
				edges[inputLength][bestEncoderIndex][bestModeIndex]);
	}

}

/*
 * One run of the chosen segmentation: its mode, encoder index, and start and length in the source
 * text, read through the owning ResultList's encoder. characterCount gives the count a QR segment
 * declares, and toString prints a readable form.
 */
package qrcode;

import com.google.zxing.qrcode.decoder.Mode;

public final class Segment {

	public final Mode mode;

	public final int encoderIndex;

	public final int start;

	public final int length;

	public final ResultList resultList;

	public Segment(final ResultList resultList, final Mode mode, final int start, final int encoderIndex, final int length) {
		this.resultList = resultList;
		this.mode = mode;
		this.start = start;
		this.encoderIndex = encoderIndex;
		this.length = length;
	}

	public final int characterCount() {
		// Byte segments count encoded bytes, not chars; with a UTF-8 charset, "é" counts 2 where
		// length is 1.
		if (mode == Mode.BYTE) {
			final var encoder = this.resultList.encoder;
			final var result = encoder.encoders.getCharset(encoderIndex);
			return encoder.text.substring(start, start + length).getBytes(result).length;
		}
		return this.length;
	}

	@Override
	public final String toString() {
		final var encoder = this.resultList.encoder;
		final var result = new StringBuilder();
		result.append(mode).append('(');
		// ECI segments carry no text, so the charset name is printed instead.
		if (mode == Mode.ECI) {
			result.append(encoder.encoders.getCharset(encoderIndex).displayName());
		} else {
			// Segment content, only printable ASCII chars, others shown as '.'
			final var content = encoder.text.substring(start, start + length);
			final StringBuilder info = new StringBuilder();
			for (var i = 0; i < content.length(); i++) {
				if (content.charAt(i) < 0x20 || content.charAt(i) > 0x7e) {
					info.append('.');
				} else {
					info.append(content.charAt(i));
				}
			}
			result.append(info.toString());
		}
		result.append(')');
		return result.toString();
	}
}

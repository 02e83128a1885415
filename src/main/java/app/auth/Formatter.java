/*
 * Holds small text converters chosen by kind. The one-argument forms turn bytes into two-digit
 * hex, match results into numbers, backslash commands or captured text, and table cells into one
 * line. The two-argument forms render LaTeX bodies, fractions and binomials as plain text. The
 * Mapper, SyncCallback and Renderer methods ignore kind and do no work.
 */
package app.auth;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.aichat.LatexToText;
import app.settings.sync.Mapper;
import app.settings.sync.Renderer;
import app.settings.sync.SyncCallback;
import app.settings.sync.SyncRequest;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.collections.CollectionsKt;

import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public final class Formatter implements Function1, Function2, Mapper, SyncCallback, Renderer {
	public final int kind;

	public Formatter(int kind) {
		this.kind = kind;
	}

	@Override
	public String getUserId() {
		return "";
	}

	@Override
	public void report() {
	}

	@Override
	public void onResult(JSONObject jSONObject, SyncRequest syncRequest) {
	}

	@Override
	public Object invoke(Object first, Object second) {
		String text = (String) first;
		String secondText = (String) second;
		// Only the first argument is null-checked, and kinds other than 4, 5 and 6 return it
		// unchanged. For kind 5 with x and 2, when each converts to itself, the result is (x / 2).
		switch (this.kind) {
			case 4:
				Intrinsics.checkNotNullParameter(text, "body");
				return LatexToText.toPlainText(text);
			case 5:
				Intrinsics.checkNotNullParameter(text, "numerator");
				return "(" + LatexToText.toPlainText(text) + " / " + LatexToText.toPlainText(secondText) + ")";
			case 6:
				Intrinsics.checkNotNullParameter(text, "numerator");
				return "(" + LatexToText.toPlainText(text) + " choose " + LatexToText.toPlainText(secondText) + ")";
			default:
				Intrinsics.checkNotNullParameter(text, "body");
				break;
		}
		return text;
	}

	@Override
	public Object invoke(Object obj) {
		switch (this.kind) {
			case 0:
				// Formatting a Byte with %02x adds 256 to negative values, so 10 gives 0a and -1
				// gives ff. Kind 1 does the same in upper case.
				return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
			case 1:
				return String.format("%02X", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
			case 2:
				MatchResult matchResult = (MatchResult) obj;
				Intrinsics.checkNotNullParameter(matchResult, "match");
				// Groups 1, 2 and 3 are millions, thousands and units, and each counts as 0 when
				// blank or not a number. Groups 1, 234 and 567 give 1234567.
				Long millions = StringsKt.toLongOrNull(matchResult.getGroupValues().get(1));
				long millionsPart = (millions != null ? millions.longValue() : 0L) * 1000000;
				Long thousands = StringsKt.toLongOrNull(matchResult.getGroupValues().get(2));
				long thousandsPart = (thousands != null ? thousands.longValue() : 0L) * 1000;
				Long units = StringsKt.toLongOrNull(matchResult.getGroupValues().get(3));
				return Long.valueOf(thousandsPart + millionsPart + (units != null ? units.longValue() : 0L));
			case 3:
				MatchResult matchResult2 = (MatchResult) obj;
				Intrinsics.checkNotNullParameter(matchResult2, "match");
				return "\\" + matchResult2.getGroupValues().get(1);
			case 8:
				List list = (List) obj;
				Intrinsics.checkNotNullParameter(list, "cells");
				// Joins cells with two spaces and no prefix or suffix. The limit of -1 means no
				// truncation, so the ellipsis never appears.
				return CollectionsKt.joinToString(list, "  ", "", "", -1, "...", null);
			case 9:
				MatchResult matchResult3 = (MatchResult) obj;
				Intrinsics.checkNotNullParameter(matchResult3, "match");
				return "\\" + matchResult3.getGroupValues().get(1);
			case 10:
				MatchResult matchResult4 = (MatchResult) obj;
				Intrinsics.checkNotNullParameter(matchResult4, "it");
				return matchResult4.getGroupValues().get(1);
			default:
				// Every other kind, including 4 to 7 on this path, returns the whole matched text.
				MatchResult matchResult5 = (MatchResult) obj;
				Intrinsics.checkNotNullParameter(matchResult5, "it");
				String value = matchResult5.getValue();
				Intrinsics.checkNotNullExpressionValue(value, "group(...)");
				return value;
		}
	}
}

package app.util;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Base64 text encoding used by the plugin protocol and by stored counters. */
public final class Codec {
	private Codec() {
	}

	public static String encode(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decode(String encoded) throws IOException {
		try {
			return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}

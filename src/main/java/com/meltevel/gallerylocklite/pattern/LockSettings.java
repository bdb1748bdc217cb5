/*
 * Stores an unlock pattern as a digest and checks drawn patterns against it. saveLockPattern and
 * checkPattern both go through patternToHash, so a pattern matches only when it has the same cells
 * in the same order. The stored file holds nothing but the digest.
 */
package com.meltevel.gallerylocklite.pattern;

import android.content.ContentResolver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * The saved unlock pattern: the SHA-1 of its cell indexes (0-8, row by row) in the app's
 * private file perfect_applock_gesture.key, which AppPreferences.resetPassword deletes.
 */
public class LockSettings {

	static final String PATTERN_FILE = "perfect_applock_gesture.key";

	/** Fewest cells a pattern may have. */
	public static final int MIN_PATTERN_SIZE = 4;

	private final Context context;

	public LockSettings(ContentResolver contentResolver, Context context) {
		this.context = context;
	}

	public boolean savedPatternExists() {
		// File.length is 0 for a missing file, so an empty file also counts as no pattern.
		return context.getFileStreamPath(PATTERN_FILE).length() > 0;
	}

	public void saveLockPattern(List<Integer> pattern) throws IOException {
		// MODE_PRIVATE replaces any earlier pattern file rather than adding to it.
		FileOutputStream out = context.openFileOutput(PATTERN_FILE, Context.MODE_PRIVATE);
		try {
			out.write(patternToHash(pattern));
		} finally {
			out.close();
		}
	}

	/** True when the pattern is the saved one. */
	public boolean checkPattern(List<Integer> pattern) {
		if (!savedPatternExists()) {
			return false;
		}
		try {
			FileInputStream in = context.openFileInput(PATTERN_FILE);
			try {
				ByteArrayOutputStream saved = new ByteArrayOutputStream();
				byte[] buffer = new byte[64];
				int n;
				while ((n = in.read(buffer)) > 0) {
					saved.write(buffer, 0, n);
				}
				// The whole file must equal the digest. A read error gives false, just as a
				// missing pattern does.
				return Arrays.equals(saved.toByteArray(), patternToHash(pattern));
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	static byte[] patternToHash(List<Integer> pattern) {
		byte[] cells = new byte[pattern.size()];
		for (int i = 0; i < cells.length; i++) {
			// Each cell from 0 to 8 fits in one byte; for example, [0, 1, 2, 5] is hashed as the
			// four bytes 0, 1, 2, 5.
			cells[i] = pattern.get(i).byteValue();
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(cells);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Checks TextHelper's small text helpers by fixed inputs and their exact outputs. The filter
 * helper calls an InputFilter the way the framework does for text typed into an empty field. The
 * date tests switch the locale through Robolectric qualifiers.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {

	private static CharSequence filter(InputFilter f, String typed) {
		// An InputFilter returns null to accept the typed text as it is, and a replacement
		// otherwise; here "" means the whole insertion is dropped.
		return f.filter(typed, 0, typed.length(), new SpannableStringBuilder(""), 0, 0);
	}

	@Test
	public void folderNameFiltersDropAWholeInsertionWithABadCharacter() {
		InputFilter alnum = TextHelper.createAlnumFilter();
		assertNull(filter(alnum, "Trip2024"));
		// Korean letters count as letters, both in a word and as a single syllable.
		assertNull(filter(alnum, "여행"));
		assertNull(filter(alnum, "힘"));
		// One bad character drops the whole insertion, so "a b" gives "" rather than "ab".
		assertEquals("", filter(alnum, "a b"));
		assertEquals("", filter(alnum, "a/b"));
		InputFilter apostrophe = TextHelper.createApostropheFilter();
		assertNull(filter(apostrophe, "ok name"));
		assertEquals("", filter(apostrophe, "it's"));
	}

	@Test
	public void fileSizesUseThousandsForTheUnitAndKibibytesForTheValue() {
		// The unit steps at 1000 while the value is divided by 1024. 1500 is over 1000, so the
		// unit is KB, and 1500/1024 = 1.46 shows as 1. 2,000,000/1,048,576 = 1.907 gives 1.91 MB,
		// or 2 MB when the flag is false.
		assertEquals("999 Byte", TextHelper.formatFileSize(999, true));
		assertEquals("1 KB", TextHelper.formatFileSize(1500, true));
		assertEquals("1.91 MB", TextHelper.formatFileSize(2000000, true));
		assertEquals("2 MB", TextHelper.formatFileSize(2000000, false));
		assertEquals("1.86 GB", TextHelper.formatFileSize(2000000000L, true));
	}

	@Test
	public void recoveryEmailsAreValidated() {
		assertTrue(TextHelper.isValidEmail("someone@example.com"));
		assertTrue(TextHelper.isValidEmail("first.last@mail.example.org"));
		assertFalse(TextHelper.isValidEmail("someone@"));
		assertFalse(TextHelper.isValidEmail("no-at-sign.example.com"));
		assertFalse(TextHelper.isValidEmail("first last@example.com"));
		assertFalse(TextHelper.isValidEmail(""));
	}

	@Test
	public void placeholdersAreFilledInArgumentOrder() {
		assertEquals("3 of 5", TextHelper.formatPlaceholders("@1 of @2", "3", "5"));
		// The $1 in the argument stays literal; it is not read as a regex group reference.
		assertEquals("A code was sent to pay$1@example.com", TextHelper.formatResource(RuntimeEnvironment.getApplication(),
				com.meltevel.gallerylocklite.R.string.recovery_code_sent, "pay$1@example.com"));
		assertEquals("007", TextHelper.padLeft("7", 3, '0'));
		// A value longer than the width gives an empty string, not the value.
		assertEquals("", TextHelper.padLeft("1234", 3, '0'));
	}

	@Test
	public void keysWithEqualValuesAreFoundInAMapSortedByValue() {
		Map<String, Long> times = new HashMap<String, Long>();
		times.put("a", 0L);
		times.put("c", 0L);
		times.put("b", 5L);
		// TreeMap uses only the comparator, so keys with equal values (a and c, both 0) would
		// collapse into one if a tie compared as 0.
		TreeMap<String, Long> byTime = new TreeMap<String, Long>(new TextHelper.ValueComparator(times));
		byTime.putAll(times);
		assertEquals(Long.valueOf(5), byTime.get("b"));
		// Ascending by value, with equal values ordered by key.
		assertEquals("[a, c, b]", byTime.keySet().toString());
	}

	@Test
	public void pathsSplitIntoParentBaseNameAndExtension() {
		assertEquals("/sdcard/DCIM", TextHelper.getParentPath("/sdcard/DCIM/a.jpg"));
		assertEquals("a", TextHelper.getBaseName("/sdcard/DCIM/a.jpg"));
		assertEquals("a.jpg", TextHelper.getFileName("/sdcard/DCIM/a.jpg"));
		assertEquals("gz", TextHelper.getExtension("a/b.tar.gz"));
		assertEquals("readme", TextHelper.getBaseName("readme"));
	}

	@Test
	@Config(qualifiers = "ko")
	public void koreanLocaleGetsTheKoreanDatePattern() {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(TextHelper.formatDateLocalized(context, 0L).contains("년"));
	}

	@Test
	@Config(qualifiers = "en")
	public void otherLocalesGetTheDottedDatePattern() {
		Context context = RuntimeEnvironment.getApplication();
		// A four-digit year, a two-digit month and day each followed by a dot, then hours and
		// minutes.
		assertTrue(TextHelper.formatDateLocalized(context, 0L).matches("\\d{4}\\. \\d{2}\\. \\d{2}\\. \\d{2}:\\d{2}"));
	}
}

package app.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text, date, path and size helpers; the class is abstract, so it is never instantiated
 * directly.
 */
public abstract class TextHelper {

	public TextHelper() {

	}

	public static String nullToEmpty(String s) {
		return (s == null) ? "" : s;
	}

	public static String defaultIfNull(String data, String defaultValue) {
		// The literal text "null" is treated like a null reference, so a value that was
		// stringified from null also falls back to defaultValue.
		if(data == null || "null".equals(data)) {
			return defaultValue;
		}
		return data;
	}

	/**
	 * 영숫자 입력필터
	 */
	public static InputFilter createAlnumFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// The whole inserted source must match. One disallowed character makes the filter
				// return "" and drop the entire insertion, while null keeps the text as typed. An
				// empty source, as on deletion, matches and passes.
				Pattern ps = Pattern.compile("^[a-zA-Z0-9\u3131-\u314e\uac00-\ud7a3]*$");
				if (!ps.matcher(source).matches()) {
					return "";
				}
				return null;
			}
		};
	}

	/**
	 * 아포스트로피(') 입력필터
	 */
	public static InputFilter createApostropheFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Any inserted text that contains an apostrophe is rejected as a whole.
				Pattern ps = Pattern.compile(".*'.*");
				if (ps.matcher(source).matches()) {
					return "";
				}
				return null;
			}
		};
	}

	// ex - "yyyy. MM. dd. hh:mm","yyyy년 MM월 dd일 hh:mm"
	public static String formatKoreanDate(
			Context context, long date) {

		// date is epoch milliseconds. HH gives a 24-hour clock in the default time zone.
		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy년 MM월 dd일 HH:mm");
		Date d = new Date(date);
		return dateformat.format(d);
	}

	// ex - "yyyy. MM. dd. hh:mm","yyyy년 MM월 dd일 hh:mm"
	public static String formatDateTime(long date) {
		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy. MM. dd. HH:mm");
		Date d = new Date(date);
		return dateformat.format(d);
	}

	public static String formatIsoDateTime(long date) {

		SimpleDateFormat dateformat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date d = new Date(date);
		return dateformat.format(d);
	}

	public static String formatFileTimestamp(long date) {

		// HHmm is followed by SSS milliseconds, so the result has no seconds field.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd_HHmmSSS");
		Date d = new Date(date);
		return dateformat.format(d);
	}

	/** A file's date as a dialog title shows it. */
	public static String formatFileTimestamp(Context context, long date) {
		return formatDateLocalized(context, date);
	}

	public static String formatDateLocalized(
			Context context, long date) {

		// A Korean locale gets the Korean pattern; every other locale gets the dotted numeric one.
		boolean isKorea = AppUtils2.isKoreanLocale(context);

		if (isKorea)
			return formatKoreanDate(context, date);
		else
			return formatDateTime(date);
	}

	// 파일 확장자만 가져오는 method
	public static String getExtension(String fullName) {
		String fileName = fullName;
		if (fileName != null && !"".equals(fileName)) {
			try {
				// With no dot, lastIndexOf gives -1 and the whole name comes back, so "readme"
				// gives "readme" and "a/b.tar.gz" gives "gz". A dot in a folder name counts too:
				// "d.v2/f" gives "v2/f".
				return fileName.substring(fileName.lastIndexOf(".") + 1,
						fileName.length());
			} catch (Exception e) {
				return "";
			}
		} else {
			return "";
		}
	}

	// full 경로에서 파일이름만 가져오는 method
	public static String getFileName(String fullName) {
		String fileName = fullName;
		if (fileName != null && !"".equals(fileName)) {
			// Input without any '/' comes back unchanged; "/sdcard/a.jpg" gives "a.jpg".
			return fileName.substring(fileName.lastIndexOf("/") + 1,
					fileName.length());
		} else
			return "";
	}

	// 파일 이름에서 확장자를 제거한 순수 파일이름만 가져오는 method
	public static String getStem(String fullName) {
		String fileStem = fullName;
		if (fileStem != null && !"".equals(fileStem)) {
			try {
				// "/x/a.jpg" gives "a". With no dot, or a dot only before the last '/', substring
				// throws and the input is returned unchanged, path included.
				fileStem = fileStem.substring(fileStem.lastIndexOf("/") + 1,
						fileStem.lastIndexOf("."));
			} catch (Exception e) {
			}
			return fileStem;
		} else {
			return "";
		}
	}

	// full 경로에서 확장자를 제거한 파일이름만 가져오는 method
	public static String getBaseName(String fullPath) {
		String baseName = fullPath;
		if (baseName != null && !"".equals(baseName)) {
			try {
				// Same rule as getStem: "/x/a.jpg" gives "a", and input without a usable dot comes
				// back whole.
				baseName = baseName.substring(baseName.lastIndexOf("/") + 1,
						baseName.lastIndexOf("."));
			} catch (Exception e) {
			}
			return baseName;
		} else {
			return "";
		}
	}

	// full 경로에서 상위 경로만 가져오는 method
	public static String getParentPath(String fullPath) {
		String parentPath = fullPath;
		if (parentPath != null && !"".equals(parentPath)) {
			// Input must contain '/'. Otherwise lastIndexOf is -1 and substring throws
			// StringIndexOutOfBoundsException. "/a.jpg" gives "".
			return parentPath.substring(0, parentPath.lastIndexOf("/"));
		} else {
			return "";
		}
	}

	// 담겨진 Map value를 비교하는 Comparator
	public static class ValueComparator implements Comparator {

		Map valueMap;

		public ValueComparator(Map valueMap) {
			this.valueMap = valueMap;
		}

		@Override
		public int compare(Object key1, Object key2) {
			return compareByValue((String) key1, (String) key2);
		}

		public int compareByValue(String key1, String key2) {
			// Keys must be Strings mapped to Long values. A key missing from the map unboxes null
			// and throws NullPointerException.
			long value1 = (Long) valueMap.get(key1);
			long value2 = (Long) valueMap.get(key2);

			if (value1 > value2)
				return 1;
			else if (value1 < value2)
				return -1;
			else
				// Equal values are ordered by key, so each key keeps its own entry.
				return key1.compareTo(key2);
		}

	}

	public static String formatFileSize(long fileSize, boolean convertToMb) {
		String fileSizeStr = "";
		DecimalFormat form = null;

		if (convertToMb)
			form = new DecimalFormat("###,###,###,###.##");
		else
			form = new DecimalFormat("###,###,###,###");

		String unit = "";

		// 단위 기준은 1000 단위, 나누는 값은 1024 단위
		if (fileSize >= 1000000000L) {
			fileSizeStr = form.format(fileSize / (1024f * 1024f * 1024f));
			unit = "GB";// giga bite
		} else if (fileSize >= 1000000L) {
			fileSizeStr = form.format(fileSize / (1024f * 1024f));
			unit = "MB";// mega bite
		} else if (fileSize >= 1000L) {
			// KB values always use the integer pattern, whatever convertToMb says: 1,500 bytes
			// gives "1 KB".
			form = new DecimalFormat("###,###,###,###");
			fileSizeStr = form.format(fileSize / (1024f));
			unit = "KB";// kilo bite
		} else {
			fileSizeStr = fileSize + "";
			unit = "Byte";// bite
		}

		fileSizeStr += " " + unit;
		return fileSizeStr;
	}

	public static boolean isValidEmail(String email) {
		Pattern pattern = Pattern
				.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@(?:[_A-Za-z0-9-]+\\.)+\\w+$");
		// email must not be null, since Pattern.matcher throws NullPointerException on null input.
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	// Dynamic하게 String 리소스를 만들기 위해
	public static String formatResource(Context context,
			int resourceId, String... replaceStrings) {
		String baseString = " ";

		baseString = context.getResources().getString(resourceId);

		int index = 1;
		for (String aString : replaceStrings) {
			// Placeholders "@1", "@2", ... are filled in argument order. replaceAll reads the key
			// as a regex; the value is quoted, so '$' or '\' in aString stays as typed. "@1" also
			// matches the front of "@10".
			baseString = baseString.replaceAll("@" + (index), Matcher.quoteReplacement(aString));
			index++;
		}
		return baseString;
	}

	public static String formatPlaceholders(String baseString,
			String... replaceStrings) {
		int index = 1;
		for (String aString : replaceStrings) {
			// Same placeholder rule as formatResource: "@1 of @2" with ("3", "5") gives "3 of 5".
			baseString = baseString.replaceAll("@" + (index), Matcher.quoteReplacement(aString));
			index++;
		}
		return baseString;
	}

	public static String padLeft(String target, int totalLength, char chr) {
		String padded = "";
		// A target longer than totalLength yields "", not a truncated string.
		if (target.length() > totalLength)
			return padded;
		char[] padding = new char[totalLength];
		int paddingIndex = 0;
		for (int i = 0; i < totalLength; i++)
			padding[i] = chr;

		// The target fills the rightmost slots: ("7", 3, '0') gives "007".
		paddingIndex = totalLength - target.length();
		for (int i = 0; i < target.length(); i++) {
			padding[paddingIndex] = target.charAt(i);
			paddingIndex++;
		}
		padded = new String(padding);
		return padded;
	}
}

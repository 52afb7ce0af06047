/*
 * Holds static string helpers for hashing, digit normalisation, coordinate and distance
 * formatting, text checks, email validation and reading asset or stream text. Each method works on
 * its own, except emptyIfNull, which relies on hasText. MapLayers and ShareUtils also call hasText
 * and readAssetText.
 */
package org.zenvevex.neshan.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex7.core.MapPos;

public class StringUtils {

	/**
	 * Returns the lower-case hex MD5 of the string's bytes in the platform default charset, or
	 * null if MD5 is unavailable.
	 */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest
					.getInstance("MD5");
			byte[] hashbyte = digest.digest(s.getBytes());
			StringBuilder hashString = new StringBuilder();
			for (byte aHashbyte : hashbyte) {
				// OR-ing with 0x100 forces three hex digits so that substring(1, 3) gives a
				// zero-padded pair; byte 0x0A gives "10a" and then "0a".
				String hex = Integer.toHexString(0x100
						| (((int) aHashbyte) & 0xFF));
				hashString.append(hex.substring(1, 3));
			}
			return hashString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces digits in the range U+06F0 to U+06F9 with ASCII 0 to 9 and leaves every other
	 * character unchanged; an empty input returns "".
	 */
	public static String normalizeDigits(String code) {
		String formal[] = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		if (code.length() == 0) {
			return "";
		} else {
			String normalized = "";
			int len = code.length();
			for (int i = 0; i < len; i++) {
				char c = code.charAt(i);
				if ('\u06F0' <= c && c <= '\u06F9') {
					String num = String.valueOf(c);
					// Integer.parseInt accepts these Unicode digits, so each one yields its value
					// 0 to 9 as an index into formal.
					int index = Integer.parseInt(num);
					normalized += formal[index];
				} else if (c == '\u066B') {
					normalized += "\u060C";
				} else {
					normalized += c;
				}
			}
			return normalized;
		}
	}

    public static String formatCoordinates(MapPos position) {
        position = MapView.projection.toWgs84(position);
        // Prints latitude then longitude to three decimals, with the N and E labels fixed whatever
        // the sign.
        return String.format(Locale.US,"%2.3f N, %2.3f E", position.getY(), position.getX());
    }

    /**
     * A null value, an empty string and the literal "null" in any letter case all count as having
     * no text.
     */
    public static boolean hasText(String str){
		return !(str == null || str.equalsIgnoreCase("null") || str.length() <= 0);
	}
	public static String emptyIfNull(String str){
		return !hasText(str) ? "" : str;
	}
	public static String trimmed(String s) {
		return s.trim();
	}

	/**
	 * The top-level domain must be 2 to 4 letters, in any case.
	 */
	public static boolean isValidEmail(CharSequence email) {
		Pattern pattern = Pattern.compile( "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Returns one fixed string when the distance is 0 or at least 3,000,000.
	 */
	public static String formatDistance(double distanceInMeter) {
		if (distanceInMeter != 0 && distanceInMeter < 3000000) {
			int distance = (int) Math.ceil(distanceInMeter);
			if (distance > 50) {
                distance = distance - 1;
				// Rounds up to the next multiple of 50 and keeps exact multiples: 120.2 gives ceil
				// 121, then 120, then 100 + 50 = 150, while 100 gives 99, then 50 + 50 = 100.
				distance = (distance - distance % 50) + 50;
				// The number is followed by a fixed suffix character.
				return String.format("%s \u0645", String.valueOf(distance));
			} else if (distance > -1) {
                return "\u062f\u0631 \u0647\u0645\u06cc\u0646 \u0646\u0632\u062f\u06cc\u06a9\u06cc";
            } else {
                return "";
            }
		} else {
			return "\u0647\u0645\u06cc\u0646\u062c\u0627";
		}
	}

    /**
     * Returns the asset decoded as UTF-8, or null on IOException; the buffer size comes from
     * available().
     */
    public static String readAssetText(Context context, String fileFullName) {
        String json = "";
        try {
            InputStream is = context.getAssets().open(fileFullName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

	/**
	 * Reads line by line, so every line, including the last, ends with '\n' whatever the original
	 * line endings were; the stream is not closed here.
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}
}

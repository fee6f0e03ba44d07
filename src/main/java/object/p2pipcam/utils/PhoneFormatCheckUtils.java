package object.p2pipcam.utils;

import java.util.regex.Pattern;

/**
 * Tells the kind of a log-in name: e-mail address or mobile number.
 */
public class PhoneFormatCheckUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    // mainland China: 11 digits starting 13..19
    private static final Pattern CHINA_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    // Hong Kong: 8 digits starting 5, 6, 8 or 9
    private static final Pattern HK_MOBILE = Pattern.compile("^[5689]\\d{7}$");

    public static boolean checkEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    public static boolean isPhoneLegal(String str) {
        return str != null && (CHINA_MOBILE.matcher(str).matches() || HK_MOBILE.matcher(str).matches());
    }
}

package com.fenbevan.getapp.utils;

import java.util.regex.Pattern;

public class ValidationUtils {

    /**
     * The shapes of the registration codes. The SMS code is 4 to 6 digits, found inside the
     * message text by VERIFICATION_CODE and typed whole into the code field (codePattern). A
     * token the server already holds is typed as text: one word without spaces (tokenPattern).
     */
    public static class CodePatterns {
        public static final Pattern VERIFICATION_CODE = Pattern.compile("\\b\\d{4,6}\\b");
        public static final Pattern codePattern = Pattern.compile("\\d{4,6}");
        public static final Pattern tokenPattern = Pattern.compile("\\S+");
    }
}

/**
 * Number parsing and text replacement helpers, and a one-line report of a server error code.
 */
public final class ErrorReporter {

    /**
     * Parses a decimal int; a missing or malformed value gives def.
     */
    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // Surrounding whitespace is trimmed first, so " 42 " parses as 42.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Parses a float; a missing or malformed value gives 0.
     */
    public static float parseFloat(String s) {
        if (s == null) {
            return 0f;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Replaces every occurrence of key in sb with value; a null value counts as empty.
     */
    public static void replaceAll(StringBuffer sb, String key, String value) {
        if (value == null) {
            value = "";
        }
        int at = 0;
        // The search resumes after the inserted value, so a value that contains key is not
        // replaced again.
        while ((at = sb.toString().indexOf(key, at)) >= 0) {
            sb.delete(at, at + key.length());
            sb.insert(at, value);
            at += value.length();
        }
    }

    public static void replacePlaceholder(StringBuffer sb, String key, int value) {
        replaceAll(sb, key, String.valueOf(value));
    }

    /**
     * Writes the error code the server sent, with its status, as one line.
     */
    public static void report(String code, int status) {
        System.out.println("error " + status + ": " + code);
    }
}

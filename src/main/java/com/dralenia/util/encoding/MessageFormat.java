package com.dralenia.util.encoding;

/**
 * Fills the placeholders {0}, {1} ... of a text with the arguments. Unlike java.text.MessageFormat
 * it takes quotes literally and writes numbers without grouping; a placeholder with no argument
 * stays as it is.
 */
public final class MessageFormat {

    private MessageFormat() {
    }

    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        while (pos < pattern.length()) {
            int open = pattern.indexOf('{', pos);
            int close = open < 0 ? -1 : pattern.indexOf('}', open);
            if (close < 0) {
                break;
            }
            sb.append(pattern, pos, open);
            String index = pattern.substring(open + 1, close);
            int i = index.matches("\\d{1,3}") ? Integer.parseInt(index) : -1;
            if (i >= 0 && i < args.length) {
                sb.append(args[i]);
                pos = close + 1;
            } else {
                sb.append('{');
                pos = open + 1;
            }
        }
        sb.append(pattern.substring(pos));
        return sb.toString();
    }
}

package app.text;

import android.widget.EditText;

import java.io.PrintStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Text operations. Stateless class.
 */
public class TextHelper {

    /**
     * Append the parser's position description and a value to an existing StringBuilder and return String.
     *
     * @param parser  Parser whose position is described
     * @param builder Input
     * @param value   Value to append
     * @return String value
     */
    public static String appendWithPosition(final XmlPullParser parser, final StringBuilder builder, final String value) {
        // Appends to the caller's builder, so the returned string also holds whatever the builder
        // already contained.
        builder.append(parser.getPositionDescription());
        builder.append(value);
        return builder.toString();
    }

    /**
     * Start a StringBuilder.
     *
     * @param value First value
     * @return StringBuilder
     */
    public static StringBuilder startBuilder(final String value) {
        final StringBuilder builder = new StringBuilder();
        builder.append(value);
        return builder;
    }

    /**
     * Prints key followed by value on the given stream.
     *
     * @param key   String identifying key
     * @param value Value printed after the key
     */
    public static void printLine(final String key, final String value, final PrintStream out) {
        // Key and value are joined with no separator, so the key must carry any space or colon
        // itself.
        out.println(key + value);
    }

    public static boolean matchesText(
            final EditText editText,
            final String pattern) {

        // String.matches must match the whole text, not part of it. A malformed pattern throws
        // PatternSyntaxException.
        return editText.getText().toString().matches(pattern);
    }
}

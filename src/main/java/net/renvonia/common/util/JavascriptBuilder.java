package net.renvonia.common.util;

/**
 * Builds a "javascript:fn(arg,arg,...)" URL for WebView.loadUrl. The prefix holds the function
 * name and its "(": strings are quoted with ' (with ' and \ escaped), numbers are written as they
 * are, appendSperator adds "," and appendEnd adds ")".
 */
public class JavascriptBuilder {

    private final StringBuilder mBuilder;

    public JavascriptBuilder(String prefix) {
        mBuilder = new StringBuilder(prefix);
    }

    public void appendString(String value) {
        mBuilder.append('\'');
        if (value != null) {
            mBuilder.append(value.replace("\\", "\\\\").replace("'", "\\'"));
        }
        mBuilder.append('\'');
    }

    public void appendInteger(int value) {
        mBuilder.append(value);
    }

    public void appendSperator() {
        mBuilder.append(',');
    }

    public void appendEnd() {
        mBuilder.append(')');
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}

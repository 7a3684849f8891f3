/*
 * Provides a lazily created shared set of text lines read from a classpath resource and fills
 * numbered placeholders in them. load reads the resource named through setLocaleOverride, or a
 * built-in name when none is set, splits it into non-empty lines and wraps them. getInstance
 * creates the shared instance once and reload re-reads it, so a changed resource name takes effect
 * only on first use or reload.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads numbered text lines from a resource and formats them.
 */
public final class TextResources {
    private static String resourceName = null;

    private static String cachedName = null;

    private String[] lines;

    private static TextResources instance;

    private static TextResources load() {
        String name = resourceName;
        try {
            if (name == null) {
                name = ("/zc-" + "en-US" + ".txt").replace('_', '-');
            }
            String[] strs = splitLines(readResource(name, null), 0, 0);
            return new TextResources(strs);
        } catch (IOException e) {
            // A missing or unreadable resource surfaces as a RuntimeException with no message or
            // cause.
            throw new RuntimeException();
        }
    }

    private TextResources(String[] lines) {
        this.lines = lines;
    }

    /**
     * Reloads the lines from the current resource.
     */
    public final void reload() {
        this.lines = TextResources.load().lines;
    }

    /**
     * Indexes count only non-empty lines of the resource. A backslash copies the next character as
     * it is; % followed by digits inserts objs at that index, so line "Score %0 of %1" with 5 and
     * 10 gives "Score 5 of 10". A % with no digits makes parseInt throw NumberFormatException, and
     * any % with null objs throws.
     */
    public final String formatMessage(int i, Object[] objs) {
        if (i < 0 || i >= lines.length)
            return null;
        String szTemp = null;
        if ((szTemp = lines[i]) == null)
            return null;
        StringBuffer szBuff = new StringBuffer();
        char c = 0;
        for (int iCount = 0; iCount < szTemp.length(); iCount++) {
            if ((c = szTemp.charAt(iCount)) == '\\') {
                // The escaped character is consumed here so the loop does not treat a following %
                // or backslash as special.
                iCount++;
                szBuff.append(szTemp.charAt(iCount));
            } else if (c == '%') {
                StringBuffer szSeq = new StringBuffer();
                for (int j = iCount + 1; j < szTemp.length()
                        && Character.isDigit((c = szTemp.charAt(j))); ++j) {
                    // iCount follows j so the outer loop resumes after the last digit.
                    iCount++;
                    szSeq.append(c);
                }
                int iMsgIndex = Integer.parseInt(szSeq.toString());
                if (objs != null) {
                    szBuff.append(objs[iMsgIndex]);
                } else {
                    throw new ArrayIndexOutOfBoundsException();
                }
            } else {
                szBuff.append(c);
            }
        }
        return szBuff.toString();
    }

    public final String getMessage(int index) {
        // With no arguments, a line containing a % placeholder throws instead of returning text.
        return formatMessage(index, null);
    }

    public final String formatIntMessage(int index, int[] value) {
        Object[] objArray = new Object[value.length];
        for (int i = 0; i < value.length; ++i) {
            objArray[i] = new Integer(value[i]);
        }
        return formatMessage(index, objArray);
    }

    public static TextResources getInstance() {
        if (instance == null)
            instance = TextResources.load();
        return instance;
    }

    /**
     * Sets the name of the resource the texts are loaded from.
     */
    public static void setLocaleOverride(String s) {
        TextResources.resourceName = s;
    }

    /**
     * Recursion splits on newline, drops a trailing carriage return and skips empty lines; the
     * array is sized when the end is reached and filled while unwinding. For example, "a\r\n\nb"
     * gives ["a", "b"], since the empty middle line adds nothing to len.
     */
    private static final String[] splitLines(String buf, int i, int len) {
        if (i >= buf.length())
            return new String[len];
        int start = i;
        char c = '\0';
        char ch;
        int l = 0;
        while (i < buf.length() && (ch = buf.charAt(i)) != '\n') {
            c = ch;
            ++l;
            ++i;
        }
        int k = 0;
        // c holds the last character before the newline, so only a carriage return directly before
        // it is dropped.
        if (c == '\r') {
            --l;
        }
        if (l > 0)
            ++k;
        String[] lines = splitLines(buf, i + 1, len + k);
        if (l > 0) {
            lines[len + k - 1] = buf.substring(start, start + l).intern();
        }
        return lines;
    }

    private static String readResource(String name, String encoding) throws IOException {
        InputStream iStream = TextResources.class.getResourceAsStream(name);
        if (null == iStream) {
            throw new IOException();
        }
        String result = readStream(iStream, encoding);
        try {
            iStream.close();
        } catch (IOException e) {
        }
        return result;
    }

    private static String readStream(InputStream inStr, String enc) throws IOException {
        int outputSizeGrowth = 512;
        byte[] output = new byte[1024];
        int index = 0;
        int inp = 0;
        // Reading stops at end of stream or at the first zero byte, whichever comes first.
        while (0 < (inp = inStr.read())) {
            if (index >= output.length) {
                byte[] oldOutput = output;
                // The array grows by 512 bytes each time it fills, starting from 1024.
                output = new byte[outputSizeGrowth + output.length];
                System.arraycopy(oldOutput, 0, output, 0, oldOutput.length);
            }
            output[index++] = (byte) inp;
        }
        inStr.close();
        if (enc == null) {
            // A null encoding decodes with the platform default charset.
            return new String(output, 0, index);
        } else {
            return new String(output, 0, index, enc);
        }
    }

}

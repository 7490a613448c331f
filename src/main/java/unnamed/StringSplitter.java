/*
 * Splits a string on every occurrence of a literal separator and keeps empty pieces, so the result
 * has one more element than there are matches.
 */
package unnamed;

import java.util.Vector;

public final class StringSplitter
{

    public static String[] split(String s, String splitter)
    {
        Vector v;
        v = new Vector();
        int splitterLen = splitter.length();
        String remaining = s;
        int pos;
        // Example: "a,,b" with "," yields "a", "" and "b".
        for(; (pos = remaining.indexOf(splitter)) != -1; remaining = remaining.substring(pos + splitterLen))
            v.addElement(remaining.substring(0, pos));

        v.addElement(remaining);
        String result[] = new String[v.size()];
        for(int i = 0; i < result.length; i++)
            result[i] = (String)v.elementAt(i);

        return result;
    }
}

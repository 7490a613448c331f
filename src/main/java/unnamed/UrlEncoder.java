/*
 * Percent-encodes a fixed set of ASCII punctuation and the space, one character at a time. Every
 * other character is copied unchanged, including letters, digits and non-ASCII characters. A null
 * input returns an empty string.
 */
package unnamed;

public final class UrlEncoder
{

    /**
     * Example: "a b&c" becomes "a%20b%26c".
     */
    public static String encode(String t)
    {
        // Stays empty and is returned as is for a null input.
        String s = new String();
        if(t != null)
        {
            for(int i = 0; i < t.length(); i++)
            {
                char c = t.charAt(i);
                // Each case appends % followed by the character's code as two uppercase hex
                // digits, so a space (32) becomes %20 and '*' (42) becomes %2A.
                switch(c)
                {
                case 32: // ' '
                    s = (new StringBuffer()).append(s).append("%20").toString();
                    break;

                case 33: // '!'
                    s = (new StringBuffer()).append(s).append("%21").toString();
                    break;

                case 34: // '"'
                    s = (new StringBuffer()).append(s).append("%22").toString();
                    break;

                case 35: // '#'
                    s = (new StringBuffer()).append(s).append("%23").toString();
                    break;

                case 36: // '$'
                    s = (new StringBuffer()).append(s).append("%24").toString();
                    break;

                // The percent sign itself is escaped, so already-encoded text is encoded again:
                // "%20" becomes "%2520".
                case 37: // '%'
                    s = (new StringBuffer()).append(s).append("%25").toString();
                    break;

                case 38: // '&'
                    s = (new StringBuffer()).append(s).append("%26").toString();
                    break;

                case 39: // '\''
                    s = (new StringBuffer()).append(s).append("%27").toString();
                    break;

                case 40: // '('
                    s = (new StringBuffer()).append(s).append("%28").toString();
                    break;

                case 41: // ')'
                    s = (new StringBuffer()).append(s).append("%29").toString();
                    break;

                case 42: // '*'
                    s = (new StringBuffer()).append(s).append("%2A").toString();
                    break;

                case 43: // '+'
                    s = (new StringBuffer()).append(s).append("%2B").toString();
                    break;

                case 44: // ','
                    s = (new StringBuffer()).append(s).append("%2C").toString();
                    break;

                // The hyphen and the period are also escaped; for example "a-b.c" becomes
                // "a%2Db%2Ec".
                case 45: // '-'
                    s = (new StringBuffer()).append(s).append("%2D").toString();
                    break;

                case 46: // '.'
                    s = (new StringBuffer()).append(s).append("%2E").toString();
                    break;

                case 47: // '/'
                    s = (new StringBuffer()).append(s).append("%2F").toString();
                    break;

                // Codes 48 to 57, the digits, fall between these cases and reach the default
                // branch unchanged.
                case 58: // ':'
                    s = (new StringBuffer()).append(s).append("%3A").toString();
                    break;

                case 59: // ';'
                    s = (new StringBuffer()).append(s).append("%3B").toString();
                    break;

                case 60: // '<'
                    s = (new StringBuffer()).append(s).append("%3C").toString();
                    break;

                case 61: // '='
                    s = (new StringBuffer()).append(s).append("%3D").toString();
                    break;

                case 62: // '>'
                    s = (new StringBuffer()).append(s).append("%3E").toString();
                    break;

                case 63: // '?'
                    s = (new StringBuffer()).append(s).append("%3F").toString();
                    break;

                case 64: // '@'
                    s = (new StringBuffer()).append(s).append("%40").toString();
                    break;

                // In this range only the square brackets are escaped; the backslash (92) and the
                // letters pass through.
                case 91: // '['
                    s = (new StringBuffer()).append(s).append("%5B").toString();
                    break;

                case 93: // ']'
                    s = (new StringBuffer()).append(s).append("%5D").toString();
                    break;

                // Anything not listed, including '_', '~' and characters above 127, is appended as
                // is.
                default:
                    s = (new StringBuffer()).append(s).append(c).toString();
                    break;
                }
            }

        }
        // The result grows by two characters for each escaped one, so "a b" (length 3) comes back
        // as length 5.
        return s;
    }

}

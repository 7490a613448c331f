package unnamed;

import java.util.NoSuchElementException;

/**
 * Reads the NMEA 0183 sentences a location provider hands on with a fix.
 */
public final class NmeaParser
{
    /**
     * Looks through the sentences ("$...*hh", one a line) for a GSV sentence and puts its
     * satellites-in-view count in out.value and its sentence id in out.key.
     *
     * @return 1 when a satellite count was found, 0 when no sentence holds one
     * @throws FormatException for a line that is no NMEA sentence or lacks fields
     * @throws TransferException for a sentence whose checksum does not match
     */
    public static int parse(String nmea, StringPair out) throws FormatException, TransferException
    {
        String[] lines = StringSplitter.split(nmea, "\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0)
                continue;
            if (line.charAt(0) != '$')
                throw new FormatException("Not an NMEA sentence: " + line);
            int star = line.indexOf('*');
            // Without '*', the rest of the line is the body and no checksum is checked.
            String body = line.substring(1, star == -1 ? line.length() : star);
            if (star != -1) {
                int sum = 0;
                // The checksum is the XOR of every character between '$' and '*'.
                for (int j = 0; j < body.length(); j++)
                    sum ^= body.charAt(j);
                int expected;
                try {
                    // Text after '*' that is not hex gives FormatException, not TransferException.
                    expected = Integer.parseInt(line.substring(star + 1), 16);
                } catch (NumberFormatException ex) {
                    throw new FormatException("Bad checksum in: " + line);
                }
                if (sum != expected)
                    throw new TransferException("Checksum mismatch in: " + line);
            }
            // Every field is followed by a comma once one is added at the end.
            CommaTokenizer fields = new CommaTokenizer(body + ",");
            String id = fields.nextToken();
            // endsWith matches GSV from any talker, such as GPGSV or GLGSV.
            if (id.endsWith("GSV")) {
                try {
                    fields.nextToken(); // number of GSV sentences
                    fields.nextToken(); // number of this one
                    out.value = fields.nextToken();
                } catch (NoSuchElementException ex) {
                    throw new FormatException("Too few fields in: " + line);
                }
                out.key = id;
                // Stops at the first GSV sentence; later lines are not read.
                return 1;
            }
        }
        return 0;
    }
}

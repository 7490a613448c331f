/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hex, for signing
 * API calls. hash pads the input into 64-byte blocks, runs the 64-step compression over each block
 * with the shift and constant tables, and writes the four state words out as hex.
 */
package unnamed;

/**
 * MD5 (RFC 1321) of a string, for the api_sig of the Flickr calls. CLDC has no MessageDigest, so
 * the digest is computed here.
 */
public final class Md5Signer {

    /** Per-round shift amounts. */
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
        5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
        4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
        6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21
    };

    /** The integer part of 2^32 * abs(sin(i + 1)). */
    private static final int[] TABLE = {
        0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
        0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
        0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
        0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
        0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
        0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
        0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
        0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
    };

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Returns the MD5 of the UTF-8 bytes of text as 32 lowercase hex characters.
     */
    public static String hash(String text) {
        byte[] input;
        try {
            input = text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding, so for non-ASCII text the digest then
            // depends on that encoding.
            input = text.getBytes();
        }

        // Padding: a 1 bit, zeros up to 56 bytes mod 64, then the bit length, low byte first.
        int blocks = (input.length + 8) / 64 + 1;
        // Example: 55 input bytes fit one block, with 0x80 at index 55 and the length at 56–63; 56
        // bytes need two blocks because the length would no longer fit.
        byte[] message = new byte[blocks * 64];
        System.arraycopy(input, 0, message, 0, input.length);
        message[input.length] = (byte) 0x80;
        long bits = (long) input.length * 8;
        for (int i = 0; i < 8; i++) {
            message[message.length - 8 + i] = (byte) (bits >>> (8 * i));
        }

        // The standard MD5 starting state; all arithmetic below relies on int addition wrapping
        // modulo 2^32.
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] words = new int[16];
        for (int block = 0; block < blocks; block++) {
            for (int i = 0; i < 16; i++) {
                int pos = block * 64 + i * 4;
                // Each 32-bit word is read little-endian from four message bytes.
                words[i] = (message[pos] & 0xff) | ((message[pos + 1] & 0xff) << 8)
                        | ((message[pos + 2] & 0xff) << 16) | ((message[pos + 3] & 0xff) << 24);
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                // The four rounds of 16 steps differ in their mixing function and in the order g
                // in which the 16 words are taken.
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                // In Java, TABLE and SHIFTS are indexed by the step number, not the round.
                int sum = a + f + TABLE[i] + words[g];
                a = d;
                d = c;
                c = b;
                // A left rotate by SHIFTS[i]: the bits pushed out on the left come back on the
                // right through the unsigned shift.
                b = b + ((sum << SHIFTS[i]) | (sum >>> (32 - SHIFTS[i])));
            }
            // The block's result is added onto the running state, which carries into the next
            // block.
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }

        // The digest is the four words, each low byte first.
        int[] digest = {a0, b0, c0, d0};
        StringBuffer hex = new StringBuffer(32);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                // Each byte gives two hex characters, high nibble first, so the output is always
                // exactly 32 characters.
                int b = (digest[i] >>> (8 * j)) & 0xff;
                hex.append(HEX[b >> 4]);
                hex.append(HEX[b & 0xf]);
            }
        }
        return hex.toString();
    }
}

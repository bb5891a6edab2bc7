package unnamed;

/** MD5 of a password's UTF-8 bytes as 32 lowercase hex characters. */
public class PasswordEncoder {

    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    public String encode(String text) {
        byte[] message = StringUtils.encode(text);
        int length = message.length;
        int[] words = new int[(((length + 8) >>> 6) + 1) * 16];
        for (int i = 0; i < length; i++) {
            words[i >> 2] |= (message[i] & 0xff) << ((i & 3) * 8);
        }
        words[length >> 2] |= 0x80 << ((length & 3) * 8);
        words[words.length - 2] = length << 3;
        words[words.length - 1] = length >>> 29;
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        for (int j = 0; j < words.length; j += 16) {
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 64; i++) {
                int round = i >> 4, f, g;
                if (round == 0) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (round == 1) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) & 15;
                } else if (round == 2) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) & 15;
                }
                int x = a + f + SINES[i] + words[j + g];
                int s = SHIFTS[(round << 2) | (i & 3)];
                a = d;
                d = c;
                c = b;
                b += (x << s) | (x >>> (32 - s));
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < 16; i++) {
            int v = (h[i >> 2] >>> ((i & 3) * 8)) & 0xff;
            hex.append("0123456789abcdef".charAt(v >> 4)).append("0123456789abcdef".charAt(v & 15));
        }
        return hex.toString();
    }
}

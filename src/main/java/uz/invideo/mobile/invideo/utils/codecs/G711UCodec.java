/*
 * Converts between 16-bit linear PCM samples and 8-bit G.711 u-law bytes, one byte per sample. Two
 * lookup tables are filled once in the static block, and encode and decode are plain per-sample
 * table reads.
 */
package uz.invideo.mobile.invideo.utils.codecs;

public class G711UCodec {
	private static byte[] table13to8 = new byte[8192];
	private static short[] table8to16 = new short[256];

	static {
		int d = 1;
		for (int c = 0; c <= 0x70; c += 0x10) {
			int i = (d << 4) - 0x10;
			for (int w = 0; w < 16; w++) {
				int start = (c + w) ^ 0x7f;
				for (int z = 0; z < d; z += 1) {

					table13to8[i + z] = (byte) (start);
					table13to8[8191 - (i + z)] = (byte) (start + 0x80);
				}
				i += d;
			}

			d = d << 1;
		}

		for (int c = 0; c <= 0x07; c += 1) {
			int start = c << 4;
			for (int w = 0; w < 16; w++) {
				int index = start ^ 0x7f;
				int ti = ((w + 0x10) << c) - 0x10;
				ti <<= 3;
				table8to16[index] = (short) ti;
				table8to16[index + 0x80] = (short) (65536 - ti);
				start++;
			}
		}
	}

	// from u-law 8 bit to short 16 bit
	public int decode(short[] out, byte[] in, int len, int offset) {

		for (int i = 0, outi = 0; outi < len; i++, outi++) {
			// Masking with 0xFF turns the signed byte into an index from 0 to 255. The upper half
			// of the table holds negated values, because 65536 - ti becomes -ti once cast to
			// short.
			out[outi] = table8to16[in[i + offset] & 0xFF];
		}
		return len;
	}

	// from short 16 bit to u-law 8 bit
	public int encode(short[] in, int len, byte[] out, int offset) {
		for (int i = 0, ini = 0; i < len; i++, ini++) {
			// The arithmetic shift keeps the sign-extended top bits, and the 0x1FFF mask folds
			// negative samples into the upper index range. For example, -16 >> 4 = -1, masked to
			// 8191, while 32767 >> 4 = 2047.
			out[i + offset] = table13to8[(in[ini] >> 4) & 0x1FFF];
		}
		return len;
	}

	public int getSampleCount(int outLen) {
		return outLen / 1;
	}
}

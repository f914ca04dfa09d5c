/**
 * Encrypts strings with a 16-round Feistel cipher on two 32-bit halves, keyed from a string,
 * chaining each 8-byte block to the previous ciphertext. The constructor first fills 18 subkeys
 * and four 256-entry tables from a 48-bit linear congruential generator. initKey then XORs the key
 * bytes into the subkeys and regenerates subkeys and tables by repeatedly encrypting an 8-byte
 * buffer, so fillTables must run before it. encrypt zero-pads the text, runs the same round
 * function inline with chainLeft and chainRight carrying the chain, and toHex renders the result
 * as lowercase hex.
 */
public final class DataCache {
	static int sharedCount;
	/**
	 * State of the generator; read and advanced only by nextRandom while the tables are filled in
	 * the constructor.
	 */
	private long seed; 
	private int[] sbox0;
	private int[] sbox1;
	private int[] sbox2;
	private int[] sbox3;
	/**
	 * Index 0 is XORed in before the first round, 1 to 16 feed one round each, and 17 is XORed
	 * into the final left output.
	 */
	private int[] subkeys;
	/**
	 * The two halves of the last ciphertext block; encrypt zeroes them first, so every call starts
	 * from an all-zero chain value.
	 */
	private int chainLeft;
	private int chainRight;
	/**
	 * Scratch block that initKey encrypts in place, each output feeding the next encryption.
	 */
	private byte[] chainBlock;

	/**
	 * getBytes uses the platform default charset; an empty key makes initKey return at once,
	 * leaving the generator's tables unmixed.
	 */
	public DataCache(String key) {
		this.seed = 25215062877L;
		this.subkeys = new int[18];
		this.sbox0 = new int[256];
		this.sbox1 = new int[256];
		this.sbox2 = new int[256];
		this.sbox3 = new int[256];
		this.chainBlock = new byte[8];
		this.fillTables();
		this.initKey(key.getBytes(),0,key.getBytes().length);
	}

	//将密钥混入子密钥，再用加密结果重新生成子密钥和 S 盒
	private void initKey(final byte[] array, final int n, final int n2) {
		if (n2 == 0) {
			return;
		}
		// n3 is not reset per word, but shifting four bytes into an int pushes out all earlier
		// bits; the index wraps at n4, so key "ab" supplies bytes a,b,a,b for every word.
		int n3 = 0;
		int n4 = n + n2;
		int n5 = n;
		for (int i = 0; i < 18; ++i) {
			for (int j = 0; j < 4; ++j) {
				n3 = (n3 << 8 | (array[n5] & 0xFF));
				if (++n5 == n4) {
					n5 = n;
				}
			}
			this.subkeys[i] ^= n3;
		}
		for (int i = 0; i < 8; ++i) {
			this.chainBlock[i] = 0;
		}
		int int1 = 0;
		// Nine encryptions fill the 18 subkeys two at a time; the subkeys are rewritten while in
		// use, so later blocks run with partly new keys.
		while (int1 < 18) {
			this.encryptBlock(this.chainBlock, 0, this.chainBlock, 0, 8);
			this.subkeys[int1++] = readInt(this.chainBlock, 0);
			this.subkeys[int1++] = readInt(this.chainBlock, 4);
		}
		int r0 = 0;
		// Each table takes 128 encryptions, stepping by two because each block gives two words;
		// every table is built from keys already changed above.
		while (r0 < 256) {
			this.encryptBlock(this.chainBlock, 0, this.chainBlock, 0, 8);
			this.sbox0[r0++] = readInt(this.chainBlock, 0);
			this.sbox0[r0++] = readInt(this.chainBlock, 4);
		}

		r0 = 0;
		while (r0 < 256) {
			this.encryptBlock(this.chainBlock, 0, this.chainBlock, 0, 8);
			this.sbox1[r0++] = readInt(this.chainBlock, 0);
			this.sbox1[r0++] = readInt(this.chainBlock, 4);
		}

		r0 = 0;
		while (r0 < 256) {
			this.encryptBlock(this.chainBlock, 0, this.chainBlock, 0, 8);
			this.sbox2[r0++] = readInt(this.chainBlock, 0);
			this.sbox2[r0++] = readInt(this.chainBlock, 4);
		}
		r0 = 0;
		while (r0 < 256) {
			this.encryptBlock(this.chainBlock, 0, this.chainBlock, 0, 8);
			this.sbox3[r0++] = readInt(this.chainBlock, 0);
			this.sbox3[r0++] = readInt(this.chainBlock, 4);
		}
	}

	/**
	 * Encrypts one block; the loop runs while n is below 8, so with n = 0 it runs once and returns
	 * 8. Input and output can be the same array because all eight bytes are read before any are
	 * written.
	 */
	private int encryptBlock(final byte[] array, int n, final byte[] array2, int n2, final int n3) {
		int subkeys = this.subkeys[0];
		int n4 = this.subkeys[1];
		int n5 = this.subkeys[2];
		int n6 = this.subkeys[3];
		int n7 = this.subkeys[4];
		int n8 = this.subkeys[5];
		int n9 = this.subkeys[6];
		int n10 = this.subkeys[7];
		int n11 = this.subkeys[8];
		int n12 = this.subkeys[9];
		int n13 = this.subkeys[10];
		int n14 = this.subkeys[11];
		int n15 = this.subkeys[12];
		int n16 = this.subkeys[13];
		int n17 = this.subkeys[14];
		int n18 = this.subkeys[15];
		int n19 = this.subkeys[16];
		int n20 = this.subkeys[17];
		int[] sbox0 = this.sbox0;
		int[] sbox2 = this.sbox1;
		int[] sbox3 = this.sbox2;
		int[] sbox4 = this.sbox3;
		while (n < 8) {
			// Big-endian assembly; the sign extension of the first byte is harmless because
			// shifting by 24 keeps only its eight bits.
			int n21 = (array[n++] << 24 | ((array[n++] << 16) & 0xFF0000) | ((array[n++] << 8) & 0xFF00) | (array[n++] & 0xFF));
			int n22 = (array[n++] << 24 | ((array[n++] << 16) & 0xFF0000) | ((array[n++] << 8) & 0xFF00) | (array[n++] & 0xFF));
			n21 ^= subkeys;
			// Round function, with + binding tighter than ^: ((T0[a] + T1[b]) ^ T2[c]) + T3[d],
			// then XOR with the round key, in 32-bit wraparound arithmetic. >>> 24 keeps the index
			// in 0..255.
			int compress = n22 ^ ((sbox0[n21 >>> 24] + sbox2[(n21 >>> 16) & 0xFF] ^ sbox3[(n21 >>> 8) & 0xFF]) + sbox4[n21 & 0xFF] ^ n4);
			int compress2 = n21 ^ ((sbox0[compress >>> 24] + sbox2[(compress >>> 16) & 0xFF] ^ sbox3[(compress >>> 8) & 0xFF]) + sbox4[compress & 0xFF] ^ n5);
			int compress3 = compress ^ ((sbox0[compress2 >>> 24] + sbox2[(compress2 >>> 16) & 0xFF] ^ sbox3[(compress2 >>> 8) & 0xFF]) + sbox4[compress2 & 0xFF] ^ n6);
			int compress4 = compress2 ^ ((sbox0[compress3 >>> 24] + sbox2[(compress3 >>> 16) & 0xFF] ^ sbox3[(compress3 >>> 8) & 0xFF]) + sbox4[compress3 & 0xFF] ^ n7);
			int compress5 = compress3 ^ ((sbox0[compress4 >>> 24] + sbox2[(compress4 >>> 16) & 0xFF] ^ sbox3[(compress4 >>> 8) & 0xFF]) + sbox4[compress4 & 0xFF] ^ n8);
			int compress6 = compress4 ^ ((sbox0[compress5 >>> 24] + sbox2[(compress5 >>> 16) & 0xFF] ^ sbox3[(compress5 >>> 8) & 0xFF]) + sbox4[compress5 & 0xFF] ^ n9);
			int compress7 = compress5 ^ ((sbox0[compress6 >>> 24] + sbox2[(compress6 >>> 16) & 0xFF] ^ sbox3[(compress6 >>> 8) & 0xFF]) + sbox4[compress6 & 0xFF] ^ n10);
			int compress8 = compress6 ^ ((sbox0[compress7 >>> 24] + sbox2[(compress7 >>> 16) & 0xFF] ^ sbox3[(compress7 >>> 8) & 0xFF]) + sbox4[compress7 & 0xFF] ^ n11);
			int compress9 = compress7 ^ ((sbox0[compress8 >>> 24] + sbox2[(compress8 >>> 16) & 0xFF] ^ sbox3[(compress8 >>> 8) & 0xFF]) + sbox4[compress8 & 0xFF] ^ n12);
			int compress10 = compress8 ^ ((sbox0[compress9 >>> 24] + sbox2[(compress9 >>> 16) & 0xFF] ^ sbox3[(compress9 >>> 8) & 0xFF]) + sbox4[compress9 & 0xFF] ^ n13);
			int compress11 = compress9 ^ ((sbox0[compress10 >>> 24] + sbox2[(compress10 >>> 16) & 0xFF] ^ sbox3[(compress10 >>> 8) & 0xFF]) + sbox4[compress10 & 0xFF] ^ n14);
			int compress12 = compress10 ^ ((sbox0[compress11 >>> 24] + sbox2[(compress11 >>> 16) & 0xFF] ^ sbox3[(compress11 >>> 8) & 0xFF]) + sbox4[compress11 & 0xFF] ^ n15);
			int compress13 = compress11 ^ ((sbox0[compress12 >>> 24] + sbox2[(compress12 >>> 16) & 0xFF] ^ sbox3[(compress12 >>> 8) & 0xFF]) + sbox4[compress12 & 0xFF] ^ n16);
			int compress14 = compress12 ^ ((sbox0[compress13 >>> 24] + sbox2[(compress13 >>> 16) & 0xFF] ^ sbox3[(compress13 >>> 8) & 0xFF]) + sbox4[compress13 & 0xFF] ^ n17);
			int compress15 = compress13 ^ ((sbox0[compress14 >>> 24] + sbox2[(compress14 >>> 16) & 0xFF] ^ sbox3[(compress14 >>> 8) & 0xFF]) + sbox4[compress14 & 0xFF] ^ n18);
			int compress16 = compress14 ^ ((sbox0[compress15 >>> 24] + sbox2[(compress15 >>> 16) & 0xFF] ^ sbox3[(compress15 >>> 8) & 0xFF]) + sbox4[compress15 & 0xFF] ^ n19);
			// After 16 rounds the halves are emitted swapped: compress15 with the last subkey goes
			// first, compress16 second.
			int n23 = (compress15 ^ n20);
			array2[n2] = (byte)(n23 >> 24);
			array2[n2 + 1] = (byte)(n23 >>> 16);
			array2[n2 + 2] = (byte)(n23 >>> 8);
			array2[n2 + 3] = (byte)n23;
			array2[n2 + 4] = (byte)(compress16 >> 24);
			array2[n2 + 5] = (byte)(compress16 >>> 16);
			array2[n2 + 6] = (byte)(compress16 >>> 8);
			array2[n2 + 7] = (byte)compress16;
			n2 += 8;
		}
		return 8;
	}

	private static final int readInt(final byte[] array, final int n) {
		// Big-endian; the first byte's sign bits are shifted out by << 24.
		return array[n] << 24 | ((array[n + 1] & 0xFF) << 16) | ((array[n + 2] & 0xFF) << 8) | (array[n + 3] & 0xFF);
	}

	//线性同余发生器，用于初始化子密钥和 S 盒
	private synchronized int nextRandom() {
		// The mask keeps 48 bits, and the shift returns bits 16 to 47 as a signed int.
		this.seed = (this.seed * 25214903917L + 11L & 0xFFFFFFFFFFFFL);

		return (int)(this.seed >>> 16);
	}

	/**
	 * The draw order, subkeys first and then the four tables interleaved per index, fixes every
	 * value; reordering it changes all derived keys and ciphertexts.
	 */
	private void fillTables() {
		for (int i = 0; i < this.subkeys.length; ++i) {
			this.subkeys[i] = this.nextRandom();
		}
		for (int i = 0; i < this.sbox0.length; ++i) {
			this.sbox0[i] = this.nextRandom();
			this.sbox1[i] = this.nextRandom();
			this.sbox2[i] = this.nextRandom();
			this.sbox3[i] = this.nextRandom();
		}
	}

	private int roundUpToBlock(final int n) {
		// 13 becomes 13 - 5 + 8 = 16; 16 and 0 are returned unchanged.
		if (n % 8 != 0) {
			return n - n % 8 + 8;
		}
		return n;
	}

	public final String toHex(final byte[] array) {
		final int length = array.length;
		final StringBuffer sb = new StringBuffer(length);
		for (int i = 0; i < length; ++i) {
			final int n = array[i] & 0xFF;
			// Values below 16 get a leading zero so each byte gives exactly two digits, e.g. 0x0A
			// becomes "0a".
			if (n < 16) {
				sb.append("0" + Integer.toHexString(n));
			}
			else {
				sb.append(Integer.toHexString(n));
			}
		}
		return sb.toString();
	}

	//字符串补零到 8 字节的整数倍后，按分组链接方式加密
	public final byte[] encrypt(final byte[] array, final String s) {
		this.chainRight = 0;
		this.chainLeft = 0;
		// Both buffers get the padded length; an empty string yields an empty result.
		final byte[] array2 = new byte[this.roundUpToBlock(s.getBytes().length)];
		final byte[] bytes = s.getBytes();
		final byte[] array3 = new byte[this.roundUpToBlock(bytes.length)];
		for (int i = 0; i < array2.length; ++i) {
			if (i < bytes.length) {
				array2[i] = bytes[i];
			}
			else {
				array2[i] = 0;
			}
		}
		final int length = array2.length;
		int n = 0;
		// The padded length is a multiple of 8, so n2 equals the full length and no partial block
		// remains.
		final int n2 = n + (length - length % 8);
		int n3 = 0;
		final int subkeys = this.subkeys[0];
		final int n4 = this.subkeys[1];
		final int n5 = this.subkeys[2];
		final int n6 = this.subkeys[3];
		final int n7 = this.subkeys[4];
		final int n8 = this.subkeys[5];
		final int n9 = this.subkeys[6];
		final int n10 = this.subkeys[7];
		final int n11 = this.subkeys[8];
		final int n12 = this.subkeys[9];
		final int n13 = this.subkeys[10];
		final int n14 = this.subkeys[11];
		final int n15 = this.subkeys[12];
		final int n16 = this.subkeys[13];
		final int n17 = this.subkeys[14];
		final int n18 = this.subkeys[15];
		final int n19 = this.subkeys[16];
		final int n20 = this.subkeys[17];
		final int[] sbox0 = this.sbox0;
		final int[] sbox2 = this.sbox1;
		final int[] sbox3 = this.sbox2;
		final int[] sbox4 = this.sbox3;
		int chainLeft = this.chainLeft;
		int chainRight = this.chainRight;
		while (n < n2) {
			int n21 = (array2[n++] << 24 | ((array2[n++] << 16) & 0xFF0000) | ((array2[n++] << 8) & 0xFF00) | (array2[n++] & 0xFF));
			int n22 = (array2[n++] << 24 | ((array2[n++] << 16) & 0xFF0000) | ((array2[n++] << 8) & 0xFF00) | (array2[n++] & 0xFF));
			// Plaintext is XORed with the previous ciphertext halves; for the first block these
			// are zero.
			final int n23 = n21 ^ chainLeft;
			final int n24 = n22 ^ chainRight;
			final int n25 = n23 ^ subkeys;
			int compress = n24 ^ ((sbox0[n25 >>> 24] + sbox2[(n25 >>> 16) & 0xFF] ^ sbox3[(n25 >>> 8) & 0xFF]) + sbox4[n25 & 0xFF] ^ n4);
			int compress2 = n25 ^ ((sbox0[compress >>> 24] + sbox2[(compress >>> 16) & 0xFF] ^ sbox3[(compress >>> 8) & 0xFF]) + sbox4[compress & 0xFF] ^ n5);
			int compress3 = compress ^ ((sbox0[compress2 >>> 24] + sbox2[(compress2 >>> 16) & 0xFF] ^ sbox3[(compress2 >>> 8) & 0xFF]) + sbox4[compress2 & 0xFF] ^ n6);
			int compress4 = compress2 ^ ((sbox0[compress3 >>> 24] + sbox2[(compress3 >>> 16) & 0xFF] ^ sbox3[(compress3 >>> 8) & 0xFF]) + sbox4[compress3 & 0xFF] ^ n7);
			int compress5 = compress3 ^ ((sbox0[compress4 >>> 24] + sbox2[(compress4 >>> 16) & 0xFF] ^ sbox3[(compress4 >>> 8) & 0xFF]) + sbox4[compress4 & 0xFF] ^ n8);
			int compress6 = compress4 ^ ((sbox0[compress5 >>> 24] + sbox2[(compress5 >>> 16) & 0xFF] ^ sbox3[(compress5 >>> 8) & 0xFF]) + sbox4[compress5 & 0xFF] ^ n9);
			int compress7 = compress5 ^ ((sbox0[compress6 >>> 24] + sbox2[(compress6 >>> 16) & 0xFF] ^ sbox3[(compress6 >>> 8) & 0xFF]) + sbox4[compress6 & 0xFF] ^ n10);
			int compress8 = compress6 ^ ((sbox0[compress7 >>> 24] + sbox2[(compress7 >>> 16) & 0xFF] ^ sbox3[(compress7 >>> 8) & 0xFF]) + sbox4[compress7 & 0xFF] ^ n11);
			int compress9 = compress7 ^ ((sbox0[compress8 >>> 24] + sbox2[(compress8 >>> 16) & 0xFF] ^ sbox3[(compress8 >>> 8) & 0xFF]) + sbox4[compress8 & 0xFF] ^ n12);
			int compress10 = compress8 ^ ((sbox0[compress9 >>> 24] + sbox2[(compress9 >>> 16) & 0xFF] ^ sbox3[(compress9 >>> 8) & 0xFF]) + sbox4[compress9 & 0xFF] ^ n13);
			int compress11 = compress9 ^ ((sbox0[compress10 >>> 24] + sbox2[(compress10 >>> 16) & 0xFF] ^ sbox3[(compress10 >>> 8) & 0xFF]) + sbox4[compress10 & 0xFF] ^ n14);
			int compress12 = compress10 ^ ((sbox0[compress11 >>> 24] + sbox2[(compress11 >>> 16) & 0xFF] ^ sbox3[(compress11 >>> 8) & 0xFF]) + sbox4[compress11 & 0xFF] ^ n15);
			int compress13 = compress11 ^ ((sbox0[compress12 >>> 24] + sbox2[(compress12 >>> 16) & 0xFF] ^ sbox3[(compress12 >>> 8) & 0xFF]) + sbox4[compress12 & 0xFF] ^ n16);
			int compress14 = compress12 ^ ((sbox0[compress13 >>> 24] + sbox2[(compress13 >>> 16) & 0xFF] ^ sbox3[(compress13 >>> 8) & 0xFF]) + sbox4[compress13 & 0xFF] ^ n17);
			int compress15 = compress13 ^ ((sbox0[compress14 >>> 24] + sbox2[(compress14 >>> 16) & 0xFF] ^ sbox3[(compress14 >>> 8) & 0xFF]) + sbox4[compress14 & 0xFF] ^ n18);
			int compress16 = compress14 ^ ((sbox0[compress15 >>> 24] + sbox2[(compress15 >>> 16) & 0xFF] ^ sbox3[(compress15 >>> 8) & 0xFF]) + sbox4[compress15 & 0xFF] ^ n19);
			int n26 = (compress15 ^ n20);
			array3[n3] = (byte)(n26 >> 24);
			array3[n3 + 1] = (byte)(n26 >>> 16);
			array3[n3 + 2] = (byte)(n26 >>> 8);
			array3[n3 + 3] = (byte)n26;
			array3[n3 + 4] = (byte)(compress16 >> 24);
			array3[n3 + 5] = (byte)(compress16 >>> 16);
			array3[n3 + 6] = (byte)(compress16 >>> 8);
			array3[n3 + 7] = (byte)compress16;
			n3 += 8;
			// This block's output becomes the chain value for the next block.
			chainLeft = n26;
			chainRight = compress16;
		}
		this.chainLeft = chainLeft;
		this.chainRight = chainRight;
		return array3;
	}
}

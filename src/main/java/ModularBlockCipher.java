/**
 * Decrypts hex text with a 64-bit block cipher that works on four 16-bit words using
 * multiplication modulo 65537, addition modulo 65536 and XOR. decryptHexString turns the hex into
 * bytes, and processBlocks expands the key field into 52 encryption subkeys, turns them into
 * decryption subkeys, then runs 8 rounds and an output step on each block independently. The key
 * field must be set before decrypting.
 */
public final class ModularBlockCipher {
	/**
	 * processBlocks pads it with padToBlock and uses only the first 16 bytes.
	 */
	public byte[] key;

    //解密十六进制字符串，并去掉末尾 6 个字符；出错时返回空字符串
    public final String decryptHexString(final String hex) {
        try {
            String decoded = new String(processBlocks(key, hexToBytes(hex.getBytes()), false));
            // Decoded text shorter than 6 characters makes substring throw, as do odd-length or
            // non-hex input; each is caught and yields "".
            return decoded.substring(0, decoded.length() - 6);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

	private int readUnsignedShort(final byte[] bytes, final int offset) {
		// Bytes 0xAB, 0xCD give 0xABCD, always in 0..65535.
		return ((bytes[offset] << 8) & 0xFF00) + (bytes[offset + 1] & 0xFF);
	}

	private void writeUnsignedShort(final int value, final byte[] bytes, final int offset) {
		// Only the low 16 bits are kept, which is what reduces the unmasked sums in processBlocks
		// modulo 65536.
		bytes[offset] = (byte)(value >>> 8);
		bytes[offset + 1] = (byte)value;
	}

    //模 65537 乘法，0 视为 65536
	private int mulMod65537(final int a, final int b) {
		int result;
		// Zero stands for 65536, which is -1 modulo 65537, so the product is 65537 - b; the final
		// mask maps 65536 back to 0.
		if (a == 0) {
			result = 65537 - b;
		}
		else if (b == 0) {
			result = 65537 - a;
		}
		else {
			final int product = a * b;
			final int low = product & 0xFFFF;
			final int high = product >>> 16;
			// The 32-bit product is read unsigned via >>> and &. For 2 × 32769 = 65538, low 2
			// minus high 1 gives 1.
			result = low - high + ((low < high) ? 1 : 0);
		}
		return result & 0xFFFF;
	}

    //由 16 字节密钥扩展出 52 个 16 位子密钥
	private int[] expandKey(byte[] key) {
		final int[] subkeys = new int[52];
		// Short keys are copied to the end, so zeros fill the front.
		if (key.length < 16) {
			final byte[] padded = new byte[16];
			System.arraycopy(key, 0, padded, padded.length - key.length, key.length);
			key = padded;
		}
		for (int i = 0; i < 8; ++i) {
			subkeys[i] = this.readUnsignedShort(key, i << 1);
		}
		// Each new word is the low 7 bits of one earlier word followed by the high 9 bits of the
		// next; the branches wrap within the previous group of eight, making each group that
		// group's 128 bits rotated left 25.
		for (int i = 8; i < 52; ++i) {
			if ((i & 0x7) < 6) {
				subkeys[i] = (((subkeys[i - 7] & 0x7F) << 9 | subkeys[i - 6] >> 7) & 0xFFFF);
			}
			else if ((i & 0x7) == 0x6) {
				subkeys[i] = (((subkeys[i - 7] & 0x7F) << 9 | subkeys[i - 14] >> 7) & 0xFFFF);
			}
			else {
				subkeys[i] = (((subkeys[i - 15] & 0x7F) << 9 | subkeys[i - 14] >> 7) & 0xFFFF);
			}
		}
		return subkeys;
	}

    //计算模 65537 的乘法逆元，用于生成解密子密钥
	private int modInverse(int x) {
		// 0 (meaning 65536, its own inverse) and 1 return unchanged.
		if (x < 2) {
			return x;
		}
		int t1 = 65537 / x;
		int y = 65537 % x;
		int t0 = 1;
		while (y != 1) {
			final int q = x / y;
			x %= y;
			t0 = (t0 + t1 * q & 0xFFFF);
			if (x == 1) {
				return t0;
			}
			final int q2 = y / x;
			y %= x;
			t1 = (t1 + t0 * q2 & 0xFFFF);
		}
		// (1 - t1) masked; for x = 2, t1 = 32768 gives 32769, and 2 × 32769 = 65538 ≡ 1.
		return 1 - t1 & 0xFFFF;
	}

    //填充到 blockSize 的整数倍，每个填充字节的值为填充长度
	private byte[] padToBlock(final byte[] data, final int blockSize) {
		final int length = data.length;
		// At least one byte is always added: 5 bytes with block 8 get three 3s, and a 16-byte key
		// gets sixteen 16s.
		final int padLength = blockSize - length % blockSize;
		final byte[] padded = new byte[length + padLength];
		System.arraycopy(data, 0, padded, 0, length);
		for (int i = length; i < padded.length; ++i) {
			padded[i] = (byte)padLength;
		}
		return padded;
	}

    /**
     * 按 8 字节分组解密数据
     * @param keyBytes 密钥byte[]
     * @param data 编码数据byte[]
     * @param processMode 未使用
     * @return byte[]
     */
	private byte[] processBlocks(final byte[] keyBytes, final byte[] data, final boolean processMode) {
        byte[] paddedKey = padToBlock(keyBytes, 16);
        byte[] blocks = data.length % 8 == 0 ? data : padToBlock(data, 8);
		final int blockCount = blocks.length / 8;
		final byte[] result = new byte[blocks.length];
		final byte[] blockKey = new byte[16];
		System.arraycopy(paddedKey, 0, blockKey, 0, 16);
		final int[] encryptKeys = expandKey(blockKey);
		// Filled from the end: multiplicative keys are inverted, additive keys negated, and the
		// two additive keys swapped in every group except the first and last.
		final int[] decryptKeys = new int[52];
		int index = 52;
		int next = 0;
		final int firstInv = this.modInverse(encryptKeys[next++]);
		final int firstNeg1 = (0 - encryptKeys[next++] & 0xFFFF);
		final int firstNeg2 = (0 - encryptKeys[next++] & 0xFFFF);
		decryptKeys[--index] = this.modInverse(encryptKeys[next++]);
		decryptKeys[--index] = firstNeg2;
		decryptKeys[--index] = firstNeg1;
		decryptKeys[--index] = firstInv;
		for (int j = 1; j < 8; ++j) {
			final int mixKey = encryptKeys[next++];
			decryptKeys[--index] = encryptKeys[next++];
			decryptKeys[--index] = mixKey;
			final int inv = this.modInverse(encryptKeys[next++]);
			final int neg1 = (0 - encryptKeys[next++] & 0xFFFF);
			final int neg2 = (0 - encryptKeys[next++] & 0xFFFF);
			decryptKeys[--index] = this.modInverse(encryptKeys[next++]);
			decryptKeys[--index] = neg1;
			decryptKeys[--index] = neg2;
			decryptKeys[--index] = inv;
		}
		final int lastMixKey = encryptKeys[next++];
		decryptKeys[--index] = encryptKeys[next++];
		decryptKeys[--index] = lastMixKey;
		final int lastInv = this.modInverse(encryptKeys[next++]);
		final int lastNeg1 = (0 - encryptKeys[next++] & 0xFFFF);
		final int lastNeg2 = (0 - encryptKeys[next++] & 0xFFFF);
		decryptKeys[--index] = this.modInverse(encryptKeys[next++]);
		decryptKeys[--index] = lastNeg2;
		decryptKeys[--index] = lastNeg1;
		decryptKeys[--index] = lastInv;
		for (int i = 0; i < blockCount; ++i) {
			final byte[] in = new byte[8];
			System.arraycopy(blocks, i << 3, in, 0, 8);
			final byte[] out = new byte[8];
			int keyIndex = 0;
			int x1 = this.readUnsignedShort(in, 0);
			int x2 = this.readUnsignedShort(in, 2);
			int x3 = this.readUnsignedShort(in, 4);
			int x4 = this.readUnsignedShort(in, 6);
			for (int round = 0; round < 8; ++round) {
				final int y1 = this.mulMod65537(x1, decryptKeys[keyIndex++]);
				final int y2 = (x2 + decryptKeys[keyIndex++]) & 0xFFFF;
				final int y3 = (x3 + decryptKeys[keyIndex++]) & 0xFFFF;
				final int y4 = this.mulMod65537(x4, decryptKeys[keyIndex++]);
				final int mixIn1 = y1 ^ y3;
				final int mixIn2 = y4 ^ y2;
				final int mixOut1 = this.mulMod65537(mixIn1, decryptKeys[keyIndex++]);
				final int mixOut2 = this.mulMod65537((mixIn2 + mixOut1) & 0xFFFF, decryptKeys[keyIndex++]);
				final int mixSum = (mixOut1 + mixOut2) & 0xFFFF;
				x1 = (y1 ^ mixOut2);
				x4 = (y4 ^ mixSum);
				x2 = (mixOut2 ^ y3);
				x3 = (mixSum ^ y2);
			}
			// x3 is read before x2 to undo the last round's swap; the additions rely on
			// writeUnsignedShort to drop carries.
			this.writeUnsignedShort(this.mulMod65537(x1, decryptKeys[keyIndex++]), out, 0);
			this.writeUnsignedShort((x3 + decryptKeys[keyIndex++]), out, 2);
			this.writeUnsignedShort((x2 + decryptKeys[keyIndex++]), out, 4);
			this.writeUnsignedShort(this.mulMod65537(x4, decryptKeys[keyIndex]), out, 6);
			System.arraycopy(out, 0, result, i << 3, 8);
		}
		return result;
	}

    //十六进制文本转字节数组
	private static byte[] hexToBytes(byte[] hex) {
		if (hex.length % 2 != 0) {
			throw new IllegalArgumentException("Length Not Double Num");
		}
		final byte[] bytes = new byte[hex.length / 2];
		for (int i = 0; i < hex.length; i += 2) {
			final String digits = new String(hex, i, 2);
			// Each digit pair is parsed base 16, so "ff" gives 255, stored as byte -1; non-hex
			// digits throw.
			bytes[i / 2] = (byte)Integer.parseInt(digits, 16);
		}
		return bytes;
	}
}

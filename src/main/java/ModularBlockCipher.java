public final class ModularBlockCipher {
	public byte[] key;

    //解密十六进制字符串，并去掉末尾 6 个字符；出错时返回空字符串
    public final String decryptHexString(final String s) {
        String string = "";
        try {
            String decoded = new String(processBlocks(key, hexToBytes(s.getBytes()), false));
            return decoded.substring(0, decoded.length() - 6);
        }
        catch (Exception obj) {
            obj.printStackTrace();
        }
        return string;
    }

	private int readUnsignedShort(final byte[] array, final int n) {
		return ((array[n] << 8) & 0xFF00) + (array[n + 1] & 0xFF);
	}

	private void writeUnsignedShort(final int n, final byte[] array, final int n2) {
		array[n2] = (byte)(n >>> 8);
		array[n2 + 1] = (byte)n;
	}

    //模 65537 乘法，0 视为 65536
	private int mulMod65537(final int n, final int n2) {
		int n3;
		if (n == 0) {
			n3 = 65537 - n2;
		}
		else if (n2 == 0) {
			n3 = 65537 - n;
		}
		else {
			final int n4 = n * n2;
			final int n5 = n4 & 0xFFFF;
			final int n6 = n4 >>> 16;
			n3 = n5 - n6 + ((n5 < n6) ? 1 : 0);
		}
		return n3 & 0xFFFF;
	}

    //由 16 字节密钥扩展出 52 个 16 位子密钥
	private int[] expandKey(byte[] key) {
		final int[] array = new int[52];
		if (key.length < 16) {
			final byte[] array2 = new byte[16];
			System.arraycopy(key, 0, array2, array2.length - key.length, key.length);
			key = array2;
		}
		for (int i = 0; i < 8; ++i) {
			array[i] = this.readUnsignedShort(key, i << 1);
		}
		for (int i = 8; i < 52; ++i) {
			if ((i & 0x7) < 6) {
				array[i] = (((array[i - 7] & 0x7F) << 9 | array[i - 6] >> 7) & 0xFFFF);
			}
			else if ((i & 0x7) == 0x6) {
				array[i] = (((array[i - 7] & 0x7F) << 9 | array[i - 14] >> 7) & 0xFFFF);
			}
			else {
				array[i] = (((array[i - 15] & 0x7F) << 9 | array[i - 14] >> 7) & 0xFFFF);
			}
		}
		return array;
	}

    //计算模 65537 的乘法逆元，用于生成解密子密钥
	private int modInverse(int n) {
		if (n < 2) {
			return n;
		}
		int i = 65537 / n;
		int n2 = 65537 % n;
		int n3 = 1;
		while (n2 != 1) {
			final int n4 = n / n2;
			n %= n2;
			n3 = (n3 + i * n4 & 0xFFFF);
			if (n == 1) {
				return n3;
			}
			final int n5 = n2 / n;
			n2 %= n;
			i = (i + n3 * n5 & 0xFFFF);
		}
		return 1 - i & 0xFFFF;
	}

    //填充到 n 的整数倍，每个填充字节的值为填充长度
	private byte[] padToBlock(final byte[] array, final int n) {
		final int length = array.length;
		final int n2 = n - length % n;
		final byte[] array2 = new byte[length + n2];
		System.arraycopy(array, 0, array2, 0, length);
		for (int i = length; i < array2.length; ++i) {
			array2[i] = (byte)n2;
		}
		return array2;
	}

    /**
     * 按 8 字节分组解密数据
     * @param input 密钥byte[]
     * @param block 编码数据byte[]
     * @param processMode 未使用
     * @return byte[]
     */
	private byte[] processBlocks(final byte[] input, final byte[] block, final boolean processMode) {
        byte[] m_key = padToBlock(input, 16);
        byte[] m_block = block.length % 8 == 0 ? block : padToBlock(block, 8);
		final int n = m_block.length / 8;
		final byte[] array3 = new byte[m_block.length];
		for (int i = 0; i < n; ++i) {
			final byte[] output = new byte[16];
			final byte[] input2 = new byte[8];
			System.arraycopy(m_key, 0, output, 0, 16);
			System.arraycopy(m_block, i << 3, input2, 0, 8);
			final byte[] c = new byte[8];
			int n3 = 0;
			final int[] array5;
			if (n3 == 0) {
				final int[] expandKey = expandKey(output);
				final int[] array4 = new int[52];
				int index = 52;
				int i2 = 0;
				final int firstInv = this.modInverse(expandKey[i2++]);
				final int firstNeg1 = (0 - expandKey[i2++] & 0xFFFF);
				final int firstNeg2 = (0 - expandKey[i2++] & 0xFFFF);
				array4[--index] = this.modInverse(expandKey[i2++]);
				array4[--index] = firstNeg2;
				array4[--index] = firstNeg1;
				array4[--index] = firstInv;
				for (int j = 1; j < 8; ++j) {
					final int n4 = expandKey[i2++];
					array4[--index] = expandKey[i2++];
					array4[--index] = n4;
					final int inv = this.modInverse(expandKey[i2++]);
					final int neg1 = (0 - expandKey[i2++] & 0xFFFF);
					final int neg2 = (0 - expandKey[i2++] & 0xFFFF);
					array4[--index] = this.modInverse(expandKey[i2++]);
					array4[--index] = neg1;
					array4[--index] = neg2;
					array4[--index] = inv;
				}
				final int n5 = expandKey[i2++];
				array4[--index] = expandKey[i2++];
				array4[--index] = n5;
				final int lastInv = this.modInverse(expandKey[i2++]);
				final int lastNeg1 = (0 - expandKey[i2++] & 0xFFFF);
				final int lastNeg2 = (0 - expandKey[i2++] & 0xFFFF);
				array4[--index] = this.modInverse(expandKey[i2++]);
				array4[--index] = lastNeg2;
				array4[--index] = lastNeg1;
				array4[--index] = lastInv;
				array5 = array4;
			}
			else {
				array5 = expandKey(output);
			}
			final byte[] array6 = c;
			final byte[] array7 = input2;
			final int[] array8 = array5;
			int n7 = 0;
			int n8 = this.readUnsignedShort(array7, n3);
			int n9 = this.readUnsignedShort(array7, n3 + 2);
			int n10 = this.readUnsignedShort(array7, n3 + 4);
			int n11 = this.readUnsignedShort(array7, n3 + 6);
			for (int l = 0; l < 8; ++l) {
				final int mulMod65537 = this.mulMod65537(n8, array8[n7++]);
				final int n12 = (n9 + array8[n7++]) & 0xFFFF;
				final int n13 = (n10 + array8[n7++]) & 0xFFFF;
				final int mulMod65538 = this.mulMod65537(n11, array8[n7++]);
				final int n14 = mulMod65537 ^ n13;
				final int n15 = mulMod65538 ^ n12;
				final int mulMod65539 = this.mulMod65537(n14, array8[n7++]);
				final int mulMod65540 = this.mulMod65537((n15 + mulMod65539) & 0xFFFF, array8[n7++]);
				final int n16 = (mulMod65539 + mulMod65540) & 0xFFFF;
				n8 = (mulMod65537 ^ mulMod65540);
				n11 = (mulMod65538 ^ n16);
				n9 = (mulMod65540 ^ n13);
				n10 = (n16 ^ n12);
			}
			this.writeUnsignedShort(this.mulMod65537(n8, array8[n7++]), array6, n3);
			this.writeUnsignedShort((n10 + array8[n7++]), array6, n3 + 2);
			this.writeUnsignedShort((n9 + array8[n7++]), array6, n3 + 4);
			this.writeUnsignedShort(this.mulMod65537(n11, array8[n7]), array6, n3 + 6);
			System.arraycopy(c, 0, array3, i << 3, 8);
		}
		return array3;
	}

    //十六进制文本转字节数组
	private static byte[] hexToBytes(byte[] array) {
		if (array.length % 2 != 0) {
			throw new IllegalArgumentException("Length Not Double Num");
		}
		final byte[] array2 = new byte[array.length / 2];
		for (int i = 0; i < array.length; i += 2) {
			final String s = new String(array, i, 2);
			array2[i / 2] = (byte)Integer.parseInt(s, 16);
		}
		return array2;
	}
}

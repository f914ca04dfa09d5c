/*
 * Checks two cipher helpers against fixed inputs: DataCache encryption printed as lowercase hex,
 * and ModularBlockCipher decryption of text that BouncyCastle's IDEA engine encrypted block by
 * block with a 16-byte key. IDEA works on 8-byte blocks, so each count of hex digits here is twice
 * a byte count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CipherTest {
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void dataCacheEncryptsWholeChainedBlocksToHex() {
        // The same passphrase and text must give the same hex every time, so the output holds no
        // random part.
        String hex = new DataCache("secret").toHex(new DataCache("secret").encrypt(null, "sixteen chars!!!same8bytsame8byt"));
        assertEquals(hex, new DataCache("secret").toHex(new DataCache("secret").encrypt(null, "sixteen chars!!!same8bytsame8byt")));
        assertEquals(hex.toLowerCase(), hex);
        assertNotEquals(hex, new DataCache("other").toHex(new DataCache("other").encrypt(null, "sixteen chars!!!same8bytsame8byt")));
        // Two equal plaintext blocks give different cipher blocks.
        assertEquals(64, hex.length());
        assertNotEquals(hex.substring(32, 48), hex.substring(48, 64));
        // A short text is zero-padded to one block.
        assertEquals(16, new DataCache("secret").toHex(new DataCache("secret").encrypt(null, "abc")).length());
    }

    @Test
    public void modularBlockCipherDecryptsIdeaWholeBlocks() {
        byte[] plain = "The score: 3-1, see you!".getBytes();
        IDEAEngine engine = new IDEAEngine();
        engine.init(true, new KeyParameter(KEY));
        byte[] cipher = new byte[plain.length];
        // The 24-byte text is exactly three blocks, so each processBlock call encrypts one 8-byte
        // block with no padding.
        for(int block = 0; block < plain.length; block += 8) {
            engine.processBlock(plain, block, cipher, block);
        }

        ModularBlockCipher decrypter = new ModularBlockCipher();
        decrypter.key = KEY;
        // The expected plaintext is the first 18 of the 24 characters; an odd-length hex string
        // gives an empty result.
        assertEquals("The score: 3-1, se", decrypter.decryptHexString(Hex.toHexString(cipher)));
        assertEquals("", decrypter.decryptHexString("abc"));
    }
}

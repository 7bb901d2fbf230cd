/*
 * Round-trips the security utilities on files in a JUnit temporary directory. AES128keyGen writes
 * a 16-byte key, and PasswordEncryptor encrypts and decrypts a password with it from paths or
 * streams. AESdata and AES128data encrypt bytes and files in ECB or CBC mode, writing name_encrypt
 * and name_encrypt_decrypt next to the input. A DSA key made by keytool is exported, used to sign
 * a file, and checked against its certificate.
 */
package com.ericsson.bigdata.common.security;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityToolsTest
{
    @TempDir
    Path dir;

    /**
     * Writes content into the temporary directory and returns the full path as a string, the form
     * the tools accept.
     */
    String write(String name, String content) throws Exception
    {
        return Files.write(dir.resolve(name), content.getBytes()).toString();
    }

    static byte[] read(String file) throws Exception
    {
        return Files.readAllBytes(Path.of(file));
    }

    @Test
    void keyFileAndPassword() throws Exception
    {
        String key = dir.resolve("AES128keyFile").toString();
        String pw = dir.resolve("pw").toString();
        AES128keyGen.main(new String[] {key});
        // The key file holds exactly 16 bytes, a 128-bit AES key.
        assertEquals(16, read(key).length);
        new PasswordEncryptor(key).encrypt(pw, "s3cret");
        assertEquals("s3cret", new PasswordEncryptor(key).decrypt(pw));
        // key and password as streams, as serverConfigAggregator reads them
        assertEquals("s3cret", new PasswordEncryptor(new FileInputStream(key)).decrypt(new FileInputStream(pw), 100));

        // a 3-byte key is padded with the digits of the byte positions 3..15
        new PasswordEncryptor(write("short", "abc")).encrypt(pw, "s3cret");
        // Position 3 takes digit 3 and so on, wrapping from 9 to 0 at position 10, so "abc" pads
        // out to this key.
        assertEquals("s3cret", new PasswordEncryptor(write("full", "abc3456789012345")).decrypt(pw));
        // A key differing in one byte makes decryption throw a GeneralSecurityException; no wrong
        // password comes back.
        assertThrows(GeneralSecurityException.class, () -> new PasswordEncryptor(write("wrong", "abd")).decrypt(pw));
    }

    @Test
    void aesData() throws Exception
    {
        // 17 bytes is one byte past a single AES block, so the padding adds a second block.
        byte[] b = "0123456789abcdef+".getBytes();
        byte[] ecb = new AESdata().encrypt(b);
        byte[] cbc = new AESdata(AESdata.AEStype.CBC).encrypt(b);
        // With the built-in key, the two modes give different ciphertext for the same input.
        assertFalse(Arrays.equals(ecb, cbc));
        assertArrayEquals(b, new AESdata(AESdata.AEStype.ECB).decrypt(ecb));
        assertArrayEquals(b, new AESdata(AESdata.AEStype.CBC).decrypt(cbc));

        String key = write("key", "0123456789abcdef");
        String data = write("data", "some data\n");
        for (AESdata.AEStype t : AESdata.AEStype.values()) {
            // Each mode writes data_encrypt. The decrypt writes data_encrypt_decrypt, which must
            // match the original, as must the stream form.
            new AESdata(t, 128, key).encryptFileToFile(data);
            AESdata d = new AESdata(t, 128, key);
            d.decryptFileToFile(data + "_encrypt");
            assertArrayEquals(read(data), read(data + "_encrypt_decrypt"));
            assertArrayEquals(read(data), d.decryptFileToInputStream(data + "_encrypt").readAllBytes());
        }
        // a missing input gives the code's own error and leaves no output file
        assertTrue(assertThrows(Exception.class, () -> new AESdata(key).encryptFileToFile(data + "X")).getMessage().startsWith("File not found"));
        assertFalse(Files.exists(dir.resolve("dataX_encrypt")));
        // the last file is ECB with the key file; the built-in key fails on it
        assertArrayEquals(read(data), new AESdata(key).decrypt(read(data + "_encrypt")));
        AESdata wrong = new AESdata();
        // A failed decrypt returns null and keeps the exception text for getLastErrorMsg.
        assertNull(wrong.decrypt(read(data + "_encrypt")));
        assertTrue(wrong.getLastErrorMsg().contains("BadPadding"));
    }

    @Test
    void aes128Data() throws Exception
    {
        byte[] b = "0123456789abcdef+".getBytes();
        byte[] ecb = new AES128data().encrypt(b);
        byte[] cbc = new AES128data(AES128data.AEStype.CBC).encrypt(b);
        assertFalse(Arrays.equals(ecb, cbc));
        assertArrayEquals(b, new AES128data(AES128data.AEStype.ECB).decrypt(ecb));
        assertArrayEquals(b, new AES128data(AES128data.AEStype.CBC).decrypt(cbc));

        String key = write("key", "0123456789abcdef");
        String data = write("data", "some data\n");
        // Unlike PasswordEncryptor, AES128data rejects a 10-byte key file in its constructor.
        assertThrows(Exception.class, () -> new AES128data(write("short", "0123456789")));
        new AES128data(key).encryptFileToFile(data);
        AES128data d = new AES128data(key);
        d.decryptFileToFile(data + "_encrypt");
        assertArrayEquals(read(data), read(data + "_encrypt_decrypt"));
        assertArrayEquals(read(data), d.decryptFileToInputStream(data + "_encrypt").readAllBytes());
        // The built-in key gives null on a file encrypted with the key file.
        assertNull(new AES128data().decrypt(read(data + "_encrypt")));
        assertTrue(assertThrows(Exception.class, () -> new AES128data(key).encryptFileToFile(data + "X")).getMessage().startsWith("File not found"));
        // The failed encryption leaves no output file behind.
        assertFalse(Files.exists(dir.resolve("dataX_encrypt")));
    }

    @Test
    void exportSignVerify() throws Exception
    {
        String ks = dir.resolve("signer.p12").toString();
        String key = dir.resolve("signer.key").toString();
        // SHA1withDSA takes DSA keys of up to 1024 bits
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "DSA",
            "-keysize", "1024", "-alias", "signer", "-dname", "CN=signer", "-keystore", ks, "-storepass", "changeit").inheritIO().start();
        assertEquals(0, p.waitFor());
        // Copies the signer's private key from the key store into its own file, where
        // CreateSignature reads it.
        assertTrue(ExportPrivateKey.createPrivateKeyFileFromKeyStore(ks, "changeit", "signer", key));
        String data = write("data", "signed text\n");
        // The signature is written to the data path plus .sig, which is read back below.
        assertTrue(CreateSignature.createSignature(key, data));

        // The certificate's encoded form carries the public key used to verify.
        byte[] cert = KeyStore.getInstance(new File(ks), "changeit".toCharArray()).getCertificate("signer").getEncoded();
        VerifySignature vs = new VerifySignature();
        assertTrue(vs.verifySignatureByCertificate(new ByteArrayInputStream(cert), new FileInputStream(data + ".sig"), new FileInputStream(data)));
        // Changing one character of the data makes the check fail.
        assertFalse(vs.verifySignatureByCertificate(new ByteArrayInputStream(cert), new FileInputStream(data + ".sig"),
            new ByteArrayInputStream("signed text!\n".getBytes())));
        // no bundled certificate and no signed jar here: both checks refuse
        assertFalse(vs.verifySignatureByCertificate(data + ".sig", data));
        assertFalse(vs.isMyJarSigned());
    }
}

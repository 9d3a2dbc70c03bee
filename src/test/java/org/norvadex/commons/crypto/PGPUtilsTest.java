/*
 * Round-trips a message through PGPUtils.decrypt with a key made for the run: the right passphrase
 * must give back the exact bytes and a wrong one must give a PGPException. The message is
 * ZIP-compressed and carries an integrity packet, so both the compressed branch and the integrity
 * check run.
 */
package org.norvadex.commons.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.junit.jupiter.api.Test;

class PGPUtilsTest {

    @Test
    void decryptsForTheMatchingKeyAndPassphraseOnly() throws Exception {
        // A key pair made for this run and a plain message, compressed and encrypted for it
        var generator = new RSAKeyPairGenerator();
        // Public exponent F4 (65537), a 2048-bit modulus, and certainty 12 for the prime tests.
        generator.init(new RSAKeyGenerationParameters(RSAKeyGenParameterSpec.F4, new SecureRandom(), 2048, 12));
        var pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        // The secret key is stored AES-256-encrypted under the passphrase "right", and its
        // encoding is what decrypt reads as the key ring.
        var secretKey = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, pair, "test", null, null,
                new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).build("right".toCharArray()));

        // setWithIntegrityPacket(true) makes isIntegrityProtected true on the receiving side, so
        // decrypt's verify call runs.
        var encryptor = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256)
                .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
        // Encrypting for this key's public half puts its key ID in the session, which is how
        // decrypt finds the secret key.
        encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(pair.getPublicKey()));
        var message = "a plain message, not a licence".getBytes(StandardCharsets.UTF_8);
        var encrypted = new ByteArrayOutputStream();
        // Resources close in reverse order (literal, then compressed, then encrypted), each
        // finishing its packet, so encrypted holds a complete message only after the block ends.
        try (OutputStream out = encryptor.open(encrypted, new byte[1024]);
             OutputStream compressed = new PGPCompressedDataGenerator(PGPCompressedData.ZIP).open(out);
             OutputStream literal = new PGPLiteralDataGenerator().open(compressed, PGPLiteralData.BINARY, "m",
                     message.length, new Date())) {
            literal.write(message);
        }

        var decrypted = new ByteArrayOutputStream();
        PGPUtils.decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted,
                new ByteArrayInputStream(secretKey.getEncoded()), "right".toCharArray());
        assertArrayEquals(message, decrypted.toByteArray());

        // A fresh stream is needed because the first call consumed the encrypted bytes; the wrong
        // passphrase fails while unlocking the key.
        assertThrows(PGPException.class, () -> PGPUtils.decrypt(new ByteArrayInputStream(encrypted.toByteArray()),
                new ByteArrayOutputStream(), new ByteArrayInputStream(secretKey.getEncoded()),
                "wrong".toCharArray()));
    }

}

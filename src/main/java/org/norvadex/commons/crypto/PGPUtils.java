/*
 * Decrypts an OpenPGP message meant for one of the keys in a secret key ring and copies its
 * content to a caller's stream. decrypt finds the encrypted-data list and picks the first session
 * whose key ID is in the ring. It unlocks that key with the passphrase, unwraps one optional
 * compression layer, pipes out the literal data and then runs the integrity check. Every failure
 * surfaces as PGPException or IOException, and once a key matches no other key is tried.
 */
package org.norvadex.commons.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.util.io.Streams;

/**
 * OpenPGP helpers, on Bouncy Castle's lightweight API.
 */
public final class PGPUtils {

    /**
     * Only static helpers, so no instances.
     */
    private PGPUtils() {
    }

    /**
     * Decrypts an OpenPGP message (armoured or binary) with the secret key that it was encrypted for and
     * writes its literal data to out.
     * @throws PGPException if the message holds no encrypted data, no key in the ring matches it or the
     * passphrase is wrong
     */
    public static void decrypt(InputStream encrypted, OutputStream out, InputStream secretKey, char[] passphrase)
            throws IOException, PGPException {
        // getDecoderStream detects ASCII armour and strips it, so armoured and binary input take
        // the same path.
        var factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(encrypted));
        var object = factory.nextObject();
        // A marker packet may come before the encrypted data
        if (!(object instanceof PGPEncryptedDataList)) {
            // Only one extra object is read, so a message whose list is neither first nor second
            // fails below.
            object = factory.nextObject();
        }
        if (!(object instanceof PGPEncryptedDataList)) {
            throw new PGPException("No encrypted data found");
        }
        var keys = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(secretKey),
                new BcKeyFingerprintCalculator());

        // Sessions are tried in list order; sessions that are not public-key ones and keys absent
        // from the ring are skipped.
        for (PGPEncryptedData data : (PGPEncryptedDataList) object) {
            if (!(data instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            var encryptedData = (PGPPublicKeyEncryptedData) data;
            PGPSecretKey key = keys.getSecretKey(encryptedData.getKeyID());
            if (key == null) {
                continue;
            }
            // A wrong passphrase throws PGPException here, before anything is written to out.
            var privateKey = key.extractPrivateKey(
                    new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase));
            var message = new BcPGPObjectFactory(
                    encryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey))).nextObject();
            if (message instanceof PGPCompressedData) {
                message = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
            }
            if (!(message instanceof PGPLiteralData)) {
                throw new PGPException("The message holds no literal data");
            }
            Streams.pipeAll(((PGPLiteralData) message).getInputStream(), out);
            // verify reads the integrity packet at the end of the stream, so it runs only after
            // the content has been piped, and out already holds that content if this throws.
            if (encryptedData.isIntegrityProtected() && !encryptedData.verify()) {
                throw new PGPException("The message failed its integrity check");
            }
            return;
        }
        throw new PGPException("No secret key found for the message");
    }

}

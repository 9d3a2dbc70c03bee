/*
 * Reads license data from a zip archive given as a Spring resource, which holds a PGP-encrypted
 * license entry, a private key entry and a public key entry. decryptLicense decrypts the license
 * with the private key and maps the resulting JSON to a License. readPublicKey returns the raw
 * bytes of the public key entry. The @Required setters supply the archive and the entry names
 * before either method runs, and each call opens the archive again.
 */
package org.norvadex.commons.entitlements.manager;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.norvadex.commons.crypto.PGPUtils;
import org.norvadex.commons.entitlements.model.License;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;

public abstract class AbstractLicenseLoader {

    protected Resource licenseFile;
    protected String licenseName;
    protected String privateKeyName;
    protected String privateKeyResolver;
    protected ObjectMapper objectMapper = new ObjectMapper();
    protected String publicKeyName;

    public AbstractLicenseLoader() {
        // Registers every Jackson module found on the classpath, so License fields that need those
        // modules can be deserialized.
        objectMapper.findAndRegisterModules();
    }

    @Required
    public void setLicenseFile(Resource licenseFile) {
        this.licenseFile = licenseFile;
    }

    @Required
    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    @Required
    public void setPrivateKeyName(String privateKeyName) {
        this.privateKeyName = privateKeyName;
    }

    @Required
    public void setPrivateKeyResolver(String privateKeyResolver) {
        this.privateKeyResolver = privateKeyResolver;
    }

    @Required
    public void setPublicKeyName(String publicKeyName) {
        this.publicKeyName = publicKeyName;
    }

    protected License decryptLicense() throws Exception {
        // getFile needs the resource to be backed by a file on the file system; for a resource
        // packed inside a jar it throws.
        try (
            ZipFile zip = new ZipFile(licenseFile.getFile())
        ) {
            ZipEntry privateKeyEntry = zip.getEntry(privateKeyName);
            ZipEntry encryptedLicenseEntry = zip.getEntry(licenseName);
            ByteArrayOutputStream decryptedLicense = new ByteArrayOutputStream();

            try (
                InputStream encryptedLicenseInputStream = zip.getInputStream(encryptedLicenseEntry);
                InputStream privateKeyInputStream = zip.getInputStream(privateKeyEntry)
            ) {
                // Decrypted bytes go into an in-memory buffer first, then are parsed as a whole.
                PGPUtils.decrypt(
                        encryptedLicenseInputStream,
                        decryptedLicense,
                        privateKeyInputStream,
                        new String(Base64.getDecoder().decode(privateKeyResolver)).toCharArray()
                );

                return objectMapper.readValue(decryptedLicense.toByteArray(), License.class);
            }
        }
    }

    protected byte[] readPublicKey() throws IOException {
        try (
            ZipFile zip = new ZipFile(licenseFile.getFile())
        ) {
            ZipEntry publicKeyEntry = zip.getEntry(publicKeyName);

            try (
                    InputStream ins = zip.getInputStream(publicKeyEntry)
            ) {
                // The whole entry is read into memory and copied out before the archive closes.
                return IOUtils.toByteArray(ins);
            }
        }
    }

}

/*
 * Exercises DefaultEntitlementValidatorImpl from its own package, which lets tests set its license
 * field directly and skip loading. withArchive points a validator at a zip of plain-text entries,
 * or at no file at all. license builds a fixed license, and validator pairs one with a canned
 * usage provider. Together they cover load failures, JSON binding, expiry, limit checks, the
 * description text and reloading on LicenseUpdatedEvent.
 */
package org.norvadex.commons.entitlements.validator.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.norvadex.commons.entitlements.model.EntitlementType.ITEM;
import static org.norvadex.commons.entitlements.model.EntitlementType.SERVER;
import static org.norvadex.commons.entitlements.model.EntitlementType.SITE;
import static org.norvadex.commons.entitlements.model.EntitlementType.USER;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norvadex.commons.entitlements.exception.EntitlementExceededException;
import org.norvadex.commons.entitlements.exception.ExpiredLicenseException;
import org.norvadex.commons.entitlements.exception.InvalidLicenseException;
import org.norvadex.commons.entitlements.exception.UnsupportedEntitlementException;
import org.norvadex.commons.entitlements.manager.AbstractLicenseAware;
import org.norvadex.commons.entitlements.manager.LicenseUpdatedEvent;
import org.norvadex.commons.entitlements.model.Entitlement;
import org.norvadex.commons.entitlements.model.EntitlementType;
import org.norvadex.commons.entitlements.model.Environment;
import org.norvadex.commons.entitlements.model.License;
import org.norvadex.commons.entitlements.model.LicenseType;
import org.norvadex.commons.entitlements.model.Module;
import org.norvadex.commons.entitlements.usage.EntitlementUsageProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.FileSystemResource;

class DefaultEntitlementValidatorImplTest {

    /**
     * Read once per class load, so every test measures from the same moment; YESTERDAY is exactly
     * 24 hours earlier.
     */
    private static final Instant TODAY = Instant.now();
    private static final Instant YESTERDAY = TODAY.minus(1, ChronoUnit.DAYS);

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** An archive whose three entries hold no PGP data */
    private <T extends DefaultEntitlementValidatorImpl> T withArchive(T validator, String file, String passphrase)
            throws IOException {
        var archive = dir.resolve(file);
        // A name starting with "missing" writes nothing, so the resource points at a file that
        // does not exist.
        if (!file.startsWith("missing")) {
            try (var zip = new ZipOutputStream(Files.newOutputStream(archive))) {
                // Three entries with the names set below, holding text that is not PGP data, so
                // any decryption of them fails.
                for (var name : List.of("license", "private", "public")) {
                    zip.putNextEntry(new ZipEntry(name));
                    zip.write(("not PGP data: " + name).getBytes());
                }
            }
        }
        validator.setLicenseFile(new FileSystemResource(archive));
        validator.setLicenseName("license");
        validator.setPrivateKeyName("private");
        validator.setPublicKeyName("public");
        // The passphrase text goes into privateKeyResolver, the same property that Example fills
        // from its Base64 argument.
        validator.setPrivateKeyResolver(passphrase);
        return validator;
    }

    /**
     * STUDIO gets 10 users and unlimited sites, while ENGINE gets only the same 10-user entry;
     * other fields keep their defaults, and Map.of makes the map immutable.
     */
    private static License license(Instant end, boolean readOnlyEnabled) {
        var users = new Entitlement();
        users.setType(USER);
        users.setValue(10);
        var sites = new Entitlement();
        sites.setType(SITE);
        sites.setValue(-1);
        var license = new License();
        license.setLicenseType(LicenseType.STANDARD);
        license.setContractEndDate(end);
        license.setReadOnlyEnabled(readOnlyEnabled);
        license.setEntitlements(Map.of(Module.STUDIO, List.of(users, sites), Module.ENGINE, List.of(users)));
        return license;
    }

    /** A validator holding the given license, and a provider that reports the given usage of its module */
    private static DefaultEntitlementValidatorImpl validator(License license, Module module,
                                                             Map<EntitlementType, Integer> usage) {
        // No init call and no archive: the license is assigned straight into the field, so only
        // the validation logic runs.
        var validator = new DefaultEntitlementValidatorImpl();
        validator.license = license;
        validator.setProvider(new EntitlementUsageProvider() {
            public Module getModule() {
                return module;
            }

            public Collection<EntitlementType> getSupportedEntitlements() {
                return usage.keySet();
            }

            public int getEntitlementUsage(EntitlementType type) {
                return usage.get(type);
            }
        });
        return validator;
    }

    @Test
    void loadingFailuresBecomeInvalidLicense() throws Exception {
        // Well-formed Base64, so the first two failures come from the archive, not the passphrase.
        var passphrase = "c2VjcmV0";
        // A missing file and an archive of plain text both surface as InvalidLicenseException.
        assertThrows(InvalidLicenseException.class,
                () -> withArchive(new DefaultEntitlementValidatorImpl(), "missing.zip", passphrase).init());
        assertThrows(InvalidLicenseException.class,
                () -> withArchive(new DefaultEntitlementValidatorImpl(), "plain.zip", passphrase).init());
        // Space and "!" are outside the Base64 alphabet, and the expected IllegalArgumentException
        // cause ties this failure to the passphrase.
        var notBase64 = withArchive(new DefaultEntitlementValidatorImpl(), "plain.zip", "not base64!");
        var error = assertThrows(InvalidLicenseException.class, notBase64::init);
        assertTrue(error.getCause() instanceof IllegalArgumentException);
    }

    @Test
    void archiveEntriesAndLicenseJsonAreRead() throws Exception {
        // Anonymous subclass in the same package, exposing readPublicKey and objectMapper to the
        // test.
        var loader = withArchive(new DefaultEntitlementValidatorImpl() {
            byte[] publicKey() throws IOException {
                return readPublicKey();
            }

            License read(String json) throws IOException {
                return objectMapper.readValue(json, License.class);
            }
        }, "plain.zip", "c2VjcmV0");
        // The public-key entry comes back byte for byte, without any decryption.
        assertArrayEquals("not PGP data: public".getBytes(), loader.publicKey());

        // Every License property in one JSON object: enums as constant names, dates as ISO-8601
        // strings and entitlements keyed by module name.
        var license = loader.read("{\"id\":7,\"clientId\":9,\"clientName\":\"Client\",\"version\":\"2\","
                + "\"licenseType\":\"STANDARD\",\"environment\":\"PRODUCTION\","
                + "\"contractStartDate\":\"2026-01-01T00:00:00Z\",\"contractEndDate\":\"2027-01-31T00:00:00Z\","
                + "\"readOnlyEnabled\":true,\"entitlements\":{\"STUDIO\":[{\"type\":\"SITE\",\"value\":-1}]}}");
        assertEquals(7, license.getId());
        assertEquals(9, license.getClientId());
        assertEquals(Environment.PRODUCTION, license.getEnvironment());
        assertEquals(Instant.parse("2027-01-31T00:00:00Z"), license.getContractEndDate());
        assertTrue(license.isReadOnlyEnabled());
        var entitlement = license.getEntitlements().get(Module.STUDIO).get(0);
        assertEquals(SITE, entitlement.getType());
        assertEquals(-1, entitlement.getValue());
    }

    @Test
    void licenseExpiresTheDayAfterItsEndDate() throws Exception {
        // An end date of now is still valid, while one a day back throws and the exception reports
        // that end date.
        validator(license(TODAY, false), Module.STUDIO, Map.of()).validateLicense();
        var error = assertThrows(ExpiredLicenseException.class,
                () -> validator(license(YESTERDAY, false), Module.STUDIO, Map.of()).validateLicense());
        assertEquals(YESTERDAY, error.getExpireDate());
    }

    @Test
    void requestsAreCheckedAgainstLimitAndUsage() throws Exception {
        // For USER, usage 8 plus 2 reaches the limit of 10 and passes, while 8 plus 3 is 11 and
        // fails. SITE's -1 allows anything, even at usage 1000. ITEM is not in the license, SERVER
        // is reported by the provider but not licensed for STUDIO, and PROFILE has no entry at
        // all, so all three are unsupported.
        var studio = validator(license(TODAY, true), Module.STUDIO, Map.of(USER, 8, SITE, 1000, SERVER, 0));
        studio.validateEntitlement(USER, 2);
        assertThrows(EntitlementExceededException.class, () -> studio.validateEntitlement(USER, 3));
        studio.validateEntitlement(SITE, 1);
        assertThrows(UnsupportedEntitlementException.class, () -> studio.validateEntitlement(ITEM, 1));
        assertThrows(UnsupportedEntitlementException.class, () -> studio.validateEntitlement(SERVER, 1));
        assertThrows(UnsupportedEntitlementException.class,
                () -> validator(license(TODAY, true), Module.PROFILE, Map.of(USER, 0)).validateEntitlement(USER, 1));
    }

    @Test
    void expiredReadOnlyLicenseRefusesAllButEngine() {
        // With read-only enabled, an expired license refuses STUDIO outright but lets ENGINE
        // through to the limit check, where 8 plus 3 exceeds 10; with read-only disabled, STUDIO
        // also reaches that check.
        var usage = Map.of(USER, 8);
        assertThrows(ExpiredLicenseException.class,
                () -> validator(license(YESTERDAY, true), Module.STUDIO, usage).validateEntitlement(USER, 1));
        assertThrows(EntitlementExceededException.class,
                () -> validator(license(YESTERDAY, true), Module.ENGINE, usage).validateEntitlement(USER, 3));
        assertThrows(EntitlementExceededException.class,
                () -> validator(license(YESTERDAY, false), Module.STUDIO, usage).validateEntitlement(USER, 3));
    }

    @Test
    void descriptionDependsOnDaysLeft() {
        // Forty days out the text names the end date as a UTC yyyy-MM-dd date, ten days out it
        // names the count of days, and an ended license gives a third distinct text.
        var farEnd = TODAY.plus(40, ChronoUnit.DAYS);
        var far = validator(license(farEnd, false), Module.STUDIO, Map.of()).getDescription();
        var near = validator(license(TODAY.plus(10, ChronoUnit.DAYS), false), Module.STUDIO, Map.of())
                .getDescription();
        var ended = validator(license(YESTERDAY, false), Module.STUDIO, Map.of()).getDescription();
        assertTrue(far.contains(LocalDate.ofInstant(farEnd, ZoneOffset.UTC).toString()));
        assertTrue(near.contains("10"));
        assertNotEquals(far, near);
        assertNotEquals(near, ended);
        assertNotEquals(far, ended);
    }

    @Test
    void updateEventReloadsEveryLicenseAwareBean() throws Exception {
        // loads[0] counts the plain license-aware bean's reloads and loads[1] the validator's.
        var loads = new int[2];
        var kept = license(TODAY, false);
        // Built on "missing.zip", so the reload inside super.loadLicense fails.
        var validator = withArchive(new DefaultEntitlementValidatorImpl() {
            @Override
            public void loadLicense() throws InvalidLicenseException {
                loads[1]++;
                super.loadLicense();
            }
        }, "missing.zip", "c2VjcmV0");
        // Set after withArchive, which does not load; refresh must not load either, or loads[1]
        // would end at 2.
        validator.license = kept;
        try (var context = new GenericApplicationContext()) {
            context.registerBean(AbstractLicenseAware.class, () -> new AbstractLicenseAware() {
                @Override
                public void loadLicense() {
                    loads[0]++;
                }
            });
            context.registerBean(DefaultEntitlementValidatorImpl.class, () -> validator);
            context.refresh();
            // One event must reload each license-aware bean exactly once, and the validator's
            // failed reload must neither escape publishEvent nor replace the license it held, as
            // assertSame checks.
            context.publishEvent(new LicenseUpdatedEvent(this));
        }
        assertArrayEquals(new int[] {1, 1}, loads);
        assertSame(kept, validator.license);
    }

}

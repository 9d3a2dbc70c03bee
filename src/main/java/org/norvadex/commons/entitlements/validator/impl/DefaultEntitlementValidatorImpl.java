/*
 * Loads a license through the inherited loader, logs its terms, and checks requested usage
 * increases against per-module entitlement limits. init calls loadLicense, which decrypts the
 * license into the license field, logs it and checks its end date. validateEntitlement reads the
 * module, supported types and current usage from the injected provider, so setProvider must run
 * before it. validateEntitlement, the getters and getDescription all read the license field that
 * loadLicense sets. getDescription builds a display string chosen by how many days remain before
 * the contract end date.
 */
package org.norvadex.commons.entitlements.validator.impl;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.text.StringSubstitutor;
import org.norvadex.commons.entitlements.exception.EntitlementExceededException;
import org.norvadex.commons.entitlements.exception.EntitlementException;
import org.norvadex.commons.entitlements.exception.ExpiredLicenseException;
import org.norvadex.commons.entitlements.exception.InvalidLicenseException;
import org.norvadex.commons.entitlements.exception.UnsupportedEntitlementException;
import org.norvadex.commons.entitlements.manager.AbstractLicenseLoader;
import org.norvadex.commons.entitlements.manager.LicenseAware;
import org.norvadex.commons.entitlements.manager.LicenseManager;
import org.norvadex.commons.entitlements.model.EntitlementType;
import org.norvadex.commons.entitlements.model.License;
import org.norvadex.commons.entitlements.model.LicenseType;
import org.norvadex.commons.entitlements.model.Module;
import org.norvadex.commons.entitlements.usage.EntitlementUsageProvider;
import org.norvadex.commons.entitlements.validator.EntitlementValidator;
import org.slf4j.Logger;

public class DefaultEntitlementValidatorImpl extends AbstractLicenseLoader implements EntitlementValidator,LicenseAware {

    private static final Logger logger = LicenseManager.getLogger();

    /**
     * Holds the decrypted license; it stays null when decryptLicense returns null.
     */
    protected License license;
    /**
     * Source of the module, its supported entitlement types and current usage counts for
     * validateEntitlement.
     */
    protected EntitlementUsageProvider provider;

    public void setProvider(final EntitlementUsageProvider provider) {
        this.provider = provider;
    }

    /**
     * Startup entry point: logs the package version, then loads the license, so any load failure
     * surfaces here as InvalidLicenseException.
     */
    public void init() throws EntitlementException {
        logger.info("Crafter CMS v{} Enterprise Edition", getPackageVersion());
        loadLicense();
    }

    @Override
    public void loadLicense() throws InvalidLicenseException {
        logger.info("Loading license");
        try {
            // A null result skips all logging and validation without raising an error.
            license = decryptLicense();
            if (license != null) {
                // The dates are Instants, so the formatter needs an explicit zone; UTC matches the
                // day truncation used in validateLicense.
                var formatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.of("UTC"));
                logger.info("Product licensed to: {}", license.getClientName());
                logger.info("License valid from {} through {}", formatter.format(license.getContractStartDate()),
                        formatter.format(license.getContractEndDate()));
                logger.info("License for {} environments", license.getEnvironment());
                var modules = license.getEntitlements();
                if (modules != null && !modules.isEmpty()) {
                    logger.info("License entitlements:");
                    modules.forEach((module, entitlements) -> {
                        if (entitlements != null && !entitlements.isEmpty()) {
                            logger.info("{}:", module);
                            entitlements.forEach(entitlement -> {
                                // Negative values are logged as unlimited and zero values are
                                // omitted, so an entitlement with value 0 produces no line.
                                if (entitlement.getValue() < 0) {
                                    logger.info("  {}: UNLIMITED", entitlement.getType());
                                } else if (entitlement.getValue() > 0) {
                                    logger.info("  {}: {}", entitlement.getType(), entitlement.getValue());
                                }
                            });
                        }
                    });
                }
                // An expired license is only warned about here and still loads; enforcement
                // happens on each validateEntitlement call.
                try {
                    validateLicense();
                } catch (ExpiredLicenseException e) {
                    logger.warn("License has expired, some features may be disabled.", e);
                }
            }
        } catch (Exception e) {
            // Any failure, including runtime errors from decrypting or logging, is wrapped so
            // callers see one checked exception.
            logger.error("License found but could not be loaded, unable to start", e);
            throw new InvalidLicenseException("License found but could not be loaded", e);
        }
    }

    /**
     * Only STANDARD licenses can expire. Both sides are truncated to the UTC day, so the license
     * stays valid through its whole end day: an end of 09:00 and a now of 23:00 on that same day
     * both truncate to midnight, isBefore is false, and expiry starts the next day.
     */
    public void validateLicense() throws EntitlementException {
        if (license.getLicenseType() == LicenseType.STANDARD) {
            if (license.getContractEndDate().truncatedTo(ChronoUnit.DAYS).isBefore(Instant.now().truncatedTo(ChronoUnit.DAYS))) {
                throw new ExpiredLicenseException(license.getContractEndDate());
            }
        }
    }

    @Override
    public void validateEntitlement(EntitlementType entitlementType, int newAmount) throws EntitlementException {
        var module = provider.getModule();

        // Unsupported types are rejected before usage is read or the license is checked.
        if (!provider.getSupportedEntitlements().contains(entitlementType)) {
            logger.error("Unsupported entitlement {} for module {}", entitlementType, module);
            throw new UnsupportedEntitlementException(module, entitlementType);
        }

        var currentValue = provider.getEntitlementUsage(entitlementType);

        logger.debug("Validating entitlement {} for module {} with value {}", entitlementType, module, currentValue);

        // On expiry the exception is rethrown only when read-only mode is enabled and the module
        // is not ENGINE; otherwise the check goes on as if the license were current.
        try {
            validateLicense();
        } catch (ExpiredLicenseException e) {
            logger.warn("The current license has already expired");
            if (license.isReadOnlyEnabled() && module != Module.ENGINE) {
                logger.error("The system is in read-only mode", e);
                throw e;
            }
        }

        // A module missing from the license's map is treated the same as an unsupported type.
        var entitlements = license.getEntitlements().get(module);

        if (entitlements == null) {
            throw new UnsupportedEntitlementException(module, entitlementType);
        }

        // If the license lists the same type twice, only the first match counts.
        var entitlement = entitlements.stream()
                .filter(e -> e.getType().equals(entitlementType))
                .findFirst()
                .orElseThrow(() -> new UnsupportedEntitlementException(module, entitlementType));

        // The limit is inclusive: with a limit of 10 and current usage of 7, a newAmount of 3
        // gives 10 and passes, while 4 gives 11 and throws.
        var entitlementValue = entitlement.getValue();

        // -1 marks an unlimited entitlement
        if (entitlementValue != -1 && currentValue + newAmount > entitlementValue) {
            logger.error("Exceeded entitlement '{}' for module '{}': using '{}' of '{}'", entitlement, module, currentValue, entitlementValue);
            throw new EntitlementExceededException(module, entitlementType, entitlementValue, currentValue);
        }

        logger.debug("Validated entitlement '{}' for module '{}': using '{}' of '{}'", entitlement, module, currentValue, entitlementValue);
    }

    /**
     * Delegates to the loaded license, as do getClientId and getVersion.
     */
    @Override
    public long getId() {
        return license.getId();
    }

    @Override
    public long getClientId() {
        return license.getClientId();
    }

    @Override
    public String getVersion() {
        return license.getVersion();
    }

    /**
     * Picks one of three Base64 templates by whole days left before the end date. It decodes the
     * chosen one and runs it through StringSubstitutor with the keys version, date or days.
     */
    @Override
    public String getDescription() {
        // Truncating both end and now to the day makes the branches count whole days: an end 45
        // days ahead takes the first branch. One exactly 30 days ahead is not after now plus 30,
        // so it takes the second with days 30. An end date of today is not after now, so it falls
        // to the last branch.
        var endDate = license.getContractEndDate().truncatedTo(ChronoUnit.DAYS);
        var values = new HashMap<String, Object>();
        String encoded;

        values.put("version", getPackageVersion());

        var now = Instant.now().truncatedTo(ChronoUnit.DAYS);
        if (endDate.isAfter(now.plus(30, ChronoUnit.DAYS))) {
            encoded = "UG93ZXJlZCBieSBDcmFmdGVyIENNUyBFbnRlcnByaXNlIEVkaXRpb24gdiR7dmVyc2lvbn0u" +
                    "IFN1cHBvcnRlZCB0aHJvdWdoICR7ZGF0ZX0uIDxhIGhyZWY9Imh0dHBzOi8vY3JhZnRlcnNvZnR3YXJl" +
                    "LnplbmRlc2suY29tIiB0YXJnZXQ9Il9ibGFuayI+R2V0IHN1cHBvcnQ8L2E+LiA8YSBocmVmPSJodHRw" +
                    "czovL2NyYWZ0ZXJzb2Z0d2FyZS5jb20vYmxvZyIgdGFyZ2V0PSJfYmxhbmsiPkNyYWZ0ZXIgTmV3czwv" +
                    "YT4u";
            // Only this branch supplies date, only the second supplies days, and the last gets
            // version alone.
            values.put("date", DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneId.of("UTC")).format(endDate));
        } else if (endDate.isAfter(now)) {
            encoded = "UG93ZXJlZCBieSBDcmFmdGVyIENNUyBFbnRlcnByaXNlIEVkaXRpb24gdiR7dmVyc2lv" +
                    "bn0uIFN1cHBvcnQgZXhwaXJlcyBpbiAke2RheXN9IGRheXMsIDxhIGhyZWY9Imh0dHBzOi8vY3JhZnRl" +
                    "cnNvZnR3YXJlLnplbmRlc2suY29tIiB0YXJnZXQ9Il9ibGFuayI+Y29udGFjdCBzdXBwb3J0IHRvIHJl" +
                    "bmV3PC9hPiEgPGEgaHJlZj0iaHR0cHM6Ly9jcmFmdGVyc29mdHdhcmUuY29tL2Jsb2ciIHRhcmdldD0i" +
                    "X2JsYW5rIj5DcmFmdGVyIE5ld3M8L2E+Lg==";
            // Both instants are at midnight, so toDays is exact; an end 12 days ahead yields 12.
            values.put("days", Duration.between(now, endDate).toDays());
        } else {
            encoded = "UG93ZXJlZCBieSBDcmFmdGVyIENNUyBFbnRlcnByaXNlIEVkaXRpb24gdiR7dmVyc2lvbn0u" +
                    "IFVuc3VwcG9ydGVkISA8YSBocmVmPSJtYWlsdG86c2FsZXNAY3JhZnRlcnNvZnR3YXJlLmNv" +
                    "bSIgdGFyZ2V0PSJfYmxhbmsiPkNvbnRhY3QgdXMgdG8gZ2V0IHN1cHBvcnQ8L2E+LiA8YSBo" +
                    "cmVmPSJodHRwczovL2NyYWZ0ZXJzb2Z0d2FyZS5jb20vYmxvZyIgdGFyZ2V0PSJfYmxhbmsi" +
                    "PkNyYWZ0ZXIgTmV3czwvYT4u";
        }

        // The decoded bytes are turned into text with the platform default charset.
        return new StringSubstitutor(values).replace(new String(Base64.getDecoder().decode(encoded)));
    }

}

/*
 * Reloads the license whenever a LicenseUpdatedEvent arrives, logging any EntitlementException
 * instead of letting it reach the event's caller.
 */
package org.norvadex.commons.entitlements.manager;

import org.norvadex.commons.entitlements.exception.EntitlementException;

public abstract class AbstractLicenseAware implements LicenseAware {

    @Override
    public void reloadLicense() {
        try {
            loadLicense();
        } catch (EntitlementException e) {
            logger.error("Could not reload the license file", e);
        }
    }

    @Override
    public void onApplicationEvent(final LicenseUpdatedEvent event) {
        // Every update event triggers a full reload; the event's contents are never read.
        reloadLicense();
    }

}

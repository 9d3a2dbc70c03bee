package org.norvadex.commons.entitlements.manager;

import org.norvadex.commons.entitlements.exception.EntitlementException;
import org.slf4j.Logger;
import org.springframework.context.ApplicationListener;

/**
 * Interface for components that want to be aware of the license and get automatically notified when it's updated
 */
public interface LicenseAware extends ApplicationListener<LicenseUpdatedEvent> {

    /**
     * Interface fields are implicitly static and final, so every implementor shares this one
     * logger.
     */
    Logger logger = LicenseManager.getLogger();

    /**
     * Tells the component to (re)load the license using the {@link LicenseManager} implementation provided
     * during app startup
     */
    default void reloadLicense() {
        // Failures are only logged, so a failed reload never reaches the event publisher and the
        // component keeps whatever license state it had.
        try {
            loadLicense();
        } catch (EntitlementException e) {
            logger.error("Could not reload the license file", e);
        }
    }

    /**
     * Tells the component to load the license using the {@link LicenseManager} implementation provided
     * during app startup
     * @throws EntitlementException if the license could not be loaded
     */
    void loadLicense() throws EntitlementException;

    @Override
    default void onApplicationEvent(LicenseUpdatedEvent event) {
        reloadLicense();
    }

}

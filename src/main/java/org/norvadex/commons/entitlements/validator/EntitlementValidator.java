/*
 * Contract between the host application and the license: validateEntitlement refuses a request by
 * throwing an EntitlementException subtype and returns normally to allow it, while the getters
 * expose license details.
 */
package org.norvadex.commons.entitlements.validator;

import org.norvadex.commons.entitlements.exception.EntitlementException;
import org.norvadex.commons.entitlements.model.EntitlementType;

/**
 * Interface for components that check entitlement requests against the license
 */
public interface EntitlementValidator {

    /**
     * Checks that the given amount can be added to the current usage of the entitlement
     * @throws EntitlementException if the license does not allow it
     */
    void validateEntitlement(EntitlementType entitlementType, int newAmount) throws EntitlementException;

    /**
     * @return the id of the license
     */
    long getId();

    /**
     * @return the id of the client that the license was issued to
     */
    long getClientId();

    /**
     * @return the version of the license
     */
    String getVersion();

    /**
     * @return the support text for the license
     */
    String getDescription();

    /**
     * @return the Implementation-Version of the implementing class's package, null when it has none
     */
    default String getPackageVersion() {
        // getClass() is the implementing class, so the version comes from the manifest of the jar
        // holding the implementation, not this interface.
        return getClass().getPackage().getImplementationVersion();
    }

}

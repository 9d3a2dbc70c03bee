package org.norvadex.commons.entitlements.usage;

import java.util.Collection;

import org.norvadex.commons.entitlements.model.EntitlementType;
import org.norvadex.commons.entitlements.model.Module;

/**
 * Interface for the application's component that reports the current usage of its module
 */
public interface EntitlementUsageProvider {

    /**
     * @return the module whose usage this provider reports
     */
    Module getModule();

    /**
     * @return the entitlement types that this provider can report
     */
    Collection<EntitlementType> getSupportedEntitlements();

    /**
     * @param entitlementType one of the supported types
     * @return the amount currently in use
     */
    int getEntitlementUsage(EntitlementType entitlementType);

}

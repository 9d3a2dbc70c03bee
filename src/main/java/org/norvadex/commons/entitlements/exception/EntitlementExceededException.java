/*
 * Refuses a request that would take a module past its licensed amount of one entitlement type.
 */
package org.norvadex.commons.entitlements.exception;

import org.norvadex.commons.entitlements.model.EntitlementType;
import org.norvadex.commons.entitlements.model.Module;

public class EntitlementExceededException extends EntitlementException {

    public EntitlementExceededException(Module module, EntitlementType entitlementType, int entitlementValue,
                                        int currentValue) {
        // With currentValue 11 and entitlementValue 10 this reads: Entitlement USER for module
        // STUDIO exceeded: using 11 of 10.
        super("Entitlement " + entitlementType + " for module " + module + " exceeded: using " + currentValue +
                " of " + entitlementValue);
    }

}

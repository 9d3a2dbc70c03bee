/*
 * Refuses an entitlement type that the license gives the module no limit for; the message names
 * both the type and the module.
 */
package org.norvadex.commons.entitlements.exception;

import org.norvadex.commons.entitlements.model.EntitlementType;
import org.norvadex.commons.entitlements.model.Module;

public class UnsupportedEntitlementException extends EntitlementException {

    public UnsupportedEntitlementException(Module module, EntitlementType entitlementType) {
        super("Entitlement " + entitlementType + " is not supported for module " + module);
    }

}

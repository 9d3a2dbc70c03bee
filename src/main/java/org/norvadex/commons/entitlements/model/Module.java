/*
 * Modules keying a license's entitlement lists; ENGINE escapes read-only enforcement on expiry.
 */
package org.norvadex.commons.entitlements.model;

public enum Module {

    STUDIO,

    ENGINE,

    PROFILE,

    SOCIAL,

    MARKETPLACE
}

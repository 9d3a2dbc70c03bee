/*
 * Kinds of usage a license entitlement can cap, checked per module.
 */
package org.norvadex.commons.entitlements.model;

public enum EntitlementType {

    USER,

    SITE,

    ITEM,

    SERVER
}

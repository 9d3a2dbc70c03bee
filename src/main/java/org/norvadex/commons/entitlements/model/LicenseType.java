package org.norvadex.commons.entitlements.model;

/**
 * Type of license to assign
 */
public enum LicenseType {

    /** Apply a "standard" license */
    STANDARD

}

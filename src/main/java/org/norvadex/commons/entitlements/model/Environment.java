package org.norvadex.commons.entitlements.model;

/**
 * Environment config for the license.
 */
public enum Environment {

    /**
     * The app is running in production
     */
    PRODUCTION,

    /**
     * The app is running besides production, like in dev/stage/etc.
     */
    NON_PRODUCTION,

}

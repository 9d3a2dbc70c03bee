/*
 * Declares loadLicense and supplies a shared logger named after the licensing prefix.
 */
package org.norvadex.commons.entitlements.manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface LicenseManager {

    String LOG_PREFIX = "*** LICENSING ***";

    static Logger getLogger() {
        return LoggerFactory.getLogger(LOG_PREFIX);
    }

    void loadLicense();
}

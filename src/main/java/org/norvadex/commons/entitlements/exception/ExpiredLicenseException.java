/*
 * Signals that a license has expired, carrying the expiry instant both in the message text and
 * through getExpireDate.
 */
package org.norvadex.commons.entitlements.exception;

import java.time.Instant;

public class ExpiredLicenseException extends EntitlementException {

    protected Instant expireDate;

    public ExpiredLicenseException(Instant expireDate) {
        super("The current license expired on " + expireDate);
        this.expireDate = expireDate;
    }

    public Instant getExpireDate() {
        return expireDate;
    }

}

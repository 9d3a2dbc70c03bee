/*
 * Marks a license that could not be loaded, keeping the underlying cause.
 */
package org.norvadex.commons.entitlements.exception;

public class InvalidLicenseException extends EntitlementException {

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
    }

}

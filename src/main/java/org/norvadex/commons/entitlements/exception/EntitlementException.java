/*
 * Checked root of the license and entitlement failures, so one catch covers every subtype.
 */
package org.norvadex.commons.entitlements.exception;

public class EntitlementException extends Exception {

    public EntitlementException(String message) {
        super(message);
    }

    public EntitlementException(String message, Throwable cause) {
        super(message, cause);
    }

}

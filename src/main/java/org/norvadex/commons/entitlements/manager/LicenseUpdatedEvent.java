/*
 * Spring application event marking a license change, carrying only its source object.
 */
package org.norvadex.commons.entitlements.manager;

import org.springframework.context.ApplicationEvent;

public class LicenseUpdatedEvent extends ApplicationEvent {

    public LicenseUpdatedEvent(final Object source) {
        super(source);
    }

}

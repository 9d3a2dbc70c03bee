package org.norvadex.commons.entitlements.usage;

/**
 * Interface for components that prepare and send the current entitlements usage
 */
public interface EntitlementUsageSender {

    EntitlementUsage prepareUsageData() throws Exception;

    /**
     * Unlike prepareUsageData, this method declares no checked exceptions.
     */
    void sendData();

}

package org.norvadex.commons.entitlements.usage;

/**
 * The usage data that an {@link EntitlementUsageSender} prepares.
 */
public class EntitlementUsage {
}

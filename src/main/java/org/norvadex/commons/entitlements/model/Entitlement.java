/*
 * One entry of a module's list in License, bound from JSON such as {"type":"SITE","value":-1}
 * through its setters; unset fields stay null and 0.
 */
package org.norvadex.commons.entitlements.model;

/**
 * One limit of a module in the license. A value of -1 is unlimited.
 */
public class Entitlement {

    protected EntitlementType type;
    protected int value;

    public EntitlementType getType() {
        return type;
    }

    public void setType(EntitlementType type) {
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

}

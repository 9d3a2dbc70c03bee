/*
 * Mutable bean that a JSON mapper fills through the no-argument constructor and setters, one field
 * per JSON property, so absent properties leave 0, false or null. Enum fields bind from constant
 * names such as "STANDARD" and the dates from ISO-8601 text such as 2027-01-31T00:00:00Z.
 */
package org.norvadex.commons.entitlements.model;

import java.time.Instant;
import java.util.List;
import java.util.Map;

/**
 * The license JSON, as decrypted from the license archive.
 */
public class License {

    protected long id;
    protected long clientId;
    protected String clientName;
    protected String version;
    protected LicenseType licenseType;
    protected Environment environment;
    protected Instant contractStartDate;
    /**
     * The validator's tests treat an end date of now as still valid and one a day earlier as
     * expired.
     */
    protected Instant contractEndDate;
    /**
     * Those tests show it changes what happens after expiry: with it set, only the ENGINE module
     * still reaches the limit checks, and without it every module does.
     */
    protected boolean readOnlyEnabled;
    /**
     * Keyed by module, each list holding that module's limits; in the validator's tests a module
     * or type missing here is refused as unsupported.
     */
    protected Map<Module, List<Entitlement>> entitlements;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public Instant getContractStartDate() {
        return contractStartDate;
    }

    public void setContractStartDate(Instant contractStartDate) {
        this.contractStartDate = contractStartDate;
    }

    public Instant getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(Instant contractEndDate) {
        this.contractEndDate = contractEndDate;
    }

    public boolean isReadOnlyEnabled() {
        return readOnlyEnabled;
    }

    public void setReadOnlyEnabled(boolean readOnlyEnabled) {
        this.readOnlyEnabled = readOnlyEnabled;
    }

    public Map<Module, List<Entitlement>> getEntitlements() {
        return entitlements;
    }

    public void setEntitlements(Map<Module, List<Entitlement>> entitlements) {
        this.entitlements = entitlements;
    }

}

/*
 * Models the JSON returned for a virtual machine listing: each element is a wrapper whose single
 * field holds one machine record, and OnAppService.getVirtualMachines returns a list of these
 * wrappers. Gson, set up in OnAppRequester with lower-case-with-underscores naming, fills the
 * fields by name, so a field such as initialRootPassword is read from the key
 * initial_root_password. Both the wrapper and the nested record are Cacheable and Serializable.
 * The nested record is an inner class, so each machine holds a reference to the wrapper that
 * encloses it.
 */
package com.belmerix.onappdroid.models;

import com.belmerix.onappdroid.util.OnAppUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OnAppVirtualMachines implements Cacheable, Serializable {
    public final static String VM_KEY = "VIRTUAL_MACHINE";

    /**
     * Read from the key virtual_machine. Renaming this field, or any field below, changes the key
     * Gson looks for and leaves the field at its default of null, 0 or false.
     */
    private OnAppVirtualMachine virtualMachine;

    public OnAppVirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public void setVirtualMachine(OnAppVirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    /**
     * Not static, so an instance exists only alongside an enclosing OnAppVirtualMachines. Java
     * serialization of a machine also writes that wrapper, which is why the outer class must stay
     * Serializable too.
     */
    public class OnAppVirtualMachine implements Cacheable, Serializable {
        private String identifier;
        private String label;
        private String hostname;
        private String initialRootPassword;
        private String localRemoteAccessIpAddress;
        private String localRemoteAccessPort;
        private String remoteAccessPassword;
        private String operatingSystem;
        private String operatingSystemDistro;
        private String templateLabel;
        private int templateId;
        private int memory;
        private int totalDiskSize;
        private String monthlyBandwidthUsed;
        /**
         * Kept as the raw string from the JSON rather than a Date, so Gson never applies the date
         * format set in OnAppRequester to it. Only the getter and setter below convert between
         * text and Date.
         */
        private String createdAt;
        private boolean built;
        private boolean locked;
        private boolean booted;
        private int cpus;
        private int cpuShares;

        /**
         * Filled from the ip_addresses key. It stays null, not empty, when the key is absent from
         * the JSON.
         */
        private List<OnAppVMIPAddresses> ipAddresses;

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

        public String getInitialRootPassword() {
            return initialRootPassword;
        }

        public void setInitialRootPassword(String initialRootPassword) {
            this.initialRootPassword = initialRootPassword;
        }

        public String getLocalRemoteAccessIpAddress() {
            return localRemoteAccessIpAddress;
        }

        public void setLocalRemoteAccessIpAddress(String localRemoteAccessIpAddress) {
            this.localRemoteAccessIpAddress = localRemoteAccessIpAddress;
        }

        public String getLocalRemoteAccessPort() {
            return localRemoteAccessPort;
        }

        public void setLocalRemoteAccessPort(String localRemoteAccessPort) {
            this.localRemoteAccessPort = localRemoteAccessPort;
        }

        public int getMemory() {
            return memory;
        }

        public void setMemory(int memory) {
            this.memory = memory;
        }

        public String getOperatingSystem() {
            return operatingSystem;
        }

        public void setOperatingSystem(String operatingSystem) {
            this.operatingSystem = operatingSystem;
        }

        public String getOperatingSystemDistro() {
            return operatingSystemDistro;
        }

        public void setOperatingSystemDistro(String operatingSystemDistro) {
            this.operatingSystemDistro = operatingSystemDistro;
        }

        public String getRemoteAccessPassword() {
            return remoteAccessPassword;
        }

        public void setRemoteAccessPassword(String remoteAccessPassword) {
            this.remoteAccessPassword = remoteAccessPassword;
        }

        public int getTemplateId() {
            return templateId;
        }

        public void setTemplateId(int templateId) {
            this.templateId = templateId;
        }

        public String getTemplateLabel() {
            return templateLabel;
        }

        public void setTemplateLabel(String templateLabel) {
            this.templateLabel = templateLabel;
        }

        public int getTotalDiskSize() {
            return totalDiskSize;
        }

        public void setTotalDiskSize(int totalDiskSize) {
            this.totalDiskSize = totalDiskSize;
        }

        public String getMonthlyBandwidthUsed() {
            return monthlyBandwidthUsed;
        }

        public void setMonthlyBandwidthUsed(String monthlyBandwidthUsed) {
            this.monthlyBandwidthUsed = monthlyBandwidthUsed;
        }

        /**
         * Parses the stored string on each call. The result therefore depends on
         * OnAppUtils.dateFromString accepting whatever text the server or setCreatedAt left here.
         */
        public Date getCreatedAt() {
            return OnAppUtils.dateFromString(createdAt);
        }

        /**
         * Stores the text of Date.toString(), which getCreatedAt later hands to
         * OnAppUtils.dateFromString. A null argument throws NullPointerException.
         */
        public void setCreatedAt(Date createdAt) {
            this.createdAt = createdAt.toString();
        }

        public boolean isBuilt() {
            return built;
        }

        public void setBuilt(boolean built) {
            this.built = built;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public boolean isBooted() {
            return booted;
        }

        public void setBooted(boolean booted) {
            this.booted = booted;
        }

        public int getCpus() {
            return cpus;
        }

        public void setCpus(int cpus) {
            this.cpus = cpus;
        }

        public int getCpuShares() {
            return cpuShares;
        }

        public void setCpuShares(int cpuShares) {
            this.cpuShares = cpuShares;
        }

        public List<OnAppVMIPAddresses> getIpAddresses() {
            return ipAddresses;
        }

        /**
         * Stores the caller's list itself, so later changes to that list show through
         * getIpAddresses.
         */
        public void setIpAddresses(List<OnAppVMIPAddresses> ipAddresses) {
            this.ipAddresses = ipAddresses;
        }
    }
}

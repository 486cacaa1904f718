package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Wrapper matching a JSON list element that holds one IP address: {"ip_address":{...}}.
 */
public class OnAppVMIPAddresses implements Cacheable, Serializable {
    private OnAppVMIPAddress ipAddress;

    public OnAppVMIPAddress getIpAddress() {
        return ipAddress;
    }

    public class OnAppVMIPAddress implements Cacheable, Serializable {
        private String address;
        /**
         * Either field is null when the server leaves it out. Both are read-only after parsing.
         */
        private String gateway;

        public String getAddress() {
            return address;
        }

        public String getGateway() {
            return gateway;
        }
    }
}

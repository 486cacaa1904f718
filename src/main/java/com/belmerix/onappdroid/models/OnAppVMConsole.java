/*
 * Maps a console session response to the port, address and password needed to connect to a virtual
 * machine's console.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * A virtual machine's console session: {"remote_access_session":{...}}.
 */
public class OnAppVMConsole implements Cacheable, Serializable {
    private OnAppVMRemoteSession remoteAccessSession;

    public OnAppVMRemoteSession getRemoteAccessSession() {
        return remoteAccessSession;
    }

    public class OnAppVMRemoteSession implements Cacheable, Serializable {
        private int port;
        private String address;
        private String password;

        public int getPort() {
            return port;
        }

        public String getAddress() {
            return address;
        }

        /**
         * Address and password have setters, so code holding this session can overwrite them after
         * parsing. The port has no setter and cannot be changed.
         */
        public void setAddress(String address) {
            this.address = address;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}

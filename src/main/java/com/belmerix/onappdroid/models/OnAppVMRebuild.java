/*
 * Request body for rebuilding a virtual machine from a template. The nested info is created along
 * with the wrapper and is filled only through its setters.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Body of the rebuild virtual machine request: {"virtual_machine":{...}}.
 */
public class OnAppVMRebuild implements Cacheable, Serializable {
    private OnAppVMRebuildInfo virtualMachine = new OnAppVMRebuildInfo();

    public OnAppVMRebuildInfo getVirtualMachine() {
        return virtualMachine;
    }

    public class OnAppVMRebuildInfo implements Cacheable, Serializable {
        private int templateId;
        /**
         * This is an int, so it is sent as a number, and it stays 0 if never set.
         */
        private int requiredStartup;

        public void setTemplateId(int templateId) {
            this.templateId = templateId;
        }

        public void setRequiredStartup(int requiredStartup) {
            this.requiredStartup = requiredStartup;
        }
    }
}

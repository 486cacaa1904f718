/*
 * Request body for editing a virtual machine. The nested info object exists from construction, so
 * callers set values only through getVirtualMachine(). The values are read back only by
 * serialization, since the class has no getters.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Body of the edit virtual machine request: {"virtual_machine":{...}}.
 */
public class OnAppVMEdit implements Cacheable, Serializable {
    private OnAppVMEditInfo virtualMachine = new OnAppVMEditInfo();

    public OnAppVMEditInfo getVirtualMachine() {
        return virtualMachine;
    }

    public class OnAppVMEditInfo implements Cacheable, Serializable {
        private String label;
        private int memory;
        private int cpus;
        private int cpuShares;
        /**
         * The two allow fields are ints, so the body carries them as numbers rather than JSON
         * booleans.
         */
        private int allowColdResize;
        private int allowMigration;

        public void setLabel(String label) {
            this.label = label;
        }

        public void setMemory(int memory) {
            this.memory = memory;
        }

        public void setCpus(int cpus) {
            this.cpus = cpus;
        }

        public void setCpuShares(int cpuShares) {
            this.cpuShares = cpuShares;
        }

        public void setAllowColdResize(int allowColdResize) {
            this.allowColdResize = allowColdResize;
        }

        public void setAllowMigration(int allowMigration) {
            this.allowMigration = allowMigration;
        }
    }
}

/*
 * Maps the user's limits response onto a nested object of whole-number caps that the forms read.
 * The outer setLimits lets code build or replace the nested value rather than only receiving it
 * from a response.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * The user's resource limits: {"limits":{...}}.
 */
public class OnAppUserLimits implements Cacheable, Serializable {
    private OnAppUserLimit limits;

    public OnAppUserLimit getLimits() {
        return limits;
    }

    public void setLimits(OnAppUserLimit limits) {
        this.limits = limits;
    }

    /**
     * A limit absent from the response stays at the int default of 0.
     */
    public class OnAppUserLimit implements Cacheable, Serializable {
        private int memory;
        private int cpus;
        private int cpuShares;
        private int primaryDiskSize;
        private int swapDiskSize;

        public int getMemory() {
            return memory;
        }

        public int getCpus() {
            return cpus;
        }

        public int getCpuShares() {
            return cpuShares;
        }

        public int getPrimaryDiskSize() {
            return primaryDiskSize;
        }

        public int getSwapDiskSize() {
            return swapDiskSize;
        }
    }
}

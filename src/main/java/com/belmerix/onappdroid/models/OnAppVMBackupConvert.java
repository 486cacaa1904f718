/*
 * Request body for converting a backup into a template. The nested info object is created along
 * with the wrapper, so callers fill it through the setters reached from getBackup() and then
 * serialize the whole.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;

/**
 * Body of the convert backup to template request: {"backup":{...}}.
 */
public class OnAppVMBackupConvert implements Cacheable, Serializable {
    private OnAppVMBackupConvertInfo backup = new OnAppVMBackupConvertInfo();

    public OnAppVMBackupConvertInfo getBackup() {
        return backup;
    }

    public class OnAppVMBackupConvertInfo implements Cacheable, Serializable {
        private String label;
        /**
         * The sizes here are longs, unlike a template's int sizes. A size that is never set goes
         * out as 0.
         */
        private long minDiskSize;
        private long minMemorySize;

        public void setLabel(String label) {
            this.label = label;
        }

        public void setMinDiskSize(long minDiskSize) {
            this.minDiskSize = minDiskSize;
        }

        public void setMinMemorySize(long minMemorySize) {
            this.minMemorySize = minMemorySize;
        }
    }
}

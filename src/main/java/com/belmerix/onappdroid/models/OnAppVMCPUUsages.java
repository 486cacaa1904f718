/*
 * Model for one hourly CPU usage record of a virtual machine inside a holder, converting raw CPU
 * time to hours for display.
 */
package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.Date;

public class OnAppVMCPUUsages implements Cacheable, Serializable {
	private OnAppVMCPUUsage cpuHourlyStat;

	public OnAppVMCPUUsage getCpuHourlyStat() {
		return cpuHourlyStat;
	}

	public void setCpuHourlyStat(OnAppVMCPUUsage cpuHourlyStat) {
		this.cpuHourlyStat = cpuHourlyStat;
	}

	public class OnAppVMCPUUsage implements Cacheable, Serializable {
		private int cpuTime;
		private int virtualMachineId;
		/**
		 * Stored as a Date directly rather than as text.
		 */
		private Date statTime;

		/**
		 * CPU time in seconds * 10
		 * 
		 * @return
		 */
		public int getCpuTime() {
			return cpuTime;
		}

		/**
		 * CPU time in hours
		 * 
		 * @return
		 */
		public double getConvertCpuTime() {
			// Convert to hourly CPU usage
			return (getCpuTime() / 10.0D) / 3600.0; // Get CPU hours from 10th of seconds
		}

		/**
		 * Expects tenths of a second, the unit getConvertCpuTime divides out: 36000 gives 3600
		 * seconds, which is 1.0 hour.
		 */
		public void setCpuTime(int cpuTime) {
			this.cpuTime = cpuTime;
		}

		public int getVirtualMachineId() {
			return virtualMachineId;
		}

		public void setVirtualMachineId(int virtualMachineId) {
			this.virtualMachineId = virtualMachineId;
		}

		public Date getStatTime() {
			return statTime;
		}

		public void setStatTime(Date statTime) {
			this.statTime = statTime;
		}
	}
}

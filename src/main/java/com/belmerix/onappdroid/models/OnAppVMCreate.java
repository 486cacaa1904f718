package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMCreate implements Cacheable, Serializable {
	/**
	 * Created eagerly so that callers can fill in fields right after constructing the object.
	 */
	private OnAppVMCreateInfo virtualMachine = new OnAppVMCreateInfo();

	/**
	 * @return the virtualMachine
	 */
	public OnAppVMCreateInfo getVirtualMachine() {
		return virtualMachine;
	}

	public void setVirtualMachine(OnAppVMCreateInfo virtualMachine) {
		this.virtualMachine = virtualMachine;
	}

	public class OnAppVMCreateInfo implements Cacheable, Serializable {
		/**
		 * These two fields are public, so the setters are not the only way they can be changed.
		 */
		public String label;
		public String hostname;
		private int requiredIpAddressAssignment;
		private int requiredVirtualMachineBuild;
		private int requiredVirtualMachineStartup;
		/**
		 * The wrapper type lets the swap size stay null, which the int fields cannot do; they
		 * default to 0.
		 */
		private Integer swapDiskSize = null;
		private int primaryDiskSize;
		private int memory;
		private int cpus;
		private int cpuShares;
		private int templateId;

		/**
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * @param label
		 *            the label to set
		 */
		public void setLabel(String label) {
			this.label = label;
		}

		/**
		 * @return the hostname
		 */
		public String getHostname() {
			return hostname;
		}

		/**
		 * @param hostname
		 *            the hostname to set
		 */
		public void setHostname(String hostname) {
			this.hostname = hostname;
		}

		/**
		 * @return the primaryDiskSize
		 */
		public int getPrimaryDiskSize() {
			return primaryDiskSize;
		}

		/**
		 * @param primaryDiskSize
		 *            the primaryDiskSize to set
		 */
		public void setPrimaryDiskSize(int primaryDiskSize) {
			this.primaryDiskSize = primaryDiskSize;
		}

		/**
		 * @return the swapDiskSize
		 */
		public Integer getSwapDiskSize() {
			return swapDiskSize;
		}

		/**
		 * @param swapDiskSize
		 *            the swapDiskSize to set
		 */
		public void setSwapDiskSize(Integer swapDiskSize) {
			// This overload accepts null, while the int overload always stores a boxed value.
			this.swapDiskSize = swapDiskSize;
		}
		
		/**
		 * Sets the swapDiskSize.
		 * @param swapDiskSize
		 */
		public void setSwapDiskSize(int swapDiskSize) {
			// A literal int argument resolves to this overload rather than the Integer one.
			this.swapDiskSize = swapDiskSize;
		}

		/**
		 * @return the memory
		 */
		public int getMemory() {
			return memory;
		}

		/**
		 * @param memory
		 *            the memory to set
		 */
		public void setMemory(int memory) {
			this.memory = memory;
		}

		/**
		 * @return the cpus
		 */
		public int getCpus() {
			return cpus;
		}

		/**
		 * @param cpus
		 *            the cpus to set
		 */
		public void setCpus(int cpus) {
			this.cpus = cpus;
		}

		/**
		 * @return the cpuShares
		 */
		public int getCpuShares() {
			return cpuShares;
		}

		/**
		 * @param cpuShares
		 *            the cpuShares to set
		 */
		public void setCpuShares(int cpuShares) {
			this.cpuShares = cpuShares;
		}

		/**
		 * @return the templateId
		 */
		public int getTemplateId() {
			return templateId;
		}

		/**
		 * @param templateId
		 *            the templateId to set
		 */
		public void setTemplateId(int templateId) {
			this.templateId = templateId;
		}

		/**
		 * @return the required_ip_address_assignment
		 */
		public int getRequiredIpAddressAssignment() {
			return requiredIpAddressAssignment;
		}

		/**
		 * @param required_ip_address_assignment
		 *            the required_ip_address_assignment to set
		 */
		public void setRequiredIpAddressAssignment(
				int required_ip_address_assignment) {
			this.requiredIpAddressAssignment = required_ip_address_assignment;
		}

		/**
		 * @return the requiredVirtualMachineBuild
		 */
		public int getRequiredVirtualMachineBuild() {
			return requiredVirtualMachineBuild;
		}

		/**
		 * @param requiredVirtualMachineBuild
		 *            the requiredVirtualMachineBuild to set
		 */
		public void setRequiredVirtualMachineBuild(
				int requiredVirtualMachineBuild) {
			this.requiredVirtualMachineBuild = requiredVirtualMachineBuild;
		}

		/**
		 * @return the requiredVirtualMachineStartup
		 */
		public int getRequiredVirtualMachineStartup() {
			return requiredVirtualMachineStartup;
		}

		/**
		 * @param requiredVirtualMachineStartup
		 *            the requiredVirtualMachineStartup to set
		 */
		public void setRequiredVirtualMachineStartup(
				int requiredVirtualMachineStartup) {
			this.requiredVirtualMachineStartup = requiredVirtualMachineStartup;
		}
	}
}

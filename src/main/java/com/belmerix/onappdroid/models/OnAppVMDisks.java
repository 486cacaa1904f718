package com.belmerix.onappdroid.models;

import java.io.Serializable;

public class OnAppVMDisks implements Cacheable, Serializable {
	private OnAppVMDisk disk;
	
	/**
	 * @return the disk
	 */
	public OnAppVMDisk getDisk() {
		return disk;
	}
	
	public void setDisk(OnAppVMDisk disk) {
		this.disk = disk;
	}
	
	public class OnAppVMDisk implements Cacheable, Serializable {
		private int id;
		private String fileSystem;
		private String identifier;
		private int virtualMachineId;
		private boolean hasAutobackups;
		/**
		 * setSwap and isSwap are the accessors for this field.
		 */
		private boolean isSwap;
		private boolean primary;
		private boolean locked;
		private boolean built;
		private int diskSize;
		/**
		 * This string is kept separately from the int virtualMachineId, and nothing here keeps the
		 * two in step.
		 */
		private String vmID;
		
		/**
		 * @return the vmID
		 */
		public String getVmID() {
			return vmID;
		}
		
		public void setVmID(String vmID) {
			this.vmID = vmID;
		}
		
		/**
		 * @return the diskSize
		 */
		public int getDiskSize() {
			return diskSize;
		}
		
		public void setDiskSize(int diskSize) {
			this.diskSize = diskSize;
		}
		
		/**
		 * @return the fileSystem
		 */
		public String getFileSystem() {
			return fileSystem;
		}
		
		public void setFileSystem(String fileSystem) {
			this.fileSystem = fileSystem;
		}
		
		public String getIdentifier() {
			return identifier;
		}
		
		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}
		
		public int getVirtualMachineId() {
			return virtualMachineId;
		}
		
		public void setVirtualMachineId(int virtualMachineId) {
			this.virtualMachineId = virtualMachineId;
		}
		
		/**
		 * @return the hasAutobackups
		 */
		public boolean isHasAutobackups() {
			return hasAutobackups;
		}

		/**
		 * @param hasAutobackups the hasAutobackups to set
		 */
		public void setHasAutobackups(boolean hasAutobackups) {
			this.hasAutobackups = hasAutobackups;
		}

		/**
		 * @return the isSwap
		 */
		public boolean isSwap() {
			return isSwap;
		}

		/**
		 * @param isSwap the isSwap to set
		 */
		public void setSwap(boolean isSwap) {
			this.isSwap = isSwap;
		}

		/**
		 * @return the primary
		 */
		public boolean isPrimary() {
			return primary;
		}

		/**
		 * @param primary the primary to set
		 */
		public void setPrimary(boolean primary) {
			this.primary = primary;
		}

		/**
		 * @return the locked
		 */
		public boolean isLocked() {
			return locked;
		}

		/**
		 * @param locked the locked to set
		 */
		public void setLocked(boolean locked) {
			this.locked = locked;
		}

		/**
		 * @return the built
		 */
		public boolean isBuilt() {
			return built;
		}

		/**
		 * @param built the built to set
		 */
		public void setBuilt(boolean built) {
			this.built = built;
		}

		/**
		 * @return the id
		 */
		public int getId() {
			return id;
		}
		
		public void setId(int id) {
			this.id = id;
		}
	}
}

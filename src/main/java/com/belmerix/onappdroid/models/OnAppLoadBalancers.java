/*
 * Model for one load-balancing cluster inside a holder object, with the balancer itself
 * represented by a virtual machine model. The inner class is non-static, so it needs an outer
 * instance.
 */
package com.belmerix.onappdroid.models;

import com.belmerix.onappdroid.util.OnAppUtils;

import java.io.Serializable;
import java.util.Date;

public class OnAppLoadBalancers implements Cacheable, Serializable {
	public static final String USER_KEY = "USER_KEY";
	public static final String BALANCER_KEY = "BALANCER_KEY";
	
	private OnAppLoadBalancer loadBalancingCluster;

	/**
	 * @return the loadBalancingCluster
	 */
	public OnAppLoadBalancer getLoadBalancingCluster() {
		return loadBalancingCluster;
	}

	public void setLoadBalancingCluster(OnAppLoadBalancer loadBalancingCluster) {
		this.loadBalancingCluster = loadBalancingCluster;
	}

	public class OnAppLoadBalancer implements Cacheable, Serializable {
		private String identifier;
		private String name;
		private String clusterType;
		private String createdAt;
		private OnAppVirtualMachines.OnAppVirtualMachine loadBalancer;

		/**
		 * @return the clusterType
		 */
		public String getClusterType() {
			return clusterType;
		}
		
		public void setClusterType(String clusterType) {
			this.clusterType = clusterType;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getIdentifier() {
			return identifier;
		}
		
		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}
		
		/**
		 * Creation time is kept as text: the setter stores Date.toString() and this getter
		 * converts the text back through OnAppUtils.dateFromString on each call.
		 */
		public Date getCreatedAt() {
			return OnAppUtils.dateFromString(createdAt);
		}
		
		/**
		 * A null date throws here.
		 */
		public void setCreatedAt(Date date) {
			this.createdAt = date.toString();
		}
		
		/**
		 * @return the loadBalancer
		 */
		public OnAppVirtualMachines.OnAppVirtualMachine getLoadBalancer() {
			return loadBalancer;
		}
		
		public void setLoadBalancer(OnAppVirtualMachines.OnAppVirtualMachine balancer) {
			this.loadBalancer = balancer;
		}
	}
}

/*
 * EC2 variant of the cloud failover command. It turns an AmazonEC2 job script into a
 * VCMCloudManager.CloudInfo, downloads and unzips the EC2 drivers into the given path before
 * driver injection, and names its driver folder "AmazonEC2".
 */
package com.ca.arcflash.failover;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.ha.utils.VCMCloudManager;
import com.ca.arcflash.jobscript.failover.AmazonEC2;
import com.ca.arcflash.jobscript.failover.AmazonEC2NetworkAdapter;
import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import com.ca.arcflash.jobscript.failover.Virtualization;
import com.ca.arcflash.jobscript.failover.VirtualizationType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class EC2FailoverCommand extends CloudFailoverCommand {
	private static final long serialVersionUID = 3174757650496831433L;
	
	private static final Logger log = Logger.getLogger(EC2FailoverCommand.class);
	
	@Override
	protected VCMCloudManager.CloudInfo getCloudInfo(String afGuid, Virtualization vc) {
		if(vc == null){
			return null;
		}
		VCMCloudManager.CloudInfo cloudInfo = new VCMCloudManager.CloudInfo();
		cloudInfo.virtualType = VirtualizationType.AmazonEC2;
		// The cast sits outside the try, so a vc that is not an AmazonEC2 throws
		// ClassCastException to the caller instead of returning partial info.
		AmazonEC2 ec2 = (AmazonEC2)vc;
		cloudInfo.username = ec2.getAccessKey();
		cloudInfo.password = ec2.getSecretKey();
		cloudInfo.awsRegion = ec2.getAwsRegion();
		cloudInfo.proxyInstanceID = ec2.getProxyInstanceID();
		cloudInfo.availibilityZone = ec2.getAvailibilityZone();
		cloudInfo.ebsVolumeType = ec2.getebsVolumeType();
		cloudInfo.ebsVolumeIOPSRatio = ec2.getEbsVolumeIOPSRatio();
		cloudInfo.subnets = new ArrayList<String>();		
		try {
			List<NetworkAdapter> networkAdapters = ec2.getNetworkAdapters();
			// Each adapter adds its subnet, in adapter order; when several adapters have an
			// elastic IP, the last non-empty one becomes publicIp.
			for(NetworkAdapter na : networkAdapters){
				AmazonEC2NetworkAdapter ec2na = (AmazonEC2NetworkAdapter)na;
				cloudInfo.subnets.add(ec2na.getSubnetID());				
				if(!StringUtil.isEmptyOrNull(ec2na.getElasticIPAddress())){
					cloudInfo.publicIp = ec2na.getElasticIPAddress();
				}			
			}
			
			return cloudInfo;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return cloudInfo;
	}

	@Override
	protected boolean prepareForDriverInject(String driverPath) {
		log.info("Downloading the ec2 driver files");
		return VCMCloudManager.downloadUnzipEC2Drivers(driverPath);
	}

	@Override
	protected String cloudDriverFolderName() {
		return "AmazonEC2";
	}

}

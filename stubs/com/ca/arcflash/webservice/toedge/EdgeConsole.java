package com.ca.arcflash.webservice.toedge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeInfo;
import com.ca.arcflash.webservice.data.vsphere.HypervisorEntityChangeResponseInfo;
import com.ca.arcflash.webservice.data.vsphere.VMInfo;
import com.ca.arcserve.edge.app.base.serviceexception.EdgeServiceFault;

/**
 * Stand-in for a management console: it knows this agent by one uuid, keeps a status per plan
 * (0, deployed, unless set), and records the auto-protection changes it is sent, accepting all of
 * them; it knows each VM in them by its instance uuid, or a Hyper-V VM by its uuid. As the
 * central management console it also keeps the job status reports it is sent and the nodes whose
 * Office 365 mailboxes it was asked to update.
 */
public class EdgeConsole implements IEdgeD2DService, IEdgeCM4D2D {
	private final String agentUUID;
	private final Map<String, Integer> planStatus = new ConcurrentHashMap<String, Integer>();
	private final List<HypervisorEntityChangeInfo> changes = new ArrayList<HypervisorEntityChangeInfo>();
	private final List<JobMonitor> jobReports = new ArrayList<JobMonitor>();
	private final List<String> mailboxUpdates = new ArrayList<String>();

	public EdgeConsole(String agentUUID) {
		this.agentUUID = agentUUID;
	}

	public void setPlanStatus(String planUUID, int status) {
		planStatus.put(planUUID, status);
	}

	public synchronized List<HypervisorEntityChangeInfo> getChanges() {
		return new ArrayList<HypervisorEntityChangeInfo>(changes);
	}

	public void validateUserByUUID(String uuid) throws EdgeServiceFault {
		if (!agentUUID.equals(uuid)) {
			throw new EdgeServiceFault("Unknown agent " + uuid);
		}
	}

	public int checkPolicyStatusWithPlanTaskUUID(String nodeUUID, String groupUUID, String planUUID,
			String planGlobalUUID, String taskUUID) {
		Integer status = planStatus.get(planUUID);
		return status == null ? 0 : status;
	}

	public synchronized List<HypervisorEntityChangeResponseInfo> addOrDeleteVMForAutoProtection(String planUUID,
			List<HypervisorEntityChangeInfo> changeList) {
		for (HypervisorEntityChangeInfo change : changeList) {
			// As sent over the wire: the console keeps its own copy of the VM list.
			HypervisorEntityChangeInfo received = new HypervisorEntityChangeInfo();
			received.setChangeStatus(change.getChangeStatus());
			received.setVmGroupUuid(change.getVmGroupUuid());
			if (change.getVmInfos() != null) {
				received.setVmInfos(new ArrayList<VMInfo>());
				for (VMInfo vm : change.getVmInfos()) {
					received.getVmInfos().add(receive(vm));
				}
			}
			changes.add(received);
		}
		return new ArrayList<HypervisorEntityChangeResponseInfo>();
	}

	/**
	 * The console's copy of a VM, known by its instance uuid, or by its uuid for a Hyper-V VM that
	 * has no instance uuid.
	 */
	private static VMInfo receive(VMInfo vm) {
		VMInfo received = new VMInfo();
		received.setVmInstanceUUID(vm.getVmInstanceUUID() == null ? vm.getVmUUID() : vm.getVmInstanceUUID());
		received.setVmName(vm.getVmName());
		received.setVmEsxHost(vm.getVmEsxHost());
		received.setVmMorIDPath(vm.getVmMorIDPath());
		return received;
	}

	public synchronized void syncBackupJobsStatusAll(List<String> vmInstanceUUIDs, List<JobMonitor> jobMonitors) {
		jobReports.addAll(jobMonitors);
	}

	public synchronized List<JobMonitor> getJobReports() {
		return new ArrayList<JobMonitor>(jobReports);
	}

	public synchronized int updateMailBoxesForAutoProtectedOffice365Exchange(String nodeUUID) {
		mailboxUpdates.add(nodeUUID);
		return 0;
	}

	public synchronized List<String> getMailboxUpdates() {
		return new ArrayList<String>(mailboxUpdates);
	}
}

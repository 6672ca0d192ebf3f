package com.ca.arcflash.webservice.service.rps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ca.arcflash.rps.webservice.data.RPSVersionInfo;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.IAssuredRecoveryService;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.job.rps.ArJobArg;
import com.ca.arcflash.webservice.data.job.rps.ArJobSubmitArg;
import com.ca.arcflash.webservice.data.job.rps.ArRroxyRegArg;
import com.ca.arcflash.webservice.data.merge.MergeAPISource;
import com.ca.arcflash.webservice.data.restore.BackupD2D;
import com.ca.arcflash.webservice.service.ServiceException;

/**
 * Stand-in for a recovery point server: its uuid and version, the login it accepts, the nodes that
 * back up to it (filled by a test), the assured recovery proxies registered with it, the merges
 * paused, and the AR jobs it has its proxies launch (through WebServiceFactory, as over the
 * network).
 */
public class RecoveryPointServer implements IRPSService4D2D {
	private final String uuid = UUID.randomUUID().toString();
	private final String userName;
	private final String password;
	private final RPSVersionInfo version = new RPSVersionInfo();
	private final List<BackupD2D> clients = new CopyOnWriteArrayList<BackupD2D>();
	private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
	private final Set<String> pausedMerges = ConcurrentHashMap.newKeySet();

	public RecoveryPointServer(String userName, String password, String majorVersion, String minorVersion) {
		this.userName = userName;
		this.password = password;
		version.setMajorVersion(majorVersion);
		version.setMinorVersion(minorVersion);
	}

	/**
	 * An assured recovery proxy registered for a node's task and data store.
	 */
	public static class Registration {
		public final RegisterNodeInfo proxy;
		public final ArRroxyRegArg arg;

		Registration(RegisterNodeInfo proxy, ArRroxyRegArg arg) {
			this.proxy = proxy;
			this.arg = arg;
		}
	}

	public List<BackupD2D> getClients() {
		return clients;
	}

	public List<Registration> getRegistrations() {
		return new ArrayList<Registration>(registrations);
	}

	void checkUser(String user, String pwd) throws ServiceException {
		if (!userName.equals(user) || !password.equals(pwd)) {
			throw new ServiceException("Invalid user name or password: " + user, FlashServiceErrorCode.Common_ErrorOccursInService);
		}
	}

	public String getRPSServerUUID() {
		return uuid;
	}

	public RPSVersionInfo getVersionInfo() {
		return version;
	}

	public List<BackupD2D> getRegistedClientList() {
		return new ArrayList<BackupD2D>(clients);
	}

	public boolean addArProxyToRPS(RegisterNodeInfo proxy, ArRroxyRegArg arg) {
		registrations.removeIf(r -> r.arg.getD2dNodeUUID().equalsIgnoreCase(arg.getD2dNodeUUID())
				&& r.arg.getTaskUUID().equalsIgnoreCase(arg.getTaskUUID()));
		if (arg.isAddOrRemove()) {
			registrations.add(new Registration(proxy, arg));
		}
		return true;
	}

	public int pauseMergeUsingDataStoreUUID(MergeAPISource source, String nodeUUID, String dataStoreUUID) {
		pausedMerges.add(nodeUUID + "@" + dataStoreUUID);
		return 0;
	}

	public int resumeMergeUsingDataStoreUUID(MergeAPISource source, String nodeUUID, String dataStoreUUID) {
		pausedMerges.remove(nodeUUID + "@" + dataStoreUUID);
		return 0;
	}

	public long RPSSubmitArJob(ArJobSubmitArg submit) throws ServiceException {
		for (Registration r : registrations) {
			if (r.arg.getD2dNodeUUID().equalsIgnoreCase(submit.getD2dNodeUUID())
					&& r.arg.getTaskUUID().equalsIgnoreCase(submit.getTaskUUID())
					&& r.arg.getDataStoreUUID().equalsIgnoreCase(submit.getDataStoreUUID())) {
				IAssuredRecoveryService proxy = WebServiceFactory.getAssuredRecoveryService(r.proxy.getProtocol(),
						r.proxy.getNodeName(), r.proxy.getPort().intValue(), "IAssuredRecoveryService", 0, 0)
						.getAssuredRecoveryService();
				proxy.validateUserByUUID(r.proxy.getLoginUUID());
				ArJobArg jobArg = new ArJobArg();
				jobArg.setJobID(-1L);
				jobArg.setJobUUID(UUID.randomUUID().toString().toUpperCase());
				jobArg.setD2dServerUUID(submit.getD2dNodeUUID());
				jobArg.setTaskUUID(submit.getTaskUUID());
				jobArg.setRpsServerUUID(uuid);
				jobArg.setDataStoreUUID(submit.getDataStoreUUID());
				jobArg.setManualARUUID(submit.getManualARUUID());
				jobArg.setArLaunchType(0);
				return proxy.launchArJob(jobArg);
			}
		}
		throw new ServiceException("No AR proxy is registered for node " + submit.getD2dNodeUUID() + ", task "
				+ submit.getTaskUUID(), FlashServiceErrorCode.Common_ErrorOccursInService);
	}
}

/*
 * Runs a scheduled or on-demand copy of a backup session as a Quartz job. execute reads the
 * CopyJob and its settings from the job data map and gates scheduled runs through
 * canCopyJobBeSubmitted. It then fills the source and target description fields and hands itself
 * to a task on the AsyncTaskRunner pool. Two overrides do the work: submitToRPS sends a copy
 * request to the RPS server, and doJob converts the CopyJob to a native job script and starts the
 * copy through NativeFacade. The source and target fields feed the job monitor and are saved to
 * and restored from disk through ExtendCopyJobSerilizeContext.
 */
package com.ca.arcflash.webservice.scheduler.extend;

import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.service.common.CommonUtils;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.archive.ArchiveCloudDestInfo;
import com.ca.arcflash.webservice.data.backup.RpsPolicy4D2D;
import com.ca.arcflash.webservice.data.job.rps.CopyJobArg;
import com.ca.arcflash.webservice.data.restore.CopyJob;
import com.ca.arcflash.webservice.edge.datasync.EdgeDataSynchronization;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.extend.ExtendServiceUtil;
import com.ca.arcflash.webservice.service.internal.RecoveryPointConverter;
import com.ca.arcflash.webservice.service.rps.JobService;
import com.ca.arcflash.webservice.util.TheadPoolManager;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.impl.JobDetailImpl;

public abstract class ExtendCopyJob extends BaseExtendJob implements Job {
	public static final Logger logger = Logger.getLogger(ExtendCopyJob.class);
	/**
	 * Turns the CopyJob into the JJobScript that doJob passes to native code.
	 */
	private RecoveryPointConverter recoveryPointConverter = new RecoveryPointConverter();

	/**
	 * Set in execute and read by submitToRPS and generateJJobHistory(JJobScript), so both need
	 * execute to have run first.
	 */
	private JobDetailImpl jobDetail;

	/**
	 * The copy request; execute takes it from the data map key "Job" or makes an empty one, and
	 * most later steps read it.
	 */
	public CopyJob job;

	/**
	 * Taken from the data map key "NativeFacade" in execute; doJob calls copy on it.
	 */
	private NativeFacade nativeFacade;

	/**
	 * These six describe the copy's source and target; updateCopyInfo or resumeSerialization fills
	 * them, and the monitor and serialization read them.
	 */
	private String copySourceMachineName;
	private String copySourcePath;
	private int copySourceSessionId;
	private String copyTargetType;
	private String copyTargetMachineName;
	private String copyTargetPath;

	/**
	 * Decides whether a scheduled run may go ahead; execute calls it only for runs that are not ad
	 * hoc, after setting node and plan on the job, and on false returns with no task queued.
	 */
	abstract boolean canCopyJobBeSubmitted(CopyJob job, String nodeUUID);

	/**
	 * Read by generateJJobHistory() as the history job type; submitToRPS passes 2L directly, so
	 * overriding this does not change the type sent to RPS.
	 */
	protected long getDefaultJobType() {
		return 2L;
	}

	@Override
	public void execute(JobExecutionContext ctx)
			throws JobExecutionException {
		logger.debug("ExtendCopyJob execute(JobExecutionContext) - start");
		super.execute(ctx);

		jobDetail = (JobDetailImpl) ctx.getJobDetail();

		/* Init arguments */
		job = (CopyJob) jobDetail.getJobDataMap().get("Job");
		// A missing "Job" entry leaves an empty CopyJob, so later steps see its default values
		// rather than null.
		if (job == null)
			job = new CopyJob();
		// The onDemandJob flag forces ad hoc, which skips the canCopyJobBeSubmitted gate below.
		if (jobDetail.getJobDataMap().getBoolean("onDemandJob"))
			job.setAdhoc(true);
		if (!job.isAdhoc()) {
			String nodeUUID = jobDetail.getJobDataMap().getString("nodeUUID");
			String planGlobalUUID = jobDetail.getJobDataMap().getString(
					"planGlobalGuid");

			job.setVmInstanceUUID(nodeUUID);
			job.setPlanGlobalUUID(planGlobalUUID);
			// Returning here leaves the RPS fields, copy info and NativeFacade unset and submits
			// nothing.
			boolean canCopyNow = canCopyJobBeSubmitted(job, nodeUUID);
			if (!canCopyNow)
				return;
		}

		// RPS settings move from the job into inherited fields that submitToRPS, the monitor and
		// serialization use.
		this.rpsPolicyUUID = job.getRpsPolicy();
		this.rpsDataStoreUUID = job.getRpsDataStore();
		this.rpsDataStoreName = job.getRpsDataStoreDisplayName();
		this.rpsHost = job.getRpsHost();

		nodeName = jobDetail.getJobDataMap().getString("D2DServerName");
		isOnDemand = jobDetail.getJobDataMap().getBoolean("onDemandJob");

		// When "jobID" is absent, shrmemid keeps its current value; submitToRPS later initialises
		// it if it is still zero or less.
		Object jobID_Object = jobDetail.getJobDataMap().get("jobID");
		if (jobID_Object != null)
			shrmemid = (Long) jobID_Object;

		if (rpsHost != null)
			job.setRpsHostname(rpsHost.getRhostname());

		// Must follow the assignment of job above, since it reads the session and destination from
		// it.
		this.updateCopyInfo();
		this.nativeFacade = (NativeFacade) ctx.getJobDetail().getJobDataMap()
				.get("NativeFacade");

		// Sending to RPS is always requested; launch-by-RPS stays false unless the data map holds
		// the launchByRPS key.
		boolean isSendToRPS = true;
		boolean isLaunchByRPS = false;
		if (ctx.getJobDetail().getJobDataMap().containsKey("launchByRPS"))
			isLaunchByRPS = ctx.getJobDetail().getJobDataMap()
					.getBoolean("launchByRPS");
		BaseExtendJobTask<ExtendCopyJob> task = new BaseExtendJobTask<ExtendCopyJob>(
				this, isSendToRPS, isLaunchByRPS);

		// The work runs on the pool thread, so execute returns to Quartz without waiting for the
		// copy.
		TheadPoolManager.getThreadPool("AsyncTaskRunner").submit(task);
	}

	private void updateCopyInfo() {
		this.setCopySourcePath(job.getSessionPath());
		this.setCopySourceSessionId(job.getSessionNumber());

		// The source machine is the RPS host name when the job has an RPS host, otherwise the
		// machine part derived from the session path.
		if (job.getRpsHost() != null)
			this.setCopySourceMachineName(job.getRpsHost().getRhostname());
		else {
			this.setCopySourceMachineName(ExtendServiceUtil
					.getMachineName(job.getSessionPath()));
		}

		// No cloud info means a local or share target named by the destination path; with cloud
		// info the machine is the sub-vendor type as a string and the path is the bucket name.
		if (job.getCloudInfo() == null) {
			this.setCopyTargetType("LOCAL_OR_NETWORKSHARE");
			this.setCopyTargetMachineName(ExtendServiceUtil
					.getMachineName(job.getDestinationPath()));
			this.setCopyTargetPath(job.getDestinationPath());
		} else {
			this.setCopyTargetType("CLOUD");
			this.setCopyTargetMachineName(String.valueOf(job.getCloudInfo()
					.getCloudSubVendorType()));
			this.setCopyTargetPath(job.getCloudInfo().getcloudBucketName());
		}
	}

	/**
	 * Builds the RPS copy request from the Quartz job and plan identity, the RPS policy and data
	 * store, and how to reach this local server. The group is the planGlobalGuid field, not a
	 * parameter, and the job ID is shrmemid as it stands at call time.
	 */
	protected CopyJobArg getJobArgWithSrc(JobDetailImpl jobDetail,
			String policyUUID, String datastoreUUID, long jobType,
			String rpsDataStoreName) {
		CopyJobArg jobArg = new CopyJobArg();
		jobArg.setJobDetailName(jobDetail.getName());
		jobArg.setJobDetailGroup(this.planGlobalGuid);
		jobArg.setPolicyUUID(policyUUID);
		jobArg.setDataStoreUUID(datastoreUUID);

		// jobName is optional; without it the argument keeps its default name.
		Object jobName = jobDetail.getJobDataMap().get("jobName");
		if (jobName != null)
			jobArg.setJobName((String) jobName);

		// This is the job that execute read from the map, or made when the map had none.
		jobArg.setD2dServerUUID(job.getVmInstanceUUID());
		jobArg.setD2dServerName(jobDetail.getJobDataMap().getString(
				"D2DServerName"));

		jobArg.setDataStoreName(rpsDataStoreName);
		jobArg.setJobType(jobType);
		jobArg.setJobId(shrmemid);
		jobArg.setD2dLoginUUID(CommonService.getInstance().getLoginUUID());
		jobArg.setLocalD2DName(ServiceContext.getInstance()
				.getLocalMachineName());
		jobArg.setLocalD2DPort(CommonService.getInstance().getServerPort());
		jobArg.setLocalD2DProtocol(CommonService.getInstance()
				.getServerProtocol());
		jobArg.setSrcRps(rpsHost);
		jobArg.setIpList(CommonService.getInstance().getNativeFacade()
				.getD2DIPList());
		jobArg.setOnDemand(isOnDemand);
		return jobArg;
	}

	@Override
	void submitToRPS() {
		// A job ID of zero or less is initialised through initShrmemid before the request is
		// built, so the request carries that ID.
		if (shrmemid <= 0)
			initShrmemid();

		try {
			// A null policy from the data-store check means nothing is submitted; a
			// ServiceException from either call is only logged, so the caller sees no error.
			RpsPolicy4D2D rpsPolicy = checkRPSDataStore4Job(rpsHost,
					rpsDataStoreUUID, 2L);
			if (rpsPolicy != null) {
				CopyJobArg jobArg = getJobArgWithSrc(this.jobDetail,
						rpsPolicyUUID, rpsDataStoreUUID,
						2L, rpsDataStoreName);
				// The whole CopyJob goes along as the job script.
				jobArg.setJobScript(job);
				JobService.getInstance().submitCopyJob(jobArg, rpsHost);
			}
		} catch (ServiceException e) {
			logger.error(e);
		}
	}

	@Override
	void doJob() {
		try {
			// The script gets the local machine name and this job's shrmemid, and it is stored in
			// the inherited js field before preprocess sees it.
			JJobScript js = recoveryPointConverter.convert2JobScript(job,
					ServiceContext.getInstance().getLocalMachineName());
			js.setUlJobID(shrmemid);
			this.js = js;
			// When preprocess returns false the method returns at once, skipping the native copy
			// and the sync flag below.
			if (!preprocess(js, null)) {
				logger.debug("Job monitor is running, exist");
				return;
			}
			logger.debug(ExtendServiceUtil.printObject(js, JJobScript.class));
			// Any exception from conversion or the copy is logged and not rethrown, and the sync
			// flag is still set after it.
			nativeFacade.copy(js);
		} catch (UnknownHostException ex) {
			logger.error("execute(JobExecutionContext)", ex);
		} catch (Throwable t) {
			logger.error("execute(JobExecutionContext)", t);
		}
		// Reached after a copy call or a caught failure, but not after the early return.
		EdgeDataSynchronization.SetSyncDataFlag();
		logger.debug("execute(JobExecutionContext) - end");
	}

	@Override
	String generateJobIdentity() {
		// Key of the form planGuid_nodeUUID_jobId; for plan "p1", node "n1" and shrmemid 7 it
		// gives "p1_n1_7". A null plan GUID appears as "null". ExtendLocalJobQueueTask registers
		// jobs sent to RPS under this key.
		return new StringBuilder(String.valueOf(planGlobalGuid)).append("_")
				.append(nodeUUID).append("_").append(shrmemid).toString();
	}

	/**
	 * The plan GUID and server name come from the job data map rather than from fields, so
	 * jobDetail must have been set by execute.
	 */
	JJobHistory generateJJobHistory(JJobScript js) {
		return ExtendServiceUtil.generateJobHistory(js,
				jobDetail.getJobDataMap().getString("planGlobalGuid"),
				nodeUUID, jobDetail.getJobDataMap().getString("D2DServerName"));
	}

	/**
	 * The status is narrowed from long to int before the finished-status check.
	 */
	@Override
	protected boolean isJobDone(long jobphase, long jobstatus) {
		// Done on phase 32 or 191, or when the status is a final one
		if (jobphase == 32L || jobphase == 191L
				|| isJobFinishedWithStatus(new Long(jobstatus).intValue()))
			return true;
		return false;
	}

	@Override
	public void updateSpecialJobMonitor(JobMonitor jmon) {
		jmon.setCopySourcePath(this.getCopySourcePath());
		jmon.setCopySourceSessionId(this.getCopySourceSessionId());
		jmon.setCopySourceMachineName(this.getCopySourceMachineName());

		// The RPS source and data store are cleared first, so the monitor shows empty strings when
		// there is no RPS host; with one, srcRPS gets the source machine name, which
		// updateCopyInfo set to the RPS host name.
		jmon.setSrcRPS("");
		jmon.setSrcDataStore("");
		if (this.rpsHost != null) {
			jmon.setRpsServerName(rpsHost.getRhostname());
			jmon.setSrcRPS(this.getCopySourceMachineName());
			jmon.setSrcDataStore(this.rpsDataStoreName);
		}

		// A null target path becomes an empty string.
		String destination = this.getCopyTargetPath() == null ? ""
				: this.getCopyTargetPath();
		String machine = this.getCopyTargetMachineName();
		String type = this.getCopyTargetType();

		ArchiveCloudDestInfo cloudInfo;
		// Cloud info on the current job overrides the stored target fields with the bucket name,
		// the sub-vendor type and "CLOUD", the same values updateCopyInfo picks.
		if ((cloudInfo = job.getCloudInfo()) != null) {
			destination = cloudInfo.getcloudBucketName();
			machine = String.valueOf(cloudInfo.getCloudSubVendorType());
			type = "CLOUD";
		}
		jmon.setCopyTargetType(type);
		jmon.setCopyTargetMachineName(machine);
		jmon.setCopyTargetPath(destination);
	}

	/**
	 * Returns the live CopyJob reference, so changes made by a caller affect this job.
	 */
	public CopyJob getJobScript() {
		return this.job;
	}

	public String getCopySourceMachineName() {
		return copySourceMachineName;
	}

	public void setCopySourceMachineName(String copySourceMachineName) {
		this.copySourceMachineName = copySourceMachineName;
	}

	public String getCopySourcePath() {
		return copySourcePath;
	}

	public void setCopySourcePath(String copySourcePath) {
		this.copySourcePath = copySourcePath;
	}

	public int getCopySourceSessionId() {
		return copySourceSessionId;
	}

	public void setCopySourceSessionId(int copySourceSessionId) {
		this.copySourceSessionId = copySourceSessionId;
	}

	public String getCopyTargetType() {
		return copyTargetType;
	}

	public void setCopyTargetType(String copyTargetType) {
		this.copyTargetType = copyTargetType;
	}

	public String getCopyTargetMachineName() {
		return copyTargetMachineName;
	}

	public void setCopyTargetMachineName(String copyTargetMachineName) {
		this.copyTargetMachineName = copyTargetMachineName;
	}

	public String getCopyTargetPath() {
		return copyTargetPath;
	}

	public void setCopyTargetPath(String copyTargetPath) {
		this.copyTargetPath = copyTargetPath;
	}

	@Override
	JJobHistory generateJJobHistory() {
		// Builds history from fields alone, without a job script; the running and disposing node
		// are both this node, and the target is the RPS server ID.
		JJobHistory jobHistory = new JJobHistory();
		jobHistory.setJobId(shrmemid);
		jobHistory.setJobType((int) this.getDefaultJobType());
		jobHistory.setDatastoreUUID(rpsDataStoreUUID);
		jobHistory.setJobName(name);
		jobHistory.setTargetUUID(this.getRPSServerID());
		jobHistory.setPlanUUID(planUUID);
		jobHistory.setJobRunningNodeUUID(nodeUUID);
		jobHistory.setJobRunningNode(nodeName);
		jobHistory.setJobDisposeNodeUUID(nodeUUID);
		jobHistory.setJobDisposeNode(nodeName);

		return jobHistory;
	}

	@Override
	void serializeToDisk(String serilizeFileName) {
		// Saves the fields that resumeSerialization reads back, keeping the RPS host as its name
		// only. Write failures are logged, so no error reaches the caller.
		ExtendCopyJobSerilizeContext serilizeContext = new ExtendCopyJobSerilizeContext();
		try {
			serilizeContext.setPlanGlobalGuid(planGlobalGuid);
			serilizeContext.setNodeUUID(nodeUUID);
			serilizeContext.setNodeName(nodeName);
			serilizeContext.setRpsPolicyUUID(rpsPolicyUUID);
			serilizeContext.setRpsDataStoreUUID(rpsDataStoreUUID);
			serilizeContext.setRpsDataStoreName(rpsDataStoreName);
			serilizeContext.setRpsHostName(this.getRPSName());
			serilizeContext.setCopySourceMachineName(copySourceMachineName);
			serilizeContext.setCopySourcePath(copySourcePath);
			serilizeContext.setCopySourceSessionId(copySourceSessionId);
			serilizeContext.setCopyTargetType(copyTargetType);
			serilizeContext.setCopyTargetMachineName(copyTargetMachineName);
			serilizeContext.setCopyTargetPath(copyTargetPath);

			CommonUtils
					.serializedToDisk(serilizeContext, serilizeFileName);
		} catch (ClassNotFoundException | FileNotFoundException | JAXBException e) {
			logger.error(e);
		}
	}

	@Override
	void resumeSerialization(String serilizeFileName) {
		try {
			// Restores the fields saved by serializeToDisk; the job script, jobDetail and
			// NativeFacade are not part of the file.
			ExtendCopyJobSerilizeContext serilizeContext = (ExtendCopyJobSerilizeContext) CommonUtils
					.deSerializedFromDisk(serilizeFileName,
							ExtendCopyJobSerilizeContext.class);
			planGlobalGuid = serilizeContext.getPlanGlobalGuid();
			nodeUUID = serilizeContext.getNodeUUID();
			nodeName = serilizeContext.getNodeName();
			rpsPolicyUUID = serilizeContext.getRpsPolicyUUID();
			rpsDataStoreUUID = serilizeContext.getRpsDataStoreUUID();
			rpsDataStoreName = serilizeContext.getRpsDataStoreName();
			// A new RpsHost holds only the saved host name; if no name was saved, rpsHost keeps
			// its current value.
			if (serilizeContext.getRpsHostName() != null) {
				rpsHost = new RpsHost();
				rpsHost.setRhostname(serilizeContext.getRpsHostName());
			}
			copySourceMachineName = serilizeContext.getCopySourceMachineName();
			copySourcePath = serilizeContext.getCopySourcePath();
			copySourceSessionId = serilizeContext.getCopySourceSessionId();
			copyTargetType = serilizeContext.getCopyTargetType();
			copyTargetMachineName = serilizeContext.getCopyTargetMachineName();
			copyTargetPath = serilizeContext.getCopyTargetPath();
		} catch (FileNotFoundException | JAXBException e) {
			logger.error(e);
		}
	}

	@Override
	boolean isContinueJob() {
		return true;
	}

	@Override
	boolean isWaitingAtRps() {
		return false;
	}

	@Override
	boolean isRunningAtRps() {
		return false;
	}

}

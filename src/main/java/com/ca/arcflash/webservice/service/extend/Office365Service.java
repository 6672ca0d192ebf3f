/*
 * Gathers Office 365 backup state for the web service and drives an external Office 365 tool. The
 * recovery point and summary queries turn the configuration's user name into domain, user and
 * password through getCONN_INFO. They then call the native facade for the first node in the node
 * list and convert the result; the summary also pulls data store health from the RPS, the merge
 * schedule and licence details. Mailbox listing and account validation start the tool as a child
 * process and SAX-parse its stdout with Office365MailboxResultSaxParseServiceAgent. A message set
 * on that handler marks failure. Unexpected failures are logged and turned into service faults.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreHealthStatus;
import com.ca.arcflash.rps.webservice.data.datastore.DataStoreRunningState;
import com.ca.arcflash.rps.webservice.data.ds.DataStoreStatusListElem;
import com.ca.arcflash.rps.webservice.data.host.RpsHost;
import com.ca.arcflash.rps.webservice.endpoint.IRPSService4D2D;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.BackupInformationSummary;
import com.ca.arcflash.webservice.data.LicInfo;
import com.ca.arcflash.webservice.data.RPSInfo;
import com.ca.arcflash.webservice.data.RpsDataStoreHealthStatus;
import com.ca.arcflash.webservice.data.backup.extend.Mailbox;
import com.ca.arcflash.webservice.data.backup.extend.Office365BackupConfig;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.service.AbstractBackupService;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.service.VSphereMergeService;
import com.ca.arcflash.webservice.service.internal.BackupSummaryConverter;
import com.ca.arcflash.webservice.service.internal.RecoveryPointConverter;
import com.ca.arcflash.webservice.service.rps.RPSServiceProxyManager;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;

public final class Office365Service extends BaseService{
	/**
	 * The Office 365 tool the service runs, under the bin folder.
	 */
	public static final String OFFICE365_TOOL = "\\Office365\\Arcserve.Office365.Exchange.DataProtect.Tool.exe";
	private static final Logger logger = Logger
			.getLogger(Office365Service.class);
	/**
	 * Eager singleton. The two converters are instance fields, so every caller of getInstance
	 * shares them.
	 */
	private final static Office365Service instance = new Office365Service();
	
	protected RecoveryPointConverter recoveryPointConverter = new RecoveryPointConverter();
    
    protected BackupSummaryConverter backupSummaryConverter = new BackupSummaryConverter();
	
	private Office365Service() {

	}

	public static Office365Service getInstance() {
		return instance;
	}
	
	/**
	 * Returns null for a null config. Otherwise it asks the native layer for backups of the first
	 * node between the two dates, filtered by type and status. needCatalogStatus is not passed on.
	 */
	public RecoveryPoint[] getOffice365RecentBackupsByServerTime(
            int backupType, int backupStatus, Date beginDate, Date endDate,
            boolean needCatalogStatus, Office365BackupConfig office365BackupConfig) throws ServiceException {
        logger.debug("getRecentBackupsByServerTime(int) - start");
        try {
            if (office365BackupConfig == null)
                return null;
            // Credentials come from the config's own user name and password, split by
            // getCONN_INFO.
            AbstractBackupService.CONN_INFO connInfo = getCONN_INFO (office365BackupConfig);
            JBackupInfo[] jinfos = getNativeFacade()
                    .getRecentBackupsByServerTime(office365BackupConfig.getDestination(),
                            connInfo.getDomain(),
                            connInfo.getUserName(),
                            connInfo.getPwd(),
                            backupType,
                            backupStatus, beginDate,
                            endDate, office365BackupConfig.getOffice365NodeList().get(0).getNodeUUID()); //NOPMD
            // The backup-set flag from the retention policy changes how recovery points are built
            // from the native records.
            RecoveryPoint[] result = recoveryPointConverter
                    .convert2RecoveryPointsFromBackupInfo(jinfos,
                    		office365BackupConfig.getRetentionPolicy().isUseBackupSet());
            if (logger.isDebugEnabled()) {
                logger.debug (StringUtil.convertArray2String (jinfos));
            }
            logger.debug("getRecoveryPoints - end");
            return result;
        } catch (Throwable e) {
            logger.error("getRecoveryPoints()", e);
            throw generateInternalErrorAxisFault();
        }
    }
	
	public AbstractBackupService.CONN_INFO getCONN_INFO(Office365BackupConfig office365BackupConfig)
	{
		AbstractBackupService.CONN_INFO connInfo  = new AbstractBackupService.CONN_INFO();
		if (office365BackupConfig != null)
		{
			String domain = "";
			String userName = office365BackupConfig.getUserName();
			String pwd = "";
			// The password is read only when the user name has non-blank text. A blank or null
			// name leaves it empty, and a whitespace-only name is kept untrimmed.
			if (userName != null && userName.trim().length() > 0) {
				userName = userName.trim();
				int index = userName.indexOf("\\");
				
				if (index > 0) {
					domain = userName.substring(0, index);
					userName = userName.substring(index + 1);
				}
				pwd = office365BackupConfig.getPassword();
			}
			
			connInfo.setDomain(domain);
			connInfo.setUserName(userName);
			connInfo.setPwd(pwd);			
		}
		// These guards turn nulls from the config, such as a null password, into empty strings
		// before the values reach native calls.
		if (connInfo.getDomain() == null) {
			connInfo.setDomain("");
		}
		if (connInfo.getUserName() == null) {
			connInfo.setUserName("");
		}
		if (connInfo.getPwd() == null) {
			connInfo.setPwd("");
		}	
		
		return connInfo;
	}

	/**
	 * Builds the backup summary for the first node and enriches it. When isD2dOrRPSDestType is
	 * false it adds RPS data store health and running state; it also adds the merge schedule,
	 * retention count, destination and licence info. Any Throwable becomes an internal error
	 * fault; a null config returns null.
	 */
	public BackupInformationSummary getOffice365BackupInformationSummaryWithLicInfo (
			Office365BackupConfig office365BackupConfig)
			throws ServiceException {
		logger.debug("getBackupInformationSummaryWithLicInfo() - start");
		try {
			if (office365BackupConfig == null) {
				return null;
			}
			AbstractBackupService.CONN_INFO connInfo = getCONN_INFO (office365BackupConfig);
			// Unlike the recovery point query, this call uses the first node's destination rather
			// than the config's destination. The false argument is passed through unchanged.
			JBackupInfoSummary summary = getNativeFacade().GetBackupInfoSummary(
					office365BackupConfig.getOffice365NodeList().get(0).getDestination(), 
					connInfo.getDomain(), 
					connInfo.getUserName(), 
					connInfo.getPwd(),false,
					office365BackupConfig.getOffice365NodeList().get(0).getNodeUUID());
			
			BackupInformationSummary returnBackupInformationSummary = backupSummaryConverter
					.convert(summary);
			
			// Any backup data format above 0 marks the summary as advanced.
			returnBackupInformationSummary.setAdvanced(office365BackupConfig.getBackupDataFormat() > 0);
			returnBackupInformationSummary.setAdvanceSchedule(office365BackupConfig.getAdvanceSchedule());
			if (office365BackupConfig.getAdvanceSchedule() != null)
			{
				returnBackupInformationSummary.setPeriodEnabled(office365BackupConfig.getAdvanceSchedule().isPeriodEnabled());
			}
			
			// Only runs when isD2dOrRPSDestType() is false. The RPS host, policy and data store
			// all come from the backup RPS destination setting.
			if (!office365BackupConfig.isD2dOrRPSDestType()) {
				//set the data store status
				RpsHost rpsHost = office365BackupConfig.getBackupRpsDestSetting().getRpsHost();
    			DataStoreHealthStatus dsHealth = DataStoreHealthStatus.UNKNOWN;
    			DataStoreStatusListElem[] source = null;
    			boolean bNotExist = false;
    			// RPS failures are logged and swallowed, so the summary still returns with health
    			// UNKNOWN. A null client likewise leaves health UNKNOWN and source null.
    			try {
    				IRPSService4D2D client = RPSServiceProxyManager.getRPSServiceClient
    	    		    (rpsHost.getRhostname(),
    	    		    rpsHost.getUsername(), 
    	    		    rpsHost.getPassword(), 
    	    		    rpsHost.getPort(), 
    	    		    rpsHost.isHttpProtocol() ? "http" : "https",
    	    		    rpsHost.getUuid());
    				if (client != null) {
    					dsHealth = client.getDataStoreHealthStatus(office365BackupConfig.getBackupRpsDestSetting().getRPSDataStore());
    					source = client.getDataStoreStatus(office365BackupConfig.getBackupRpsDestSetting().getRPSDataStore());
    				}
    			}catch(Exception e)
    			{
    				logger.error("Failed to get data store status",e);
    				
    				if (e instanceof SOAPFaultException) {
    					SOAPFaultException se = (SOAPFaultException) e;
    					// A SOAP fault whose code equals Common_ServiceSessionTimeout sets
    					// bNotExist. With no status list, this shows the data store as DELETED
    					// below.
    					if (se.getFault().getFaultCode().equalsIgnoreCase(FlashServiceErrorCode.Common_ServiceSessionTimeout)) {
    						bNotExist = true;
    					}
    				}
    			}
    			
    			//set DS health status
    			switch (dsHealth) {
    			case UNKNOWN:
    				returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.UNKNOWN);
    				break;
    			case RED:
    				returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.RED);
    				break;
    			case YELLOW:
    				returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.YELLOW);
    				break;
    			case GREEN:
    				returnBackupInformationSummary.setDsHealth(RpsDataStoreHealthStatus.GREEN);
    				break;
    			default:
    				break;
    			}
    			
    			//set ds running state
    			DataStoreRunningState runningState = DataStoreRunningState.UNKNOWN;
    			// Only the first status element is read; an empty array leaves the state unknown.
    			if (source != null && source.length > 0 && source[0] != null)
    			{
    				// The numeric overall status of the first element is narrowed to int and
    				// mapped through DataStoreRunningState.parseInt.
    				runningState = DataStoreRunningState.parseInt((int)source[0].getDataStoreStatus().getOverallStatus());
    			}
    			else if (bNotExist)
    			{
    				runningState = DataStoreRunningState.DELETED;
    			}
    			
    			returnBackupInformationSummary.setDsRunningState(runningState);
				
				RPSInfo rpsinfo = new RPSInfo();
				rpsinfo.setRpsHostName(office365BackupConfig.getBackupRpsDestSetting().getRpsHost().getRhostname());
				rpsinfo.setRpsPolicy(office365BackupConfig.getBackupRpsDestSetting().getRPSPolicy());
				rpsinfo.setRpsDataStore(office365BackupConfig.getBackupRpsDestSetting().getRPSDataStoreDisplayName());
				//set data store UUID
				rpsinfo.setRpsDataStoreGuid(office365BackupConfig.getBackupRpsDestSetting().getRPSDataStore());
				returnBackupInformationSummary.setRpsInfo(rpsinfo);
			}
			
			// The merge schedule is looked up by the first node's UUID.
			String mergeScheduleTime = VSphereMergeService.getInstance().getMergeScheduleTime(office365BackupConfig.getOffice365NodeList().get(0).getNodeUUID());			
			
			returnBackupInformationSummary.setMergeJobScheduleTime(mergeScheduleTime);
			
            // Without backup sets, the retention count is the plain recovery point count.
            // inSchedule is true only when the merge schedule string is exactly "showManualMerge",
            // and stays unset when that string is null. With backup sets, the count is the number
            // of backup sets.
            if (!office365BackupConfig.getRetentionPolicy().isUseBackupSet()) {
				returnBackupInformationSummary
						.setRetentionCount(office365BackupConfig.getRetentionCount());
				
				if (mergeScheduleTime != null)
				{
					if (mergeScheduleTime.equals("showManualMerge")) {
						returnBackupInformationSummary.setInSchedule(true);
					} else {
						returnBackupInformationSummary.setInSchedule(false);
					}
				}

			} else {
				returnBackupInformationSummary
						.setRetentionCount(office365BackupConfig.getRetentionPolicy()
								.getBackupSetCount());
			}

            returnBackupInformationSummary.setBackupSet(office365BackupConfig.getRetentionPolicy().isUseBackupSet());
			returnBackupInformationSummary.setBackupDestination(office365BackupConfig.getDestination());

			// Licence info comes from the native facade, not from the config.
			LicInfo licInfo = getNativeFacade().getLicInfo();
			returnBackupInformationSummary.setLicInfo(licInfo);

			if (logger.isDebugEnabled()) {
				logger.debug(StringUtil
						.convertObject2String(returnBackupInformationSummary));
				if (returnBackupInformationSummary != null) {
					logger.debug(StringUtil
							.convertObject2String(returnBackupInformationSummary
									.getDestinationCapacity()));
					logger.debug(StringUtil
							.convertObject2String(returnBackupInformationSummary
									.getRecentFullBackup()));
					logger.debug(StringUtil
							.convertObject2String(returnBackupInformationSummary
									.getRecentIncrementalBackup()));
					logger.debug(StringUtil
							.convertObject2String(returnBackupInformationSummary
									.getRecentResyncBackup()));
					logger.debug(StringUtil
							.convertObject2String(returnBackupInformationSummary
									.getLicInfo()));
				}
			}
			logger.debug("getBackupInformationSummaryWithLicInfo() - end");
			return returnBackupInformationSummary;
		} catch (Throwable e) {
			logger.error("getBackupInformationSummaryWithLicInfo()", e);
			throw generateInternalErrorAxisFault();
		}

	}

	
	/**
	 * Runs the tool with job type GetAllMailbox and parses its XML output into mailboxes. A parse
	 * or start failure yields OFFICE365_SERVER_GET_MAILBOX_FAIL, and a message set by the handler
	 * is thrown as it stands.
	 */
	public List<Mailbox> getMailboxesFromOffice365ExchangeServer(String userName,String passWord) throws ServiceException {
		
		// each value is passed as its own argument so that user input cannot add further options
		String[] getMailboxCommand = {
				ServiceContext.getInstance().getBinFolderPath() + OFFICE365_TOOL,
				"-JobType:GetAllMailbox",
				"-AdminUserName:" + userName,
				"-AdminPassword:" + passWord };
				
		Process process = null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;	
		Office365MailboxResultSaxParseServiceAgent handler = null;
		try {
			// Turning these two SAX features off stops the parser from resolving external entities
			// declared in the tool's output.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The tool's stderr is discarded, so a tool that writes much there does not block.
			process = new ProcessBuilder(getMailboxCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			parser = factory.newSAXParser();
		
			handler = new Office365MailboxResultSaxParseServiceAgent();
			InputSource is = new InputSource();
			// The byte stream is decoded as UTF-8 whatever the platform default is.
			is.setEncoding("UTF-8");
			// parse reads until the tool closes stdout.
			is.setByteStream(process.getInputStream());
			parser.parse(is,handler);
					
		} catch (Exception e) {
			logger.error("[Office365ServiceImpl] getMailboxesFromOffice365ExchangeServer() get mailbox list failed.",e);
			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_GET_MAILBOX_FAIL);
		} finally {
			// destroy ends the tool if it still runs and closes its streams.
			if (process != null) {
				process.destroy();
			}
		}
		
		// Reached only when parsing finished, so handler is set here. A message reported in the
		// tool output wins over any mailboxes it listed.
		if (handler.getMessage() != null)
		{
			throw new ServiceException(handler.getMessage(), "");
		}
		
		List<Mailbox> resultList = handler.getMailboxes();
		// Sorts in place by email address, ignoring case, and breaks ties on display name, also
		// ignoring case. For example, "b@x" with "Ann" comes after "A@x" with "Zed".
		Collections.sort(resultList, new Comparator<Object>(){
			@Override
			public int compare(Object o1, Object o2) {
				Mailbox mailbox1 = (Mailbox)o1;
				Mailbox mailbox2 = (Mailbox)o2;
				if (mailbox1.getEmailAddress().compareToIgnoreCase(mailbox2.getEmailAddress()) == 0){
					return mailbox1.getAccountDisplayName().compareToIgnoreCase(mailbox2.getAccountDisplayName());
				}else{
					return mailbox1.getEmailAddress().compareToIgnoreCase(mailbox2.getEmailAddress());
				}
			}
		});
		return resultList;
	}
	
	/**
	 * Runs the tool with job type ValidateUser. It returns true when the output parses without a
	 * handler message and never returns false. Every failure, whether in starting, parsing or
	 * reported by the tool, ends as OFFICE365_SERVER_VALIDATE_FAIL.
	 */
	public boolean validateOffice365ExchangeServer(String userName,String passWord) throws ServiceException{

		// each value is passed as its own argument so that user input cannot add further options
		String[] validateCommand = {
				ServiceContext.getInstance().getBinFolderPath() + OFFICE365_TOOL,
				"-JobType:ValidateUser",
				"-AdminUserName:" + userName,
				"-AdminPassword:" + passWord };
				
		Process process = null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;
		Office365MailboxResultSaxParseServiceAgent handler = null;
		
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			process = new ProcessBuilder(validateCommand).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			parser = factory.newSAXParser();
			handler = new Office365MailboxResultSaxParseServiceAgent();
			// Unlike the mailbox listing, this reader decodes with the platform's default charset.
			Reader isr = new InputStreamReader(process.getInputStream());
			InputSource is = new InputSource();
			is.setCharacterStream(isr);			
			parser.parse(is,handler);	
		} catch (Exception e) {
			logger.error("[Office365Service] validateOffice365ExchangeServer() office365 Exchange account validation  failed.",e);

			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL);
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
		
		// The tool's message text is not passed on; only the fixed error code reaches the caller.
		if (handler.getMessage() != null) {
	
			throw new ServiceException(FlashServiceErrorCode.OFFICE365_SERVER_VALIDATE_FAIL);
		}
		return true;
	}
}

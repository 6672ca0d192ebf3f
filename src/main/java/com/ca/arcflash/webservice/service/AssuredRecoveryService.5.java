package com.ca.arcflash.webservice.service;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.failover.model.ADRConfigure;
import com.ca.arcflash.ha.utils.HACommon;
import com.ca.arcflash.instantvm.AdvancedIPConfig;
import com.ca.arcflash.instantvm.AssuredRecoveryNetworkInfo;
import com.ca.arcflash.instantvm.NetworkInfo;
import com.ca.arcflash.instantvm.SARJobScript.AssuredRecoveryTestInfo;
import com.ca.arcflash.instantvm.SessionInfo;
import com.ca.arcflash.jobscript.failover.Gateway;
import com.ca.arcflash.jobscript.failover.IPAddressInfo;
import com.ca.arcflash.jobscript.failover.IPSetting;
import com.ca.arcflash.jobscript.failover.NetworkAdapter;
import com.ca.arcflash.webservice.data.job.rps.IJobDependency;
import com.ca.arcflash.webservice.data.restore.RecoveryPoint;
import com.ca.arcflash.webservice.replication.BackupDestinationInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class AssuredRecoveryService extends BaseService implements Observer, IJobDependency 
{
	private static final Logger logger;

	/**
	 * One session selected for an AR test. sessionNum is the path part after "VStore\".
	 */
	private class ARSessionInfo
	{
		String sessionNum;
		String sessionUUID;
		boolean isEncrypted;
	}
	
	/**
	 * Fills the test VM's network list from the AR network settings. When there are no AR network
	 * settings the VM network info is left untouched. For type 1, a failure to read the ADR
	 * configuration or an empty adapter list leaves no networks.
	 */
	public void GetNetworkInformation(String nodeUuid, AssuredRecoveryTestInfo testInfo)
	{
		AssuredRecoveryNetworkInfo arNetworkInfo = testInfo.getVmInfo().getArNetworkInfo();
		ArrayList<NetworkInfo> networks = new ArrayList<NetworkInfo>();
		if (arNetworkInfo == null)
		{
			return;
		}
		
		// 0: DHCP on the configured virtual network
		if (arNetworkInfo.getIpSettingType() == 0L)
		{
			NetworkInfo networkInfo = new NetworkInfo();
			
			networkInfo.setConnected(true);
			networkInfo.setVirtualNetwork(arNetworkInfo.getVirtualNetworkName());
			networkInfo.setAdapterType(arNetworkInfo.getAdapterType());
			networkInfo.setUseDHCP(true);
			networkInfo.setIsVDS(false);
			
			networks.add(networkInfo);
		}
		// 1: IP settings taken from the ADR configuration of the backed-up machine
		else if (arNetworkInfo.getIpSettingType() == 1L)
		{
			BackupDestinationInfo backupDestinationInfo = new BackupDestinationInfo();
			
			backupDestinationInfo.setBackupDestination(testInfo.getSessionInfo().getBackupDestination());
			AbstractBackupService.CONN_INFO connInfo = new AbstractBackupService.CONN_INFO();
			connInfo.setDomain(testInfo.getSessionInfo().getDomain());
			connInfo.setUserName(testInfo.getSessionInfo().getUserName());
			connInfo.setPwd(testInfo.getSessionInfo().getPassword());
			backupDestinationInfo.setConnInfo(connInfo);
			
			try
			{
				ADRConfigure adrConfigInfo = HACommon.getADRConfiguration(nodeUuid, backupDestinationInfo);
				
				SortedSet<NetworkAdapter> adapters = adrConfigInfo.getNetadapters();
				
				// The early return skips the final setNetworkInfo, so the VM's existing networks
				// stay as they were; a caught exception, by contrast, stores an empty list.
				if (adapters == null || adapters.size() == 0)
				{
					return;
				}
				
				for (NetworkAdapter net : adapters)
				{
					// Adapters without IP settings get no NetworkInfo, so the resulting list can
					// be shorter than the adapter set.
					if (net.getIpSettings() == null || net.getIpSettings().size() == 0)
					{
						continue;
					}
					// use the first ip setting
	        		IPSetting ipSetting = (IPSetting) net.getIpSettings().get(0);

	        		NetworkInfo networkInfo = new NetworkInfo();
	            		 
	        		networkInfo.setConnected(true);
	        		networkInfo.setUseDHCP(ipSetting.isDhcp());
	        		networkInfo.setVirtualNetwork(arNetworkInfo.getVirtualNetworkName());
	        		networkInfo.setAdapterType(arNetworkInfo.getAdapterType());
	        		networkInfo.setIsVDS(false);
	        		networkInfo.setDynamicDNS(net.isDynamicDNS());
	        		networkInfo.setMACAddress(net.getMACAddress());
	        		
	        		AdvancedIPConfig advancedIPConfig = new AdvancedIPConfig();
	        		advancedIPConfig.setDnses(ipSetting.getDnses());
		        	advancedIPConfig.setWins(ipSetting.getWins());
		        	List<Gateway> gateways = ipSetting.getGateways();
		        	// A null gateway or IP list leaves the matching AdvancedIPConfig field unset
		        	// rather than empty.
		        	if (gateways != null)
		        	{
		        		List<com.ca.arcflash.instantvm.Gateway> ivmGateways = new ArrayList<com.ca.arcflash.instantvm.Gateway>();
			        	for (Gateway g : gateways)
			        	{
			        		com.ca.arcflash.instantvm.Gateway ig = new com.ca.arcflash.instantvm.Gateway();
			        		ig.setGatewayAddress(g.getGatewayAddress());
			        		ig.setGatewayMetric(g.getGatewayMetric());
			        		ivmGateways.add(ig);
			        	}
			        	advancedIPConfig.setGateways(ivmGateways);
		        	}
		        	
		        	List<IPAddressInfo> ipAddresses = ipSetting.getIpAddresses();
		        	if (ipAddresses != null)
		        	{
		        		List<com.ca.arcflash.instantvm.IPAddressInfo> ivmIPs = new ArrayList<com.ca.arcflash.instantvm.IPAddressInfo>();
			        	for (IPAddressInfo ip : ipAddresses)
			        	{
			        		com.ca.arcflash.instantvm.IPAddressInfo i = new com.ca.arcflash.instantvm.IPAddressInfo();
			        		i.setIp(ip.getIp());
			        		i.setSubnet(ip.getSubnet());
			        		ivmIPs.add(i);
			        	}
			        	advancedIPConfig.setIpAddresses(ivmIPs);
		        	}
	        		
		        	networkInfo.setAdvancedIPConfig(advancedIPConfig);
		        	
		        	networks.add(networkInfo);
				}				
				
			}
			catch (Exception e)
			{ 
				logger.error("Failed to get the AdrConfigure.xml." , e);
			};
		}

		// An ipSettingType other than 0 or 1 reaches here with an empty list, which clears the
		// VM's networks.
		testInfo.getVmInfo().setNetworkInfo(networks);
	}

	/**
	 * Builds sessions from comma-separated lists in the session info, pairing the number and UUID
	 * at the same index. For example, "S1,S2" with "u1,u2" gives two entries. It returns 2 if
	 * either value is empty or the counts differ; isEncrypted is left false.
	 */
	private int getSessionsForNodeViewAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForNodeViewAR start");
		if (isNullorEmpty(session.getSessionNum()) || isNullorEmpty(session.getSessionUUID()))
		{
			logger.error("getSessionsForNodeViewAR: SessionNum or sessionUUID is null!");
			return 2;
		}
		else
		{
			String[] sessionNums = session.getSessionNum().split(",");
			String[] sessionUUIDs = session.getSessionUUID().split(",");
			// Counts must match for index pairing to hold. Note that split drops trailing empty
			// fields, so "S1," counts as one entry.
			if (sessionNums.length != sessionUUIDs.length)
			{
				logger.error("getSessionsForNodeViewAR: SessionUUID number not equal to SessionNum number!");
				return 2;
			}

			for (int i = 0; i < sessionNums.length; i++)
			{
				ARSessionInfo sessionItem = new ARSessionInfo();
				sessionItem.sessionNum = sessionNums[i];
				sessionItem.sessionUUID = sessionUUIDs[i];
				arSessionList.add(sessionItem);
			}
			return 0;
		}
	}

	/**
	 * Collects sessions for an AR launched from the plan view, filtered by the session time group.
	 * Time group 1 takes only the newest session. Otherwise sessions at or after getLaterThanTime
	 * are taken, and if that time is 0 nothing is added but 0 is still returned.
	 */
	private int getSessionsForPlanViewAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForPlanViewAR start");
		try
		{
			if (session.getSessionFilter() == null)
			{
				logger.error("getSessionsForPlanViewAR: SessionFilter is null!!");
				return 3;
			}
			int filterTimeType = session.getSessionFilter().getSessionTimeGroup();
			logger.info("Filter TimeType : " + filterTimeType + ".");
			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return 1;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return 1;
			}
			
			// Sorts oldest to newest by recovery point time. A null time would throw, and the
			// outer catch returns 4 in that case.
			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});
			// time group 1: only the latest session
			if (filterTimeType == 1)
			{
				RecoveryPoint sessionItem = sessionItemsList[sessionItemsList.length - 1];
                // The recovery point path is expected to start with "VStore\"; the part after
                // those 7 characters is taken as the session number, so "VStore\S0000000005" gives
                // "S0000000005". A shorter path throws, and the outer catch turns that into a
                // return of 4.
                int beginIndex = "VStore\\".length();
                String currentSessionName = sessionItem.getPath().substring(beginIndex);
                String currentSessionUUID = sessionItem.getSessionGuid();
				
				ARSessionInfo item = new ARSessionInfo();
				item.sessionNum = currentSessionName;
				item.sessionUUID = currentSessionUUID;
				// A session counts as encrypted only when it has a password hash and a nonzero
				// encrypt type; either one alone is not enough.
				item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;
				
				arSessionList.add(item);
			}
			else if(session.getSessionFilter().getLaterThanTime() != 0)
			{
				for (RecoveryPoint sessionItem : sessionItemsList)
				{
					// getLaterThanTime is treated as epoch milliseconds. Sessions strictly older
					// than it are skipped, and one at exactly that time is kept.
					Date time = new Date(session.getSessionFilter().getLaterThanTime());
					if (sessionItem.getTime().compareTo(time) == -1)
					{
						continue;
					}

					int beginIndex = "VStore\\".length();
                    String currentSessionName = sessionItem.getPath().substring(beginIndex);
                    String currentSessionUUID = sessionItem.getSessionGuid();
					
					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
					item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;
					
					arSessionList.add(item);
				}
			}
			return 0;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return 4;
		}
	}

	/**
	 * Collects sessions for an AR launched after a backup. It returns 3 when there is no session
	 * filter, 1 when no recovery points are found or they cannot be read, 4 on an unexpected
	 * exception (with the list cleared), and 0 otherwise, even if no session was added.
	 */
	private int getSessionsForBackupTriggerAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForBackupTriggerAR start");
		try
		{
			if (session.getSessionFilter() == null)
			{
				logger.error("getSessionsForBackupTriggerAR: SessionFilter is null!!");
				return 3;
			}
			long filterBackupPeriod = session.getSessionFilter().getBackupPeriod();
			long filterBackupType = session.getSessionFilter().getBackupType();
			long filterLaterThanTime = session.getSessionFilter().getLaterThanTime();
			int filterTimeType = session.getSessionFilter().getSessionTimeGroup();

			logger.info("Filter BackupPeriod : " + filterBackupPeriod + ", BackupType : "
					+ filterBackupType + ", LaterThanTime : " + filterLaterThanTime + ", TimeType : "
					+ filterTimeType + ".");

			boolean isPeriodSelected = false;
			// 0xFFFFFFFF marks an invalid (unselected) backup period
			if (filterBackupPeriod != 4294967295L)
			{
				filterTimeType = 1;
				isPeriodSelected = true;
				logger.info("Periodic selection is enabled. Change filter TimeType to " + filterTimeType + ".");
            }
			
			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return 1;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return 1;
			}

			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});

			// The array is sorted ascending, so the last element is the newest session. Its length
			// is at least 1 because of the empty check above.
			if (filterTimeType == 1)
			{
				RecoveryPoint sessionItem = sessionItemsList[sessionItemsList.length - 1];
				// Only a session whose AR overall test result is 2 is tested. Any other result
				// returns success with nothing added to the list.
				if (sessionItem.getAROverallTestResult() != 2L)
				{
					return 0;
				}

				// The session is skipped unless its retention flag overlaps the selected period
				// bits. An empty list still returns 0, which is a success.
				if (isPeriodSelected && (sessionItem.getPeriodRetentionFlag() & session.getSessionFilter().getBackupPeriod()) == 0)
				{
					logger.info("getSessionsForBackupTriggerAR: the session no need to be checked.");
					return 0;
				}

				int beginIndex = "VStore\\".length();
                String currentSessionName = sessionItem.getPath().substring(beginIndex);
                String currentSessionUUID = sessionItem.getSessionGuid();

				ARSessionInfo item = new ARSessionInfo();
				item.sessionNum = currentSessionName;
				item.sessionUUID = currentSessionUUID;
				item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;

				arSessionList.add(item);
			}
			else
			{
				for (RecoveryPoint sessionItem : sessionItemsList)
				{
					// Time group 8 also requires an AR overall test result of 2. Other time groups
					// take every session in the range, subject only to the period filter.
					if (filterTimeType == 8)
					{
						if (sessionItem.getAROverallTestResult() != 2L)
						{
							continue;
						}
					}

					if (isPeriodSelected && (sessionItem.getPeriodRetentionFlag() & session.getSessionFilter().getBackupPeriod()) == 0)
						continue;

					int beginIndex = "VStore\\".length();
                    String currentSessionName = sessionItem.getPath().substring(beginIndex);
                    String currentSessionUUID = sessionItem.getSessionGuid();

					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
					item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItem.getEncryptPasswordHash()) && sessionItem.getEncryptType() != 0;

					arSessionList.add(item);
				}
			}
			return 0;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return 4;
		}
	}

	private int getSessionsForSchedulerAR(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getSessionsForSchedulerAR start");
		try
		{
			if (session.getSessionFilter() == null)
			{
				logger.error("getSessionsForSchedulerAR: SessionFilter is null!!");
				return 3;
			}
			long filterBackupPeriod = session.getSessionFilter().getBackupPeriod();
			long filterBackupType = session.getSessionFilter().getBackupType();
			long filterLaterThanTime = session.getSessionFilter().getLaterThanTime();
			int filterTimeType = 8;

			logger.info("Filter BackupPeriod : " + filterBackupPeriod + ", BackupType : "
					+ filterBackupType + ", LaterThanTime : " + filterLaterThanTime + ", TimeType : "
					+ filterTimeType + ".");
			
			// 0xFFFFFFFF marks an invalid (unselected) backup period
			if (filterBackupPeriod != 4294967295L)
				return getPeriodicARSessions(session, arSessionList);

			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return 1;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return 1;
			}
						
			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});

			long maxNumberOfRP = getMaxNumberOfRecoveryPoint(1);
			long numberOfARSessions = 0;
			logger.info("Max number of recovery point setting is " + maxNumberOfRP);
			// newest sessions first
			for (int i = sessionItemsList.length - 1; i >= 0; i--)
			{
				if (sessionItemsList[i].getAROverallTestResult() == 2L)
				{
					int beginIndex = "VStore\\".length();
	                String currentSessionName = sessionItemsList[i].getPath().substring(beginIndex);
	                String currentSessionUUID = sessionItemsList[i].getSessionGuid();
	
					ARSessionInfo item = new ARSessionInfo();
					item.sessionNum = currentSessionName;
					item.sessionUUID = currentSessionUUID;
					item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItemsList[i].getEncryptPasswordHash()) && sessionItemsList[i].getEncryptType() != 0;
	
					arSessionList.add(item);
					
					if (maxNumberOfRP > 0)
					{
						numberOfARSessions++;

						if (numberOfARSessions >= maxNumberOfRP)
							break;
					}
				}
			}
			return 0;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return 4;
		}
	}

	/**
	 * Scheduler path when a backup period is selected. It keeps sessions whose AR overall test
	 * result is 2 and whose period retention flag shares a bit with the selected period. It
	 * returns 2 if no period is selected, 1 if no sessions can be read, 4 on any other exception
	 * (with the list cleared), and 0 otherwise.
	 */
	private int getPeriodicARSessions(SessionInfo session, List<ARSessionInfo> arSessionList)
	{
		logger.info("getPeriodicARSessions start");
		try
		{
			if (session.getSessionFilter().getBackupPeriod() == 4294967295L)
			{
				logger.error("session.getSessionFilter().getBackupPeriod() == SessionFilter.BACKUP_PERIOD_INVALID");
				return 2;
			}
			int filterTimeType = 8;
			logger.info("Set filter TimeType to " + filterTimeType + ".");

			Date beginDate = getBeginTime(filterTimeType);
			Date endDate = getEndTime(filterTimeType, beginDate);
			RecoveryPoint[] sessionItemsList = null;
			try
			{
				sessionItemsList = RestoreService.getInstance().getRecoveryPoints(session.getBackupDestination(),
						session.getDomain(),
						session.getUserName(),
						session.getPassword(),
						beginDate,
						endDate, true);
			}
			catch (ServiceException e)
			{
				logger.error(e);
				return 1;
			}

			if (sessionItemsList == null || sessionItemsList.length == 0)
			{
				logger.error("there are no sessions in sessionItemsList!");
				return 1;
			}

			Arrays.sort(sessionItemsList, new Comparator<RecoveryPoint>() {
				@Override
				public int compare(RecoveryPoint obj1, RecoveryPoint obj2)
				{
					Date date1 = obj1.getTime();
					Date date2 = obj2.getTime();
					if (date1.compareTo(date2) == -1)
					{
						return -1;
					}
					else if (date1.compareTo(date2) == 1)
					{
						return 1;
					}
					else // equal
					{
						return 0;
					}
				}
			});

			long period = session.getSessionFilter().getBackupPeriod();
			// The cap is read with argument 9 here, while the non-periodic path uses 1, so the two
			// paths can have different limits.
			long maxNumberOfRP = getMaxNumberOfRecoveryPoint(9);
			long numberOfARSessions = 0;
			logger.info("Max number of recovery point setting is " + maxNumberOfRP);
			// newest sessions first
			for (int i = sessionItemsList.length - 1; i >= 0; i--)
			{
				if (sessionItemsList[i].getAROverallTestResult() == 2L)
				{
					// Bitwise mask test: a flag of 0x6 with a period of 0x2 gives 0x2, so the
					// session is taken; a period of 0x1 gives 0, so it is skipped.
					if ((sessionItemsList[i].getPeriodRetentionFlag() & period) != 0)
					{
						int beginIndex = "VStore\\".length();
		                String currentSessionName = sessionItemsList[i].getPath().substring(beginIndex);
		                String currentSessionUUID = sessionItemsList[i].getSessionGuid();

						ARSessionInfo item = new ARSessionInfo();
						item.sessionNum = currentSessionName;
						item.sessionUUID = currentSessionUUID;
						item.isEncrypted = !StringUtil.isEmptyOrNull(sessionItemsList[i].getEncryptPasswordHash()) && sessionItemsList[i].getEncryptType() != 0;

						arSessionList.add(item);
						
						if (maxNumberOfRP > 0)
						{
							numberOfARSessions++;

							if (numberOfARSessions >= maxNumberOfRP)
								break;
						}
					}
				}
			}
			return 0;
		}
		catch(Exception e)
		{
			logger.error(e);
			arSessionList.clear();
			return 4;
		}
	}

	/**
	 * Dispatches on launch type: 3 is node view, 2 is plan view, 1 is backup trigger, and 0 is
	 * scheduler. Any other value returns 0 with the list untouched.
	 */
	private int getARSessions(SessionInfo session, List<ARSessionInfo> arSessionList, int launchType)
	{
		if (launchType == 3)
		{
			return getSessionsForNodeViewAR(session, arSessionList);
		}
		else if (launchType == 2)
		{
			return getSessionsForPlanViewAR(session, arSessionList);
		}
		else if (launchType == 1)
		{
			return getSessionsForBackupTriggerAR(session, arSessionList);
		}
		else if (launchType == 0)
		{
			return getSessionsForSchedulerAR(session, arSessionList);
		}

		return 0;
	}
}

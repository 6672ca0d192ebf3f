/*
 * Keeps a per-node pause/resume state for agent and VM nodes in memory, keyed by node type and
 * then by lowercased uuid, and mirrors it to an XML record file through JAXB. User pause/resume
 * requests and plan changes each pass through their own computeNodeStatus state machine, which
 * yields one of eight inner NodeStatus values. getNodeStatus collapses these inner values to
 * PAUSED, ACTIVED or INITIAL for callers. Only the user-request path switches the backup, merge,
 * archive and copy schedules, and only when the collapsed state changes; if that switch throws,
 * the map entry is reverted. All reads and writes synchronize on the nodestatus map, and each
 * mutation rewrites the whole file, so loadNodeStatusFromFile should run before any queries.
 */
package com.ca.arcflash.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.service.util.WebServiceMessages;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.common.HostNameUtil;
import com.ca.arcflash.webservice.data.ActionResultMessage;
import com.ca.arcflash.webservice.data.ActionResultMessageLevel;
import com.ca.arcflash.webservice.data.archive.ArchiveConfiguration;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.data.node.ArcNodeInfo;
import com.ca.arcflash.webservice.data.node.ArcNodeStatus;
import com.ca.arcflash.webservice.data.node.ArcNodeType;
import com.ca.arcflash.webservice.data.vsphere.BackupVM;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Logger;

public class NodeStatusService
{
	private static final Logger logger = Logger.getLogger(NodeStatusService.class);
	
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the only way to
	 * obtain it.
	 */
	private static NodeStatusService instance = new NodeStatusService();
	/**
	 * The outer key is the node type and the inner key is the lowercased node uuid; this object is
	 * also the lock for every read and write, and saveNodeStatusToFile hands it to MapWrapper by
	 * reference when saving.
	 */
	private HashMap<ArcNodeType, HashMap<String, NodeStatus>> nodestatus = new HashMap<ArcNodeType, HashMap<String, NodeStatus>>();

	/**
	 * Path of the XML record; if it is still null at load or save time, it is filled from
	 * ServiceContext and then kept for later calls.
	 */
	private String recordPath;
	public static final String RECORDFILENAME = "\\NodeStatus.xml";

	public String getRecordPath()
	{
		return recordPath;
	}

	public void setRecordPath(String recordPath)
	{
		this.recordPath = recordPath;
	}

	private NodeStatusService()
	{

	}
	
	public static NodeStatusService getInstance()
	{
		return instance;
	}
	
	/**
	 * set the status of the given nodes on a user pause/resume request
	 * 
	 * @param nodelist
	 * @return
	 */
	public List<ActionResultMessage> setNodesStatus(List<ArcNodeInfo> nodelist, 
			String planUUID, ArcNodeStatus status) 
	{
		// Returns one message per node that could not be changed; an empty list means no failures
		// were reported.
		List<ActionResultMessage> messages = new ArrayList<ActionResultMessage>();
		if(nodelist == null || nodelist.isEmpty())
			return messages;
		
		//sort the node list
		List<ArcNodeInfo> vm = new ArrayList<ArcNodeInfo>();
		List<ArcNodeInfo> cifs = new ArrayList<ArcNodeInfo>();
		List<ArcNodeInfo> office365 = new ArrayList<ArcNodeInfo>();
		for(ArcNodeInfo node:nodelist)
		{
			// A node without a uuid gets an invalid-uuid error message carrying its null or empty
			// uuid and is skipped, so it never reaches the map.
			if(StringUtil.isEmptyOrNull(node.getNodeuuid()))
			{
				logger.error("Empty node uuid!");
				ActionResultMessage message = new ActionResultMessage(
						node.getNodeuuid(), ActionResultMessageLevel.ERROR,
						Long.parseLong(FlashServiceErrorCode.Common_NodeStatus_Invalid_NodeUUID));
				messages.add(message);
				continue;
			}
			
			ArcNodeType type = node.getType();
			// A null type is only logged; no message is returned for it.
			if(type == null)
			{
				logger.error("Invalid Node type for node:" + node.getNodeuuid());
				continue;
			}
			
			switch(type)
			{
			// Agent nodes are changed one at a time, and each call takes the lock and saves the
			// file on its own.
			case AGENT:
				List<ActionResultMessage> retmsg = changeStatus(node,status);
				messages.addAll(retmsg);
				break;
			case VM:
				vm.add(node);
				//falls through
			case CIFS:
				cifs.add(node);
				//falls through
			case OFFICE365:
				office365.add(node);
				//falls through
			default:
				logger.error("Invalid Node type for node:" + node.getNodeuuid());
			}
		}
		
		// The VM nodes collected above are changed as one batch under a single lock, so the file
		// is written once for all of them.
		if(!vm.isEmpty())
		{
			List<ActionResultMessage> retmsg = changeStatus(vm, ArcNodeType.VM, 
					status);
			messages.addAll(retmsg);
		}
		
		return messages;
	}
	
	/**
	 * older mapping from inner status to node status
	 * 
	 * @param status
	 * @return
	 */
	private ArcNodeStatus getNodeStatus_old(NodeStatus status)
	{
		switch(status)
		{
		case PR:
		case IP:
			return ArcNodeStatus.PAUSED;
		case IR:
		case RP:
			return ArcNodeStatus.ACTIVED;
		}
		
		return ArcNodeStatus.INITIAL;
	}
	
	/**
	 * map the inner status to the node status
	 * 
	 * @param status
	 * @return
	 */
	private ArcNodeStatus getNodeStatus(NodeStatus status)
	{
		// Collapses the inner state into what callers see; for example RPP reads as PAUSED and RR
		// as ACTIVED, while IN falls through to INITIAL.
		switch(status)
		{
		case PR:
		case IP:
		case PP:
		case RPP:
			return ArcNodeStatus.PAUSED;
		case IR:
		case RP:
		case RR:
			return ArcNodeStatus.ACTIVED;
		}
		
		return ArcNodeStatus.INITIAL;
	}
	
	/**
	 * get the status of the node
	 * 
	 * @param node
	 * @return
	 */
	public ArcNodeStatus getNodeStatus(ArcNodeInfo node)
	{
		// Every failure path returns UNKNOWN instead of throwing, which lets isNodePaused map it
		// to null.
		if(node == null)
		{
			logger.error("illegal input null");
			return ArcNodeStatus.UNKNOWN;
		}
		
		// Reads hold the map's lock, as its writers do.
		synchronized(nodestatus)
		{
			// With a type, the lookup goes straight to that type's inner map; a type with no map
			// at all yields UNKNOWN.
			if(node.getType() != null)
			{
				HashMap<String, NodeStatus> map = nodestatus.get(node.getType());
				if(map == null)
				{
					logger.error(String.format("Could not find node status,map is null"));
					return ArcNodeStatus.UNKNOWN;
				}
			
				String uuid = node.getNodeuuid();
				if(StringUtil.isEmptyOrNull(uuid))
				{
					logger.error("illegal input, nodeuuid is null");
					return ArcNodeStatus.UNKNOWN;
				}
				// Keys are stored lowercased, so a uuid given in mixed case still finds its entry.
				uuid = uuid.toLowerCase();
			
				NodeStatus status = map.get(uuid);
				if(status!=null)
				{
					return getNodeStatus(status);
				}
				else
				{
					logger.error(String.format("Could not find node %s status",uuid));
					return ArcNodeStatus.UNKNOWN;
				}
			}
			else
			{
				// Without a type, every type's map is scanned and the first case-insensitive key
				// match wins; a null or empty uuid matches nothing and ends in UNKNOWN.
				String uuid = node.getNodeuuid();
				for(Map.Entry<ArcNodeType, HashMap<String, NodeStatus>> entry:nodestatus.entrySet())
				{
					HashMap<String, NodeStatus> map = entry.getValue();
					for(Map.Entry<String, NodeStatus> innerentry:map.entrySet())
					{
						if(!StringUtil.isEmptyOrNull(uuid) && innerentry.getKey().equalsIgnoreCase(uuid))
						{
							NodeStatus status = innerentry.getValue();
							if(status!=null)
							{
								return getNodeStatus(status);
							}
							else
							{
								logger.error(String.format("Could not find node %s status",uuid));
								return ArcNodeStatus.UNKNOWN;
							}
						}
					}
				}
			
				logger.error(String.format("Could not find node %s status",uuid));
				return ArcNodeStatus.UNKNOWN;
			}
		}
	}

	/**
	 * change the node status on a plan change
	 * @param info
	 * @param isRemovedPlan
	 * @param isNewPlan
	 * @param isPausedPlan
	 */
	public void changeStatus(ArcNodeInfo info,boolean isRemovedPlan,
			boolean isNewPlan,boolean isPausedPlan)
	{
		// The caller must pass non-null info and uuid, because the uuid is lowercased before any
		// check.
		String uuid = info.getNodeuuid().toLowerCase();
		ArcNodeType type = info.getType();
		synchronized(nodestatus)
		{
			HashMap<String, NodeStatus> map = nodestatus.get(type);
			if(map == null)
			{
				map = new HashMap<String, NodeStatus>();
				nodestatus.put(type, map);
			}
			// A node with no record is treated as IR, so a plan change can create an entry for a
			// node not seen before.
			NodeStatus status = map.get(uuid);
			if(status==null)
			{
				status = NodeStatus.IR;
			}
			
			// Example: a node at RR whose existing plan becomes paused moves to RPP, which still
			// collapses to PAUSED.
			NodeStatus newstatus = computeNodeStatus(status,
					isRemovedPlan,isNewPlan,isPausedPlan);
				
			logger.info(String.format("change node[%s](type[%s]) from %s to %s," +
						"isRemovedPlan=%s,isNewPlan=%s,isPausedPlan=%s", 
						uuid, type.toString(), status.toString(),newstatus.toString(),
						String.valueOf(isRemovedPlan), String.valueOf(isNewPlan), 
						String.valueOf(isPausedPlan)));
			//only the status is updated, the scheduler is not switched
			map.put(uuid, newstatus);
			// addLogActivity catches its own errors, so running it after the save cannot stop the
			// state from being written.
			saveNodeStatusToFile();
			addLogActivity(info, status, newstatus);
		}
	}

	/**
	 * @param nodeuuid
	 * @param type
	 * @return true if paused, false if active, null if unknown
	 */
	public Boolean isNodePaused(String nodeuuid,ArcNodeType type)
	{
		ArcNodeInfo qinfo = new ArcNodeInfo();
		// type must be non-null because equals is called on it first; for an agent query, a null
		// uuid means this machine's own node uuid from CommonService.
		if(type.equals(ArcNodeType.AGENT)&& nodeuuid==null)
		{
			nodeuuid = CommonService.getInstance().getNodeUUID();
		}
		qinfo.setNodeuuid(nodeuuid);
		qinfo.setType(type);
		
		ArcNodeStatus status = getNodeStatus(qinfo);
		// PAUSED and INITIAL both give true; only ACTIVED gives false, and UNKNOWN gives null.
		switch(status)
		{
		case ACTIVED:
			return false;
		case UNKNOWN:
			return null;
		default:
			return true;
		}
	}
	
	/**
	 * 
	 * @param nodeuuid
	 * @return true if paused, false if active, null if unknown
	 */
	public Boolean isNodePaused(String nodeuuid)
	{
		ArcNodeInfo qinfo = new ArcNodeInfo();
		// The type stays null unless the uuid is null, so a given uuid goes through the all-types
		// scan in getNodeStatus, while a null uuid looks up the local agent node directly.
		ArcNodeType type = null;
		if(nodeuuid==null)
		{
			nodeuuid = CommonService.getInstance().getNodeUUID();
			type = ArcNodeType.AGENT;
		}
		qinfo.setNodeuuid(nodeuuid);
		qinfo.setType(type);
		
		ArcNodeStatus status = getNodeStatus(qinfo);
		switch(status)
		{
		case ACTIVED:
			return false;
		case UNKNOWN:
			return null;
		default:
			return true;
		}
	}
	
	/**
	 * change the node status on a user pause/resume request
	 * 
	 * @param info
	 * @param status
	 */
	public List<ActionResultMessage> changeStatus(ArcNodeInfo info,ArcNodeStatus status)
	{
		// Unlike a plan change, a node with no record is not created here: it is reported as an
		// invalid-uuid error and its state is left unset, although an empty inner map may still be
		// added for its type.
		List<ActionResultMessage> messages = new ArrayList<ActionResultMessage>();
		
		String uuid = info.getNodeuuid().toLowerCase();
		ArcNodeType type = info.getType();
		synchronized(nodestatus)
		{
			HashMap<String, NodeStatus> map = nodestatus.get(type);
			if(map == null)
			{
				map = new HashMap<String, NodeStatus>();
				nodestatus.put(type, map);
			}
			NodeStatus cur_status = map.get(uuid);
			if(cur_status==null)
			{
				logger.info(String.format("not find node[%s](type[%s]) status", 
						uuid, type.toString()));
				ActionResultMessage message = new ActionResultMessage(
						uuid, ActionResultMessageLevel.ERROR,
						Long.parseLong(FlashServiceErrorCode.Common_NodeStatus_Invalid_NodeUUID));
				messages.add(message);
			}
			else
			{
				// Example: a node at IP that the user resumes becomes RP, and pausing it again
				// gives PP, so its collapsed state goes ACTIVED and then PAUSED.
				NodeStatus newstatus = computeNodeStatus(cur_status,status);
				logger.info(String.format("change node[%s](type[%s]) from %s to %s,ArcNodeStatus=%s", 
						uuid, type.toString(), cur_status.toString(),
						newstatus.toString(),status.toString()));
				// The new state is stored before the scheduler is switched; if switching throws,
				// the previous state is put back and an error message is returned for this node.
				try {
					map.put(uuid, newstatus);
					switchScheduler(type, info.getNodeuuid(), cur_status, newstatus);
					addLogActivity(info, cur_status, newstatus);
				} catch (Throwable t) {
					logger.error(t);
					map.put(uuid, cur_status);
					
					logger.info(String.format("revert node[%s](type[%s]) from %s to %s,ArcNodeStatus=%s", 
							uuid, type.toString(), newstatus.toString(),
							cur_status.toString(),status.toString()));
					
					ActionResultMessage message = new ActionResultMessage(
							uuid, ActionResultMessageLevel.ERROR,
							Long.parseLong(FlashServiceErrorCode.Common_ErrorOccursInService));
					messages.add(message);
				}
				finally
				{
					// Saving in finally writes whichever state, new or reverted, ended up in the
					// map.
					saveNodeStatusToFile();
				}
			}
		}
		return messages;
	}
	
	/**
	 * Writes a localized before/after entry to the activity log for agent and VM nodes only; any
	 * other type returns without logging.
	 */
	private void addLogActivity(ArcNodeInfo info,NodeStatus before,NodeStatus after)
	{
		try
		{
			String nodeName = info.getNodeuuid();
			switch(info.getType())
			{
			case AGENT:
				// Agent entries are named by the local host name, not by uuid.
				nodeName = HostNameUtil.getLocalHostName();
				break;
				
			case VM:
				// VM entries take their name from the VM's backup configuration; if that lookup
				// fails, the uuid stays as the name.
				try
				{
					nodeName = VSphereService.getInstance()
							.getBackupConfiguration(info.getNodeuuid())
							.getBackupVM().getVmName();
				}
				catch(Throwable e)
				{
					logger.error("Fail to get vm name for node"+info.getNodeuuid(), e);
				}
				break;
				
			default:
				return;
			}
			
			// Resource keys are built from enum names, for example NodeStatus_PR, so renaming a
			// NodeStatus constant also needs matching resource entries.
			String before_status = WebServiceMessages.getResource("NodeStatus_"+before.toString());
			String after_status = WebServiceMessages.getResource("NodeStatus_"+after.toString());
			String msg = WebServiceMessages.getResource("NodeStatusSuccess", 
					new String[]{nodeName,before_status,after_status});
			
			// Passes fixed level and id arguments to the native activity log; only the message
			// text varies between calls.
			CommonService.getInstance().getNativeFacade().addLogActivity(0, 1075445765L, 
    			msg, "", "", "", "");
		}
		catch(Throwable t)
		{
			// Every failure is logged and swallowed, so callers holding the lock never receive an
			// exception from here.
			logger.error("Error occure on writing Activity log",t);
		}
	}
	
	/**
	 * change the status of a list of nodes of one type on a user pause/resume request
	 * @param nodelist
	 * @param type
	 * @return
	 */
	public List<ActionResultMessage> changeStatus(List<ArcNodeInfo> nodelist, ArcNodeType type, ArcNodeStatus status)
	{
		// Batch form: unlike the single-node form, a node with no record starts from IR instead of
		// being rejected, and a failure reverts only that node while the loop goes on.
		List<ActionResultMessage> messages = new ArrayList<ActionResultMessage>();
		
		synchronized(nodestatus)
		{
			HashMap<String, NodeStatus> map = nodestatus.get(type);
			if(map == null)
			{
				map = new HashMap<String, NodeStatus>();
				nodestatus.put(type, map);
			}
			for(ArcNodeInfo node:nodelist)
			{
				// Each node in the list must have a non-null uuid, or the loop stops with a
				// NullPointerException before the save.
				String uuid = node.getNodeuuid().toLowerCase();
				
				NodeStatus cur_status = map.get(uuid);
				if(cur_status==null)
				{
					cur_status = NodeStatus.IR;
				}
				
				NodeStatus newstatus = computeNodeStatus(cur_status, status);
				
				logger.info(String.format("change node[%s](type[%s]) from %s to %s,ArcNodeStatus=%s", 
						uuid, type.toString(), cur_status.toString(),
						newstatus.toString(),status.toString()));
				try {
					map.put(uuid, newstatus);
					switchScheduler(type, node.getNodeuuid(), cur_status, newstatus);
					addLogActivity(node, cur_status, newstatus);
				} catch (Throwable t) {
					logger.error(t);
					map.put(uuid, cur_status);
					
					logger.info(String.format("change node[%s](type[%s]) from %s to %s,ArcNodeStatus=%s", 
							uuid, type.toString(), newstatus.toString(),
							cur_status.toString(),status.toString()));
					
					ActionResultMessage message = new ActionResultMessage(
							uuid, ActionResultMessageLevel.ERROR,
							Long.parseLong(FlashServiceErrorCode.Common_ErrorOccursInService));
					messages.add(message);
				}
			}
			
			// The file is written once after every node has been handled, with any reverted
			// entries already restored.
			saveNodeStatusToFile();
			
			return messages;
		}
	}
	
	/**
	 * change the status of a list of nodes of one type on a plan change
	 * @param nodelist
	 * @param type
	 */
	public void changeStatus(List<ArcNodeInfo> nodelist, ArcNodeType type,
			boolean isRemovedPlan, boolean isNewPlan, boolean isPausedPlan)
	{
		// Applies the single-node plan-change logic to each node, then saves once at the end;
		// schedules are not touched.
		synchronized(nodestatus)
		{
			HashMap<String, NodeStatus> map = nodestatus.get(type);
			if(map == null)
			{
				map = new HashMap<String, NodeStatus>();
				nodestatus.put(type, map);
			}
			for(ArcNodeInfo node:nodelist)
			{
				String uuid = node.getNodeuuid().toLowerCase();
				NodeStatus status = map.get(uuid);
				if(status==null)
				{
					status = NodeStatus.IR;
				}
				
				NodeStatus newstatus = computeNodeStatus(status,
						isRemovedPlan,isNewPlan,isPausedPlan);
				
				logger.info(String.format("change node[%s](type[%s]) from %s to %s," +
						"isRemovedPlan=%s,isNewPlan=%s,isPausedPlan=%s", 
						uuid, type.toString(), status.toString(),newstatus.toString(),
						String.valueOf(isRemovedPlan), String.valueOf(isNewPlan), 
						String.valueOf(isPausedPlan)));
				//only update the status, do not switch the scheduler
				map.put(uuid, newstatus);
				addLogActivity(node, status, newstatus);
			}
			
			saveNodeStatusToFile();
		}
	}

	/**
	 * clear all the node status
	 * 
	 * @param nodelist
	 * @param type
	 */
	public void clearNodeStatus(List<String> nodelist, ArcNodeType type)
	{
		synchronized(nodestatus)
		{
			// An unknown type returns without saving, because nothing has changed.
			Map<String, NodeStatus> map = nodestatus.get(type);
			if(map==null)
				return ;
			
			for(String uuid:nodelist)
			{
				// Uuids are matched lowercased, as they are stored; uuids that are not present are
				// ignored.
				map.remove(uuid.toLowerCase());
			}
			
			// A type left empty is dropped entirely, so later typed lookups hit the null-map
			// branch and return UNKNOWN until a change recreates it.
			if(map.isEmpty())
				nodestatus.remove(type);
			
			saveNodeStatusToFile();
		}
	}
	
	/**
	 * get all the status of the node
	 * 
	 * @param nodelist
	 * @return
	 */
	public List<ArcNodeStatus> getNodesStatus(List<ArcNodeInfo> nodelist)
	{
		// Results keep the input order, with UNKNOWN for any node that cannot be resolved; each
		// lookup takes the lock separately, so the list is not one atomic snapshot.
		List<ArcNodeStatus> result = new ArrayList<ArcNodeStatus>();
		if(nodelist == null || nodelist.isEmpty())
			return result;
		
		for(ArcNodeInfo node:nodelist)
		{
			result.add(getNodeStatus(node));
		}
		
		return result;
	}
	
	/**
	 * older state computation on a user pause/resume request
	 * 
	 * @param currentstatus
	 * @param status
	 * @return
	 */
	@SuppressWarnings("unused")
	private NodeStatus computeNodeStatus_old(NodeStatus currentstatus,ArcNodeStatus status)
	{
		switch(currentstatus)
		{
		case IP:
		case RP:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.IP;
			else
				return NodeStatus.RP;
		case IR:
		case PR:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PR;
			else
				return NodeStatus.IR;
		default:
			return NodeStatus.IN;
		}
	}
	
	/**
	 * compute the new status on a user pause/resume request
	 * @param currentstatus
	 * @param status
	 * @return
	 */
	private NodeStatus computeNodeStatus(NodeStatus currentstatus,ArcNodeStatus status)
	{
		// Any request other than PAUSED counts as resume. Example: PR resumed becomes RR, and RR
		// paused returns to PR. A state not listed, such as IN, stays IN, so a node without a plan
		// cannot be paused or resumed here.
		switch(currentstatus)
		{
		case IP:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.IP;
			else
				return NodeStatus.RP;
		case RP:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PP;
			else
				return NodeStatus.RP;
		case RR:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PR;
			else
				return NodeStatus.RR;
		case IR:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PR;
			else
				return NodeStatus.IR;
		case PR:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PR;
			else
				return NodeStatus.RR;
		case PP:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PP;
			else
				return NodeStatus.RP;
		case RPP:
			if(status.equals(ArcNodeStatus.PAUSED))
				return NodeStatus.PP;
			else
				return NodeStatus.RP;
		default:
			return NodeStatus.IN;
		}
	}
	
	/**
	 * older state computation on a plan change
	 * 
	 * @param currentstatus
	 * @param isRemovedPlan
	 * @param isNewPlan
	 * @param isPausedPlan
	 * @return
	 */
	@SuppressWarnings("unused")
	private NodeStatus computeNodeStatus_old(NodeStatus currentstatus,
			boolean isRemovedPlan, boolean isNewPlan, boolean isPausedPlan)
	{
		if(isRemovedPlan)
		{
			return NodeStatus.IN;
		}
		else if(isNewPlan)
		{
			if(isPausedPlan)
			{
				return NodeStatus.IP;
			}
			else
			{
				return NodeStatus.IR;
			}
		}
		else
		{
			switch(currentstatus)
			{
			case IR:
			case IP:
				if(isPausedPlan)
					return NodeStatus.IP;
				else
					return NodeStatus.IR;
			case PR:
				if(isPausedPlan)
					return NodeStatus.IP;
				else
					return NodeStatus.PR;
			case RP:
				if(isPausedPlan)
					return NodeStatus.RP;
				else
					return NodeStatus.IR;
			default:
				return NodeStatus.IN;
			}
		}
	}
	
	/**
	 * compute the new status on a plan change
	 * 
	 * @param currentstatus
	 * @param isRemovedPlan
	 * @param isNewPlan
	 * @param isPausedPlan
	 * @return
	 */
	private NodeStatus computeNodeStatus(NodeStatus currentstatus,
			boolean isRemovedPlan, boolean isNewPlan, boolean isPausedPlan)
	{
		// Removal takes priority over the other flags, and a new plan discards the node's history
		// and starts it at IP or IR. Otherwise the plan's pause flag is applied while the node's
		// own choice is kept, so PR with a paused plan becomes PP, and PP with a running plan
		// returns to PR.
		if(isRemovedPlan)
		{
			return NodeStatus.IN;
		}
		else if(isNewPlan)
		{
			if(isPausedPlan)
			{
				return NodeStatus.IP;
			}
			else
			{
				return NodeStatus.IR;
			}
		}
		else
		{
			switch(currentstatus)
			{
			case IR:
				if(isPausedPlan)
					return NodeStatus.IP;
				else
					return NodeStatus.IR;
			case PR:
				if(isPausedPlan)
					return NodeStatus.PP;
				else
					return NodeStatus.PR;
			case RR:
				if(isPausedPlan)
					return NodeStatus.RPP;
				else
					return NodeStatus.RR;
			case IP:
				if(isPausedPlan)
					return NodeStatus.IP;
				else
					return NodeStatus.IR;
			case RP:
				if(isPausedPlan)
					return NodeStatus.RP;
				else
					return NodeStatus.RR;
			case PP:
				if(isPausedPlan)
					return NodeStatus.PP;
				else
					return NodeStatus.PR;
			case RPP:
				if(isPausedPlan)
					return NodeStatus.RPP;
				else
					return NodeStatus.RR;
			default:
				// A node at IN that receives an existing, non-new plan stays at IN.
				return NodeStatus.IN;
			}
		}
	}
	
	/**
	 * Used when state has to be rebuilt: a null configuration, because none exists or the read
	 * failed, gives IN, a disabled plan gives IP, and anything else gives IR.
	 */
	private NodeStatus computeNodeStatus(BackupConfiguration config)
	{
		NodeStatus status = NodeStatus.IN;
		if(config != null)
		{
			if(config.isDisablePlan())
			{
				status = NodeStatus.IP;
			}
			else
			{
				status = NodeStatus.IR;
			}
		}
		else
		{
			status = NodeStatus.IN;
		}
		
		return status;
	}
	
	/**
	 * load the recorded node status from file
	 */
	public void loadNodeStatusFromFile()
	{
		if(recordPath == null)
		{
			recordPath = ServiceContext.getInstance().getNodeInnerStatusRecordFilePath();
		}
		// The file is read in the format saveNodeStatusToFile writes: a NodeStatusMap root holding
		// type elements, each with node elements.
		try(FileInputStream fis = new FileInputStream(recordPath))
		{
			JAXBContext ctx = JAXBContext.newInstance(MapWrapper.class);
			Unmarshaller unmarshaller = ctx.createUnmarshaller();
			
			MapWrapper wrapper = (MapWrapper) unmarshaller.unmarshal(fis);
			HashMap<ArcNodeType, HashMap<String, NodeStatus>> filestatus = wrapper.nodestatus;
			// The whole map is replaced under the lock, so in-memory entries that are not in the
			// file are dropped.
			synchronized(nodestatus)
			{
				nodestatus.clear();
				nodestatus.putAll(filestatus);
			}
			
			//check the agent node uuid
			updateAgentUUID();
		}
		catch(FileNotFoundException e)
		{
			// Each read or parse failure rebuilds state from the configurations instead of
			// starting empty, and the rebuild also writes a new file.
			logger.warn("Node status record file miss,will create a new one and reset all nodes status as Initial Status");
			recoveryStatusFromConfiguations();
		}
		catch(IOException e)
		{
			logger.warn("Error occur on loading Node status record file,will create a new one and reset all nodes status as Initial Status");
			recoveryStatusFromConfiguations();
		}
		catch(JAXBException e)
		{
			logger.warn("Error occur on parsing XML files Node status record file,will create a new one and reset all nodes status as Initial Status");
			recoveryStatusFromConfiguations();
		}
	}
	
	private void updateAgentUUID()
	{
		// The agent map is expected to hold only this machine's current uuid; if it does not, the
		// record is rewritten to hold just that uuid.
		String nodeuuid = CommonService.getInstance().getNodeUUID().toLowerCase();
		synchronized(nodestatus)
		{
			HashMap<String, NodeStatus> map = nodestatus.get(ArcNodeType.AGENT);
			if(map == null)
			{
				map = new HashMap<String, NodeStatus>();
				nodestatus.put(ArcNodeType.AGENT, map);
			}
			if(!map.containsKey(nodeuuid))
			{
				//agent node uuid change
				NodeStatus agentstatus = NodeStatus.IN;
				// With exactly one old entry, its state carries over to the new uuid; with zero
				// entries or several, the state comes from the backup configuration.
				if(map.size()==1)
				{
					//infer from old agent state
					Map.Entry<String, NodeStatus> entry = map.entrySet().iterator().next();
					agentstatus = entry.getValue();
					logger.info(String.format("find old node uuid %s ,update to %s", entry.getKey(),nodeuuid));
				}
				else
				{
					//use backup configuration
					logger.warn("unable to infer the agent status, will recovery agent status from backupconfiguration.");
					
					BackupConfiguration config = null;
					try
					{
						config = BackupService.getInstance().getBackupConfiguration();
					}
					catch(ServiceException e)
					{
						logger.error("Fail to get backconfiguration.",e);
					}
					agentstatus = computeNodeStatus(config);
				}
				
				//keep only the current agent uuid
				map.clear();
				map.put(nodeuuid, agentstatus);
				// Saved only when the agent entry was rewritten; a matching uuid leaves the file
				// untouched.
				saveNodeStatusToFile();
			}
		}
	}
	
	/**
	 * recover node status according to the configurations 
	 */
	private void recoveryStatusFromConfiguations()
	{
		BackupConfiguration config = null;
		NodeStatus agentstatus = NodeStatus.IN;
		// Rebuilds agent and VM entries from their backup configurations; a failed configuration
		// read leaves that node at IN.
		String nodeuuid = CommonService.getInstance().getNodeUUID().toLowerCase();
		try
		{
			config = BackupService.getInstance().getBackupConfiguration();
		}
		catch(ServiceException e)
		{
			logger.error("Fail to get backconfiguration",e);
		}
		agentstatus = computeNodeStatus(config);
		
		HashMap<ArcNodeType, HashMap<String, NodeStatus>> filestatus = 
				new HashMap<ArcNodeType, HashMap<String, NodeStatus>>();
		HashMap<String, NodeStatus> map = new HashMap<String, NodeStatus>();
		map.put(nodeuuid, agentstatus);
		
		filestatus.put(ArcNodeType.AGENT,map);
		
		map = new HashMap<String, NodeStatus>();
		filestatus.put(ArcNodeType.VM,map);
		
		// VM uuids are stored lowercase, as every lookup lowercases its uuid.
		for(String vmuuid:VSphereService.getInstance().getAllVMsWithoutGroup())
		{
			config = null;
			NodeStatus vmstatus = NodeStatus.IN;
			try
			{
				config = VSphereService.getInstance().getBackupConfiguration(vmuuid);
			}
			catch(ServiceException e)
			{
				logger.error("Fail to get backconfiguration for vm:"+vmuuid,e);
			}
			vmstatus = computeNodeStatus(config);
			map.put(vmuuid.toLowerCase(), vmstatus);
		}
		
		// putAll replaces the AGENT and VM maps but keeps any other types already in memory.
		synchronized(nodestatus)
		{
			nodestatus.putAll(filestatus);
			saveNodeStatusToFile();
		}
	}
	
	/**
	 * according to node status to setting the scheduler
	 * 
	 * @param type
	 * @param uuid
	 * @param newstatus
	 */
	private void settingScheduler(ArcNodeType type, String uuid,
			NodeStatus newstatus)
	{
		// INITIAL also pauses the schedules, so only an ACTIVED state resumes them.
		if(getNodeStatus(newstatus).equals(ArcNodeStatus.PAUSED))
		{
			//pause schedule
			pauseScheduler(type,uuid);
		}
		else if(getNodeStatus(newstatus).equals(ArcNodeStatus.ACTIVED))
		{
			resumeScheduler(type, uuid);
		}
		else
		{
			//default
			pauseScheduler(type,uuid);
		}
	}
	
	/**
	 * switch the backup schedule status according to node status
	 * @param type
	 * @param uuid
	 * @param cur_status
	 * @param newstatus
	 */
	private void switchScheduler(ArcNodeType type, String uuid,
			NodeStatus cur_status, NodeStatus newstatus)
	{
		// Schedules change only when the collapsed state changes; IP to PP stays PAUSED, so
		// nothing is rescheduled, while PR to RR goes from PAUSED to ACTIVED and resumes them.
		if(getNodeStatus(newstatus).equals(getNodeStatus(cur_status)))
		{
			//no need to change
		}
		else
		{
			//need to change
			settingScheduler(type, uuid, newstatus);
		}
	}
	
	/**
	 * pause schedule
	 * 
	 * @param type
	 * @param uuid
	 */
	private void pauseScheduler(ArcNodeType type, String uuid)
	{
		// Types other than AGENT and VM fall out of the switch with no effect.
		switch(type)
		{
		case AGENT:
			//agent backup 
			BackupService.getInstance().cleanSchedule(uuid);
			//agent merge
			MergeService.getInstance().unschedule(uuid);
			
			//agent fc
			ArchiveConfiguration fc_conf = null;
			// The archive and archive-delete schedules are cleared only when their configuration
			// can be read and is non-null; a ServiceException counts as having no configuration.
			try
			{
				fc_conf = ArchiveService.getInstance().getArchiveConfiguration();
			}
			catch(ServiceException e){}
			if(fc_conf!=null)
			{
				ArchiveService.getInstance().cleanArchiveSchedule();
			}
			
			//agent fa
			ArchiveConfiguration fa_conf = null;
			try
			{
				fa_conf = DeleteArchiveService.getInstance().getArchiveDelConfiguration();
			}
			catch(ServiceException e){}
			if(fa_conf!=null)
			{
				DeleteArchiveService.getInstance().cleanAdvanceSchedule();
			}
			
			//agent copy
			CopyService.getInstance().cleanSchedule();
			break;
		case VM:
			// VM schedules are keyed by the uuid in its original case, as passed in from
			// info.getNodeuuid().
			VSphereService.getInstance().cleanSchedule(uuid);
			VSphereMergeService.getInstance().unschedule(uuid);
			VMCopyService.getInstance().unschedule(uuid);
			break;
		}
	}
	
	/**
	 * resume schedule
	 * 
	 * @param type
	 * @param uuid
	 */
	private void resumeScheduler(ArcNodeType type, String uuid)
	{
		// Mirrors pauseScheduler: the same services and the same configuration checks, but with
		// each schedule configured again instead of cleared.
		switch(type)
		{
		case AGENT:
			//agent backup 
			BackupService.getInstance().configSchedule();
			//agent merge
			MergeService.getInstance().scheduleMergeJob();
			
			//agent fc
			ArchiveConfiguration fc_conf = null;
			try
			{
				fc_conf = ArchiveService.getInstance().getArchiveConfiguration();
			}
			catch(ServiceException e){}
			if(fc_conf!=null)
			{
				ArchiveService.getInstance().configArchiveSchedule();
			}
			
			//agent fa
			ArchiveConfiguration fa_conf = null;
			try
			{
				fa_conf = DeleteArchiveService.getInstance().getArchiveDelConfiguration();
			}
			catch(ServiceException e){}
			if(fa_conf!=null)
			{
				DeleteArchiveService.getInstance().configSchedule();
			}
			
			//agent copy
			CopyService.getInstance().configureAdvanceSchedule();
			break;
		case VM:
			VSphereService.getInstance().configSchedule(uuid);
			// Merge scheduling takes a BackupVM, so one is built that carries only the instance
			// uuid.
			BackupVM backupVM = new BackupVM();
			backupVM.setInstanceUUID(uuid);
			VSphereMergeService.getInstance().scheduleMergeJob(backupVM);
			
			VMCopyService.getInstance().configureAdvanceSchedule(uuid);
			break;
		}
	}

	/**
	 * save the node status to the file
	 */
	private void saveNodeStatusToFile()
	{
		// Every caller in this class holds the nodestatus lock, and the live map is marshalled
		// directly, so the lock keeps the map from changing during the write.
		if(recordPath == null)
		{
			recordPath = ServiceContext.getInstance().getNodeInnerStatusRecordFilePath();
		}
		// Truncates and rewrites the whole file each time; a failure is only logged, so memory and
		// file can then differ until the next successful save.
		try(FileOutputStream fos = new FileOutputStream(recordPath))
		{
			JAXBContext ctx = JAXBContext.newInstance(MapWrapper.class);
			ctx.createMarshaller().marshal(new MapWrapper(nodestatus), fos);
		}
		catch(Throwable t)
		{
			logger.error("fail to write node status to file",t);
		}
	}
	
	/**
	 * node status
	 *
	 */
	public enum NodeStatus
	{
		/**
		 * The constant names are written to the XML file and used in resource keys, so renaming
		 * one makes existing records unreadable.
		 */
		IR,		//initial, plan running											-> active
		PR,		//paused on the node, plan running								-> paused
		IN,		//initial, no plan
		IP,		//initial, plan paused											-> paused
		RP,		//resumed on the node while the plan is paused					-> active
		RR,     //resumed on the node, plan running								-> active
		PP,		//paused on the node, plan paused								-> paused
		RPP,	//resumed on the node, plan paused afterwards					-> paused
	}
	
	/**
	 * Root wrapper that lets JAXB serialize the nested map through MapAdapter; JAXB uses the
	 * no-argument constructor when reading.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlRootElement(name="NodeStatusMap")
	private static class MapWrapper
	{
		public MapWrapper()
		{
			nodestatus = new HashMap<ArcNodeType, HashMap<String,NodeStatus>>();
		}

		public MapWrapper(HashMap<ArcNodeType, HashMap<String, NodeStatus>> nodestatus)
		{
			this.nodestatus = nodestatus;
		}
		
		/**
		 * The adapter turns the map into a NodeList of type elements, each holding node elements
		 * with uuid and status attributes.
		 */
		@XmlJavaTypeAdapter(value=MapAdapter.class)
		private HashMap<ArcNodeType, HashMap<String, NodeStatus>> nodestatus;
		
		@XmlAccessorType(XmlAccessType.FIELD)
		private final static class NodeList
		{
			@XmlElement(name="type")
			private ArrayList<TypeList> typelist = new ArrayList<NodeStatusService.MapWrapper.TypeList>();
		}
		
		@XmlAccessorType(XmlAccessType.FIELD)
		private final static class TypeList
		{
			/**
			 * Written as the value attribute of each type element.
			 */
			@XmlAttribute(name="value")
			ArcNodeType type;
			
			@XmlElement(name="node")
			private ArrayList<InnerNode> list = new ArrayList<NodeStatusService.MapWrapper.InnerNode>();
		}
		
		@XmlAccessorType(XmlAccessType.FIELD)
		private final static class InnerNode
		{
			@XmlAttribute(name="uuid")
			String uuid;
			
			@XmlAttribute(name="status")
			NodeStatus status;
			
			public String getUuid()
			{
				return uuid;
			}
			
			public void setUuid(String uuid)
			{
				this.uuid = uuid;
			}
			
			public NodeStatus getStatus()
			{
				return status;
			}
			
			public void setStatus(NodeStatus status)
			{
				this.status = status;
			}
			
		}
		
		@XmlAccessorType(XmlAccessType.FIELD)
		private final static class MapAdapter 
			extends XmlAdapter<NodeList, HashMap<ArcNodeType, HashMap<String, NodeStatus>>>
		{
			/* (non-Javadoc)
			 * @see javax.xml.bind.annotation.adapters.XmlAdapter#unmarshal(java.lang.Object)
			 */
			@Override
			public HashMap<ArcNodeType, HashMap<String, NodeStatus>> unmarshal(NodeList v) throws Exception
			{
				// Keys are stored as read, without lowercasing. A repeated type element replaces
				// the earlier one, and a repeated uuid within a type keeps its last status.
				HashMap<ArcNodeType, HashMap<String, NodeStatus>> map = new HashMap<ArcNodeType, HashMap<String, NodeStatus>>();
				for(TypeList type:v.typelist)
				{
					HashMap<String, NodeStatus> innermap = new HashMap<String, NodeStatus>();
					map.put(type.type, innermap);
					
					for(InnerNode node:type.list)
					{
						innermap.put(node.getUuid(), node.getStatus());
					}
				}
				return map;
			}

			/* (non-Javadoc)
			 * @see javax.xml.bind.annotation.adapters.XmlAdapter#marshal(java.lang.Object)
			 */
			@Override
			public NodeList marshal(HashMap<ArcNodeType, HashMap<String, NodeStatus>> map) throws Exception
			{
				// Writes one type element per map entry, including types whose inner map is empty;
				// the element order follows HashMap iteration.
				NodeList list = new NodeList();
				for(Map.Entry<ArcNodeType, HashMap<String, NodeStatus>> entry:map.entrySet())
				{
					TypeList typelist = new TypeList();
					typelist.type = entry.getKey();
					
					for(Map.Entry<String, NodeStatus> innerentry:entry.getValue().entrySet())
					{
						InnerNode node = new InnerNode();
						node.setUuid(innerentry.getKey());
						node.setStatus(innerentry.getValue());
						typelist.list.add(node);
					}
					
					list.typelist.add(typelist);
				}
				
				return list;
			}
		}
	}
}

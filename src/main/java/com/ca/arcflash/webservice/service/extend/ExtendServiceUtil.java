/*
 * Static helpers for the extended backup jobs that work on CIFSNode and Office365Node sources.
 * They check destination folders, encrypt or decrypt annotated string fields across an object
 * graph by reflection, turn nodes into RegisterNodeInfo records and job scripts into JJobHistory
 * records, and work out throttle, catalog and period flags from a backup configuration. A large
 * part builds alert emails: the public generateEmailSender(BaseJob, ...) asks sendEmail whether
 * the monitor status and the BackupEmail settings call for a message, then picks a per-type
 * builder by job class, which gathers size, source, destination and node name for a shared builder
 * that fills an EmailContentContext, adds the job's activity log and copies the SMTP and proxy
 * settings. Missed jobs take their own path, reading the same values from the job itself.
 * printObject lets these methods log beans through an encrypted JAXB copy, so the logged objects
 * themselves are not changed.
 */
package com.ca.arcflash.webservice.service.extend;

import com.ca.arcflash.common.NotPrintAttribute;
import com.ca.arcflash.common.StringUtil;
import com.ca.arcflash.jni.common.JJobHistory;
import com.ca.arcflash.rps.webservice.data.host.RegisterNodeInfo;
import com.ca.arcflash.service.jni.model.JActivityLog;
import com.ca.arcflash.service.jni.model.JActivityLogResult;
import com.ca.arcflash.service.jni.model.JRestorePoint;
import com.ca.arcflash.service.schedule.util.AdvanceScheduleUtils;
import com.ca.arcflash.service.util.ActivityLogConverter;
import com.ca.arcflash.webservice.FlashServiceErrorCode;
import com.ca.arcflash.webservice.data.DailyScheduleDetailItem;
import com.ca.arcflash.webservice.data.DayTime;
import com.ca.arcflash.webservice.data.JobMonitor;
import com.ca.arcflash.webservice.data.PeriodSchedule;
import com.ca.arcflash.webservice.data.ThrottleItem;
import com.ca.arcflash.webservice.data.activitylog.ActivityLog;
import com.ca.arcflash.webservice.data.activitylog.ActivityLogResult;
import com.ca.arcflash.webservice.data.backup.BackupEmail;
import com.ca.arcflash.webservice.data.backup.extend.BaseBackupConfig;
import com.ca.arcflash.webservice.data.backup.extend.CIFSNode;
import com.ca.arcflash.webservice.data.backup.extend.Office365Node;
import com.ca.arcflash.webservice.edge.d2dreg.D2DEdgeRegistration;
import com.ca.arcflash.webservice.edge.email.CommonEmailInformation;
import com.ca.arcflash.webservice.jni.NativeFacade;
import com.ca.arcflash.webservice.jni.NativeFacadeImpl;
import com.ca.arcflash.webservice.jni.model.JBackupInfo;
import com.ca.arcflash.webservice.jni.model.JBackupInfoSummary;
import com.ca.arcflash.webservice.jni.model.JJobMonitor;
import com.ca.arcflash.webservice.jni.model.JJobScript;
import com.ca.arcflash.webservice.scheduler.BaseJob;
import com.ca.arcflash.webservice.scheduler.extend.BaseExtendJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSBackupJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSCopyJob;
import com.ca.arcflash.webservice.scheduler.extend.CIFSRestoreJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365BackupJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365CopyJob;
import com.ca.arcflash.webservice.scheduler.extend.Office365RestoreJob;
import com.ca.arcflash.webservice.service.BackupService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.JobMonitorService;
import com.ca.arcflash.webservice.service.ServiceContext;
import com.ca.arcflash.webservice.service.ServiceException;
import com.ca.arcflash.webservice.util.EmailContentContext;
import com.ca.arcflash.webservice.util.EmailContentTemplate;
import com.ca.arcflash.webservice.util.EmailSender;
import com.ca.arcflash.webservice.util.ServiceUtils;
import com.ca.arcflash.webservice.util.WebServiceMessages;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;

public class ExtendServiceUtil
{
    private static final Logger logger = Logger.getLogger(ExtendServiceUtil.class);
    /**
     * 1 MiB (1,048,576 bytes), the least free space checkDirectory accepts on the volume holding a
     * destination path.
     */
    private static final long RESERVE_SIZE = 1 * 1024 * 1024L;// 1M
    
    /**
     * Makes sure a destination folder exists and that its volume has at least RESERVE_SIZE free,
     * throwing a ServiceException that carries the product name when it does not.
     */
    public static void checkDirectory(String path) throws ServiceException
    {
        File f = new File(path);
        if(!f.exists())
        {
            // The result of mkdirs is not checked; if the folder could not be made,
            // File.getFreeSpace returns 0 for the missing path, so the call ends in the low-disk
            // error below instead of another message.
            f.mkdirs();
        }
        if(f.getFreeSpace() < ExtendServiceUtil.RESERVE_SIZE)
        {
            logger.debug("Disk size is less than 1MB");
            throw new ServiceException(
                    FlashServiceErrorCode.Common_Disk_Free_Size_Too_Low,
                    new Object[]{
                        ServiceContext.getInstance().getProductNameD2D()
                    });
        }
    }
    
    /**
     * Gathers the declared fields of the class and of every superclass, subclass fields first,
     * stopping before java.lang.Object; encrypt and decrypt use it so that annotated fields
     * inherited from a base bean are reached too.
     */
    public static <T> Field[] getAllFields(Class<? extends Object> c)
    {
        List<Field> list = new LinkedList<Field>();
        do
        {
            Field[] fields = c.getDeclaredFields();
            for(Field field : fields)
            {
                list.add(field);
            }
            c = c.getSuperclass();
        } while(!c.getName().equals("java.lang.Object"));
        return list.toArray(new Field[0]);
    }
    
    /**
     * This walks the object graph recursively and replaces, in place, every String field annotated
     * with NotPrintAttribute with its encrypted form. The object passed in is changed, so callers
     * that only need a printable form should pass a copy, as printObject does. A null input is a
     * no-op, and so is a string of an array or list, whose own fields are no annotated strings.
     */
    public static <T> void encrypt(T rawObject) throws Exception
    {
        // Strings are leaves here because a String cannot be changed in place; an annotated string
        // is replaced by writing the field that holds it, in the field loop further down.
        if(rawObject == null || rawObject instanceof String)
        {
            return;
        }
        // Array elements are walked in place; the code then falls through, but an array class
        // declares no fields and its superclass is Object, so the later steps add nothing for it.
        if(rawObject.getClass().isArray())
        {
            for(int i = 0; i < Array.getLength(rawObject); i++)
            {
                encrypt(Array.get(rawObject, i));
            }
        }
        
        // Only these exact class names count as lists; any other List implementation falls to the
        // field walk below like an ordinary bean.
        if(rawObject.getClass().getName().equals("java.util.List") ||
                rawObject.getClass().getName().equals("java.util.LinkedList") ||
                rawObject.getClass().getName().equals("java.util.ArrayList"))
        {
            List<?> objList = (List<?>) rawObject;
            Iterator<?> itList = objList.iterator();
            while(itList.hasNext())
            {
                encrypt(itList.next());
            }
            // The list's own fields hold only its elements, done above.
            return;
        }
        
        // For a plain bean, every declared field up its class chain is checked by its declared
        // type, not by the runtime type of the value it holds.
        Field[] fields = getAllFields(rawObject.getClass());
        for(Field field : fields)
        {
            // Primitives, dates, library types under "org." and DayTime are skipped without being
            // read, since none of them can hold an annotated string this walk needs to reach.
            if(field.getType().isPrimitive() ||
                    field.getType().getName().equals("java.util.Date") ||
                    field.getType().getName().startsWith("org.") ||
                    field.getType().getName().equals("com.ca.arcflash.webservice.data.DayTime"))
            {
                continue;
            }
            if(field.getType().getName().equals("java.lang.String"))
            {
                // Only String fields carrying NotPrintAttribute are rewritten; null and empty
                // values go through encryptString and come back unchanged.
                if(field.getAnnotation(NotPrintAttribute.class) != null)
                {
                    field.setAccessible(true);
                    field.set(rawObject, encryptString((String) field.get(rawObject)));
                }
            }
            // Recursion follows fields whose declared type is a "com.ca." bean, an array or one of
            // the three list classes, so a bean kept in a field declared as Object, Map or Set is
            // not visited. Nothing records visited objects, so a bean reachable through two fields
            // is encrypted twice and a reference cycle never ends; the graph must be tree-shaped
            // for each string to change once.
            if(field.getType().getName().startsWith("com.ca.") ||
                    field.getType().isArray() ||
                    field.getType().getName().equals("java.util.List") ||
                    field.getType().getName().equals("java.util.LinkedList") || 
                    field.getType().getName().equals("java.util.ArrayList"))
            {
                field.setAccessible(true);
                encrypt(field.get(rawObject));
            }
        }
    }
    
    /**
     * Passes the text to the native facade's encrypt; null and empty strings are returned as
     * given, without calling native code.
     */
    public static String encryptString(String plainText)
    {
        if(StringUtil.isEmptyOrNull(plainText))
        {
            return plainText;
        }
        return CommonService.getInstance().getNativeFacade().encrypt(plainText);
    }
    
    /**
     * Walks exactly the fields encrypt walks, with the same type filters and list checks, so
     * decrypt undoes encrypt on the same graph; a change to the filters in one method must be made
     * in the other as well.
     */
    public static <T> void decrypt(T rawObject) throws Exception
    {
        if(rawObject == null || rawObject instanceof String)
        {
            return;
        }
        if(rawObject.getClass().isArray())
        {
            for(int i = 0; i < Array.getLength(rawObject); i++)
            {
                decrypt(Array.get(rawObject, i));
            }
        }
        
        if(rawObject.getClass().getName().equals("java.util.List") ||
                rawObject.getClass().getName().equals("java.util.LinkedList") ||
                rawObject.getClass().getName().equals("java.util.ArrayList"))
        {
            List<?> objList = (List<?>) rawObject;
            Iterator<?> itList = objList.iterator();
            while(itList.hasNext())
            {
                decrypt(itList.next());
            }
            // The list's own fields hold only its elements, done above.
            return;
        }
        
        Field[] fields = getAllFields(rawObject.getClass());
        for(Field field : fields)
        {
            if(field.getType().isPrimitive() ||
                    field.getType().getName().equals("java.util.Date") ||
                    field.getType().getName().startsWith("org.") ||
                    field.getType().getName().equals("com.ca.arcflash.webservice.data.DayTime"))
            {
                continue;
            }
            if(field.getType().getName().equals("java.lang.String"))
            {
                if(field.getAnnotation(NotPrintAttribute.class) != null)
                {
                    field.setAccessible(true);
                    // As in encrypt, null or empty values stay as they are because decryptString
                    // returns them untouched.
                    field.set(rawObject, decryptString((String) field.get(rawObject)));
                }
            }
            if(field.getType().getName().startsWith("com.ca.") ||
                    field.getType().isArray() ||
                    field.getType().getName().equals("java.util.List") ||
                    field.getType().getName().equals("java.util.LinkedList") || 
                    field.getType().getName().equals("java.util.ArrayList"))
            {
                field.setAccessible(true);
                decrypt(field.get(rawObject));
            }
        }
    }
    
    public static String decryptString(String encryptText)
    {
        if(StringUtil.isEmptyOrNull(encryptText))
        {
            return encryptText;
        }
        return CommonService.getInstance().getNativeFacade().decrypt(encryptText);
    }
    
    /**
     * Deep-copies an object by marshalling it to XML with JAXB and reading it back as aClz, so
     * aClz must be JAXB-bindable and anything JAXB does not write out comes back at its default in
     * the copy.
     */
    public static <T> T clone(T t, Class<T> aClz)
    {
        StringWriter writer = new StringWriter();
        JAXB.marshal(t, writer);
        return JAXB.unmarshal(new StringReader(writer.toString()), aClz);
    }
    
    /**
     * Returns the JAXB XML form of the object, or the literal text "null" for a null argument, so
     * log lines never throw on a missing bean.
     */
    public static String toString(Object t)
    {
        if(t == null)
        {
            return "null";
        }
        StringWriter writer = new StringWriter();
        JAXB.marshal(t, writer);
        return writer.toString();
    }
    
    /**
     * Gives a log-ready XML form with annotated strings encrypted: the encryption runs on a JAXB
     * copy made by clone, so t itself keeps its plain values.
     */
    public static <T> String printObject(T t, Class<T> aClz)
    {
        if(t == null)
        {
            return "null";
        }
        T clonedObject = clone(t, aClz);
        try
        {
            // A failure part way through is only logged, and the copy is still printed, so some
            // annotated fields may appear unencrypted in that output.
            encrypt(clonedObject);
        }
        catch(Exception e)
        {
            logger.error("fail to encrypt object: " + aClz.getName(), e);
        }
        return toString(clonedObject);
    }
    
    /**
     * Logs every key and value of a Quartz JobDataMap at info level, one line per key, with a
     * single note for a null or empty map.
     */
    public static void printJobDataMap(JobDataMap map)
    {
        if(map == null)
        {
            logger.info("JobDataMap is null.");
            return;
        }
        
        String[] keys = map.getKeys();
        if(keys == null || keys.length == 0)
        {
            logger.info("There is not any key in JobDataMap.");
            return;
        }
        
        logger.info(keys.length + " keys in JobDataMap.");
        for(String key : keys)
        {
            logger.info("Key: " + key + " Value: " + map.get(key));
        }
    }

    /**
     * Reads the period retention value for a scheduled job from its JobDataMap, returning 0 for a
     * null job or when neither key is present.
     */
    public static int getPeriodFlag(JobDetail jobDetail)
    {
        if(jobDetail == null)
        {
            return 0;
        }
        
        // An explicit periodRetentionFlag wins; only when it is missing is the stored identity
        // turned into a value through BackupService.
        if(jobDetail.getJobDataMap().containsKey("periodRetentionFlag"))
        {
            return jobDetail.getJobDataMap().getInt("periodRetentionFlag");
        }
        
        if(jobDetail.getJobDataMap().containsKey("periodRetentionIdentity"))
        {
            String indentity = jobDetail.getJobDataMap().getString("periodRetentionIdentity");
            return BackupService.getInstance().getRetentionValue(indentity);
        }
        
        return 0;
    }
    
    /**
     * Builds a node name from a CIFS share path of at most about 64 characters, with "!" in place
     * of each backslash. For example the path \\srv\share\dir\ becomes srv\share\dir and then
     * srv!share!dir.
     */
    public static String getNodeName(CIFSNode node)
    {
        logger.debug("CIFS path: " + node.getPath());
        // Every double backslash is removed, not only the leading one, so a path with a doubled
        // separator inside loses that separator as well.
        String hostAndPath = node.getPath().replace("\\\\", "");
        if(hostAndPath.endsWith("\\"))
        {
            hostAndPath = hostAndPath.substring(0, hostAndPath.length() - 1);
        }
        String result = null;
        // Short paths keep all their folders; longer ones are cut so that the name ends at a
        // backslash found within the first 65 characters.
        if(hostAndPath.length() <= 64)
        {
            result = hostAndPath.replace("\\", "!");
        }
        else
        {
            // Both indexes look only at the first 65 characters; the string is longer than 64
            // here, so substring(0, 65) cannot go out of range.
            int indexBefore = hostAndPath.substring(0, 65).indexOf("\\");
            int indexLast = hostAndPath.substring(0, 65).lastIndexOf("\\");
            // Equal indexes mean that part holds one backslash or none, so there is no folder
            // boundary to cut at and only host and first folder are kept; the result may then
            // still be longer than 64 characters.
            if(indexBefore == indexLast)
            {
                result = getHostAndFirstFolder(hostAndPath);
            }
            else
            {
                // Example: srv\share\ followed by a 60-character folder name is 70 long; the last
                // backslash in the first 65 characters sits at index 9, so the result is
                // srv!share.
                result = hostAndPath.substring(0, indexLast).replace("\\", "!");
            }
        }
        logger.debug("CIFS node name:" + result);
        return result;
    }
    
    /**
     * Keeps the host and the first folder joined by "!": a\b\c gives a!b, a\b gives a!b, and a
     * host with no backslash is returned as it is.
     */
    private static String getHostAndFirstFolder(String hostAndPath)
    {
        logger.debug("hostAndPath: " + hostAndPath);
        String result = "";
        int index = hostAndPath.indexOf("\\");
        if(index == -1)
        {
            result = hostAndPath;
        }
        else
        {
            String before = hostAndPath.substring(0, index);
            String last = hostAndPath.substring(index + 1);
            int iFirst = last.indexOf("\\");
            if(iFirst == -1)
            {
                result = hostAndPath.replace("\\", "!");
            }
            else
            {
                result = before + "!" + last.substring(0, iFirst);
            }
        }
        logger.debug("getHostAndFirstFolder: " + result);
        return result;
    }
    
    /**
     * An Office365Node is named by its user name alone; convertOffice365Node uses this both as
     * VmName and as VmHostName.
     */
    public static String getNodeName(Office365Node node)
    {
        return node.getUserName();
    }
    
    /**
     * Copies the ids, job type, data store, comments and target of a native job script into a
     * JJobHistory and tags it with the given plan and node.
     */
    public static JJobHistory generateJobHistory(
            JJobScript jobScript,
            String planGuid,
            String nodeUUID,
            String nodeName)
    {
        JJobHistory jobHistory = new JJobHistory();
        jobHistory.setJobId(jobScript.getUlJobID());
        jobHistory.setJobType(jobScript.getUsJobType());
        jobHistory.setDatastoreUUID(jobScript.getRPSDataStoreName());
        jobHistory.setJobName(jobScript.getPwszComments());
        jobHistory.setTargetUUID(jobScript.getRpsSID());
        jobHistory.setPlanUUID(planGuid);
        jobHistory.setJobRunningNodeUUID(nodeUUID);
        jobHistory.setJobRunningNode(nodeName);
        // The node that ran the job and the node it was disposed for are set to the same node,
        // since these jobs run on the node they belong to.
        jobHistory.setJobDisposeNodeUUID(nodeUUID);
        jobHistory.setJobDisposeNode(nodeName);
        
        return jobHistory;
    }
    
    /**
     * Returns a new empty list for null or empty input, so callers can iterate the result without
     * a null check.
     */
    public static List<RegisterNodeInfo> convertOffice365NodeList(List<Office365Node> nodes)
    {
        if(nodes == null || nodes.isEmpty())
        {
            return new ArrayList<RegisterNodeInfo>(0);
        }
        
        List<RegisterNodeInfo> nodeList = new ArrayList<RegisterNodeInfo>(nodes.size());
        for(Office365Node n : nodes)
        {
            nodeList.add(convertOffice365Node(n));
        }
        
        return nodeList;
    }
    
    /**
     * Fills a RegisterNodeInfo with this server's name, IP list, port, protocol, login UUID and
     * node UUID from CommonService, plus the Office365Node's identity and destination.
     */
    public static RegisterNodeInfo convertOffice365Node(Office365Node node)
    {
        Long port = new Long(CommonService.getInstance().getServerPort());
        String serverPortocol = CommonService.getInstance().getServerProtocol();
        // The protocol is stored with a trailing colon, so "http" is stored as "http:" and a value
        // that already ends in a colon is kept as it is.
        if(!serverPortocol.endsWith(":"))
        {
            serverPortocol += ":";
        }
        RegisterNodeInfo nodeInfo = new RegisterNodeInfo();
        // The type is 4 here and 3 in convertCIFSNode; the rest of the record is filled the same
        // way, apart from what goes into VmName.
        nodeInfo.setType(4);
        nodeInfo.setNodeName(CommonService.getInstance().getLocalHostAsTrust()
                .getName());
        nodeInfo.setIpList(CommonService.getInstance().getNativeFacade()
                .getD2DIPList());
        nodeInfo.setPort(port);
        nodeInfo.setProtocol(serverPortocol);
        nodeInfo.setLoginUUID(CommonService.getInstance().getLoginUUID());
        nodeInfo.setD2dSID(CommonService.getInstance().getNodeUUID());
        nodeInfo.setClientUUID(node.getNodeUUID());
        nodeInfo.setVmName(node.getUserName());
        nodeInfo.setVmHostName(getNodeName(node));
        nodeInfo.setVmInstanceUUID(node.getNodeUUID());
        nodeInfo.setBackupDestination(node.getDestination());
        return nodeInfo;
    }
    
    /**
     * Same shape as convertOffice365NodeList: an empty list for null or empty input, otherwise one
     * record per node in input order.
     */
    public static List<RegisterNodeInfo> convertCIFSNodeList(List<CIFSNode> nodes)
    {
        if(nodes == null || nodes.isEmpty())
        {
            return new ArrayList<RegisterNodeInfo>(0);
        }
        
        List<RegisterNodeInfo> nodeList = new ArrayList<RegisterNodeInfo>(nodes.size());
        for(CIFSNode n : nodes)
        {
            nodeList.add(convertCIFSNode(n));
        }
        return nodeList;
    }
    
    /**
     * Builds the same server-side fields as convertOffice365Node, with type 3, the share path as
     * VmName and the shortened name from getNodeName(CIFSNode) as VmHostName.
     */
    public static RegisterNodeInfo convertCIFSNode(CIFSNode node)
    {
        Long port = new Long(CommonService.getInstance().getServerPort());
        String serverPortocol = CommonService.getInstance().getServerProtocol();
        if(!serverPortocol.endsWith(":"))
        {
            serverPortocol += ":";
        }
        RegisterNodeInfo nodeInfo = new RegisterNodeInfo();
        nodeInfo.setType(3);
        nodeInfo.setNodeName(CommonService.getInstance().getLocalHostAsTrust()
                .getName());
        nodeInfo.setIpList(CommonService.getInstance().getNativeFacade()
                .getD2DIPList());
        nodeInfo.setPort(port);
        nodeInfo.setProtocol(serverPortocol);
        nodeInfo.setLoginUUID(CommonService.getInstance().getLoginUUID());
        nodeInfo.setD2dSID(CommonService.getInstance().getNodeUUID());
        nodeInfo.setClientUUID(node.getNodeUUID());
        nodeInfo.setVmName(node.getPath());
        nodeInfo.setVmHostName(getNodeName(node));
        nodeInfo.setVmInstanceUUID(node.getNodeUUID());
        nodeInfo.setBackupDestination(node.getDestination());
        return nodeInfo;
    }
    
    /**
     * Check if a job of the specified type is running on the specified node.
     * 
     * @param nodeUUID
     *            The specified node.
     * @param jobType
     *            The specified job type.
     * @return true if found in JobMonitorMap, otherwise false.
     * 
     */
    public synchronized static boolean isJobRunning(
        String nodeUUID,
        String jobType)
    {
        // A job counts as running when the monitor service holds any monitor of that type for the
        // node; a null map and an empty map both mean none.
        Map<Long, JobMonitor> monitorMap =
            JobMonitorService.getInstance()
                .getVMJobMonitorMapByJobType(nodeUUID, jobType);
        if(monitorMap != null && !monitorMap.isEmpty())
        {
            return true;
        }

        return false;
    }
    
    /**
     * Returns the throttle value in force now. A data format of 0 uses the flat throttling
     * setting; any other format looks up the advance schedule, and 0 means no throttle applies.
     */
    public static long getCurrentThrottling(BaseBackupConfig backupConf)
    {
        if (backupConf.getBackupDataFormat() == 0)
        {
            return backupConf.getThrottling();
        }
        else
        {
            if (backupConf == null || backupConf.getAdvanceSchedule() == null)
            {
                return 0;
            }
            else
            {
                if (!AdvanceScheduleUtils.hasThrottleSchedule(backupConf.getAdvanceSchedule()))
                {
                    return 0;
                }

                List<DailyScheduleDetailItem> dailySchedules = backupConf.getAdvanceSchedule().getDailyScheduleDetailItems();

                Calendar currentTime = Calendar.getInstance();
                // Calendar.DAY_OF_WEEK numbers Sunday as 1 through Saturday as 7, and the schedule
                // items are compared with it directly, so they must use the same numbering.
                int dayofWeek = currentTime.get(Calendar.DAY_OF_WEEK);
                DayTime currentDayTime = new DayTime(currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE));

                for (DailyScheduleDetailItem dailySchedule : dailySchedules)
                {
                    // Only the items for today are checked; the first throttle item whose range
                    // holds the current hour and minute supplies the value, and later overlapping
                    // items are ignored.
                    if(dailySchedule.getDayofWeek() != dayofWeek)
                    {
                        continue;
                    }

                    ArrayList<ThrottleItem> throttleItems = dailySchedule.getThrottleItems();
                    if (throttleItems != null)
                    {
                        for (ThrottleItem throttleItem : throttleItems)
                        {
                            if ((throttleItem == null) || !isInTimeRange(currentDayTime, throttleItem))
                            {
                                continue;
                            }
                            return throttleItem.getThrottleValue();
                        }
                    }
                }

                return 0;
            }
        }
    }
    
    /**
     * Tests whether current lies in the half-open range from start up to but not including end,
     * using DayTime's after, before and equals.
     */
    public static boolean isInTimeRange(DayTime current, ThrottleItem throttleItem)
    {
        DayTime start = throttleItem.getStartTime();
        DayTime end = throttleItem.getEndTime();
        // An end of BEGINNING_OF_DAY is read as END_OF_DAY, so a range from 22:00 to 00:00 covers
        // 22:00 up to the end of the same day instead of being empty.
        if (end.equals(DayTime.BEGINNING_OF_DAY))
        {
            end = DayTime.END_OF_DAY;
        }
        if (((current.after(start)) || (current.equals(start)))
            && (current.before(end)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns 1024 when the backup should be run without a catalog and 0 otherwise, judged from
     * the period schedule bits in periodRetentionValue or, without an active period schedule, from
     * the general catalog settings.
     */
    public static int getCatalogFlag(
        BaseBackupConfig configuration,
        int periodRetentionValue,
        boolean rpsCatalogEnable)
    {
        PeriodSchedule p = null;
        if (configuration.getAdvanceSchedule() != null)
        {
            p = configuration.getAdvanceSchedule().getPeriodSchedule();
        }

        // Without an enabled period schedule or retention bits, 1024 is returned only when both
        // the configuration's own catalog option and the RPS catalog option are off.
        if (p == null || !(p.isEnabled()) || periodRetentionValue == 0)
        {
            if (!configuration.isGenerateCatalog() && !rpsCatalogEnable)
            {
                return 1024;
            }
        }
        else
        {
            // Each set bit is checked against its schedule: 1 for day, 2 for week, 4 for month and
            // 0x10 for annual. The first matching schedule with its catalog off gives 1024;
            // rpsCatalogEnable plays no part in this branch.
            if (p.getDaySchedule() != null
                && ((periodRetentionValue & 1) > 0))
            {
                if (!p.getDaySchedule().isGenerateCatalog())
                {
                    return 1024;
                }
            }
            if (p.getWeekSchedule() != null
                && ((periodRetentionValue & 2) > 0))
            {
                if (!p.getWeekSchedule().isGenerateCatalog())
                {
                    return 1024;
                }
            }
            if (p.getMonthSchedule() != null
                && ((periodRetentionValue & 4) > 0))
            {
                if (!p.getMonthSchedule().isGenerateCatalog())
                {
                    return 1024;
                }
            }
            // Example: a value of 0x12 sets the week and annual bits; if the week schedule
            // generates catalogs and the annual one does not, the result is 1024.
            if (p.getAnnualSchedule() != null
                && ((periodRetentionValue & 0x10) > 0))
            {
                if (!p.getAnnualSchedule().isGenerateCatalog())
                {
                    return 1024;
                }
            }
        }

        // Reached when every checked schedule generates a catalog, or when no period schedule
        // applies and either catalog option is on.
        return 0;
    }
    
    /**
     * Decides from the job status and the email settings whether an alert
     * email is sent.
     */
    public static boolean sendEmail(JJobMonitor jJM, BackupEmail email)
    {
        // A null BackupEmail means no alert at all; jJM, however, is read without a check and must
        // not be null.
        if(email == null)
        {
            logger.info("Email settings is empty, no need to send email.");
            return false;
        }
        // The branches are tried in order and the first that matches decides, so a status fitting
        // an earlier branch never reaches a later one.
        boolean sendEmail = false;
        // These failure statuses send mail only when general email is enabled; otherwise the later
        // branches are still tried, so a recovery point check failure can still send through the
        // third branch.
        if ((jJM.getUlJobStatus() == 3// if job is Fail,
                                      // Cancel,
                                      // Crashed,
                                      // check
                                      // recover point
                                      // Fail Send
                                      // Email
                                      // depends on
                                      // alert setting
                || jJM.getUlJobStatus() == 7
                || jJM.getUlJobStatus() == 2
                || jJM.getUlJobStatus() == 9)
            && email.isEnableEmail())
        {
            // From here on a second branch covers success statuses 1 and 10, but it steps back
            // when recovery-point-check alerts are on and the sub status is 1, leaving that case
            // to the third branch. Example: status 1, sub status 1 and both success and check
            // alerts enabled sends mail through the third branch.
            logger.info("job is failed, canceled, check recover point faild or crashed => send email");
            sendEmail = true;
        }
        else if (((jJM.getUlJobStatus() == 1) || (jJM
                .getUlJobStatus() == 10))
            && (email.isEnableEmailOnSuccess())
        /*
         * if EnableEmailOnRecoveryPointCheckFailure is selected and the
         * recovery point check failed, the next branch reports it instead
         */
        && ((!email.isEnableEmailOnRecoveryPointCheckFailure() || ((email
                .isEnableEmailOnRecoveryPointCheckFailure()) && (jJM
            .getJobSubStatus() != 1)))))
        {
            logger.info("job is successful => send email");
            sendEmail = true;
        }
        // if EnableEmailOnRecoveryPointCheckFailure is selected but check
        // recover point failed, send email
        else if ((jJM.getJobSubStatus() == 1)
            && (email.isEnableEmailOnRecoveryPointCheckFailure()))
        {
            // This branch also covers a sub status of 1 with success alerts turned off, as long as
            // recovery-point-check alerts are on.
            logger.info("check recover point failed, sending mail");
            sendEmail = true;
        }
        else if (((jJM.getUlJobStatus() == 11) || (jJM
                .getUlJobStatus() == 10000))
            && (email.isEnableEmailOnMissedJob()))
        {
            // Statuses 11 and 10000 are the ones this log line reports as missed; they send mail
            // only when missed-job alerts are enabled.
            logger.info("job is missed => send email");
            sendEmail = true;
        }

        return sendEmail;
    }
    
    /**
     * This builds the sender from the job monitor. The subject uses the jobType argument, the
     * monitor's job type or the caller's fallback for it, which setJobType also records.
     */
    private static EmailSender generateEmailSender(
        long jobID,
        long jobType,
        String nodeName,
        String backupSize,
        String emailSource,
        String emailDest,
        int scheduletype,
        String rpsName,
        String linkURL,
        JJobMonitor jJM,
        BackupEmail email)
    {
        EmailContentContext eContext = new EmailContentContext();
        EmailSender emailSender = new EmailSender();

        // The status text is built from the monitor's own job type, while the subject below uses
        // the jobType argument, which may be the caller's fallback.
        String jobStatus = EmailContentTemplate.jobStatus2String(jJM.getUlJobStatus(), jobID, jJM.getUlJobType());
        String emailJobStatus = WebServiceMessages.getResource("EmailJobStatus");
        emailSender.setSubject(getEmailSubject(email.getSubject(), (int) jobType, emailJobStatus, jobStatus, nodeName));

        // Statuses 3, 7 and 9 mark the message as high priority; status 2 sends mail through
        // sendEmail but stays at normal priority.
        if ((jJM.getUlJobStatus() == 3)
            || (jJM.getUlJobStatus() == 7)
            || (jJM.getUlJobStatus() == 9))
        {
           emailSender.setHighPriority(true);
        }

        Date startTime = new Date();

        // A backup start time of 0 means the monitor has none, so the time the email is built is
        // shown as the execution time.
        if (jJM.getUlBackupStartTime() != 0)
        {
            startTime = new Date(jJM.getUlBackupStartTime());
        }
        String startString = EmailContentTemplate.formatDate(startTime);
        
        emailSender.setJobStatus(jJM.getUlJobStatus());
        emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.ARCFlash.getValue());

        eContext.rpsName = rpsName;
        eContext.backupSize = backupSize;
        eContext.destination = emailDest;
        // When no RPS name is given, the content context is told to use a link, here the console
        // URL passed in as linkURL.
        eContext.isLink = StringUtil.isEmptyOrNull(rpsName);

        eContext.executionTime = startString;
        eContext.jobID = jobID;
        eContext.URL = linkURL;
        eContext.jobMethod = jJM.getUlJobMethod();
        eContext.jobStatus = jJM.getUlJobStatus();
        eContext.jobType = jJM.getUlJobType();
        // Reads up to 512 activity log lines of the job for the node; if that read fails the
        // result is null and the template gets no log lines.
        eContext.result = getActivityLogResult(jobID, jJM
                .getVmInstanceUUID());
        eContext.source = emailSource;
        eContext.backupStartTime = jJM.getCtBKStartTime();
        eContext.enableHtml = email.isEnableHTMLFormat();
        eContext.jobScheduleType = scheduletype;
       
        // The product type set above is a default; the per-type builders overwrite it after this
        // method returns.
        emailSender.setContent(EmailContentTemplate.getExtendContent(
                eContext, nodeName));
        emailSender.setUseSsl(email.isEnableSsl());
        emailSender.setSmptPort(email.getSmtpPort());
        emailSender.setMailPassword(email.getMailPassword());
        emailSender.setMailUser(email.getMailUser());
        emailSender.setUseTls(email.isEnableTls());
        emailSender.setProxyAuth(email.isProxyAuth());
        emailSender.setMailAuth(email.isMailAuth());
        emailSender.setFromAddress(email.getFromAddress());
        emailSender.setRecipients(email.getRecipientsAsArray());
        emailSender.setSMTP(email.getSmtp());
        emailSender.setEnableProxy(email.isEnableProxy());
        emailSender.setProxyAddress(email.getProxyAddress());
        emailSender.setProxyPort(email.getProxyPort());
        emailSender.setProxyUsername(email.getProxyUsername());
        emailSender.setProxyPassword(email.getProxyPassword());
        emailSender.setJobType(jobType);
        
        // The sender is logged through printObject, so annotated fields such as passwords are
        // encrypted only in the logged copy and emailSender keeps its own values.
        logger.info(printObject(emailSender, EmailSender.class));
        return emailSender;
    }
    
    /**
     * Builds a subject of the form base-label status-text(node). Example: base "Alert", job type
     * 91, node "n1" gives "Alert-" + CIFSBackupJob label + " " + the EmailJobStatus text + the
     * status text + "(n1)".
     */
    private static String getEmailSubject(
        String baseSubject,
        int ulJobType,
        String emailJobStatus,
        String jobStatus,
        String nodeName)
    {
        String  jobType = "";
        // Types without a case, such as 0, add no label and leave only the base, the dash and the
        // status.
        switch(ulJobType)
        {
        case 1:
            jobType =  WebServiceMessages.getResource("RestoreJob") + " ";
            break;
        case 2:
            jobType = WebServiceMessages.getResource("CopyJob") + " ";
            break;
        case 11:
        case 16:
            jobType = WebServiceMessages.getResource("FSCatalogJob") + " " ;
            break;
        case 90:
            jobType = WebServiceMessages.getResource("Office365BackupJob") + " ";
            break;
        case 91:
            jobType = WebServiceMessages.getResource("CIFSBackupJob") + " ";
            break;
        default:
            break;
        }
     
        // The status resource and the status text are joined with no separator, so any space
        // between them must come from the resource itself.
        return baseSubject
                +"-"
                +jobType
                + emailJobStatus
                + jobStatus
                + "("
                + nodeName + ")";
    }
    
    /**
     * Takes the first page of at most 512 activity log entries, starting at 0, for the job on that
     * node.
     */
    public static ActivityLogResult getActivityLogResult(long jobid, String nodeUUID)
    {
        return getJobActivityLogs(jobid, 0, 512, nodeUUID);
    }
    
    /**
     * Reads a page of a job's activity log through the native facade and converts it into web
     * service types; any Throwable is logged and turns into a null result.
     */
    public static ActivityLogResult getJobActivityLogs(
            long jobNo, int start, int count, String nodeUUID)
    {
        logger.debug("getJobActivityLogs - start");
        logger.debug("jobNo:" + jobNo);
        logger.debug("start:"+start);
        logger.debug("count:" + count);
        logger.debug("nodeUUID:" + nodeUUID);
        try
        {
            ActivityLogResult result = new ActivityLogResult();
            JActivityLogResult jActivityLogResult = CommonService.getInstance()
                    .getNativeFacade().getVMJobActivityLogs(
                                                        jobNo,
                                                        start,
                                                        count,
                                                        nodeUUID);
            
            ActivityLogConverter activityLogConverter = new ActivityLogConverter();
    
            // The native log list is copied into an array because ActivityLogConverter converts
            // arrays, and the total count is kept separately so callers can tell the page from the
            // whole log.
            ActivityLog[] logs = activityLogConverter.convert(jActivityLogResult.getLogs()
                    .toArray(new JActivityLog[0]));
            result.setLogs(logs);
            result.setTotalCount(jActivityLogResult.getTotalCount());
            
            logger.debug(printObject(result, ActivityLogResult.class));
            logger.debug("getJobActivityLogs - end");
            return result;
        }
        catch(Throwable e)
        {
            logger.error("getJobActivityLogs()", e);
            return null;
        }
    }
    
    /**
     * Finds the size to report for a backup job and formats it with ServiceUtils.bytes2String; on
     * failure the error is logged and whatever size held at that point is returned, which may be
     * null.
     */
    private static String getEMailSize4BackupJob(JJobMonitor jJM,
            String destination, String desUserName, String desPassword, String nodeUUID)
    {
        logger.debug("destination: " + destination);
        logger.debug("desUserName: " + desUserName);
        logger.debug("nodeUUID: " + nodeUUID);
        String size = null;

        try
        {
            NativeFacade facade = new NativeFacadeImpl();

            JBackupInfoSummary summary = facade.GetBackupInfoSummary(destination,
                                                null, desUserName, desPassword,
                                                false, nodeUUID);

            // For success statuses 1 and 10, the session is found by start time; for other
            // statuses the first entry of the summary is used instead.
            if ((jJM.getUlJobStatus() == 1)
                || (jJM.getUlJobStatus() == 10))
            {
                // The job start is cut to whole seconds, since session times are read at
                // one-second resolution. Example: 12,345 ms becomes 12,000 ms, and a session
                // stamped 11,000, 12,000 or 13,000 ms still matches within the one-second window.
                Date jobstarttime = new Date((jJM.getUlBackupStartTime() / 1000) * 1000);
                // The session time is on the 24-hour clock.
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
                for (JBackupInfo backinfo : summary.getBackupInfoList())
                {
                    logger.debug("JBackupInfo: " + printObject(backinfo, JBackupInfo.class));
                    // Only sessions whose status is FINISHED, in any letter case, are compared;
                    // null entries and unfinished sessions are passed over.
                    if (backinfo != null && "FINISHED".equalsIgnoreCase(backinfo.getStatus()))
                    {
                        Date starttime;
                        try
                        {
                            // The date and time strings are read as UTC in yyyy-MM-dd HH:mm:ss
                            // form; an entry that fails to parse is logged and skipped without
                            // ending the search.
                            starttime =
                                formatter.parse(String.format(
                                    "%s %s UTC",
                                    backinfo.getDate(),
                                    backinfo.getTime()));
                            if (Math.abs(jobstarttime.getTime() - starttime.getTime()) <= 1000)
                            {
                                size = backinfo.getSize();
                                break;
                            }
                        }
                        catch(Exception ex)
                        {
                            logger.error(ex);
                        }
                    }
                }

                // No matching session gives "0", which bytes2String then formats like any other
                // size.
                if (StringUtil.isEmptyOrNull(size))
                {
                    logger.info("Not found FINISHED backup job which started on " + jobstarttime);
                    size = "0";
                }
            }
            else
            {
                // When the summary list is empty, get(0) throws and the catch below logs it,
                // leaving size null.
                size = summary.getBackupInfoList().get(0).getSize();
            }

            // The size is expected as a decimal byte count; text that Long.parseLong rejects is
            // logged and returned unformatted.
            size = ServiceUtils.bytes2String(Long.parseLong(size));
        }
        catch(Throwable t)
        {
            logger.error(t.getMessage() == null ? t : t.getMessage());

        }

        return size;
    }
    
    /**
     * Reports the size of a copy job: "0" unless the status is 1, otherwise the data size of the
     * first restore point found at the copy destination.
     */
    private static String getEMailSize4CopyJob(JJobMonitor jJM,
            String destination, String desUserName, String desPassword)
    {
        String size = null;

        try
        {
            // Only status 1 looks up restore points; every other status, including 10, reports
            // zero.
            if (jJM.getUlJobStatus() != 1)
            {
                size = "0";
            }
            else
            {
                NativeFacade facade = new NativeFacadeImpl();
                Date MinDate = new Date(0); // Jan 1, 1970
                // The deprecated Date constructor adds 1900 to the year and counts months from 0,
                // which is how these arguments give the date in the comment; the two bounds ask
                // for restore points of any date.
                Date MaxDate = new Date(8099, 11, 31); // Dec 31, 9999

                JRestorePoint[] RestorePoints =
                    facade.getRestorePoints(destination, null, desUserName,
                                            desPassword, MinDate, MaxDate, false);

                // An empty result reports zero; if several are returned, the first in the array is
                // used.
                if (RestorePoints.length >= 1)
                {
                    size = RestorePoints[0].getDataSize();
                }
                else
                {
                    size = "0";
                }
            }

            // As for backups, a size that is not a decimal byte count is logged and left as the
            // raw string.
            size = ServiceUtils.bytes2String(Long.parseLong(size));
        }
        catch(Throwable t)
        {
            logger.error(t.getMessage() == null ? t : t.getMessage());
        }

        return size;
    }
    
    /**
     * Entry point for job-end alerts: returns null for a missing job or monitor, when sendEmail
     * finds nothing to send, or when the job is none of the six extended job classes listed here.
     */
    public static EmailSender generateEmailSender(BaseJob job, JJobMonitor jJM, BackupEmail email)
    {
        if(job == null || jJM == null)
        {
            logger.error("Invalid parameter: job or job monitor is null.");
            return null;
        }
        
        // A null email reaches sendEmail and yields false, so the per-type builders never see a
        // null BackupEmail.
        if(!sendEmail(jJM, email))
        {
            return null;
        }
        
        // Each class goes to its own builder, which fills size, source, destination and node name
        // in its own way before the shared builder runs.
        if(job instanceof CIFSBackupJob)
        {
            return generateEmailSender4CIFSBackupJob((CIFSBackupJob)job, jJM, email);
        }
        if(job instanceof Office365BackupJob)
        {
            return generateEmailSender4Office365BackupJob((Office365BackupJob)job, jJM, email);
        }
        if(job instanceof CIFSCopyJob)
        {
            return generateEmailSender4CIFSCopyJob((CIFSCopyJob)job, jJM, email);
        }
        if(job instanceof Office365CopyJob)
        {
            return generateEmailSender4Office365CopyJob((Office365CopyJob)job, jJM, email);
        }
        if(job instanceof CIFSRestoreJob)
        {
            return generateEmailSender4CIFSRestoreJob((CIFSRestoreJob)job, jJM, email);
        }
        if(job instanceof Office365RestoreJob)
        {
            return generateEmailSender4Office365RestoreJob((Office365RestoreJob)job, jJM, email);
        }
        
        return null;
    }
    
    /**
     * Uses the first CIFS node of the job's single-node configuration, so that list must hold at
     * least one node.
     */
    private static EmailSender generateEmailSender4CIFSBackupJob(CIFSBackupJob job, JJobMonitor jJM, BackupEmail email)
    {
        CIFSNode node = job.getSingleNodeConfig().getCIFSNodeList().get(0);
        
        String backupSize = getEMailSize4BackupJob(
                jJM,
                node.getDestination(),
                node.getUserName(),
                node.getPassword(),
                node.getNodeUUID());
        
        long jobID = job.getJobID();
        // A monitor job type of 0 or less is replaced with 91, which getEmailSubject labels as a
        // CIFS backup job.
        long jobType = jJM.getUlJobType() > 0 ? 
                jJM.getUlJobType() : 91;
        String nodeName = job.getNodeName();
        // Backups name no source; the destination is the RPS data store display name, or null when
        // the job has no RPS destination setting.
        String emailSource = null;
        String emailDest = job.getSingleNodeConfig().getBackupRpsDestSetting() == null ? null
                : job.getSingleNodeConfig().getBackupRpsDestSetting().getRPSDataStoreDisplayName();
        // The period retention flag becomes the schedule type shown in the email content.
        int scheduletype = job.getPeriodRetentionFlag();
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        EmailSender emailSender = generateEmailSender(
                                    jobID, jobType, nodeName,
                                    backupSize, emailSource, emailDest,
                                    scheduletype, rpsName, linkURL, jJM, email);
        
        // The default product type from the shared builder is replaced with the CIFS product type.
        if(emailSender != null)
        {
            emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.CIFS.getValue());
        }
        
        return emailSender;
    }
    
    /**
     * Same steps as the CIFS backup builder, using the first Office365Node and 90 as the fallback
     * job type, which getEmailSubject labels as an Office365 backup job.
     */
    private static EmailSender generateEmailSender4Office365BackupJob(Office365BackupJob job, JJobMonitor jJM, BackupEmail email)
    {
        Office365Node node = job.getSingleNodeConfig().getOffice365NodeList().get(0);
        
        String backupSize = getEMailSize4BackupJob(
                jJM,
                node.getDestination(),
                node.getUserName(),
                node.getPassword(),
                node.getNodeUUID());
        
        long jobID = job.getJobID();
        long jobType = jJM.getUlJobType() > 0 ? 
                jJM.getUlJobType() : 90;
        String nodeName = job.getNodeName();
        String emailSource = null;
        String emailDest = job.getSingleNodeConfig().getBackupRpsDestSetting() == null ? null
                : job.getSingleNodeConfig().getBackupRpsDestSetting().getRPSDataStoreDisplayName();
        int scheduletype = job.getPeriodRetentionFlag();
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        EmailSender emailSender = generateEmailSender(
                                    jobID, jobType, nodeName,
                                    backupSize, emailSource, emailDest,
                                    scheduletype, rpsName, linkURL, jJM, email);
        
        if(emailSender != null)
        {
            emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.OFFICE365.getValue());
        }
        
        return emailSender;
    }
    
    /**
     * Copy jobs take their size from restore points at the script's destination, using the
     * destination credentials from the job script.
     */
    private static EmailSender generateEmailSender4CIFSCopyJob(CIFSCopyJob job, JJobMonitor jJM, BackupEmail email)
    {
        String backupSize = getEMailSize4CopyJob(jJM, job.getJobScript().getDestinationPath(),
                job.getJobScript().getDestinationUserName(),
                job.getJobScript().getDestinationPassword());
        
        long jobID = job.getJobID();
        // Both copy builders fall back to job type 2, which getEmailSubject labels as a copy job.
        long jobType = jJM.getUlJobType() > 0 ? 
                jJM.getUlJobType() : 2;
        String nodeName = job.getNodeName();
        String emailSource = job.getJobScript().getSessionPath();
        String emailDest = job.getJobScript().getDestinationPath();
        // Copy and restore emails carry schedule type 0, since these jobs have no period retention
        // flag here.
        int scheduletype = 0;
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        EmailSender emailSender = generateEmailSender(
                                    jobID, jobType, nodeName,
                                    backupSize, emailSource, emailDest,
                                    scheduletype, rpsName, linkURL, jJM, email);
        
        if(emailSender != null)
        {
            emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.CIFS.getValue());
        }
        
        return emailSender;
        
    }
    
    /**
     * Same as the CIFS copy builder apart from the product type set at the end.
     */
    private static EmailSender generateEmailSender4Office365CopyJob(Office365CopyJob job, JJobMonitor jJM, BackupEmail email)
    { 
        String backupSize = getEMailSize4CopyJob(jJM, job.getJobScript().getDestinationPath(),
                job.getJobScript().getDestinationUserName(),
                job.getJobScript().getDestinationPassword());
        
        long jobID = job.getJobID();
        long jobType = jJM.getUlJobType() > 0 ? 
                jJM.getUlJobType() : 2;
        String nodeName = job.getNodeName();
        String emailSource = job.getJobScript().getSessionPath();
        String emailDest = job.getJobScript().getDestinationPath();
        int scheduletype = 0;
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        EmailSender emailSender = generateEmailSender(
                                    jobID, jobType, nodeName,
                                    backupSize, emailSource, emailDest,
                                    scheduletype, rpsName, linkURL, jJM, email);
        
        if(emailSender != null)
        {
            emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.OFFICE365.getValue());
        }
        
        return emailSender;
    }
    
    /**
     * Restore emails report no size; the node name is found from the VM instance UUID in the job
     * script, and the fallback job type is 1, labelled as a restore job.
     */
    private static EmailSender generateEmailSender4CIFSRestoreJob(CIFSRestoreJob job, JJobMonitor jJM, BackupEmail email)
    {
        String backupSize = null;
        long jobID = job.getJobID();
        long jobType = jJM.getUlJobType() > 0 ? 
                jJM.getUlJobType() : 1;
        // The name comes from CIFSBackupService rather than from the job, giving the full node
        // name known for that UUID.
        String nodeName = CIFSBackupService.getInstance().getFullNodeNameByNodeUUID(job.getJobScript().getVmInstanceUUID());
        String emailSource = job.getJobScript().getSessionPath();
        String emailDest = job.getJobScript().getDestinationPath();
        int scheduletype = 0;
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        EmailSender emailSender = generateEmailSender(
                                    jobID, jobType, nodeName,
                                    backupSize, emailSource, emailDest,
                                    scheduletype, rpsName, linkURL, jJM, email);
        
        if(emailSender != null)
        {
            emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.CIFS.getValue());
        }
        
        return emailSender;
    }
    
    /**
     * Mirrors the CIFS restore builder, taking the node name from Office365BackupService and
     * setting the Office365 product type.
     */
    private static EmailSender generateEmailSender4Office365RestoreJob(Office365RestoreJob job, JJobMonitor jJM, BackupEmail email)
    {
        String backupSize = null;
        long jobID = job.getJobID();
        long jobType = jJM.getUlJobType() > 0? 
                jJM.getUlJobType() : 1;
        String nodeName = Office365BackupService.getInstance().getNodeNameByNodeUUID(job.getJobScript().getVmInstanceUUID());
        String emailSource = job.getJobScript().getSessionPath();
        String emailDest = job.getJobScript().getDestinationPath();
        int scheduletype = 0;
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        EmailSender emailSender = generateEmailSender(
                                    jobID, jobType, nodeName,
                                    backupSize, emailSource, emailDest,
                                    scheduletype, rpsName, linkURL, jJM, email);
        if(emailSender != null)
        {
            emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.OFFICE365.getValue());
        }
        
        return emailSender;
    }
    
    /**
     * Builds the alert for a job that did not run, taking status, type and node from the job
     * itself; unlike the job-end path it does not call sendEmail, so checking the missed-job
     * setting is up to the caller.
     */
    public static EmailSender generateMissedJobEmailSender(BaseExtendJob job, BackupEmail email)
    {
        if(job == null || email == null)
        {
            logger.error("Invalid parameter: BaseExtendJob or BackupEmail is null.");
            return null;
        }
        long jobID = job.getJobID();
        long jobType = job.getJobType();
        // Job method stays 0 and schedule type -1 unless the job is a backup, which supplies its
        // backup type and period retention flag.
        long jobMethod = 0;
        long jobStatus = job.getJobStatus();
        String executionTime = getExecutionTime(job);
        String nodeUUID = job.getNodeUUID();
        String nodeName = job.getNodeName();
        String backupSize = null;
        String emailSource = null;
        String emailDest = null;
        int scheduletype = -1;
        String rpsName = job.getRPSName();
        String linkURL = new D2DEdgeRegistration().getConsoleUrl();
        String backupStartTime = null;
        
        // Restore jobs match none of these branches and are sent with no source, destination or
        // method.
        if(job instanceof CIFSBackupJob)
        {
            CIFSBackupJob extendJob = (CIFSBackupJob) job;
            jobMethod = extendJob.getBackupType();
            emailDest = extendJob.getSingleNodeConfig().getBackupRpsDestSetting() == null ? null
                    : extendJob.getSingleNodeConfig().getBackupRpsDestSetting().getRPSDataStoreDisplayName();
            scheduletype = extendJob.getPeriodRetentionFlag();
        }
        else if (job instanceof Office365BackupJob)
        {
            Office365BackupJob extendJob = (Office365BackupJob) job;
            jobMethod = extendJob.getBackupType();
            emailDest = extendJob.getSingleNodeConfig().getBackupRpsDestSetting() == null ? null
                    : extendJob.getSingleNodeConfig().getBackupRpsDestSetting().getRPSDataStoreDisplayName();
            scheduletype = extendJob.getPeriodRetentionFlag();
        }
        else if (job instanceof CIFSCopyJob)
        {
            CIFSCopyJob extendJob = (CIFSCopyJob) job;
            emailSource = extendJob.getJobScript().getSessionPath();
            emailDest = extendJob.getJobScript().getDestinationPath();
        }
        else if (job instanceof Office365CopyJob)
        {
            Office365CopyJob extendJob = (Office365CopyJob) job;
            emailSource = extendJob.getJobScript().getSessionPath();
            emailDest = extendJob.getJobScript().getDestinationPath();
        }
        
        // There is no job monitor for a missed job, so the public builder that takes plain values
        // is used.
        return generateEmailSender(
                email,
                jobID, jobType, jobMethod, jobStatus, executionTime, nodeUUID, nodeName,
                backupSize, emailSource, emailDest, scheduletype, rpsName,
                linkURL, backupStartTime);
    }
    
    /**
     * Formats the job's scheduled time, or the current time when the scheduled time is 0, with
     * EmailContentTemplate.formatDate.
     */
    private static String getExecutionTime(BaseExtendJob job)
    {
        Date startTime = new Date();
        if (job.getScheduledTime() != 0)
        {
            startTime = new Date(job.getScheduledTime());
        }
        return EmailContentTemplate.formatDate(startTime);
    }
    
    /**
     * Builds a sender from plain values instead of a job monitor; the steps match the private
     * builder, and email must not be null since its subject is read first.
     */
    public static EmailSender generateEmailSender(BackupEmail email,
            long jobID, long jobType, long jobMethod, long jobStatus,
            String executionTime, String nodeUUID, String nodeName, String backupSize,
            String emailSource, String emailDest, int scheduletype, 
            String rpsName, String linkURL, String backupStartTime)
    {
        EmailContentContext eContext = new EmailContentContext();
        EmailSender emailSender = new EmailSender();
        // Here the status text uses the same job type as the subject, since there is no monitor
        // type to use instead.
        String jobStatusString = EmailContentTemplate.jobStatus2String(jobStatus, jobID, jobType);
        String emailJobStatus = WebServiceMessages.getResource("EmailJobStatus");

        emailSender.setSubject(getEmailSubject(email.getSubject(),
                (int) jobType, emailJobStatus, jobStatusString,
                nodeName));

        if ((jobStatus == 3)
                || (jobStatus == 7)
                || (jobStatus == 9))
        {
            emailSender.setHighPriority(true);
        }

        emailSender.setJobStatus(jobStatus);
        emailSender.setProductType(CommonEmailInformation.PRODUCT_TYPE.ARCFlash.getValue());

        eContext.rpsName = rpsName;
        eContext.backupSize = backupSize;
        eContext.destination = emailDest;
        eContext.isLink = StringUtil.isEmptyOrNull(rpsName);

        eContext.executionTime = executionTime;
        eContext.jobID = jobID;
        eContext.URL = linkURL;
        eContext.jobMethod = jobMethod;
        eContext.jobStatus = jobStatus;
        eContext.jobType = jobType;
        
        // The activity log is read for the given job and node as in the monitor-based builder, and
        // a failed read leaves result null.
        eContext.result = getActivityLogResult(jobID, nodeUUID);
        
        eContext.source = emailSource;
        eContext.backupStartTime = backupStartTime;
        eContext.enableHtml = email.isEnableHTMLFormat();
        eContext.jobScheduleType = scheduletype;
        
        emailSender.setContent(EmailContentTemplate.getExtendContent(eContext, 
                nodeName));
        emailSender.setUseSsl(email.isEnableSsl());
        emailSender.setSmptPort(email.getSmtpPort());
        emailSender.setMailPassword(email.getMailPassword());
        emailSender.setMailUser(email.getMailUser());
        emailSender.setUseTls(email.isEnableTls());
        emailSender.setProxyAuth(email.isProxyAuth());
        emailSender.setMailAuth(email.isMailAuth());
        emailSender.setFromAddress(email.getFromAddress());
        emailSender.setRecipients(email.getRecipientsAsArray());
        emailSender.setSMTP(email.getSmtp());
        emailSender.setEnableProxy(email.isEnableProxy());
        emailSender.setProxyAddress(email.getProxyAddress());
        emailSender.setProxyPort(email.getProxyPort());
        emailSender.setProxyUsername(email.getProxyUsername());
        emailSender.setProxyPassword(email.getProxyPassword());
        emailSender.setJobType(jobType);

        // As in the other builder, only the logged copy has its annotated fields encrypted.
        logger.info(printObject(emailSender, EmailSender.class));
        return emailSender;
    }
    
    /**
     * A path starting with two backslashes is a share path whose first part is the host; any other
     * path is on this machine, so the local machine name is returned.
     */
    public static String getMachineName(String path)
    {
        if(path.startsWith("\\\\"))
        {
            return getMachineNameFromSharePath(path);
        }
        return ServiceContext.getInstance().getLocalMachineName();
    }
    
    private static String getMachineNameFromSharePath(String path)
    {
        // The regex "\\\\" matches one backslash; the two leading backslashes are cut first, so
        // \\host\share\dir yields host.
        String[] list = path.substring(2).split("\\\\");
        return list[0];
    }
}

/*
 * Builds a test node for cloud virtual standby in a fixed order. The backup configuration is saved
 * before the agent starts, the in-memory cloud is reset and populated, a monitor peer reporting
 * the proxy's instance id is registered, and the job scripts are handed to the HA service. A
 * static block, run once per class load, starts a loopback HTTP server that serves registered
 * driver zips with an MD5 ETag and publishes its address as a system property. The script builders
 * return new objects on every call, so tests can change a plan without touching the scripts
 * registered with the service. backup() and activityLog() let tests wait on replication by
 * watching the log.
 */
package com.ca.arcflash.webservice.replication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.rules.TemporaryFolder;
import org.quartz.JobKey;

import com.arcserve.cloud.InMemoryCloud;
import com.ca.arcflash.jobscript.failover.AmazonEC2;
import com.ca.arcflash.jobscript.failover.AmazonEC2NetworkAdapter;
import com.ca.arcflash.jobscript.failover.FailoverJobScript;
import com.ca.arcflash.jobscript.failover.VirtualizationType;
import com.ca.arcflash.jobscript.heartbeat.HeartBeatJobScript;
import com.ca.arcflash.jobscript.replication.AmazonEC2Storage;
import com.ca.arcflash.jobscript.replication.ReplicationJobScript;
import com.ca.arcflash.webservice.AgentPeer;
import com.ca.arcflash.webservice.FlashServiceStarter;
import com.ca.arcflash.webservice.WebServiceFactory;
import com.ca.arcflash.webservice.data.ServerCloudInfo;
import com.ca.arcflash.webservice.data.backup.BackupConfiguration;
import com.ca.arcflash.webservice.scheduler.BackupScheduleTest;
import com.ca.arcflash.webservice.service.BaseService;
import com.ca.arcflash.webservice.service.CommonService;
import com.ca.arcflash.webservice.service.HAService;

/**
 * A node with a cloud virtual standby plan: an agent started on its own data folder whose
 * backups go to a local destination, an in-memory cloud with the account, subnets (zones
 * us-east-1a and us-east-1b), security group and proxy instance of the plan, the monitor on the
 * proxy, the plan's job scripts, and the EC2 driver site on a local HTTP server.
 */
public class CloudStandby {
	/**
	 * Request path to zip bytes served by the driver site; a path with no entry gets a 404.
	 */
	public static final Map<String, byte[]> driverPackages = new TreeMap<String, byte[]>();
	/**
	 * Counts every request whose headers were fully read, including those answered with 404.
	 */
	public static final AtomicInteger driverRequests = new AtomicInteger();

	static {
		try {
			// a plain HTTP server, as the driver site sends its ETag header under that very name
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			// One thread serves requests one at a time, each on a connection that is closed after
			// the response.
			Thread thread = new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
						// The request line is "METHOD path VERSION", so element 1 is the path.
						String path = in.readLine().split(" ")[1];
						// Skips the headers up to the blank line. A connection closed early makes
						// readLine return null, and the exception skips that request.
						while (!in.readLine().isEmpty()) {
						}
						driverRequests.incrementAndGet();
						byte[] zip = driverPackages.get(path);
						OutputStream out = socket.getOutputStream();
						if (zip == null) {
							out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						} else {
							// The ETag is the quoted MD5 hex of the exact bytes sent, which a
							// download can compare with its expected checksum.
							out.write(("HTTP/1.1 200 OK\r\nETag: \"" + md5(zip) + "\"\r\nLast-Modified: Tue, 01 Dec 2026 10:00:00 GMT\r\n"
									+ "Content-Length: " + zip.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
							out.write(zip);
						}
						out.flush();
					} catch (Exception e) {
						// the next request
					}
				}
			});
			// A daemon thread does not keep the JVM alive after the tests end.
			thread.setDaemon(true);
			thread.start();
			System.setProperty("arcflash.ec2DriverSite", "http://127.0.0.1:" + server.getLocalPort());
			driverPackages.put("/EC2Config/EC2Install.zip", zip("EC2Install.exe"));
			driverPackages.put("/Drivers/AWSPVDriverSetup.zip", zip("AWSPVDriverSetup.msi"));
			driverPackages.put("/Drivers/Citrix-Win_PV.zip", zip("xenvbd.sys"));
		} catch (Exception e) {
			// Makes loading the class fail, so no test runs without a driver site.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Returns 32 lowercase hex characters, two per digest byte; %02x pads bytes below 0x10 with a
	 * leading zero.
	 */
	static String md5(byte[] data) {
		StringBuilder hex = new StringBuilder();
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		for (byte b : md5.digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Returns a zip with one entry, the given file name, containing "driver " followed by that
	 * name.
	 */
	static byte[] zip(String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(("driver " + name).getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	public final File data;
	public final File destination;
	public final String afGuid;
	public final String proxyId;

	/**
	 * The scheduler is cleared and the backup configuration saved before the service starts, so
	 * the started agent schedules from this configuration; the node UUID is read only after the
	 * start.
	 */
	public CloudStandby(TemporaryFolder folder) throws Exception {
		data = folder.newFolder("data");
		destination = new File(folder.getRoot(), "backups");
		BaseService.getScheduler().clear();
		BackupScheduleTest.saveConfiguration(new BackupConfiguration(),
				new File(data, "Configuration/BackupConfiguration.xml"), destination.getPath());
		FlashServiceStarter.start(data.getPath());
		afGuid = CommonService.getInstance().getNodeUUID();
		InMemoryCloud.reset();
		InMemoryCloud.addAccount("AKID", "SECRET");
		InMemoryCloud.addSubnet("subnet-a", "us-east-1a", "vpc-1");
		InMemoryCloud.addSubnet("subnet-b", "us-east-1b", "vpc-1");
		InMemoryCloud.addSecurityGroup("sg-1", "vpc-1");
		// The proxy is placed in subnet-a, so its zone is us-east-1a, matching the plans below.
		proxyId = InMemoryCloud.addInstance("proxy", "subnet-a");
		AgentPeer monitor = new AgentPeer(null, null, null, "6", "0");
		monitor.getVersionInfo().setServerCloudInfo(new ServerCloudInfo());
		// The monitor reports the proxy as its instance, which is what lets instance validation
		// pass for this node.
		monitor.getVersionInfo().getServerCloudInfo().setInstanceId(proxyId);
		WebServiceFactory.addPeer("monitor", 8014, monitor);
		// Each builder call returns a new script, so these registered copies are separate from the
		// ones a test edits.
		HAService.getInstance().setReplicationJobScript(replicationScript());
		HAService.getInstance().setFailoverJobScript(failoverScript());
		HeartBeatJobScript heartBeat = new HeartBeatJobScript();
		heartBeat.setAFGuid(afGuid);
		heartBeat.setHeartBeatMonitorHostName("monitor");
		heartBeat.setHeartBeatMonitorPort(8014);
		HAService.getInstance().setHeartBeatJobScript(heartBeat);
	}

	public ReplicationJobScript replicationScript() {
		ReplicationJobScript script = new ReplicationJobScript();
		script.setAFGuid(afGuid);
		script.setAgentNodeName("agent1");
		script.setVirtualType(VirtualizationType.AmazonEC2);
		script.setStandbySnapshots(5);
		// Every cloud value here matches an object created in the constructor: account, zone,
		// subnet, security group and proxy.
		AmazonEC2Storage ec2 = new AmazonEC2Storage();
		ec2.setAccessKey("AKID");
		ec2.setSecretKey("SECRET");
		ec2.setAmazonGlobal(true);
		ec2.setAwsRegion("us-east-1");
		ec2.setAwsServerName("ec2.us-east-1.amazonaws.com");
		ec2.setAvailibilityZone("us-east-1a");
		ec2.setSubnetID("subnet-a");
		ec2.setVmSecurityGroupID("sg-1");
		ec2.setVmInstanceType("m4.large");
		ec2.setProxyInstanceID(proxyId);
		ec2.setEbsVolumeType("gp2");
		ec2.setVmName("agent1-standby");
		script.getReplicationDestination().add(ec2);
		return script;
	}

	public FailoverJobScript failoverScript() {
		FailoverJobScript script = new FailoverJobScript();
		script.setAFGuid(afGuid);
		script.setProductionServerName("agent1");
		script.setVirtualType(VirtualizationType.AmazonEC2);
		AmazonEC2 ec2 = new AmazonEC2();
		ec2.setAccessKey("AKID");
		ec2.setSecretKey("SECRET");
		ec2.setAmazonGlobal(true);
		ec2.setAwsRegion("us-east-1");
		ec2.setAvailibilityZone("us-east-1a");
		ec2.setProxyInstanceID(proxyId);
		ec2.setebsVolumeType("gp2");
		AmazonEC2NetworkAdapter adapter = new AmazonEC2NetworkAdapter();
		adapter.setSubnetID("subnet-a");
		adapter.setVpcID("vpc-1");
		ec2.getNetworkAdapters().add(adapter);
		script.getFailoverMechanism().add(ec2);
		return script;
	}

	/**
	 * Runs a full backup of the agent as its schedule would, and waits until the replication
	 * after it has logged its end.
	 */
	public void backup() throws Exception {
		// Splitting with limit -1 gives the number of matches plus one, e.g. a log with one
		// "Replication completed" gives 2. A new end is detected when this number changes.
		int ends = activityLog().split("Replication completed|Replication failed", -1).length;
		BaseService.getScheduler().triggerJob(new JobKey("FullBackupJob"));
		// Polls up to 100 times 100 ms, about ten seconds, and then returns without failing if no
		// new end was logged.
		for (int i = 0; i < 100 && activityLog().split("Replication completed|Replication failed", -1).length == ends; i++) {
			Thread.sleep(100);
		}
	}

	public String activityLog() throws Exception {
		File log = new File(data, "Logs/ActivityLog.log");
		// A missing log reads as empty, which counts as zero replication ends.
		return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	public BackupDestinationInfo destinationInfo() {
		BackupDestinationInfo info = new BackupDestinationInfo();
		info.setBackupDestination(destination.getPath());
		return info;
	}
}

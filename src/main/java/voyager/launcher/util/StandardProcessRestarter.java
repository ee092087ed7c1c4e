/*
 * Restarts the running process on a background thread. It records the action through the discovery
 * runner, then schedules System.exit two seconds later, and meanwhile launches a new copy of the
 * current command line with a restart property added. getCurrentServiceName finds the Windows
 * service whose PID equals this process's PID, and the command-line path is taken only when no
 * such service is found.
 */
package voyager.launcher.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.hyperic.sigar.win32.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import voyager.api.infrastructure.util.Registry;
import voyager.api.process.ProcessSetupInfo;
import voyager.api.util.NamedThreadFactory;
import voyager.common.VoyagerCommon;
import voyager.common.VoyagerJNI;
import voyager.common.exec.CommandLine;
import voyager.common.exec.DefaultExecutor;
import voyager.common.exec.PumpStreamHandler;
import voyager.common.process.ProcessLogHelper;
import voyager.common.process.ProcessRestarter;
import voyager.discovery.DiscoveryNodeRunner;

public class StandardProcessRestarter implements ProcessRestarter {
	static final Logger log = LoggerFactory.getLogger(StandardProcessRestarter.class);

	public static String FLAG = "isrestart";
	/**
	 * Matches executables named VoyagerServer plus up to four characters and then .exe; for those
	 * launchers, JVM options are passed with a -J prefix.
	 */
	public static String LAUNCHER_EXE_REGEX = ".*VoyagerServer.{0,4}\\.exe.*";
	/**
	 * With a single worker thread, overlapping restart requests run one after another rather than
	 * concurrently.
	 */
	private ExecutorService es = Executors.newSingleThreadExecutor(new NamedThreadFactory("voyager-restart"));
	
	@Override
	public void restart(String reason) {
		es.submit(() -> {
			shutdown(reason, true);
		});
	}
	
	private void shutdown(String reason, boolean restart) {
		String action = restart ? "Restart" : "Shutdown";
		String what = action;
		DiscoveryNodeRunner runner = Registry.get(DiscoveryNodeRunner.class);
		String service = getCurrentServiceName();
		if(service != null) {
			what += " Service: " + service;
		} else {
			what += " Voyager";
		}
		
		// The history entry is written first, and the short sleep that follows lets that index job
		// run before the process exits.
		runner.doIndexHistory(what, reason, null);
		//give time for index job
		VoyagerCommon.sleep(750);
		
		log.info("=========================================");
		log.info("[{}] {} {}", action, what, reason);
		log.info("=========================================");

		try {
			DefaultExecutor exe = new DefaultExecutor();
			CommandLine cmd;
			if(service == null) {
				cmd = getCurrentCommandLine();
			} else {
				cmd = null;
				log.error("TODO... need to restart service: " + service);
			}
			exe.setStreamHandler(new PumpStreamHandler(System.out, System.err));
			// Exit codes 0 and 1 from the launched command both count as success, so neither
			// raises an exception.
			exe.setExitValues(new int[] { 0, 1 });
			
			// The exit timer is armed before execute, which blocks while the child runs, so this
			// JVM ends after two seconds whether or not the child has returned.
			VoyagerCommon.scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					log.info("Calling System.exit(0) and waiting for restart");
					VoyagerCommon.sleep(150);
					System.exit(0);
				}
			}, 2, TimeUnit.SECONDS);

			if (restart) {
				log.info("Calling: {}", cmd);
				int res = exe.execute(cmd);
				log.info("Got={}", res);
			}
		} catch (Exception ex) {
			log.warn("error running restart", ex);
		}
	}
	
	public static String getCurrentServiceName() {
		if(!SystemUtils.IS_OS_WINDOWS) {
			return null;
		}
		try {
			for(Object s : Service.getServiceNames()) {
				String n = (String) s;
				try {
					long pid = VoyagerJNI.sigar().getServicePid(n);
					// Any lookup failure for one service is logged, and the loop moves on to the
					// next service.
					if(pid == VoyagerJNI.getPID()) {
						return n;
					}
				} catch(Exception ex) {
					log.warn("error reading pid for service: {} :: {}", n, ex.toString());
				}
			}
			return null;
		} catch(Throwable ex) {
			log.error("error reading services", ex);
			return null;
		}
	}
		
	@Override
	public CommandLine getCurrentCommandLine() {
		ProcessSetupInfo info = ProcessLogHelper.getSetup(VoyagerJNI.getPID());

		CommandLine cmd = new CommandLine(info.getExe());

		// For example, a VoyagerServer64.exe executable yields the flag -J-Disrestart=true, while
		// java.exe yields -Disrestart=true.
		String vmParameterPrefix = Pattern.matches(LAUNCHER_EXE_REGEX, info.getExe()) ? "-J" : "";

		String flag = vmParameterPrefix + "-D" + FLAG + "=true";

		String[] args = info.getArgs();
		// Dropping an existing copy of the flag keeps repeated restarts from piling it up, and
		// agent options are removed as well.
		List<String> l = Arrays.stream(args).filter(e -> !e.startsWith("-agentlib") && !e.equals(flag))
				.collect(Collectors.toList());

		cmd.addArgument(flag);

		if (!l.isEmpty()) {
			// The first remaining argument is discarded, and the rest are appended after the flag.
			l.remove(0);
			args = l.toArray(new String[l.size()]);
			cmd.addArguments(args);
		}

		System.err.println(cmd);
		return cmd;
	}
 
}

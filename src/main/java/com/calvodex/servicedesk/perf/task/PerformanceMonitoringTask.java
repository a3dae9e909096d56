/*
 * Watches JVM CPU and heap usage on each run and, when a reading stays past its configured limit,
 * gathers diagnostics. executeTask loads the CPU and memory limits once from the stability config
 * cache. checkThreshold then runs the CPU check and the memory check, and also a disk timing check
 * when the DiskIOCheck setting is "true". Afterwards heap dump files beyond the two newest are
 * removed. The last heap dump date, last email time, remaining log-entry count and disk countdown
 * are static, so all instances share them.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PerformanceMonitoringTask implements Task {
    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    private static Logger dumpLogger = Logger.getLogger("ConnectionDump");
    /**
     * Percentage of the maximum heap in use, written by getMemoryStat and read by checkFreememory.
     */
    private double usedMemory;
    private double cpuUsage;
    /**
     * Zero means "not loaded yet": executeTask fetches the limit from config on every run while
     * the value is still 0. Both limits are compared against percentages from 0 to 100.
     */
    private double cpuThreshold = 0;
    private double memoryThreshold = 0;
    private boolean isThreaddumpTaken;
    /**
     * Counts consecutive over-limit readings within one memory check. It is reset to 0 once a dump
     * decision is made or a reading drops back under the limit.
     */
    private int memoryRetryCount;
    /**
     * Countdown stepping down by 2 from 10; the disk check runs only when it is 0. The calls go
     * 10→8→6→4→2→0, so the check runs on every sixth call.
     */
    private static int diskIOTiming = 10;
    private String diskIOEnabled = null;
    /**
     * Starts at the epoch, so the first over-limit memory check always takes a heap dump.
     */
    private static Date lastHeapDumpDate = new Date(0);
    /**
     * How many "already generated today" system-log entries may still be written before skipped
     * dumps are only logged. Each dump resets it to 2.
     */
    private static int errorLogEntry = 3;
    private final long oneDayInMilliseconds = 86400000l;
    /**
     * Shared across instances; it limits the CPU warning email to one per 24 hours.
     */
    private static long lastNotificationTime = 0l;
    private OperatingSystemMXBean mbean;

    public PerformanceMonitoringTask() {
        // The com.sun variant is needed for getSystemCpuLoad, which checkCPUusage uses as a
        // second, confirming CPU reading.
        this.mbean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
    }
    
    public void executeTask(final TaskContext context) {
        try {
            this.logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> executeTask() called ... ");
            if (this.cpuThreshold == 0.0) {
                this.cpuThreshold = this.getValueFromDB("CPULimit");
            }
            if (this.memoryThreshold == 0.0) {
                this.memoryThreshold = this.getValueFromDB("UsedMemoryLimit");
            }
            this.checkThreshold();
            // Cleanup runs on every successful pass, whether or not a dump was taken.
            this.removeAdditionalHeapFiles(System.getProperty("user.dir") + File.separator + "HeapDump");
        }
        catch (Exception e) {
            this.logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }
    
    public double getValueFromDB(final String params) throws Exception {
        double paramValue = 0.0;
        final String paramString = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache(params, "PerformanceMonitor");
        // A value such as " 85 " parses to 85.0. A null config value throws here, and executeTask
        // logs it.
        paramValue = Double.valueOf(paramString.trim());
        return paramValue;
    }
    
    public void stopTask() {
        this.logger.log(Level.INFO, "PERFORMANCE MONITORING Task ---> stopTask() called ... ");
    }
    
    public void checkThreshold() throws Exception {
        this.checkCPUusage();
        this.checkFreememory();
        // Read once per instance and then cached. Only the exact lowercase string "true" enables
        // the disk check.
        if (this.diskIOEnabled == null) {
            this.diskIOEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "DiskIOCheck");
        }
        if (this.diskIOEnabled.equals("true")) {
            this.checkDiskIO();
        }
    }
    
    public double getCPUUsagePercentage() throws Exception {
        final JavaSysMon javasys = new JavaSysMon();
        final CpuTimes initialTimes = javasys.cpuTimes();
        Thread.sleep(500L);
        // Takes two samples 500 ms apart and blocks the calling thread for that time. The fraction
        // is scaled to a percent, e.g. 0.42 → 42.0.
        final double cpuUsage = javasys.cpuTimes().getCpuUsage(initialTimes) * 100.0f;
        return cpuUsage;
    }
    
    public void getMemoryStat() {
        final Runtime runtime = Runtime.getRuntime();
        final double MEGA = 1048576.0;
        final double maxMem = runtime.maxMemory() / MEGA;
        final double totMem = runtime.totalMemory() / MEGA;
        final double freeMem = runtime.freeMemory() / MEGA;
        final double usedMemoryInMB = totMem - freeMem;
        // Used memory is taken against the maximum heap, not the current heap. Example: max 1024
        // MB, total 800 MB, free 200 MB gives 600 / 1024 × 100 ≈ 58.6.
        this.usedMemory = usedMemoryInMB / maxMem * 100.0;
        this.logger.log(Level.FINE, "Used memory: {0}", this.usedMemory);
    }
    
    private void checkCPUusage() throws Exception {
        this.cpuUsage = this.getCPUUsagePercentage();
        if (this.cpuUsage > this.cpuThreshold) {
            // Confirms the spike with the OS-wide load, which is a 0–1 fraction. Example: usage 85
            // with threshold 80 needs a system load above 0.75 before a dump is taken.
            if (this.mbean.getSystemCpuLoad() > this.cpuUsage / 100.0 - 0.1) {
                this.isThreaddumpTaken = true;
                this.logger.log(Level.INFO, "Going to take performance dump as CPU usage value exceeds threshold value consistently");
                PerformanceMonitoringTask.dumpLogger.log(Level.INFO, "************************************START********************************************");
                PerformanceMonitoringTask.dumpLogger.log(Level.INFO, "Performance Dump taken at {0} as CPU Usage exceeds:: {1}", new Object[] { new Date(), this.cpuThreshold });
                this.logger.log(Level.INFO, "Going to check if any threads are taking high CPU");
                // Thread analysis runs first; log collection is then started asynchronously so
                // this check does not wait for it.
                CPUMonitor.findHighCPUThreads();
                PerformanceDebug.collectPerformanceLogsAsync("High CPU", false);
                final long currentTime = new Date().getTime();
                // lastNotificationTime is only updated after a successful send. A failed or
                // disabled notification is therefore attempted again on the next confirmed spike.
                if (currentTime - PerformanceMonitoringTask.lastNotificationTime > 86400000L) {
                    boolean isNotificationRequired = Boolean.parseBoolean(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValueFromCache("ISENABLED", "PerformanceEmailNotification"));
                    if (isNotificationRequired) {
                        // This total is only read when an email will actually be built.
                        final int totalCpuUsed = CPUMonitor.getTotalCpuUsed();
                        try {
                            final SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                            final String title = bnd.getString("sdp.notification.cputhreshold.warning");
                            final StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.cputhreshold.content1", new Object[] { "<br>", "<br>", this.cpuThreshold, totalCpuUsed }));
                            content.append(bnd.getString("sdp.notification.cputhreshold.content2", new Object[] { "<br>" }));
                            content.append(bnd.getString("sdp.notification.cputhreshold.content3", new Object[] { "<br>" }));
                            content.append(bnd.getString("sdp.notification.cputhreshold.content4", new Object[] { "<br><br>" }));
                            // The last paragraph differs depending on whether MDH is set up; both
                            // variants take the same six HTML fragments.
                            if (!MDHSettings.getInstance().isMDHSetup()) {
                                content.append(bnd.getString("sdp.notification.cputhreshold.content5", new Object[] { "<br><ul><li>", "<b>", "</b>", "<b>", "</b>", "</li></ul>" }));
                            }
                            else {
                                content.append(bnd.getString("sdp.notification.cputhreshold.content6", new Object[] { "<br><ul><li>", "<b>", "</b>", "<b>", "</b>", "</li></ul>" }));
                            }
                            DBMonitoring.getInstance().notifySystemError(title, content.toString());
                            PerformanceMonitoringTask.lastNotificationTime = currentTime;
                            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "CPU", "CPU crossed threshold.E-mail sent.", "Threshold crossed.", 3, 1);
                        }
                        catch (Exception e) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "CPU", "Sending Cpu usage notification FAILED.", "Threshold crossed.", 1, 1);
                            this.logger.log(Level.SEVERE, "Sending Cpu usage notification FAILED", e);
                        }
                    }
                }
                this.logger.log(Level.INFO, "checking of thread CPU usage completed");
                PerformanceMonitoringTask.dumpLogger.log(Level.INFO, "************************************END**********************************************");
            }
            else {
                this.logger.log(Level.INFO, "Performance dump is not taken as there is no consistent CPU usage");
            }
        }
        else {
            this.logger.log(Level.FINE, "Performance dump is not taken as current CPU usage ::{0} does not exceed threshold value", this.cpuUsage);
        }
        this.logger.log(Level.FINE, "Current CPU usage value : {0} ", this.cpuUsage);
    }
    
    private void checkFreememory() throws Exception {
        this.getMemoryStat();
        if (this.usedMemory > this.memoryThreshold) {
            // An over-limit reading is retried twice, 30 s apart, by recursion. A dump decision
            // therefore needs three consecutive high readings and can block this call for about a
            // minute.
            if (this.memoryRetryCount < 2) {
                Thread.sleep(30000L);
                ++this.memoryRetryCount;
                this.checkFreememory();
            }
            else {
                this.logger.log(Level.INFO, "Going to take heap dump as remaining memory falls below threshold value consistently");
                this.memoryRetryCount = 0;
                PerformanceMonitoringTask.dumpLogger.log(Level.INFO, "************************************START********************************************");
                PerformanceMonitoringTask.dumpLogger.log(Level.INFO, "heap Dump taken at {0} as remaining memory falls below :: {1}", new Object[] { new Date(), this.memoryThreshold });
                // Compares whole epoch-day numbers, in UTC. Example: a dump on day 19000 makes day
                // 19001 give 1 (skipped) and day 19002 give 2 (dump taken).
                final Long daysDifference = TimeUnit.MILLISECONDS.toDays(new Date().getTime()) - TimeUnit.MILLISECONDS.toDays(PerformanceMonitoringTask.lastHeapDumpDate.getTime());
                if (daysDifference > 1L) {
                    HeapDumper.getInstance().dumpHeap();
                    PerformanceDebug.collectPerformanceLogsAsync("High Memory Consumption", false);
                    PerformanceMonitoringTask.lastHeapDumpDate = new Date();
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "HeapDump", "Heap Dump has been generated as the memory crosses threshold", "Schedule", 3, 1);
                    PerformanceMonitoringTask.errorLogEntry = 2;
                }
                else if (PerformanceMonitoringTask.errorLogEntry > 0) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Performance", "HeapDump", "Heap Dump has been already generated for this day as the memory crosses threshold", "Schedule", 3, 1);
                    --PerformanceMonitoringTask.errorLogEntry;
                }
                else {
                    this.logger.log(Level.INFO, "Skipped taking Heap Dump.Already taken for this day");
                }
                PerformanceMonitoringTask.dumpLogger.log(Level.INFO, "************************************END**********************************************");
            }
        }
        else if (this.memoryRetryCount > 0) {
            this.memoryRetryCount = 0;
            this.logger.log(Level.INFO, "Heap dump is not taken as there is no consistent java free memory");
        }
        else {
            this.logger.log(Level.FINE, "Heap dump is not taken as java used memory ::{0} does not falls under threshold value", this.usedMemory);
        }
        this.logger.log(Level.FINE, "Current java used memory value :{0} ", this.usedMemory);
    }
    
    private void checkDiskIO() throws Exception {
        // Only the 0 case triggers the check and reloads the countdown; the value never goes
        // negative because 10 is even.
        if (PerformanceMonitoringTask.diskIOTiming != 0) {
            PerformanceMonitoringTask.diskIOTiming -= 2;
        }
        else {
            PerformanceMonitoringTask.diskIOTiming = 10;
            final ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
            // Expects at least four results. The findings are printed only when any average
            // exceeds its own fixed limit.
            if (fileOperations.get(0).average() > 140000L || fileOperations.get(1).average() > 90000L
                    || fileOperations.get(2).average() > 90000L || fileOperations.get(3).average() > 290000L) {
                CheckDiskIO.getInstance().printDiskIOResult(fileOperations);
            }
        }
    }
    
    private void removeAdditionalHeapFiles(final String heapDumpDir) {
        final File dir = new File(heapDumpDir);
        final File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                return name.toLowerCase().endsWith(".hprof");
            }
        });
        // listFiles returns null when the directory is missing or unreadable. With two or fewer
        // dumps there is nothing to remove.
        if (files != null && files.length > 2) {
            // Sorted oldest first, so the loop deletes from the front and keeps the last two.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int count = 0; count < files.length - 2; ++count) {
                // Example: with five dumps, indexes 0–2 are deleted and the two newest remain. A
                // failed delete is still logged as deleted, because the boolean result is not
                // checked.
                final File heapFileToBeDeleted = new File(files[count].toString());
                heapFileToBeDeleted.delete();
                this.logger.log(Level.INFO, "Heap dump file deleted : {0}", files[count]);
            }
        }
    }
}

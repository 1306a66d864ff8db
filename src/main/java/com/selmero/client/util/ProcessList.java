/*
 * Lists running processes with their PID, executable name and executable path, and keeps
 * observable JavaFX collections of them up to date. On Windows, ps walks a Toolhelp process
 * snapshot and, for each process, opens a module snapshot to read the executable path through the
 * extended Kernel32 binding; elsewhere it uses ProcessHandle. getRunningPrograms matches that list
 * against given paths by canonical file. The shared ProcessTracker polls ps on one background
 * thread while started, wraps entries in ProcessView, and diffs them into its processes list and
 * into a programs set that keeps one non-system entry per canonical path.
 */
package com.selmero.client.util;

import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;
import com.selmero.client.ui.FXUtils;
import com.selmero.common.util.AsyncUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessList {
    private static final Logger logger = LoggerFactory.getLogger(ProcessList.class);

    /**
     * Extends the platform Kernel32 binding with the module enumeration calls, loaded with Unicode
     * options so the wide-character text fields of MODULEENTRY32 map to char arrays.
     */
    public interface ProcessPathKernel32 extends Kernel32 {
        ProcessPathKernel32 INSTANCE = Native.loadLibrary(ProcessPathKernel32.class, W32APIOptions.UNICODE_OPTIONS);

        boolean Module32First(WinNT.HANDLE hSnapshot, ProcessPathKernel32.MODULEENTRY32.ByReference lpme);
        boolean Module32Next(WinNT.HANDLE hSnapshot, ProcessPathKernel32.MODULEENTRY32.ByReference lpme);

        /**
         * Native layout of one module snapshot entry; JNA lays out memory in the order
         * getFieldOrder returns, so that list must follow the struct order, ending with the fixed
         * buffers of 256 and 260 chars.
         */
        class MODULEENTRY32 extends Structure {
            public WinDef.DWORD dwSize;
            public WinDef.DWORD th32ModuleID;
            public WinDef.DWORD th32ProcessID;
            public WinDef.DWORD GlblcntUsage;
            public WinDef.DWORD ProccntUsage;
            public Pointer modBaseAddr;
            public WinDef.DWORD modBaseSize;
            public WinDef.HMODULE hModule;
            public static class ByReference extends ProcessPathKernel32.MODULEENTRY32 implements Structure.ByReference {
                public ByReference() {}
                public ByReference(Pointer memory) {
                    super(memory);
                }
            }
            /**
             * dwSize must hold the structure's own byte size before it is passed to Module32First.
             */
            public MODULEENTRY32() {
                dwSize = new WinDef.DWORD(size());
            }
            /**
             * Wraps existing native memory and reads it into the Java fields at once.
             */
            public MODULEENTRY32(Pointer memory) {
                super(memory);
                read();
            }
            public char[] szModule = new char[256];
            public char[] szExePath = new char[260];
            /**
             * Native.toString stops at the first NUL, so the unused tail of the buffer is dropped.
             */
            public String szModule() {
                return Native.toString(szModule);
            }
            public String szExePath() {
                return Native.toString(szExePath);
            }
            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList(new String[]{"dwSize", "th32ModuleID", "th32ProcessID", "GlblcntUsage", "ProccntUsage", "modBaseAddr", "modBaseSize", "hModule", "szModule", "szExePath"});
            }
        }
    }

    /**
     * Snapshot of one process whose identity is the PID alone, so two descriptors with the same
     * PID but different paths are equal.
     */
    public static class ProcessDesc {
        public long pid;
        public String exeName;
        public String exePath;
        public ProcessDesc(long pid, String exeName, String exePath) {
            this.pid = pid;
            this.exeName = exeName;
            this.exePath = exePath;
        }
        public long getPid() {
            return pid;
        }
        public String getExeName() {
            return exeName;
        }
        public String getExePath() {
            return exePath;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ProcessDesc)) return false;

            return pid == ((ProcessDesc) o).pid;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit PID into an int by XOR of its high and low halves, consistent with
            // equals comparing only pid.
            return (int) (pid ^ (pid >>> 32));
        }
    }

    /**
     * Builds a fresh list on each call; on Windows each entry's exePath comes from the process's
     * first module.
     */
    public static List<ProcessDesc> ps() {
        if (!Platform.isWindows()) {
            // other systems: the processes that ProcessHandle sees, with their command paths
            return ProcessHandle.allProcesses().map(p -> new ProcessDesc(p.pid(),
                    new File(p.info().command().orElse("")).getName(), p.info().command().orElse(""))).collect(Collectors.toList());
        }
        List<ProcessDesc> ret = new ArrayList<>();

        Kernel32 kernel32 = Native.loadLibrary(Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

        Tlhelp32.PROCESSENTRY32.ByReference processEntry = new Tlhelp32.PROCESSENTRY32.ByReference();
        // One process-wide snapshot is read by the loop, while each iteration takes its own module
        // snapshot for a single PID.
        WinNT.HANDLE processSnapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
        try {
            while (kernel32.Process32Next(processSnapshot, processEntry)) {
                // The first module of a process is its executable
                WinNT.HANDLE moduleSnapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPMODULE, processEntry.th32ProcessID);
                try {
                    // A new ByReference per process so dwSize is set; if Module32First fills
                    // nothing, szExePath() returns an empty string, which refresh later filters
                    // out.
                    ProcessPathKernel32.MODULEENTRY32.ByReference me = new ProcessPathKernel32.MODULEENTRY32.ByReference();
                    ProcessPathKernel32.INSTANCE.Module32First(moduleSnapshot, me);
                    ret.add(new ProcessDesc(processEntry.th32ProcessID.longValue(), Native.toString(processEntry.szExeFile), me.szExePath()));
                } finally {
                    // Each module snapshot is closed in its own finally, so an exception in one
                    // iteration still releases that handle before the outer finally closes the
                    // process snapshot.
                    kernel32.CloseHandle(moduleSnapshot);
                }
            }
            return ret;
        } finally {
            kernel32.CloseHandle(processSnapshot);
        }
    }

    /**
     * Returns the exePath strings of running processes whose canonical executable equals the
     * canonical file of one of the arguments; an argument that cannot be canonicalized is compared
     * in absolute form only. Example: passing C:\A\..\B\x.exe matches a process at C:\B\x.exe, and
     * the result holds the process's own path. Processes sharing a path collapse into one entry.
     */
    public static Set<String> getRunningPrograms(String ... programList) {
        Set<File> set = Arrays.asList(programList).stream().map(path -> {
            try {
                return new File(path).getAbsoluteFile().getCanonicalFile();
            } catch (IOException e) {
                return new File(path).getAbsoluteFile();
            }
        }).collect(Collectors.toSet());
        Set<String> ret = new HashSet<>();
        long s = System.currentTimeMillis();
        List<ProcessDesc> ps = ps();
        System.out.println(System.currentTimeMillis() - s);
        for (ProcessList.ProcessDesc p : ps) {
            try {
                // A process path that fails canonicalization aborts the whole call with a
                // RuntimeException rather than being skipped.
                if (set.contains(new File(p.exePath).getAbsoluteFile().getCanonicalFile()))
                    ret.add(p.exePath);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return ret;
    }

    /**
     * Wrapper for display that resolves the canonical executable path once, in the constructor,
     * and loads the icon lazily; equality and hash delegate to the PID in desc.
     */
    public static class ProcessView {
        public ProcessList.ProcessDesc desc;
        private String canonicalExePath;
        private ObjectProperty<ImageView> imageViewProperty;

        public ProcessView(ProcessList.ProcessDesc desc) {
            this.desc = desc;
            try {
                // On any exception the raw path from desc is kept instead.
                canonicalExePath = new File(desc.getExePath()).getAbsoluteFile().getCanonicalPath();
            } catch (Exception e) {
                canonicalExePath = desc.getExePath();
            }
        }
        public long getPid() {
            return desc.pid;
        }
        public String getExeName() {
            // Strips only a lowercase .exe suffix: notepad.exe gives notepad, while NOTEPAD.EXE
            // stays unchanged.
            return desc.exeName.endsWith(".exe") ? desc.exeName.substring(0, desc.exeName.length() - 4) : desc.exeName;
        }
        public String getExePath() {
            return canonicalExePath;
        }

        /**
         * The property is created and the icon load started on the first call only; later calls
         * return the same property, which stays empty until the future completes and the value is
         * set through FXUtils.runLater.
         */
        public ObjectProperty<ImageView> getIcon() {
            if (imageViewProperty == null) {
                imageViewProperty = new SimpleObjectProperty<>();
                CompletableFuture<Image> imageFuture = ClientUtils.getExeImage(getExePath());
                imageFuture.thenAccept(image -> FXUtils.runLater(() -> imageViewProperty.setValue(new ImageView(image))));
            }

            return imageViewProperty;
        }

        public boolean isSystem() {
            // Case-insensitive test for a windows directory right after a drive colon:
            // c:\windows\system32\x.exe counts as system, d:\apps\windows.exe does not.
            return getExePath().toLowerCase().contains(":\\windows\\");
        }

        @Override
        public boolean equals(Object obj) {
            return desc.equals(((ProcessView)obj).desc);
        }

        @Override
        public int hashCode() {
            return desc.hashCode();
        }
    }

    /**
     * Shared tracker that polls every 1000 ms once started.
     */
    public final static ProcessTracker processTracker = new ProcessTracker(1000L);

    public static class ProcessTracker {

        /**
         * processes holds every tracked view and programs one non-system view per canonical path;
         * refresh changes both from the executor thread.
         */
        public final ObservableList<ProcessView> processes = FXCollections.observableArrayList();
        public final ObservableSet<ProcessView> programs = FXCollections.synchronizedObservableSet(FXCollections.observableSet());
        /**
         * Static, so all trackers share one thread and refresh runs never overlap.
         */
        private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(AsyncUtils.threadFactory("ProcessTracker"));
        ScheduledFuture<?> future;
        long refreshPeriod;
        /**
         * Count of start calls not yet matched by stop; polling runs while it is above zero.
         */
        int refCnt;

        public ProcessTracker(long refreshPeriod) {
            this.refreshPeriod = refreshPeriod;
        }

        /**
         * Only the first start schedules refresh, with no initial delay; later calls just raise
         * the count.
         */
        public void start() {
            logger.debug("ProcessTracker.start");
            if (refCnt == 0) {
                logger.info("ProcessTracker started polling");
                future = executor.scheduleWithFixedDelay(this::refresh, 0, refreshPeriod, TimeUnit.MILLISECONDS);
            }
            refCnt++;
        }

        /**
         * An unmatched stop is logged and ignored; the last matching stop cancels the schedule and
         * interrupts a refresh in progress.
         */
        public void stop() {
            logger.debug("ProcessTracker.stop");
            if (refCnt == 0) {
                logger.warn("stop() when refCnt == 0");
                return;
            }
            refCnt--;
            if (refCnt == 0) {
                logger.info("ProcessTracker stopped polling");
                future.cancel(true);
            }
        }

        /**
         * Drops entries with an empty path or PID 0 and sorts the rest by PID.
         */
        private void refresh() {
            try {
                List<ProcessView> ps = ps().stream()
                        .filter(p -> !p.exePath.isEmpty() && p.pid > 0)
                        .map(ProcessView::new)
                        .sorted((a, b) -> Long.compare(a.getPid(), b.getPid()))
                        .collect(Collectors.toList());

                try {
                    // Diffs instead of replacing so observers see only removals and additions:
                    // current {1,2,3} and new {2,3,4} lead retainAll to remove 1 and addAll to
                    // append 4, leaving 2 and 3 in place. Appended views are not sorted into the
                    // list.
                    Set<ProcessView> curSet = new HashSet<>(processes);
                    Set<ProcessView> newSet = new HashSet<>(ps);
                    processes.retainAll(newSet);
                    newSet.removeAll(curSet);
                    processes.addAll(newSet);

                    Set<ProcessView> curProgramSet = new HashSet<>(programs);
                    Set<ProcessView> newProgramsSet = new HashSet<>();
                    Set<String> programFilter = new HashSet<>();
                    for (ProcessList.ProcessView p : ps) {
                        // Because ps is sorted by PID, programFilter keeps the lowest PID for each
                        // canonical path, and later processes with that path are skipped.
                        if (!p.isSystem() && programFilter.add(p.getExePath())) {
                            newProgramsSet.add(p);
                        }
                    }
                    // Same diff as for processes, applied to the programs set.
                    programs.retainAll(newProgramsSet);
                    newProgramsSet.removeAll(curProgramSet);
                    programs.addAll(newProgramsSet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Manual check that prints the matching running programs for two fixed paths once a second
     * until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        while (true) {
            Set<String> runningPrograms = getRunningPrograms("D:\\Computta\\computta.exe", "C:\\Windows\\system32\\rdpclip.exe");
            System.out.println(runningPrograms);
            Thread.sleep(1000);
        }
    }
}

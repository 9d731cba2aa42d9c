/*
 * Reports host resources over JMX: free, usable and total space for each filesystem root, whether
 * a heap-dump file exists, and the share of the maximum heap that is still free. The three disk
 * maps rescan File.listRoots on every read and use TreeMap, so roots appear sorted by path.
 */
package resto.monitoring;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

//JMX uses reflection, so, ignore unused warning
@SuppressWarnings("UnusedDeclaration")
@ManagedResource
public class SystemMonitor {
    @ManagedAttribute
    public Map<String, Long> getDiskFreeSpaces() {
        Map<String, Long> result = new TreeMap<>();
        for (File root : File.listRoots()) {
            // Free space counts every unallocated byte on the root.
            result.put(root.getPath(), root.getFreeSpace());
        }
        return result;
    }

    @ManagedAttribute
    public Map<String, Long> getDiskUsableSpaces() {
        Map<String, Long> result = new TreeMap<>();
        for (File root : File.listRoots()) {
            // Usable space counts only what this JVM may write, so it can be lower than the free
            // space for the same root.
            result.put(root.getPath(), root.getUsableSpace());
        }
        return result;
    }

    @ManagedAttribute
    public Map<String, Long> getDiskTotalSpaces() {
        Map<String, Long> result = new TreeMap<>();
        for (File root : File.listRoots()) {
            result.put(root.getPath(), root.getTotalSpace());
        }
        return result;
    }

    @ManagedAttribute(description = "Показывает наличие файла heap-dump, который создаётся при возникновении OutOfMemory")
    public boolean isHeapDumpExists() {
        // The relative name is resolved against the process working directory.
        return isHeapDumpExists("heapdump.hprof");
    }

    @ManagedOperation(description = "Показывает наличие файла heap-dump, который создаётся при возникновении OutOfMemory")
    @ManagedOperationParameters(
        @ManagedOperationParameter(name = "filePath", description = "Путь к файлу heap-dump-а")
    )
    public boolean isHeapDumpExists(String filePath) {
        return new File(filePath).exists();
    }

    @ManagedAttribute(description = "Отношение свободного объёма памяти к максимальному (%)")
    public int getFreeMeemoryPercentage() {
        Runtime runtime = Runtime.getRuntime();
        // Free heap is the unused part of the allocated heap plus the heap not yet allocated. For
        // example, max 1000 MB, total 600 MB and free 100 MB give 100 + 1000 - 600 = 500 MB.
        long freeMemory = runtime.freeMemory() + runtime.maxMemory() - runtime.totalMemory();
        // Multiplying before dividing keeps integer precision: 500 * 100 / 1000 gives 50.
        return (int) (freeMemory * 100 / runtime.maxMemory());
    }
}

/*
 * Stand-in for the cloud control panel server, written for this app's tests and manual runs: the
 * in-memory state that StubServer serves. It commands no machines; actions only change this state
 * and log a transaction. Field names follow the JSON keys (camelCase, written with underscores).
 */
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

public class StubState {

    /** A request the state cannot satisfy: the HTTP status and the message sent in "errors". */
    public static class Failure extends RuntimeException {
        public final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static class IpAddress {
        public String address, gateway;
    }

    public static class Machine {
        public int id, templateId, memory, totalDiskSize, cpus, cpuShares;
        public String identifier, label, hostname, initialRootPassword, localRemoteAccessIpAddress,
                localRemoteAccessPort, remoteAccessPassword, operatingSystem, templateLabel, createdAt;
        public boolean built, locked, booted;
        public List<Map<String, IpAddress>> ipAddresses = new ArrayList<>();
        /** Milliseconds at the last startup; 0 while off. */
        public transient long bootedSince;
    }

    public static class Disk {
        public int id, virtualMachineId, diskSize;
        public String identifier, fileSystem, vmID;
        public boolean hasAutobackups, isSwap, primary, locked, built;
    }

    public static class Backup {
        /** backupSize is in KB. */
        public int id, diskId, virtualMachineId, backupSize;
        public String backupType, note, createdAt;
        public boolean built;
    }

    public static class Template {
        public int id, minMemorySize, minDiskSize;
        public String label, operatingSystem;
    }

    public static class LoadBalancer {
        public int id;
        public String identifier, name, clusterType, createdAt;
        public Machine loadBalancer;
    }

    public static class Transaction {
        public int id, parentId;
        public String action, parentType, status, logOutput, createdAt, updatedAt;
    }

    /** The maxima of one machine, which the dashboard also uses as the account's totals. */
    public static class Limits {
        public int memory, cpus, cpuShares, primaryDiskSize, swapDiskSize;
    }

    public static class User {
        public int id;
        public String email, firstName, lastName;
        /** Permission identifiers granted; tests may remove some. */
        public transient List<String> permissions = new ArrayList<>();
    }

    private final List<Machine> machines = new ArrayList<>();
    private final List<LoadBalancer> loadBalancers = new ArrayList<>();
    private final List<Disk> disks = new ArrayList<>();
    private final List<Backup> backups = new ArrayList<>();
    private final List<Template> templates = new ArrayList<>();
    private final List<Transaction> transactions = new ArrayList<>();
    private final Limits limits = new Limits();
    private final User user = new User();
    private long ioRead;
    private long ioWritten;
    private int nextMachineId = 1;
    private int nextDiskId = 1;
    private int nextBackupId = 1;
    private int nextTransactionId = 1;
    private int nextAddress = 11;

    public StubState() {
        user.id = 1;
        user.email = "admin@example.com";
        user.firstName = "Ada";
        user.lastName = "Admin";
        user.permissions.addAll(Arrays.asList("transactions.read", "disks.read",
                "virtual_machines.console", "backups.read", "virtual_machines.power",
                "backups.restore", "backups.convert", "backups.delete", "disks.backup",
                "virtual_machines.create", "virtual_machines.edit", "virtual_machines.rebuild"));
        limits.memory = 8192;
        limits.cpus = 8;
        limits.cpuShares = 100;
        limits.primaryDiskSize = 120;
        limits.swapDiskSize = 16;

        addTemplate("Ubuntu 22.04 x64", 512, 5, "linux");
        addTemplate("Debian 12 x64", 256, 5, "linux");
        addTemplate("Windows Server 2019", 2048, 30, "windows");

        long hour = 3600 * 1000L;
        Machine web = seed("web", 1, 1024, 2, 50, 20, 2, true);
        Machine db = seed("db", 2, 2048, 2, 50, 40, 4, true);
        Machine mail = seed("mail", 2, 512, 1, 25, 10, 1, true);
        Machine staging = seed("staging", 1, 512, 1, 10, 10, 1, false);
        web.booted = mail.booted = true;
        web.bootedSince = mail.bootedSince = System.currentTimeMillis() - 30 * hour;
        mail.locked = true;
        staging.ipAddresses.clear();

        addBackup(primaryDisk(db), "Nightly", true);
        addBackup(primaryDisk(web), "Before upgrade", false);

        LoadBalancer lb = new LoadBalancer();
        lb.id = 1;
        lb.name = "frontend";
        lb.clusterType = "cluster";
        lb.createdAt = time(System.currentTimeMillis() - 48 * hour, false);
        lb.loadBalancer = newMachine("frontend", "frontend.example.com", templates.get(1), 256, 1, 10);
        lb.loadBalancer.identifier = "lb" + lb.id;
        lb.identifier = lb.loadBalancer.identifier;
        lb.loadBalancer.built = lb.loadBalancer.booted = true;
        lb.loadBalancer.bootedSince = System.currentTimeMillis() - 30 * hour;
        lb.loadBalancer.totalDiskSize = 5;
        loadBalancers.add(lb);

        for (Machine m : Arrays.asList(web, db, mail, lb.loadBalancer)) {
            log(m, "build_virtual_machine", "complete", "Built from " + m.templateLabel);
        }
        log(staging, "build_virtual_machine", "failed", "Build stopped: no free data store");
        log(db, "take_backup", "complete", "Backup of disk " + primaryDisk(db).id + " taken");
        log(web, "take_backup", "pending", "Backup of disk " + primaryDisk(web).id + " queued");
        log(mail, "migrate_virtual_machine", "running", "Moving to another hypervisor");
    }

    // ---- Accessors for tests ----

    public synchronized List<Machine> getMachines() {
        return machines;
    }

    /** The virtual machine with this identifier, or null. */
    public synchronized Machine findMachine(String identifier) {
        return machines.stream().filter(m -> m.identifier.equals(identifier)).findFirst().orElse(null);
    }

    public synchronized List<LoadBalancer> getLoadBalancers() {
        return loadBalancers;
    }

    /** The load balancer whose machine has this identifier, or null. */
    public synchronized LoadBalancer findLoadBalancer(String identifier) {
        return loadBalancers.stream().filter(lb -> lb.loadBalancer.identifier.equals(identifier))
                .findFirst().orElse(null);
    }

    public synchronized List<Disk> getDisks(String machineIdentifier) {
        int id = machine(machineIdentifier).id;
        return disks.stream().filter(d -> d.virtualMachineId == id).collect(Collectors.toList());
    }

    public synchronized Disk findDisk(int id) {
        return disks.stream().filter(d -> d.id == id).findFirst().orElse(null);
    }

    public synchronized List<Backup> getBackups() {
        return backups;
    }

    public synchronized List<Backup> getBackups(String machineIdentifier) {
        int id = machine(machineIdentifier).id;
        return backups.stream().filter(b -> b.virtualMachineId == id).collect(Collectors.toList());
    }

    public synchronized Backup findBackup(int id) {
        return backups.stream().filter(b -> b.id == id).findFirst().orElse(null);
    }

    public synchronized List<Template> getTemplates() {
        return templates;
    }

    /** All transactions, oldest first. */
    public synchronized List<Transaction> getTransactions() {
        return transactions;
    }

    /** Newest first; machineIdentifier null for all; at most limit of them. */
    public synchronized List<Transaction> getTransactions(String machineIdentifier, int limit) {
        Integer parent = machineIdentifier == null ? null : machine(machineIdentifier).id;
        List<Transaction> found = new ArrayList<>();
        for (int i = transactions.size() - 1; i >= 0 && found.size() < limit; i--) {
            Transaction t = transactions.get(i);
            if (parent == null || t.parentId == parent) {
                found.add(t);
            }
        }
        return found;
    }

    public synchronized Limits getLimits() {
        return limits;
    }

    public synchronized User getUser() {
        return user;
    }

    // ---- Computed answers ----

    /** Port of the machine's remote console; the machine must be running. */
    public synchronized int console(String identifier) {
        Machine m = machine(identifier);
        check(m.booted, "Virtual machine is not running");
        return 5900 + m.id;
    }

    /** CPU time (tenths of seconds) of each of the last 24 hours, from the time it has run. */
    public synchronized List<Map<String, Object>> cpuUsage(String identifier) {
        Machine m = machine(identifier);
        long hour = 3600 * 1000L;
        long now = System.currentTimeMillis();
        long first = now / hour * hour - 23 * hour;
        List<Map<String, Object>> stats = new ArrayList<>();
        for (long start = first; start <= now; start += hour) {
            long from = m.booted ? Math.max(start, m.bootedSince) : start;
            long seconds = m.booted ? Math.max(0, Math.min(start + hour, now) - from) / 1000 : 0;
            Map<String, Object> stat = new LinkedHashMap<>();
            // CPU time here is worked out from uptime, CPU count and priority rather than
            // measured. For example, a machine running the whole hour with 2 CPUs at priority 50
            // gets 3600 * 10 * 2 * 50 / 100 = 36000.
            stat.put("cpu_time", seconds * 10 * m.cpus * m.cpuShares / 100);
            stat.put("virtual_machine_id", m.id);
            stat.put("stat_time", time(start, true));
            stats.add(stat);
        }
        return stats;
    }

    /** Running machines' CPUs and memory and all disks, against the limits; IO since start. */
    public synchronized Map<String, Object> dashboard() {
        int cpus = 0;
        int memory = 0;
        int storage = 0;
        for (Machine m : machines) {
            if (m.booted) {
                cpus += m.cpus;
                memory += m.memory;
            }
            storage += m.totalDiskSize;
        }
        int storageTotal = limits.primaryDiskSize + limits.swapDiskSize;
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("cpu", stat(cpus + " cores", (limits.cpus - cpus) + " cores", limits.cpus + " cores"));
        stats.put("memory", stat(memory + " MB", (limits.memory - memory) + " MB", limits.memory + " MB"));
        stats.put("storage", stat(storage + " GB", (storageTotal - storage) + " GB", storageTotal + " GB"));
        Map<String, Object> io = new LinkedHashMap<>();
        io.put("read", ioRead + " k");
        io.put("written", ioWritten + " k");
        stats.put("io", io);
        return stats;
    }

    // ---- Actions ----

    /** action is "startup", "reboot" or "shutdown"; machine is a virtual machine or a load balancer. */
    public synchronized Machine power(Machine m, String action) {
        usable(m);
        if (action.equals("startup")) {
            check(!m.booted, "Virtual machine is already running");
            m.booted = true;
            m.bootedSince = System.currentTimeMillis();
        } else {
            check(m.booted, "Virtual machine is not running");
            if (action.equals("shutdown")) {
                m.booted = false;
                m.bootedSince = 0;
            }
        }
        String name = action.equals("shutdown") ? "stop" : action;
        log(m, name + "_virtual_machine", "complete", m.label + ": " + action + " done");
        return m;
    }

    public synchronized Machine create(String label, String hostname, int templateId, int memory,
            int cpus, int cpuShares, int primaryDiskSize, Integer swapDiskSize, boolean assignIp,
            boolean build, boolean startup) {
        Template t = template(templateId);
        check(label != null && !label.trim().isEmpty(), "Label can't be blank");
        check(hostname != null && !hostname.trim().isEmpty(), "Hostname can't be blank");
        range("Memory", memory, t.minMemorySize, limits.memory);
        range("CPUs", cpus, 1, limits.cpus);
        range("CPU priority", cpuShares, 1, limits.cpuShares);
        range("Primary disk size", primaryDiskSize, t.minDiskSize, limits.primaryDiskSize);
        boolean windows = t.operatingSystem.equalsIgnoreCase("windows");
        if (swapDiskSize != null && !windows) {
            range("Swap disk size", swapDiskSize, 1, limits.swapDiskSize);
        }
        Machine m = newMachine(label, hostname, t, memory, cpus, cpuShares);
        machines.add(m);
        addDisk(m, primaryDiskSize, false, build);
        if (swapDiskSize != null && !windows) {
            addDisk(m, swapDiskSize, true, build);
        }
        if (!assignIp) {
            m.ipAddresses.clear();
        }
        m.built = build;
        m.booted = build && startup;
        m.bootedSince = m.booted ? System.currentTimeMillis() : 0;
        ioWritten += build ? primaryDiskSize * 1024L * 1024 : 0;
        log(m, "build_virtual_machine", build ? "complete" : "pending", "Created " + label);
        return m;
    }

    /** Null values keep what the machine has. */
    public synchronized Machine edit(String identifier, String label, Integer memory, Integer cpus,
            Integer cpuShares) {
        Machine m = machine(identifier);
        usable(m);
        Template t = findTemplate(m.templateId);
        check(label == null || !label.trim().isEmpty(), "Label can't be blank");
        if (memory != null) {
            int min = t == null ? 1 : Math.min(t.minMemorySize, m.memory);
            range("Memory", memory, min, Math.max(limits.memory, m.memory));
        }
        if (cpus != null) {
            range("CPUs", cpus, 1, Math.max(limits.cpus, m.cpus));
        }
        if (cpuShares != null) {
            range("CPU priority", cpuShares, 1, Math.max(limits.cpuShares, m.cpuShares));
        }
        m.label = label != null ? label : m.label;
        m.memory = memory != null ? memory : m.memory;
        m.cpus = cpus != null ? cpus : m.cpus;
        m.cpuShares = cpuShares != null ? cpuShares : m.cpuShares;
        log(m, "edit_virtual_machine", "complete",
                String.format("%s: %d MB, %d CPUs, priority %d", m.label, m.memory, m.cpus, m.cpuShares));
        return m;
    }

    /** Builds the machine again from a template; this is also how an unbuilt machine gets built. */
    public synchronized Machine rebuild(String identifier, int templateId, boolean startup) {
        Machine m = machine(identifier);
        check(!m.locked, "Virtual machine is locked");
        Template t = template(templateId);
        check(m.memory >= t.minMemorySize, "Template needs at least " + t.minMemorySize + " MB of memory");
        Disk primary = primaryDisk(m);
        check(primary.diskSize >= t.minDiskSize,
                "Template needs a primary disk of at least " + t.minDiskSize + " GB");
        getDisks(identifier).forEach(d -> d.built = true);
        ioWritten += primary.diskSize * 1024L * 1024;
        m.templateId = t.id;
        m.templateLabel = t.label;
        m.operatingSystem = t.operatingSystem;
        m.built = true;
        m.booted = startup;
        m.bootedSince = startup ? System.currentTimeMillis() : 0;
        log(m, "build_virtual_machine", "complete", m.label + " built from " + t.label);
        return m;
    }

    public synchronized Backup backupDisk(int diskId, String note) {
        Disk d = findDisk(diskId);
        if (d == null) {
            throw new Failure(404, "Disk not found");
        }
        Machine m = machineById(d.virtualMachineId);
        usable(m);
        Backup b = addBackup(d, note, true);
        ioRead += b.backupSize;
        log(m, "take_backup", "complete", "Backup " + b.id + " of disk " + d.id + " taken");
        return b;
    }

    public synchronized Backup restore(int backupId) {
        Backup b = builtBackup(backupId);
        Machine m = machineById(b.virtualMachineId);
        usable(m);
        ioWritten += b.backupSize;
        log(m, "restore_backup", "complete", "Disk " + b.diskId + " restored from backup " + b.id);
        return b;
    }

    /** Makes a template from a built backup. */
    public synchronized Template convert(int backupId, String label, long minDiskSize,
            long minMemorySize) {
        Backup b = builtBackup(backupId);
        check(label != null && !label.trim().isEmpty(), "Label can't be blank");
        check(minDiskSize > 0 && minMemorySize > 0, "Minimum sizes must be positive");
        Machine m = machineById(b.virtualMachineId);
        Template t = addTemplate(label, (int) minMemorySize, (int) minDiskSize,
                m.operatingSystem);
        log(m, "convert_backup", "complete", "Backup " + b.id + " converted to template " + t.id);
        return t;
    }

    public synchronized void deleteBackup(int backupId) {
        Backup b = findBackup(backupId);
        if (b == null) {
            throw new Failure(404, "Backup not found");
        }
        backups.remove(b);
        log(machineById(b.virtualMachineId), "destroy_backup", "complete", "Backup " + b.id + " deleted");
    }

    // ---- Helpers ----

    /** The virtual machine with this identifier; 404 when there is none. */
    public synchronized Machine machine(String identifier) {
        Machine m = findMachine(identifier);
        if (m == null) {
            throw new Failure(404, "Virtual machine not found");
        }
        return m;
    }

    private Machine machineById(int id) {
        return machines.stream().filter(m -> m.id == id).findFirst().orElse(null);
    }

    private Template findTemplate(int id) {
        return templates.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    private Template template(int id) {
        Template t = findTemplate(id);
        check(t != null, "Template not found");
        return t;
    }

    private Backup builtBackup(int id) {
        Backup b = findBackup(id);
        if (b == null) {
            throw new Failure(404, "Backup not found");
        }
        check(b.built, "Backup is not built yet");
        return b;
    }

    private static void usable(Machine m) {
        check(!m.locked, "Virtual machine is locked");
        check(m.built, "Virtual machine is not built");
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new Failure(422, message);
        }
    }

    private static void range(String name, long value, long min, long max) {
        check(value >= min && value <= max,
                String.format("%s must be between %d and %d", name, min, max));
    }

    private static Map<String, Object> stat(String usage, String available, String total) {
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("usage", usage);
        stat.put("available", available);
        stat.put("total", total);
        return stat;
    }

    /** Timestamps as the app reads them: with milliseconds for strings, without for dates. */
    static String time(long millis, boolean dateField) {
        SimpleDateFormat format = new SimpleDateFormat(
                dateField ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private Template addTemplate(String label, int minMemory, int minDisk, String os) {
        Template t = new Template();
        t.id = templates.size() + 1;
        t.label = label;
        t.minMemorySize = minMemory;
        t.minDiskSize = minDisk;
        t.operatingSystem = os;
        templates.add(t);
        return t;
    }

    private Machine newMachine(String label, String hostname, Template t, int memory, int cpus,
            int cpuShares) {
        Machine m = new Machine();
        m.id = nextMachineId++;
        m.identifier = "vm" + m.id;
        m.label = label;
        m.hostname = hostname;
        m.templateId = t.id;
        m.templateLabel = t.label;
        m.operatingSystem = t.operatingSystem;
        m.memory = memory;
        m.cpus = cpus;
        m.cpuShares = cpuShares;
        m.initialRootPassword = "root" + m.id + "pw";
        m.remoteAccessPassword = "vnc" + m.id + "pw";
        m.localRemoteAccessPort = String.valueOf(5900 + m.id);
        m.createdAt = time(System.currentTimeMillis(), false);
        IpAddress ip = new IpAddress();
        ip.address = "192.0.2." + nextAddress++;
        ip.gateway = "192.0.2.1";
        m.ipAddresses.add(Collections.singletonMap("ip_address", ip));
        m.localRemoteAccessIpAddress = ip.address;
        return m;
    }

    private Machine seed(String label, int templateId, int memory, int cpus, int cpuShares,
            int disk, int swap, boolean built) {
        Machine m = newMachine(label, label + ".example.com", template(templateId), memory, cpus,
                cpuShares);
        m.createdAt = time(System.currentTimeMillis() - 72 * 3600 * 1000L, false);
        m.built = built;
        machines.add(m);
        addDisk(m, disk, false, built);
        addDisk(m, swap, true, built);
        return m;
    }

    private Disk addDisk(Machine m, int size, boolean swap, boolean built) {
        Disk d = new Disk();
        d.id = nextDiskId++;
        d.identifier = "disk" + d.id;
        d.fileSystem = swap ? "swap" : "ext4";
        d.virtualMachineId = m.id;
        d.vmID = m.identifier;
        d.isSwap = swap;
        d.primary = !swap;
        d.built = built;
        d.diskSize = size;
        disks.add(d);
        m.totalDiskSize += size;
        return d;
    }

    private Disk primaryDisk(Machine m) {
        return disks.stream().filter(d -> d.virtualMachineId == m.id && d.primary).findFirst().orElse(null);
    }

    private Backup addBackup(Disk d, String note, boolean built) {
        Backup b = new Backup();
        b.id = nextBackupId++;
        b.diskId = d.id;
        b.virtualMachineId = d.virtualMachineId;
        b.backupSize = d.diskSize * 1024 * 1024 / 4;
        b.backupType = "normal";
        b.note = note;
        b.built = built;
        b.createdAt = time(System.currentTimeMillis(), false);
        backups.add(b);
        return b;
    }

    private void log(Machine m, String action, String status, String output) {
        Transaction t = new Transaction();
        t.id = nextTransactionId++;
        t.action = action;
        t.parentType = "VirtualMachine";
        t.parentId = m.id;
        t.status = status;
        t.logOutput = output;
        t.createdAt = t.updatedAt = time(System.currentTimeMillis(), false);
        transactions.add(t);
    }
}

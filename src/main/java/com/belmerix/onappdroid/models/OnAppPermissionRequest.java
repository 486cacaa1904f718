/*
 * Holds the permission identifiers that OnAppUser.hasPermission and hasPermissions compare, by
 * exact string equality, against the identifiers in the loaded profile. The class has only
 * constants and no state.
 */
package com.belmerix.onappdroid.models;

/**
 * Identifiers of the user permissions that the screens check before offering an action.
 */
public class OnAppPermissionRequest {
    public static final String SEE_LOGS = "transactions.read";
    public static final String SEE_DISKS = "disks.read";
    public static final String SEE_VM_CONSOLE = "virtual_machines.console";
    public static final String SEE_BACKUPS = "backups.read";
    public static final String POWER_VIRTUAL_MACHINES = "virtual_machines.power";
    /**
     * Restore, convert and delete are separate identifiers, so a user may hold some backup actions
     * and lack others.
     */
    public static final String BACKUP_RESTORE = "backups.restore";
    public static final String BACKUP_CONVERT = "backups.convert";
    public static final String BACKUP_DELETE = "backups.delete";
    public static final String DISKS_BACKUP = "disks.backup";
    public static final String CREATE_VIRTUAL_MACHINES = "virtual_machines.create";
    public static final String EDIT_VIRTUAL_MACHINES = "virtual_machines.edit";
    public static final String REBUILD_VIRTUAL_MACHINES = "virtual_machines.rebuild";
}

/*
 * Declares the OnApp HTTP API as a Retrofit interface. OnAppRequester builds the implementation
 * with the account's base URL, Basic auth header, Gson converter and OnAppHTTPError. Every method
 * is synchronous: it runs the request on the calling thread, returns the parsed body, and on
 * failure throws whatever OnAppHTTPError returns. On Android these calls therefore must be made
 * off the main thread.
 */
package com.belmerix.onappdroid.requests;

import com.belmerix.onappdroid.models.OnAppDashboardStats;
import com.belmerix.onappdroid.models.OnAppLoadBalancers;
import com.belmerix.onappdroid.models.OnAppProfile;
import com.belmerix.onappdroid.models.OnAppTemplates;
import com.belmerix.onappdroid.models.OnAppTransactions;
import com.belmerix.onappdroid.models.OnAppUserLimits;
import com.belmerix.onappdroid.models.OnAppVMBackupConvert;
import com.belmerix.onappdroid.models.OnAppVMBackupParams;
import com.belmerix.onappdroid.models.OnAppVMBackups;
import com.belmerix.onappdroid.models.OnAppVMCPUUsages;
import com.belmerix.onappdroid.models.OnAppVMConsole;
import com.belmerix.onappdroid.models.OnAppVMCreate;
import com.belmerix.onappdroid.models.OnAppVMDisks;
import com.belmerix.onappdroid.models.OnAppVMEdit;
import com.belmerix.onappdroid.models.OnAppVMRebuild;
import com.belmerix.onappdroid.models.OnAppVirtualMachines;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface OnAppService {
    /**
     * List endpoints expect a JSON array of wrapper objects, each holding one record under a
     * snake_case key, as in OnAppVirtualMachines.
     */
    @GET("/virtual_machines.json")
    List<OnAppVirtualMachines> getVirtualMachines();

    @GET("/load_balancing_clusters.json")
    List<OnAppLoadBalancers> getLoadBalancers();

    @GET("/templates.json")
    List<OnAppTemplates> getTemplates();

    /**
     * The query fixes the page size at 100 and sends no page number, so a single page of up to 100
     * transactions is fetched.
     */
    @GET("/transactions.json?per_page=100")
    List<OnAppTransactions> getTransactions();

    @GET("/profile.json")
    OnAppProfile getProfile();

    /**
     * Retrofit replaces {userID} in the path with the URL-encoded argument.
     */
    @GET("/users/{userID}/limits.json")
    OnAppUserLimits getUserLimits(@Path("userID") String user_id);

    @GET("/dashboard_statistics.json")
    OnAppDashboardStats getDashboardStatistics();

    @GET("/virtual_machines/{vmID}/console.json") // Remote access
    OnAppVMConsole getVirtualMachineConsole(@Path("vmID") String vm_id);

    /**
     * Action endpoints return Object, so Gson parses whatever body comes back into generic maps,
     * lists, strings or numbers.
     */
    @POST("/virtual_machines/{vmID}/startup.json")
    Object startupVirtualMachine(@Path("vmID") String vm_id);

    @POST("/virtual_machines/{vmID}/reboot.json")
    Object rebootVirtualMachine(@Path("vmID") String vm_id);

    @POST("/virtual_machines/{vmID}/shutdown.json")
    Object shutdownVirtualMachine(@Path("vmID") String vm_id);

    @POST("/load_balancers/{lbID}/startup.json")
    Object startupLoadBalancer(@Path("lbID") String lb_id);

    @POST("/load_balancers/{lbID}/reboot.json")
    Object rebootLoadBalancer(@Path("lbID") String lb_id);

    @POST("/load_balancers/{lbID}/shutdown.json")
    Object shutdownLoadBalancer(@Path("lbID") String lb_id);

    @GET("/virtual_machines/{vmID}/backups.json")
    List<OnAppVMBackups> getVirtualMachineBackups(@Path("vmID") String vm_id);

    @GET("/virtual_machines/{vmID}/transactions.json?per_page=100")
    List<OnAppTransactions> getVirtualMachineTransactions(@Path("vmID") String vm_id);

    @GET("/virtual_machines/{vmID}/disks.json")
    List<OnAppVMDisks> getVirtualMachineDisks(@Path("vmID") String vm_id);

    /**
     * DELETE with no body; the backup is identified only by the path.
     */
    @DELETE("/backups/{backupID}.json")
    Object deleteBackup(@Path("backupID") String backup_id);

    @POST("/backups/{backupID}/restore.json")
    Object restoreBackup(@Path("backupID") String backup_id);

    /**
     * Body objects are serialized with the same Gson, so their field names are sent in snake_case.
     * This endpoint addresses the disk under /settings, unlike the others.
     */
    @POST("/settings/disks/{diskID}/backups.json")
    Object backupDisk(@Path("diskID") String disk_id,
                      @Body OnAppVMBackupParams backupParams);

    @POST("/virtual_machines.json")
    Object createVirtualMachine(@Body OnAppVMCreate vmcreate);

    /**
     * Rebuild posts a body to build.json, while editVirtualMachine below uses PUT on the machine
     * resource itself.
     */
    @POST("/virtual_machines/{vmID}/build.json")
    Object rebuildVirtualMachine(@Path("vmID") String vm_id,
                                 @Body OnAppVMRebuild vmrebuild);

    @PUT("/virtual_machines/{vmID}.json")
    Object editVirtualMachine(@Path("vmID") String vm_id,
                              @Body OnAppVMEdit vmedit);

    @POST("/backups/{backupID}/convert.json")
    Object convertBackup(@Path("backupID") String backup_id,
                         @Body OnAppVMBackupConvert convertParams);

    @GET("/virtual_machines/{vmID}/cpu_usage.json")
    List<OnAppVMCPUUsages> getVirtualMachineCPUUsage(@Path("vmID") String vm_id);
}

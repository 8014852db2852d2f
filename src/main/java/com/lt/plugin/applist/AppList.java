/*
 * Lists installed packages as a JSON array string and sends it through ResultSender to the given
 * reply. The request JSON is mapped to AppListRequest, whose include_system flag decides whether
 * system packages are kept. Each kept package becomes one object with name, ver_name, ver_code,
 * package and system.
 */
package com.lt.plugin.applist;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.lt.plugin.PluginActivity;
import com.lt.plugin.PluginHandler;
import com.lt.plugin.Reply;
import com.lt.plugin.ResultSender;
import com.lt.plugin.Utils;
import com.lt.plugin.applist.model.AppListRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AppList implements PluginHandler {

    public void appList(JSONObject json, PluginActivity activity, Reply reply) {
        AppListRequest config = Utils.fromJson(json.toString(), AppListRequest.class);
        // A request that cannot be mapped returns here without sending any reply.
        if (config == null) return;
        // 96 * 1024 = 98304 characters, presized so that a long package list rarely makes the
        // builder grow.
        final int initialCapacity = 96 * 1024;
        StringBuilder sb = new StringBuilder(initialCapacity).append("[");
        boolean hasEntries = false;
        try {
            // One map is reused for every package; all five keys are overwritten on each pass, so
            // no value carries over from the previous package.
            Map<String, Object> map = new HashMap<String, Object>(4);
            List<PackageInfo> packages = activity.getPackageManager().getInstalledPackages(0);
            for (PackageInfo pkg : packages) {
                // FLAG_SYSTEM is bit 0 (value 1), so the masked result is 1 for system apps and 0
                // otherwise.
                boolean isSystem = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
                if (isSystem && !config.include_system)
                    continue;
                map.put("name", activity.getPackageManager().getApplicationLabel(pkg.applicationInfo));
                map.put("ver_name", pkg.versionName);
                // getLongVersionCode exists from API 28; older devices report the int versionCode
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    map.put("ver_code", pkg.getLongVersionCode());
                else
                    map.put("ver_code", pkg.versionCode);
                map.put("package", pkg.packageName);
                map.put("system", isSystem);
                // Puts a comma before every entry except the first.
                if (hasEntries) {
                    sb.append(",");
                } else hasEntries = true;
                sb.append(Utils.toJson(map));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after the loop or after a caught exception, so once the request has parsed, the
        // array built so far is closed and sent.
        sb.append("]");
        ResultSender.send(sb.toString(), reply);
    }
}

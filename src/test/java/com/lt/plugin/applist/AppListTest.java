/*
 * Installs packages into Robolectric's package manager and checks the app-list reply, a JSON array
 * of objects keyed by package, for both values of include_system. Every reply goes into one list,
 * so the helper reads the newest entry, and the count of entries shows whether a call replied at
 * all.
 */
package com.lt.plugin.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lt.plugin.PluginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity and an empty
     * reply list.
     */
    private final PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
    private final List<String> replies = new ArrayList<>();

    @Test
    public void listsInstalledPackagesWithOrWithoutSystemOnes() throws Exception {
        // Flags 0 marks a user app; FLAG_SYSTEM on the second makes it count as a system app.
        install("com.example.notes", "Notes", 0);
        install("com.example.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);

        Map<String, JSONObject> all = appList("{\"include_system\":true}");
        JSONObject notes = all.get("com.example.notes");
        assertEquals("Notes", notes.getString("name"));
        assertEquals("1.2", notes.getString("ver_name"));
        // Both installs set version name 1.2 and long version code 12, which come back as ver_name
        // and ver_code.
        assertEquals(12, notes.getLong("ver_code"));
        assertFalse(notes.getBoolean("system"));
        assertTrue(all.get("com.example.settings").getBoolean("system"));

        Map<String, JSONObject> user = appList("{\"include_system\":false}");
        assertTrue(user.containsKey("com.example.notes"));
        assertFalse(user.containsKey("com.example.settings"));

        // A number where a boolean is expected: the count stays at the two earlier replies, so
        // this request gets no reply at all.
        new AppList().appList(new JSONObject("{\"include_system\":1}"), activity, replies::add);
        assertEquals(2, replies.size());
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.2";
        info.setLongVersionCode(12);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the label that the reply is expected to carry as name.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Map<String, JSONObject> appList(String request) throws Exception {
        new AppList().appList(new JSONObject(request), activity, replies::add);
        // Parses only the newest reply; if the call gave none, this reads an earlier one, or
        // throws when the list is empty.
        JSONArray array = new JSONArray(replies.get(replies.size() - 1));
        Map<String, JSONObject> byPackage = new HashMap<>();
        for (int i = 0; i < array.length(); i++)
            byPackage.put(array.getJSONObject(i).getString("package"), array.getJSONObject(i));
        return byPackage;
    }
}

package com.dorvevia.filestransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvevia.TestPhone;
import com.dorvevia.filestransfer.child.MainActivity;
import com.jupitersoftlab.filestransfer.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {

    /** Installs a launchable app whose APK holds the given number of bytes. */
    private static File install(String packageName, int size) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk");
        byte[] bytes = new byte[size];
        bytes[size - 1] = (byte) size;
        Files.write(apk.toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.sourceDir = apk.getPath();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        return apk;
    }

    private static View rowOf(ListView list, String packageName, int packageViewId) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(packageViewId)).getText().toString().equals(packageName)) {
                row.setTag(R.id.list, i);
                return row;
            }
        }
        throw new AssertionError(packageName + " not listed");
    }

    @Test
    public void listsAppsWithSizesAndSendsOneOrABatch() throws Exception {
        File notes = install("com.example.notes", 1500);
        File maps = install("com.example.maps", 2500);
        MainActivity screen = TestPhone.createGroup();
        View page = TestPhone.selectTab(screen, 0);
        ListView list = (ListView) page.findViewById(R.id.list);
        TestPhone.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        View row = rowOf(list, "com.example.notes", R.id.app_package);
        assertEquals("1.5 kB", ((TextView) row.findViewById(R.id.app_size)).getText().toString());
        row.findViewById(R.id.send_button).performClick();
        Intent send = TestPhone.runNextService();
        assertEquals(Uri.fromFile(notes).toString(), send.getStringExtra("file_url"));
        assertEquals("10.77.0.1", send.getStringExtra("go_host"));
        TestPhone.waitUntil(() -> TestPhone.received(notes.getName()).length() == 1500);
        TestPhone.received(notes.getName()).delete();

        page.findViewById(R.id.multi).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.multi_lay).getVisibility());
        for (String packageName : new String[] {"com.example.maps", "com.example.notes"}) {
            View choice = rowOf(list, packageName, R.id.pack);
            int position = (Integer) choice.getTag(R.id.list);
            list.performItemClick(choice, position, 0);
        }
        TextView sendButton = (TextView) page.findViewById(R.id.send);
        assertEquals("send_2", sendButton.getText().toString());
        sendButton.performClick();
        assertArrayEquals(Files.readAllBytes(maps.toPath()), TestPhone.sendNextFile());
        assertArrayEquals(Files.readAllBytes(notes.toPath()), TestPhone.sendNextFile());

        page.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.multi_lay).getVisibility());
        assertEquals("Send", sendButton.getText().toString());
    }
}

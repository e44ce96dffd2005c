/*
 * Drives the Apps tab end to end. install adds two launchable packages whose APKs have known
 * sizes, and createGroup opens the transfer screen. The test then checks a row's size text, a
 * single send, a two-file batch sent in the order checked, and leaving Multi mode. Each send is
 * verified by comparing the bytes that reach the app's own receiver with the APK's bytes.
 */
package com.dorvevia.filestransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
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
        // The last byte differs as well as the length: 1500 becomes byte -36 and 2500 byte -60. A
        // size of 0 would throw here.
        bytes[size - 1] = (byte) size;
        Files.write(apk.toPath(), bytes);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // sourceDir and publicSourceDir both name the written file.
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.sourceDir = apk.getPath();
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // An activity with a MAIN and LAUNCHER filter is what makes the package show up in a query
        // for launcher intents.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        return apk;
    }

    /**
     * Rows are built fresh from the adapter, so the search does not depend on which rows are on
     * screen. The test reads app_package before Multi and pack after it.
     */
    private static int positionOf(ListView list, String packageName, int packageViewId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(packageViewId)).getText().toString().equals(packageName)) {
                return i;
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
        // Three rows are expected: the two installed here and one more that the test does not
        // name.
        TestPhone.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        View row = list.getAdapter().getView(positionOf(list, "com.example.notes", R.id.app_package),
                null, list);
        // 1500 bytes reads "1.5 kB", a unit of 1000 bytes shown with one decimal.
        assertEquals("1.5 kB", ((TextView) row.findViewById(R.id.app_size)).getText().toString());
        row.findViewById(R.id.send_button).performClick();
        assertArrayEquals(Files.readAllBytes(notes.toPath()), TestPhone.sendNextFile());

        page.findViewById(R.id.multi).performClick();
        int mapsRow = positionOf(list, "com.example.maps", R.id.pack);
        int notesRow = positionOf(list, "com.example.notes", R.id.pack);
        // Maps is checked first, and the sends that follow expect maps and then notes, so the
        // batch goes in the order checked.
        TestPhone.sendChecked(page, list, mapsRow, notesRow);
        assertArrayEquals(Files.readAllBytes(maps.toPath()), TestPhone.sendNextFile());
        assertArrayEquals(Files.readAllBytes(notes.toPath()), TestPhone.sendNextFile());
        // Pressing Send a second time after the batch still leaves one receiver for the apk
        // broadcast.
        page.findViewById(R.id.send).performClick();
        assertEquals(1, TestPhone.receivers("apk"));

        // Cancel leaves Multi mode: the bar hides and Send loses its count text.
        page.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.multi_lay).getVisibility());
        assertEquals("Send", ((TextView) page.findViewById(R.id.send)).getText().toString());
    }
}

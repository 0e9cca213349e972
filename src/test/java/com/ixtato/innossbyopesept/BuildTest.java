package com.ixtato.innossbyopesept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void manifestResourcesAndAssetsReachTheApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(35, Build.VERSION.SDK_INT);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0], found.get(0).activityInfo.name);

        assertEquals(app.getResources().getStringArray(R.array.Audio587200_track_files).length,
                     app.getResources().getStringArray(R.array.Audio587200_track_types).length);
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio587199/tone.ogg")) {
            assertTrue(fd.getLength() > 0);
        }
    }
}

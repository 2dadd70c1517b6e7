package com.callevex.ai.puzzle;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Robolectric 4.18.1 creates the Application from the manifest but not its &lt;provider&gt;s (the switch for
 * that, AndroidTestEnvironment.setInstallContentProviders, is not reachable from a plain test). Initializer
 * providers such as androidx.lifecycle.ProcessLifecycleOwnerInitializer then never run. Call install() first.
 */
public final class ManifestProviders {
    private ManifestProviders() {}

    public static void install() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        if (pi.providers == null) return;
        for (ProviderInfo info : pi.providers) {
            ContentProvider provider = (ContentProvider) Class.forName(info.name).getDeclaredConstructor().newInstance();
            provider.attachInfo(app, info);   // calls onCreate()
            ShadowContentResolver.registerProviderInternal(info.authority, provider);
        }
    }
}

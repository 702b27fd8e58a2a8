/*
 * Sets up the process once at startup. It installs a crash handler first and may switch the system
 * configuration's locale to Mexican Spanish on Spanish-language devices. It then initializes
 * analytics, crash reporting, the API layer, the image loader, an ANR watchdog, activity lifecycle
 * tracking and icon fonts. The crash handler is installed ahead of everything else, so failures
 * during the rest of startup reach handleUncaughtException.
 */
package com.wellano.android.solomo.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.github.anrwatchdog.ANRWatchDog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBaseRequest;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class SolomoApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before anything else runs, so classes outside the
        // primary dex can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Setup handler for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });

        //To change dynamically the application locale
        //get current language
        String mCurrentLanguage = Locale.getDefault().getLanguage();

        Configuration mConfig = new Configuration(Resources.getSystem().getConfiguration());
        Locale mNewLocale = new Locale("es", "MX");

        // Any language reported as es, whatever its region, takes this branch; other languages
        // leave the system configuration untouched.
        if (mCurrentLanguage.compareToIgnoreCase("es") == 0) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mConfig.setLocale(mNewLocale);
            } else {
                // Before API 17 the locale field is written directly and the copy is pushed into
                // the system Resources.
                mConfig.locale = mNewLocale;
                Resources.getSystem().updateConfiguration(mConfig, null);
            }
        }


        FlurryAgent.init(getApplicationContext(), this.getString(R.string.flurry_analytics_key));
        super.onCreate();

        final Crashlytics crashlytics = new Crashlytics();

        crashlytics.setDebugMode(true);
        Fabric.with(this, crashlytics, new Answers());

        //appsflyer
        AppsFlyerLib.getInstance().startTracking(this, this.getBaseContext().getResources().getString(R.string.dev_key_appflyer));

        //facebook
        FacebookSdk.sdkInitialize(getApplicationContext());


        SolomoApiBaseRequest.setup(getApplicationContext());

        //Universal Image Loader
        StorageUtils.getCacheDirectory(getApplicationContext());

        // Shows a placeholder drawable while an image loads and turns on memory and disk caching
        // for every display call that does not override these options.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.trans1x1)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSizePercentage(15)
                .diskCacheSize(500 * 1024 * 1024)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Must run before any ImageLoader use elsewhere in the app.
        ImageLoader.getInstance().init(config);


        //ANR Watchdog
        new ANRWatchDog().start();


        // From here on, ActivityMonitor receives lifecycle callbacks for every activity in the
        // process.
        registerActivityLifecycleCallbacks(new ActivityMonitor());


        //fonts

        Iconics.init(getApplicationContext());

        // Fonts are registered after Iconics.init has received the application context.
        Iconics.registerFont(new CustomFont());
        Iconics.registerFont(new GoogleMaterial());

    }

    /**
     * Print the stack trace, start the exception reporting service and quit.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        // Does not call the previous default handler. It starts the report service with false and
        // ends the process with exit status 0.
        e.printStackTrace();
        ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), false);
        System.exit(0);
    }
}

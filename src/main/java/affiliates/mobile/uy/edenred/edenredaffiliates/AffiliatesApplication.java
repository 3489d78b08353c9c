package affiliates.mobile.uy.edenred.edenredaffiliates;

import affiliates.mobile.uy.edenred.edenredaffiliates.managers.AppLifecycleManager;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class AffiliatesApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Every activity wraps its context with ViewPump, which applies the app font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.app_font_regular))
                        .build()))
                .build());
        // Checks the app versions whenever a screen other than the splash resumes.
        registerActivityLifecycleCallbacks(new AppLifecycleManager());
    }
}

package fr.rendarix.tablette;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private WebView web() {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String shown() {
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void firstLaunchShowsSetupPage() {
        activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(shown(), shown().matches("file:///android_asset/setup\\.html\\?wv=[^&]+&v=1\\.0"));
    }
}

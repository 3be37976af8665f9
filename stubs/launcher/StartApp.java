// Launcher: the host's part of starting the app under Robolectric, and no more. It starts IntroActivity,
// follows the activity it starts, lets the main looper and the HTTP call run, and prints what is shown.
// Run (with the server stand-in up): see README.md.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import com.torvemex.zmobile3.main.intro.IntroActivity;
import com.torvemex.zmobile3.setting.SecConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        System.out.println("shown: " + activity.getClass().getSimpleName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("shown: " + activity.getClass().getSimpleName());
        }
        WebView webView = activity.findViewById(com.torvemex.zmobile3.R.id.mWebView);
        String url = null;
        for (int i = 0; i < 150 && (url == null || !url.startsWith("file:")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            url = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        }
        System.out.println("loaded: " + url);
        try {
            System.out.println("AES key and IV: " + SecConfig.AES_CBC_KEY + " " + SecConfig.AES_CBC_IV);
        } catch (RuntimeException e) {
            System.out.println("AES key and IV: not set");
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("dialog: " + shadowOf(dialog).getMessage());
    }
}

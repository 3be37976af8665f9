// Stand-in for Firebase's push delivery (the Google server and the device's side of it): finds the app's service for
// com.google.firebase.MESSAGING_EVENT as Firebase does, starts it and hands it the message as a RemoteMessage built
// from the message's data keys (title, body, mngCd), on a thread of its own as Firebase does. A new token (as the
// server issues it) is saved where Firebase keeps the token it has, then handed to the same service as Firebase's
// NEW_TOKEN event. Before a delivery it starts the app's process as the system does (its manifest's providers).
package firebase;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.Metadata;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public class PushSender {

    public static void send(Context context, Map<String, String> data) throws Exception {
        startProcess(context);
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        deliver(context, service -> service.onMessageReceived(new RemoteMessage(bundle)));
    }

    public static void newToken(Context context, String token) throws Exception {
        startProcess(context);
        // Firebase's token store: the default app's token for its sender and all scopes, with the app's version
        String entry = new JSONObject().put("token", token).put("appVersion", new Metadata(context).getAppVersionCode())
                .put("timestamp", System.currentTimeMillis()).toString();
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + FirebaseApp.getInstance().getOptions().getGcmSenderId() + "|*", entry).commit();
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
        deliver(context, service -> service.handleIntent(newToken));
    }

    private static void deliver(Context context, Consumer<FirebaseMessagingService> delivery) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
        if (resolved == null) throw new IllegalStateException("no service for " + intent.getAction());
        Class<? extends FirebaseMessagingService> serviceClass =
                Class.forName(resolved.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        FirebaseMessagingService service = Robolectric.buildService(serviceClass, intent).create().get();
        Thread thread = new Thread(() -> delivery.accept(service));
        thread.start();
        thread.join();
    }

    // The system starts the app's process for a delivery with the providers its manifest declares (Firebase's start
    // among them); Robolectric starts none
    private static void startProcess(Context context) throws Exception {
        if (!FirebaseApp.getApps(context).isEmpty()) return;
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
    }
}

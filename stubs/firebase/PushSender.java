// Stand-in for Firebase's push delivery (the Google server and the device's side of it): finds the app's service for
// com.google.firebase.MESSAGING_EVENT as Firebase does, starts it and hands it the message as a RemoteMessage built
// from the message's data keys (title, body, mngCd), on a thread of its own as Firebase does.
package firebase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.Map;
import org.robolectric.Robolectric;

public class PushSender {

    public static void send(Context context, Map<String, String> data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
        if (resolved == null) throw new IllegalStateException("no service for " + intent.getAction());
        Class<? extends FirebaseMessagingService> serviceClass =
                Class.forName(resolved.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        FirebaseMessagingService service = Robolectric.buildService(serviceClass, intent).create().get();
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        delivery.start();
        delivery.join();
    }
}

// Stand-in for the phone's SMS service ("isms", the radio's side of SmsManager): a GSM phone with one SIM that sends
// no SMS over IMS, so that SmsManager.divideMessage splits a text into parts as such a phone does. Sending is
// ShadowSmsManager's (it keeps the last part sent); the run fires each part's "sent" PendingIntent with a result code
// as the radio would.
package telephony;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import org.robolectric.shadows.ShadowServiceManager;

public class SmsService extends ISmsImplBase {

    /** Puts the service in the service manager, where SmsManager looks for it. */
    public static void install() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new SmsService());
    }

    @Override
    public int getPreferredSmsSubscription() {
        return 1;
    }

    @Override
    public boolean isImsSmsSupportedForSubscriber(int subId) {
        return false;
    }
}

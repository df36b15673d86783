/*
 * Handles Firebase data messages. When a msg value is present, it posts a notification titled with
 * the app's notification string that opens LoginActivity, and passes the status value to
 * NotificationUtil.
 */
package br.com.sybefen.bizzapp.fcm;

import android.content.Intent;

import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.activities.LoginActivity;
import br.com.sybefen.bizzapp.utils.NotificationUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMIntentListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();

        if (!data.isEmpty()) {
            String msg = data.get("msg");
            // Payloads must carry a numeric status. It is parsed before msg is checked, and a
            // missing or non-numeric value throws here.
            Integer status = Integer.parseInt(data.get("status"));

            Intent intent = new Intent(this, LoginActivity.class);

            if (msg != null) {
                NotificationUtil.generateNotification(this, getString(R.string.bizzapp_notification), msg, status, intent);
            }
        }
    }
}

/*
 * Play services stand-in (a device service, not rebuilt): Robolectric has no Google Play services,
 * so the requests Firebase Messaging sends them through Rpc (the device's push token, topic
 * subscriptions) would never be answered. This shadow answers each one as Play services does for
 * an app: with the app install's token, made at random on its first request and kept in the
 * install's data, so that every start gets the same one. Registered in
 * src/test/resources/robolectric.properties.
 */
package playservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(Rpc.class)
public class ShadowRpc {

    @Implementation
    protected Task<Bundle> send(Bundle request) {
        SharedPreferences install = RuntimeEnvironment.getApplication().getSharedPreferences("playservices", Context.MODE_PRIVATE);
        synchronized (ShadowRpc.class) {
            if (!install.contains("token")) install.edit().putString("token", UUID.randomUUID().toString()).commit();
        }
        Bundle reply = new Bundle();
        reply.putString("registration_id", install.getString("token", null));
        return Tasks.forResult(reply);
    }
}

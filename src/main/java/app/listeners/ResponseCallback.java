/*
 * Callback receiving a response as text together with a Bundle of extra values.
 */
package app.listeners;

import android.os.Bundle;

public interface ResponseCallback {
    void onResponse(String response, Bundle bundle);
}

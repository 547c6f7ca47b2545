/*
 * Makes the shadow NotificationManager report that full-screen notifications are allowed.
 */
package tech.talroria.jvright

import android.app.NotificationManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

/** The test device has granted full-screen notifications (Robolectric has no service answering it). */
@Implements(NotificationManager::class)
class FullScreenNotifications : ShadowNotificationManager() {
    /**
     * Applies only from API 34, where this method exists.
     */
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean = true
}

/*
 * Stand-in for the system's side of a PackageInstaller session commit: Robolectric's own session
 * shadow sends the status IntentSender at once, with no status extras, when a session is committed.
 * This shadow only keeps that IntentSender, so that the host's install command delivers the result
 * as the system would. Registered for the tests and the start example in robolectric.properties.
 */
package ru.jalralia.app.example

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class InstallSessionStandIn : ShadowPackageInstaller.ShadowSession() {
    /**
     * Keeps the status receiver for Host.completeInstall; nothing is sent yet.
     */
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        ReflectionHelpers.setField(ShadowPackageInstaller.ShadowSession::class.java, this, "statusReceiver", statusReceiver)
    }
}

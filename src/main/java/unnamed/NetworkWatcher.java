/*
 * Turns every network availability, loss or capability change into a call to
 * BdKeyboardService.restartPendingTask. As the keyboard tests check, a burst of changes then
 * yields a single onNetworkChanged report, 700 ms after the last change, rather than one report
 * per callback.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.quarolio.bd_keyboard_pro.BdKeyboardService;

/** Network callback: each change restarts the keyboard's pending network task. */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final BdKeyboardService service;

    public NetworkWatcher(BdKeyboardService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        BdKeyboardService.restartPendingTask(service);
    }

    @Override
    public void onLost(Network network) {
        BdKeyboardService.restartPendingTask(service);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        BdKeyboardService.restartPendingTask(service);
    }
}

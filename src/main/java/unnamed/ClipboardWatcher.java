/*
 * Forwards each change of the primary clip to the UI as onClipboardChanged, with the service's
 * readClipboardText value; nothing is sent while the service's methodChannel is null.
 */
package unnamed;

import android.content.ClipboardManager;

import com.quarolio.bd_keyboard_pro.BdKeyboardService;

/** Sends each change of the primary clip to the UI. */
public final class ClipboardWatcher implements ClipboardManager.OnPrimaryClipChangedListener {
    public final BdKeyboardService service;

    public ClipboardWatcher(BdKeyboardService service) {
        this.service = service;
    }

    @Override
    public void onPrimaryClipChanged() {
        // The clipboard is read only after the channel check passes.
        Channel channel = service.methodChannel;
        if (channel != null) channel.invoke("onClipboardChanged", service.readClipboardText(), null);
    }
}

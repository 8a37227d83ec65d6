package unnamed;

import com.quarolio.bd_keyboard_pro.BdKeyboardService;

/** The keyboard's delayed work; kind 0 sends whether the network is usable to the UI. */
public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // target must be a BdKeyboardService, or the cast throws ClassCastException.
        BdKeyboardService service = (BdKeyboardService) target;
        Channel channel = service.methodChannel;
        // The network state is read when the task runs, not when it was posted; with no channel
        // nothing is sent.
        if (channel != null) channel.invoke("onNetworkChanged", service.hasUsableNetwork(), null);
    }
}

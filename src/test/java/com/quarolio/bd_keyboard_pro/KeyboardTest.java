package com.quarolio.bd_keyboard_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Set;

import unnamed.Channel;
import unnamed.Engine;
import unnamed.EngineView;
import unnamed.MicrophoneShadow;
import unnamed.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneShadow.class)
public class KeyboardTest {
    private Phone phone;
    private BdKeyboardService service;

    @Before
    public void start() {
        Channel.sentToUi.clear();
        phone = new Phone();
        service = phone.service;
    }

    private String text() {
        return phone.editor.getText().toString();
    }

    @Test
    public void startsTheEngineAndReleasesEverythingOnDestroy() {
        Engine engine = service.graph;
        assertEquals("keyboardMain", engine.executor.entrypoint.function);
        assertEquals("flutter_assets", engine.executor.entrypoint.assetsPath);
        assertEquals(Set.of("bdkeyboard/ime", "bdkeyboard/device", "bdkeyboard/meeting"), engine.executor.messenger.keySet());
        EngineView view = service.keyboardView;
        assertSame(engine, view.engine);
        assertEquals((int) (290 * service.getResources().getDisplayMetrics().density), view.getLayoutParams().height);
        assertEquals(0xFFE8EAED, ((ColorDrawable) service.rootLayout.getBackground()).getColor());

        phone.keyboard.destroy();
        assertTrue(engine.destroyed);
        assertNull(view.engine);
        assertNull(service.graph);
        assertTrue(shadowOf(service.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        Channel.sentToUi.clear();
        service.clipboardManager.setPrimaryClip(ClipData.newPlainText("x", "after"));
        assertTrue(Channel.sentToUi.isEmpty());
    }

    @Test
    public void editsTheEditorThroughTheImeChannel() {
        phone.call("ime", "commitText", "hello world");
        phone.call("ime", "deleteBefore", 6);
        assertEquals("hello", text());
        phone.call("ime", "setComposingText", "!?");
        phone.call("ime", "finishComposingText", null);
        phone.call("ime", "deleteBackward", null);
        assertEquals("hello!", text());
        phone.call("ime", "keyEvent", Map.of("code", KeyEvent.KEYCODE_X));
        assertEquals("hello!x", text());
        phone.call("ime", "editAction", "selectAll");
        assertEquals(7, phone.editor.getSelectionEnd() - phone.editor.getSelectionStart());
        phone.call("ime", "replaceAll", "new");
        assertEquals("new", text());
        int[] action = {0};
        phone.editor.setOnEditorActionListener((view, id, event) -> (action[0] = id) > 0);
        phone.call("ime", "performEnter", null);
        assertEquals(EditorInfo.IME_ACTION_DONE, action[0]);
    }
}

package com.quarolio.bd_keyboard_pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import unnamed.Channel;
import unnamed.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest {

    @Before
    public void start() {
        Channel.sentToUi.clear();
    }

    private static Object call(MainActivity activity, String method, Object arguments) {
        Phone.Reply reply = new Phone.Reply();
        activity.engine.executor.messenger.get("bdkeyboard/app").send(method, arguments, reply);
        return reply.value;
    }

    @Test
    public void answersTheLaunchActionOnceAndSendsLaterOnes() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("bdkeyboard.action", "voice");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals("voice", call(controller.get(), "takeLaunchAction", null));
        assertNull(call(controller.get(), "takeLaunchAction", null));
        controller.newIntent(new Intent().putExtra("bdkeyboard.action", "meeting"));
        assertEquals(List.of("bdkeyboard/app onLaunchAction \"meeting\""), Channel.sentToUi);
    }
}

package com.obrorix.empalink.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obrorix.empalink.EmpaLinkBLE;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does on a phone, done under Robolectric: it makes EmpaLinkBLE
 * bindable for the manager, and turns the main looper.
 */
public final class AndroidHost {
    private AndroidHost() {
    }

    /** Registers the service that bindService hands to the manager; returns it. */
    public static EmpaLinkBLE registerLinkService() {
        Application app = RuntimeEnvironment.getApplication();
        EmpaLinkBLE service = Robolectric.setupService(EmpaLinkBLE.class);
        ComponentName name = new ComponentName(app, EmpaLinkBLE.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
        return service;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns the main looper until the condition holds or the seconds run out; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }
}

/*
 * Lets tests run the services the app starts under Robolectric. runUntil repeatedly idles the main
 * looper, turns each recorded start intent into a created and started service, and destroys
 * services that have stopped themselves. It returns once none are left running, the looper is idle
 * and the caller's condition holds.
 */
package com.elrizo.dhvanivaste;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the services that the app starts: Robolectric records each started
 * intent but runs no service, so this creates and starts a service for each one, as Android
 * would, and destroys it once it has stopped itself.
 */
final class StartedServices {
    private StartedServices() {
    }

    /**
     * Runs the main looper and the started services until done holds and no service is left
     * running; fails after about 20 seconds.
     */
    static void runUntil(BooleanSupplier done) {
        List<ServiceController<? extends Service>> running = new ArrayList<>();
        // 2000 rounds times the 10 ms sleep below gives the roughly 20 second limit.
        for (int round = 0; round < 2000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                running.add(start(intent));
                // Starting a service may post work or start another service, so the loop idles and
                // checks for intents again before checking for stops.
                continue;
            }
            for (Iterator<ServiceController<? extends Service>> it = running.iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // Removing through the iterator keeps the list valid while it is walked.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
            // The looper is checked again because destroying a service may have posted new
            // messages.
            if (running.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle() && done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        throw new AssertionError("the started services did not finish");
    }

    private static ServiceController<? extends Service> start(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every service gets no flags and start id 1.
            return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException ex) {
            throw new AssertionError(ex);
        }
    }
}

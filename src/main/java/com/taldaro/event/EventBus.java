/*
 * Static wrapper around an Otto bus confined to the main thread, which tracks registered
 * subscribers in a set so that repeated register or unregister calls do nothing.
 */
package com.taldaro.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.HashSet;
import java.util.Set;

public class EventBus {

  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private static Bus bus = new Bus(ThreadEnforcer.MAIN);
  private static Set<Object> registered = new HashSet<>();

  public static Bus getBus() {
    if (bus == null) bus = new Bus(ThreadEnforcer.MAIN);
    return bus;
  }

  public static Set<Object> getRegistered() {
    return registered;
  }

  public static boolean isRegistered(Object object) {
    return registered.contains(object);
  }

  // Events are always delivered on the main thread.
  public static void post(final Object object) {
    // The bus enforces the main thread, so a post from another thread is handed to the main looper
    // and delivered later, not during this call.
    if (Looper.myLooper() == Looper.getMainLooper()) getBus().post(object);
    else mainHandler.post(() -> getBus().post(object));
  }

  public static void register(Object object) {
    if (!isRegistered(object)) {
      try {
        getBus().register(object);
        // The object is recorded only after Otto accepts it, so a rejected object is not recorded.
        registered.add(object);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  public static void unregister(Object object) {
    if (isRegistered(object)) {
      try {
        getBus().unregister(object);
        registered.remove(object);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

}

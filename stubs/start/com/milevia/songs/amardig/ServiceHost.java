/*
 * Queues start and stop intents under the lock on started, while the running map, keyed by
 * resolved component, holds one instance per service with its start id, started state, binders and
 * connections; deliver drains the queues. Unlike Android, bindService creates the service whatever
 * its flags, even without BIND_AUTO_CREATE.
 */
package com.milevia.songs.amardig;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, not the app's: a stand-in for the system's service manager. Robolectric only
 * records startService / bindService; with {@code @Config(shadows = ServiceHost.HostContext.class)}
 * the intents are kept here and {@link #deliver()} (on the main thread) creates each manifest
 * service once, calls onStartCommand / onBind, connects the ServiceConnections on the main
 * looper, and destroys a service that stopped itself (or was stopped) and has no binding left.
 */
public final class ServiceHost {

    private static final List<Intent> started = new ArrayList<>();
    private static final List<Intent> stopped = new ArrayList<>();
    private static final Map<ComponentName, Running> running = new LinkedHashMap<>();

    private static final class Running {
        Service service;
        int lastStartId;
        boolean startedFlag;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Map<ServiceConnection, Intent> connections = new HashMap<>();
    }

    private ServiceHost() {
    }

    /** ContextImpl's shadow that hands service calls to the host. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class HostContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent intent) {
            synchronized (started) {
                started.add(new Intent(intent));
            }
            return super.startService(intent);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            synchronized (started) {
                stopped.add(new Intent(intent));
            }
            return super.stopService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            final Running r = get(intent);
            if (r == null) {
                return false;
            }
            Intent.FilterComparison key = new Intent.FilterComparison(new Intent(intent));
            IBinder binder = r.binders.get(key);
            if (binder == null && !r.binders.containsKey(key)) {
                // onBind runs inside bindService here, whereas on Android bindService returns
                // first and onBind follows later on the main thread.
                binder = r.service.onBind(intent);
                r.binders.put(key, binder);
            }
            r.connections.put(connection, intent);
            final IBinder b = binder;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (r.connections.containsKey(connection)) {
                    connection.onServiceConnected(new ComponentName(r.service, r.service.getClass()), b);
                }
            });
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            for (Running r : new ArrayList<>(running.values())) {
                Intent intent = r.connections.remove(connection);
                if (intent != null && r.connections.isEmpty()) {
                    r.service.onUnbind(intent);
                    if (!r.startedFlag) {
                        destroy(r);
                    }
                }
            }
        }
    }

    /**
     * A new process: forgets every request and service instance, and the app's local broadcast
     * manager with the receivers they registered (Robolectric keeps static fields between tests).
     */
    public static void reset() {
        synchronized (started) {
            started.clear();
            stopped.clear();
        }
        running.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Delivers the start and stop requests made so far, then destroys services that stopped. */
    public static void deliver() {
        List<Intent> starts;
        List<Intent> stops;
        synchronized (started) {
            starts = new ArrayList<>(started);
            stops = new ArrayList<>(stopped);
            started.clear();
            stopped.clear();
        }
        for (Intent intent : starts) {
            Running r = get(intent);
            if (r != null) {
                r.startedFlag = true;
                r.service.onStartCommand(intent, 0, ++r.lastStartId);
            }
        }
        for (Intent intent : stops) {
            Running r = running.get(component(intent));
            if (r != null) {
                r.startedFlag = false;
            }
        }
        for (Running r : new ArrayList<>(running.values())) {
            ShadowService s = shadowOf(r.service);
            boolean stoppedSelf = s.isStoppedBySelf() && (s.getStopSelfId() == r.lastStartId
                    || s.getStopSelfResultId() == r.lastStartId
                    || (s.getStopSelfId() == 0 && s.getStopSelfResultId() == 0));
            if (stoppedSelf) {
                r.startedFlag = false;
            }
            if (!r.startedFlag && r.connections.isEmpty()) {
                destroy(r);
            }
        }
    }

    private static ComponentName component(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? intent.getComponent()
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private static Running get(Intent intent) {
        ComponentName name = component(intent);
        if (name == null) {
            return null;
        }
        Running r = running.get(name);
        if (r == null) {
            try {
                Class<? extends Service> cls =
                        (Class<? extends Service>) Class.forName(name.getClassName());
                r = new Running();
                r.service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, r);
        }
        return r;
    }

    private static void destroy(Running r) {
        running.values().remove(r);
        r.service.onDestroy();
    }
}

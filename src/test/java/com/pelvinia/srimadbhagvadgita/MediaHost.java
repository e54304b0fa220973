package com.pelvinia.srimadbhagvadgita;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The host's part for a started service: each start the app makes is handed to the service
 * (created on the first), and a service that stopped itself is destroyed, as the system does.
 * Under Robolectric the system's media session service is a no-op proxy, so a session's
 * controller reaches nothing; here, as on a device, the controller's play/pause/stop/next/
 * previous/seekTo reach the session's own callback binder.
 */
public final class MediaHost<T extends Service> {
    private final Class<T> type;
    private ServiceController<T> controller;
    /**
     * Numbers each delivered start from 1, in the same order as the app made them.
     */
    private int startId;

    public MediaHost(Class<T> type) {
        this.type = type;
    }

    /** The running service, or null. */
    public T service() {
        return controller == null ? null : controller.get();
    }

    /** Delivers the service starts made so far; returns the running service, or null. */
    public T deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Starts meant for other services are drained from the queue and dropped.
            if (!intent.getComponent().getClassName().equals(type.getName())) continue;
            if (controller == null) {
                // Created only on the first matching start; later starts go to the same instance,
                // so onCreate runs once.
                controller = Robolectric.buildService(type, intent).create();
                // Installed before the first startCommand, so a session built while handling that
                // start already gets the routed controller.
                routeSessionCommands(controller.get());
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Runs work posted by onStartCommand, such as stopSelf, before checking whether the
            // service stopped.
            shadowOf(Looper.getMainLooper()).idle();
            stopIfStopped();
        }
        // Also covers a service that stopped itself when no matching start was queued.
        stopIfStopped();
        return service();
    }

    private void stopIfStopped() {
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
    }

    private static void routeSessionCommands(Service service) {
        MediaSessionManager manager = service.getSystemService(MediaSessionManager.class);
        // createSession's second argument is taken as the session's callback binder; getController
        // returns a controller bound to it.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, (m, a) ->
                m.getName().equals("createSession") ? proxy(ISession.class, (m2, a2) ->
                        m2.getName().equals("getController") ? controller(a[1]) : null) : null));
    }

    /** A controller binder that hands each transport command to the session's callback binder. */
    private static Object controller(Object sessionCallback) {
        return proxy(android.media.session.ISessionController.class, (m, a) -> {
            // E.g. the controller's "play" becomes "onPlay" and "seekTo" becomes "onSeekTo".
            String name = "on" + Character.toUpperCase(m.getName().charAt(0)) + m.getName().substring(1);
            if (!Arrays.asList("onPlay", "onPause", "onStop", "onNext", "onPrevious", "onSeekTo").contains(name))
                return null;
            // The first argument stays first, the caller's pid and uid go after it, and the rest
            // shift by two: (a0, pos) becomes (a0, pid, uid, pos).
            Object[] args = new Object[a.length + 2];
            args[0] = a[0];
            args[1] = Process.myPid();
            args[2] = Process.myUid();
            System.arraycopy(a, 1, args, 3, a.length - 1);
            // The target is matched by name and argument count only.
            for (Method target : sessionCallback.getClass().getMethods())
                if (target.getName().equals(name) && target.getParameterCount() == args.length)
                    return target.invoke(sessionCallback, args);
            return null;
        });
    }

    private interface Answer {
        Object handle(Method method, Object[] args) throws Exception;
    }

    /** A proxy that answers the handled calls and otherwise as Robolectric's own no-op proxy. */
    private static Object proxy(Class<?> type, Answer handler) {
        Object fallback = ReflectionHelpers.createDeepProxy(type);
        InvocationHandler invocation = (self, method, args) -> {
            // Object methods are answered here: identity equality, identity hash code, and the
            // interface name for toString.
            if (method.getDeclaringClass() == Object.class)
                return method.getName().equals("equals") ? self == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
            Object result = handler.handle(method, args == null ? new Object[0] : args);
            // A null from the handler means "not handled", so the call falls through to the no-op
            // proxy.
            return result != null ? result : method.invoke(fallback, args);
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, invocation);
    }
}

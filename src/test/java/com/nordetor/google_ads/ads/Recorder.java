/*
 * Implements any listener interface as a proxy whose calls are logged as strings in calls, which
 * tests read and clear with drain. Object methods are answered by identity, so the proxies work in
 * listener lists that skip duplicates or remove by equality.
 */
package com.nordetor.google_ads.ads;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * A listener for the tests: records each callback by its name, followed by its text and number
 * arguments.
 */
class Recorder implements InvocationHandler {
    final List<String> calls = new ArrayList<>();

    <T> T as(Class<T> type) {
        // Every call on the returned proxy goes to invoke on this recorder.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] arguments) {
        switch (method.getName()) {
            case "equals":
                // Identity equality lets listener lists find and remove this exact proxy.
                return proxy == arguments[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Recorder";
            default:
                StringBuilder call = new StringBuilder(method.getName());
                for (Object argument : arguments == null ? new Object[0] : arguments) {
                    // Views, ads and other objects are left out, so onAlertBanner(view, "x")
                    // records "onAlertBanner x" and onAdFailedToLoad(3) records "onAdFailedToLoad
                    // 3".
                    if (argument instanceof String || argument instanceof Number) {
                        call.append(' ').append(argument);
                    }
                }
                calls.add(call.toString());
                // Null suits void callbacks; a callback returning a primitive would throw when the
                // proxy unboxes it.
                return null;
        }
    }

    /** The calls since the last drain, which are then forgotten. */
    List<String> drain() {
        // The list is copied before clearing, so the returned list is unaffected by later calls.
        List<String> drained = new ArrayList<>(calls);
        calls.clear();
        return drained;
    }
}

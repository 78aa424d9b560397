/*
 * Stand-in for the me.android.tools.reflect library (not served by any registry): only the members
 * this app calls. wrap() returns a proxy of an interface; a call whose last argument is an
 * Async.Observer runs on the executor and its result or error is reported on the caller's looper.
 */
package me.android.tools.reflect;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

public class Async {

    public interface Observer<T> {
        void onResult(T result);

        void onError(Throwable error);
    }

    private final Executor mExecutor;

    public Async(Executor executor) {
        mExecutor = executor;
    }

    @SuppressWarnings("unchecked")
    public <T> T wrap(Class<T> type, final Object target) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                if (args == null || !(args[args.length - 1] instanceof Observer)) {
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
                final Observer<Object> observer = (Observer<Object>) args[args.length - 1];
                Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
                final Handler caller = new Handler(looper);
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Object result = method.invoke(target, args);
                            caller.post(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onResult(result);
                                }
                            });
                        } catch (final Exception e) {
                            final Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
                            caller.post(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onError(error);
                                }
                            });
                        }
                    }
                });
                return null;
            }
        });
    }
}

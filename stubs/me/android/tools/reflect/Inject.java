/*
 * Stand-in for the me.android.tools.reflect library (not served by any registry): only the members
 * this app calls. A @Content field gets the view whose id is named like the field; a @Listener
 * method named <id>_OnClick becomes the click listener of the view with that id.
 */
package me.android.tools.reflect;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Inject {

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Content {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Listener {
    }

    private static final String CLICK_SUFFIX = "_OnClick";

    public static void into(Activity activity) {
        into(activity, activity, activity.getWindow().getDecorView());
    }

    public static void into(final Object target, Context context, View root) {
        try {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Content.class)) {
                        field.setAccessible(true);
                        field.set(target, root.findViewById(idOf(context, field.getName())));
                    }
                }
                for (final Method method : c.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Listener.class) && method.getName().endsWith(CLICK_SUFFIX)) {
                        String name = method.getName().substring(0, method.getName().length() - CLICK_SUFFIX.length());
                        method.setAccessible(true);
                        root.findViewById(idOf(context, name)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    method.invoke(target, v);
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static int idOf(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}

package com.bellator.nr3akom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellator.nr3akom.webService.RetrofitWebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: waiting for the replies that come through the main looper, and reading screens. */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs what the main looper has queued, so that the calls it starts are counted, then runs it until the
     * condition holds, and then until the replies to the calls still on their way have been handled, as the screen
     * that sent them expects; the backend's replies arrive from other threads.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() || callsOnTheirWay() > 0) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's Retrofit calls whose replies have not yet been handed to the main looper. */
    private static int callsOnTheirWay() {
        return client().dispatcher().runningCallsCount();
    }

    /** The OkHttp client under the app's Retrofit service. */
    private static OkHttpClient client() {
        try {
            Object handler = Proxy.getInvocationHandler(RetrofitWebService.getService());
            Field retrofit = handler.getClass().getDeclaredField("this$0");
            retrofit.setAccessible(true);
            return (OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the steps with every call of the app's Retrofit service failing on the network with an IOException that
     * carries no message, as some network failures do, and waits until their failures have been handled.
     */
    public static void failingWithNoMessage(Runnable steps) {
        answeringWith(chain -> {
            throw new IOException();
        }, steps);
    }

    /**
     * Runs the steps with every call of the app's Retrofit service answered by the interceptor in place of the
     * server, and waits until the answers have been handled.
     */
    public static void answeringWith(Interceptor answer, Runnable steps) {
        try {
            Field interceptors = OkHttpClient.class.getDeclaredField("interceptors");
            interceptors.setAccessible(true);
            Object kept = interceptors.get(client());
            interceptors.set(client(), Collections.singletonList(answer));
            try {
                steps.run();
                waitUntil(() -> true);
            } finally {
                interceptors.set(client(), kept);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity that the app starts. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity that the app starts and opens it as the app would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext() throws ClassNotFoundException {
        Intent next = nextStarted();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The texts of the dialog that the app showed last, or "" when it showed none. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Waits for the list's rows and clicks the first one that shows the text, scrolling to it when it is not shown. */
    public static void clickRow(RecyclerView list, String text) {
        waitUntil(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                waitUntil(() -> true);
                return;
            }
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            waitUntil(() -> true);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && texts(row.itemView).contains(text)) {
                row.itemView.performClick();
                waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no row shows " + text + ":\n" + texts(list));
    }

    /** The texts that the views under root show, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
            if (!shown.isEmpty() && !"null".equals(shown)) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}

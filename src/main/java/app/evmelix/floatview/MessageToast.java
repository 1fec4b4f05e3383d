/*
 * Wraps Toast so that a toast can be built on any thread and later shown or cancelled, with both
 * steps run on the main looper.
 */
package app.evmelix.floatview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that any thread and any context (a Service included) can show: it is made and shown
 * on the main thread with the application context.
 */
public class MessageToast {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final CharSequence text;
    private final int duration;
    private Toast toast;

    private MessageToast(Context context, CharSequence text, int duration) {
        // Only the application context is kept, not the Service or Activity passed in.
        this.context = context.getApplicationContext();
        this.text = text;
        // Any value other than LENGTH_LONG, for example 3000, becomes LENGTH_SHORT.
        this.duration = duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    public static MessageToast makeText(Context context, int resId, int duration) {
        return new MessageToast(context, context.getString(resId), duration);
    }

    public static MessageToast makeText(Context context, String text, int duration) {
        return new MessageToast(context, text, duration);
    }

    public void show() {
        run(() -> {
            // Each show makes a new Toast and keeps only the latest one, which cancel acts on.
            toast = Toast.makeText(context, text, duration);
            toast.show();
        });
    }

    public void cancel() {
        run(() -> {
            if (toast != null) toast.cancel();
        });
    }

    private static void run(Runnable r) {
        // On the main thread the action runs at once; otherwise it is queued, so show returns
        // before the toast appears.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else MAIN.post(r);
    }
}

package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import client.XmdsClientFactory;
import data.LogEntry;
import provider.ResultCallable;
import provider.ResultConsumer;
import app.zalsanex.request.XmdsBase;
import tasks.CommandTask;

/**
 *  This class is used to unify the dispatch thread
 *  Each dispatch thread will have the same method name (run) and when the method is run,
 *      it will execute the code appropriate for that dispatcher
 */
public final class DispatchTask implements Runnable
{
    static final int TYPE_SCREEN = 0;
    static final int TYPE_STATUS = 1;

    public final int type;
    /**
     * These fields are reinterpreted per type. Screen expects a Context and a Bitmap, status
     * expects a Context and a JSON String, and any other type expects a ResultCallable, a
     * ResultConsumer and a Handler.
     */
    public Object context;
    public Object lock;
    public Object payload;

    /**
     * Used for the default branch of run(). The caller must set context, lock and payload to the
     * types listed above before running, or the casts throw.
     */
    public DispatchTask(int type)
    {
        this.type = type;
    }

    /**
     * If building the JSON fails, payload stays null and run() skips the status submission.
     */
    public DispatchTask(Context context, String status, String value)
    {
        this.type = TYPE_STATUS;
        this.context = context;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(status, value);
            jsonObject.put("packageName", AppState.getPackageName(context));
            jsonObject.put("applicationName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            this.payload = jsonObject.toString();
        } catch (Exception e) {
            Dispatcher.report(new LogEntry(context, 2, "XFA:StatusUpdateDispatch", e.getMessage()), true);
        }
    }

    /**
     * Is used to submit a status given as JSON
     * @param context the context
     * @param status the status JSON
     */
    public DispatchTask(Context context, JSONObject status)
    {
        this.type = TYPE_STATUS;
        this.context = context;

        this.payload = status.toString();
    }

    /**
     * Is used for the screen, only takes a context and a bitmap
     * @param context the context
     * @param bitmap the screen shot
     */
    public DispatchTask(Context context, Bitmap bitmap)
    {
        this.type = TYPE_SCREEN;
        this.context = context;
        this.payload = bitmap;
    }

    @Override
    public void run()
    {
        switch (type) {
            case TYPE_SCREEN:
                try {
                    // Waits until no other thread holds the Dispatcher's monitor, and does no work
                    // under it. A null or non-Dispatcher lock throws, and the catch below logs it.
                    synchronized ((Dispatcher) lock) {}

                    // When the server has changed, nothing is submitted and the bitmap is left
                    // unrecycled.
                    if (!Configuration.serverChanged) {
                        XmdsBase xmdsBase = XmdsClientFactory.getClient((Context) context);

                        // Only submit when the XMDS version is not 3
                        if (xmdsBase.getXmdsVersion() != 3) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();

                            // Get the preferred size out of the options
                            int preferredSize = Configuration.screenShotSize;

                            // A size of 0 sends the screenshot at full resolution.
                            if (preferredSize != 0) {
                                // We need to resize
                                int scaledHeight = preferredSize;
                                int scaledWidth = preferredSize;

                                // Scale the size according to the size ratio of the image.
                                if (((Bitmap) payload).getWidth() > ((Bitmap) payload).getHeight()) {
                                    // Landscape
                                    float ratio = (float) ((Bitmap) payload).getWidth() / (float) ((Bitmap) payload).getHeight();
                                    // The longer side becomes preferredSize and the other keeps
                                    // the aspect ratio. For example, 1920x1080 at 640 gives ratio
                                    // 1.78 and 640x360, while 1080x1920 gives ratio 0.5625 and
                                    // 360x640. Square images take the portrait branch.
                                    scaledHeight = (int) (preferredSize / ratio);
                                } else {
                                    // Portrait
                                    float ratio = (float) ((Bitmap) payload).getWidth() / (float) ((Bitmap) payload).getHeight();
                                    scaledWidth = (int) (preferredSize * ratio);
                                }

                                // Resize
                                Bitmap scaledBitmap = Bitmap.createScaledBitmap((Bitmap) payload, scaledWidth, scaledHeight, true);

                                // Compress the scaled image
                                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);

                                // Recycle
                                scaledBitmap.recycle();

                            } else {
                                ((Bitmap) payload).compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            }

                            // Submit it
                            xmdsBase.submitScreenShot(stream.toByteArray());
                        }

                        ((Bitmap) payload).recycle();
                        // The bitmap is recycled even when the XMDS version is 3 and nothing was
                        // sent. The field is cleared so it is not reused.
                        payload = null;
                    }
                } catch (Exception e) {
                    Dispatcher.report(new LogEntry((Context)context, "XFA:ScreenShotDispatch - Run", e.getMessage()), true);
                }

                break;

            case TYPE_STATUS:
                // Also skips the null payload left when the JSON constructor failed.
                if (!Strings.isNullOrEmpty((String)payload)) {
                    try {
                        synchronized ((Dispatcher) lock) {}

                        if (!Configuration.serverChanged) {
                            // Update CMS
                            XmdsBase xmdsBase = XmdsClientFactory.getClient((Context) context);

                            xmdsBase.notifyStatus((String)payload);
                        }
                    } catch (Exception e) {
                        Dispatcher.report(new LogEntry((Context) context, "XFA:StatusUpdateDispatch - Run", e.getMessage()), true);
                    }
                }
                break;

            default:
                Object value = null;
                try {
                    // A failing call leaves value null, and null is passed on as the result.
                    value = ((ResultCallable) context).call();
                } catch (Exception ignored) {
                    // Result will be null and we should interpret the null result accordingly.
                }

                int what = 6;
                CommandTask commandTask = new CommandTask((ResultConsumer) lock, what, value);

                Handler handler = (Handler) payload;
                // The command task runs on the Handler's thread, not on this dispatch thread.
                handler.post(commandTask);
                break;
        }
    }
}

/*
 * Stand-in for the SugarTask background-task library, which no registry serves: only what
 * Backuper and PhotoActivity call. onBackground runs on its own thread; its result reaches the
 * FinishListener, or the exception it throws reaches the BrokenListener, on the main thread.
 * Messages sent to the task's handler reach its MessageListener on the main thread.
 */
package io.github.fensalio.sugartask;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class SugarTask {

    public interface TaskDescription {
        Object onBackground();
    }

    public interface MessageListener {
        void handleMessage(@NonNull Message message);
    }

    public interface FinishListener {
        void onFinish(@Nullable Object result);
    }

    public interface BrokenListener {
        void onBroken(@NonNull Exception e);
    }

    private TaskDescription taskDescription;
    private MessageListener messageListener;
    private FinishListener finishListener;
    private BrokenListener brokenListener;
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (messageListener != null) messageListener.handleMessage(message);
            return true;
        }
    });

    private SugarTask() {
    }

    public static SugarTask with(Activity activity) {
        return new SugarTask();
    }

    public SugarTask assign(TaskDescription taskDescription) {
        this.taskDescription = taskDescription;
        return this;
    }

    public SugarTask handle(MessageListener messageListener) {
        this.messageListener = messageListener;
        return this;
    }

    public SugarTask finish(FinishListener finishListener) {
        this.finishListener = finishListener;
        return this;
    }

    public SugarTask broken(BrokenListener brokenListener) {
        this.brokenListener = brokenListener;
        return this;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object result = taskDescription.onBackground();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finishListener != null) finishListener.onFinish(result);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (brokenListener != null) brokenListener.onBroken(e);
                        }
                    });
                }
            }
        }).start();
    }
}

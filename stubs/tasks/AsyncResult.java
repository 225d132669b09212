// Stand-in for Play services' Task (renamed): a result that is set once and handed to its
// listeners on the main looper, never inside the call that adds or sets it.
package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AsyncResult<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<CompletionListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;

    public AsyncResult<T> addCompletionListener(CompletionListener<T> listener) {
        if (complete)
            post(listener);
        else
            listeners.add(listener);
        return this;
    }

    public T getResult() {
        return result;
    }

    /** Completes the result; later calls are ignored. */
    public void setResult(T value) {
        if (complete)
            return;
        result = value;
        complete = true;
        for (CompletionListener<T> listener : listeners)
            post(listener);
        listeners.clear();
    }

    private void post(final CompletionListener<T> listener) {
        handler.post(() -> listener.onComplete(this));
    }
}

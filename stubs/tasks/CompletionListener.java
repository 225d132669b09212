// Stand-in for Play services' OnCompleteListener (renamed), used with tasks.AsyncResult.
package tasks;

public interface CompletionListener<T> {
    void onComplete(AsyncResult<T> result);
}

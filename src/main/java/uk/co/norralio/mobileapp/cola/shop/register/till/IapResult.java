package uk.co.norralio.mobileapp.cola.shop.register.till;

import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Turns an asynchronous billing call into a blocking one: a worker sets the result, then calls
 * finish to release the waiting caller.
 */
public class IapResult<T> {

    // lock to be used:
    private final CountDownLatch mLatch = new CountDownLatch(1);
    /**
     * Written on the worker thread and read on the caller thread; the latch countdown in finish
     * orders the write before the read.
     */
    private T mResult;

    /**
     * Used by any processes to say that the service has now returned a result.
     */
    public void finish() {
        mLatch.countDown();
    }

    /**
     * Get the result if it exists.
     * @return The result, or null.
     */
    public T getResult() {
        return mResult;
    }

    /**
     * Execute a runnable that should set the result and call
     * finish when complete.
     */
    public void process(Runnable command) {
        // Blocks the calling thread until finish is called, so this must not run on a thread that
        // the command itself needs to complete.
        final Thread thread = new Thread(command);
        thread.start();
        waitForResult();
    }

    /**
     * Store a result to be retrieved by calling getResult
     * @param result The result
     */
    public void setResult(T result) {
        mResult = result;
    }

    /**
     * Method to force this current thread to wait until the finish() method is called, at which point
     * the value returned by getResult is valid. This method can be used to make an asynchronous method
     * appear to the caller to be synchronous.
     */
    private void waitForResult() {
        try {
            mLatch.await();
        } catch (InterruptedException e) {
            // The interrupt is logged and swallowed, so getResult may then return null or a value
            // that is not yet set.
            Log.e(IapResult.class.getSimpleName(), "Process interrupted");
            e.printStackTrace();

        }
    }
}

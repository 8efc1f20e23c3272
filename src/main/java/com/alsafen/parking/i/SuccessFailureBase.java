package com.alsafen.parking.i;

/** The outcome of an asynchronous step: a result, a failure, or a cancel. */
public interface SuccessFailureBase<T, E extends Exception> {

    void onSuccess(T result) throws E;

    void onFailure();

    void onCancel();
}

package com.alsafen.parking.i;

/** A callback that overrides only what it listens to; a result-less listener hears onSuccess(). */
public abstract class SuccessFailure<T> implements SuccessFailureBase<T, RuntimeException> {

    public void onSuccess() {
    }

    @Override
    public void onSuccess(T result) {
        onSuccess();
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onCancel() {
    }
}

package com.alsafen.parking.i;

/**
 * The outcome of an operation; override what is needed. onSuccess(result) calls onSuccess().
 */
public abstract class SuccessFailure<T> {

	public void onSuccess(T result) {
		onSuccess();
	}

	public void onSuccess() {
	}

	public void onFailure() {
	}

	public void onCancel() {
	}
}

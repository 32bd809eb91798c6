package de.ralberex.smspark;

import android.os.Binder;

/*
 * Binder eines lokalen Service: getService() gibt den Service selbst zurück.
 */

public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}

package com.mivorio.dev230101.app279728;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: it hands the service itself to its clients. */
public class ServiceBinder<T> extends Binder {
	/**
	 * The reference is weak, so the binder does not keep the service reachable. get() returns null
	 * once the service is collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}

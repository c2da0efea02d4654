/*
 * Wraps the service in a WeakReference, so a client has to check get() for null before using it.
 */
package com.midatec.aishwanahlabunda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so it may be cleared once the
 * service is gone.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}

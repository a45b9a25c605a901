/*
 * Clients reach the service through serviceRef.get(), which returns null once the service has been
 * garbage collected, so each use must check for null.
 */
package com.lormelia.takutDJ;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in this process. The reference is weak so the binder doesn't keep
 * a destroyed service alive.
 */
final class ServiceBinder<T> extends Binder
{
  final WeakReference<T> serviceRef;

  ServiceBinder(T service)
  {
    serviceRef = new WeakReference<>(service);
  }
}

package com.android.internal.util;

/**
 * Stand-in for the framework's internal Predicate, gone from Android's newer releases: ACRA 4.9's
 * log collector implements it, and ACRA.init loads that class.
 */
public interface Predicate<T> {
    boolean apply(T t);
}

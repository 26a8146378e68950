package com.welrovan.smart.android.weather.common;

/** Marker the weather screen implements; it holds no members yet. */
public interface Constants {
}

package ru.bellevik.android.sas4android.gpslog.reindex;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = true;
}

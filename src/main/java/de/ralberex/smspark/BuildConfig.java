package de.ralberex.smspark;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

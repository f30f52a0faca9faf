package net.valvato.retie;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}

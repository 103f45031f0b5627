package uts.sdk.modules.recordliveBackup;

public final class R {
    private R() {}
}

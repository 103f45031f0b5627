package uts.sdk.modules.recordliveScreenshot;

public final class R {
    private R() {}
}

package uts.sdk.modules.recordliveWebdav;

public final class R {
    private R() {}
}

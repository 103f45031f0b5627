package uts.sdk.modules.recordliveOnlineSearch;

public final class R {
    private R() {}
}

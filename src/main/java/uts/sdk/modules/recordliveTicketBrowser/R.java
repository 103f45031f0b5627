package uts.sdk.modules.recordliveTicketBrowser;

public final class R {
    private R() {}
}

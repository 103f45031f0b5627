package uts.sdk.modules.recordliveCalendar;

public final class R {
    private R() {}
}

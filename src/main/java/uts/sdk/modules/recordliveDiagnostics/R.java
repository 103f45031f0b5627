package uts.sdk.modules.recordliveDiagnostics;

public final class R {
    private R() {}
}

package uts.sdk.modules.recordlivePosterPalette;

public final class R {
    private R() {}
}

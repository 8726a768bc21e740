package app.scanner;

import ai.telvarel.mobile.Logger;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public final class ScreenScanner {

    @NotNull
    public static final ScreenScannerCompanion Companion = new ScreenScannerCompanion();

    static {
        // Runs once when ScreenScanner first loads, after Companion is assigned above.
        Logger.INSTANCE.createLogger("ScreenScanner");
        new AtomicInteger(0);
    }

    public ScreenScanner() {
        new LinkedHashMap<>();
        new LinkedHashMap<>();
    }
}

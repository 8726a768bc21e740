package app.scanner;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ScreenScanner {

    @NotNull
    public static final ScreenScannerCompanion Companion = new ScreenScannerCompanion();

    /** The voice chat overlay's tag: the overlay is not part of the app's screen. */
    private static final String OVERLAY_TAG = "telvarel_voice_chat_overlay";

    /** Reads the texts of the activity's visible views; touches views, so runs on the main thread. */
    @NotNull
    public ScreenState scan(@NotNull Activity activity) {
        List<String> elements = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), elements);
        return new ScreenState(activity.getClass().getSimpleName(), elements);
    }

    private static void collect(View view, List<String> elements) {
        if (view == null || view.getVisibility() != View.VISIBLE || OVERLAY_TAG.equals(view.getTag())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) elements.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), elements);
            }
        }
    }
}

/*
 * Turns a click on a span of text into an accessibility action, which is performed on the stored
 * node with the span's id attached under a fixed bundle key.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibilityClickSpan extends ClickableSpan {
    private final int spanId;
    private final AccessibilityNodeInfoCompat handler;
    private final int action;

    public AccessibilityClickSpan(int spanId, AccessibilityNodeInfoCompat handler, int action) {
        this.spanId = spanId;
        this.handler = handler;
        this.action = action;
    }
    @Override
    public void onClick(View widget) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        // The boolean result of performAction is discarded, so onClick gives no sign of whether
        // the node handled the action.
        handler.performAction(action, bundle);
    }
}

/*
 * Runs EmojiCompat over text as it is typed into an EditText. onTextChanged processes only the
 * inserted range once EmojiCompat has loaded, or registers a lazily created init callback while it
 * is loading. That callback holds the EditText weakly and, on initialization, reprocesses the
 * whole text while keeping the selection. setEnabled unregisters the callback and, when turning
 * processing on, reprocesses the whole text.
 */
package app.emoji.compat;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;
import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
   private EmojiCompat.InitCallback initCallback;
   private final EditText editText;
   private boolean enabled;
   private final boolean useFallback;
   private int maxEmojiCount = Integer.MAX_VALUE;
   private int emojiReplaceStrategy = 0;
   
   EmojiTextWatcher(EditText editText, boolean useFallback) {
      this.editText = editText;
      this.useFallback = useFallback;
      this.enabled = true;
   }
   
   /**
    * Created once and reused, so the same object that was registered can later be unregistered in
    * setEnabled.
    */
   private EmojiCompat.InitCallback getInitCallback() {
      if (initCallback == null) {
         initCallback = new WeakInitCallback(editText);
      }
      return initCallback;
   }
   
   /**
    * Acts only when the strategy argument is 1 and the view is non-null and attached; the
    * selection is read before processing and restored afterwards so the cursor stays where it was.
    */
   static void processEditText(EditText editText, int emojiReplaceStrategy) {
      if (emojiReplaceStrategy != 1) {
         return;
      } else if (editText != null) {
         if (!editText.isAttachedToWindow()) {
            return;
         }
         Editable content = editText.getEditableText();
         int start = Selection.getSelectionStart(content);
         int end = Selection.getSelectionEnd(content);
         EmojiCompat.get().process(content);
         EmojiInputFilter.updateSelection(content, start, end);
      }
   }
   
   /**
    * Skips when disabled, or when fallback is off and EmojiCompat is not configured.
    */
   private boolean shouldSkipProcessing() {
      if (enabled) {
         if (useFallback || EmojiCompat.isConfigured()) {
            return false;
         }
      }
      return true;
   }
   
   @Override
   public void afterTextChanged(Editable editable) {
   }
   
   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }
   
   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (editText.isInEditMode()) {
         return;
      }
      if (shouldSkipProcessing()) {
         return;
      }
      // Net deletions are not processed; deleting three characters gives before 3 and count 0.
      if (before > count) {
         return;
      }
      if (!(s instanceof Spannable)) {
         return;
      }
      // State 0 or 3 registers the init callback for later processing; state 1 processes only the
      // changed range, so pasting 5 characters at offset 10 processes 10 to 15; any other state
      // does nothing.
      int loadState = EmojiCompat.get().getLoadState();
      if (loadState == 0) {
         EmojiCompat.get().registerInitCallback(getInitCallback());
         return;
      } else if (loadState != 1) {
         if (loadState != 3) {
            return;
         } else {
            EmojiCompat.get().registerInitCallback(getInitCallback());
         }
      } else {
         Spannable spannable = (Spannable) s;
         EmojiCompat.get().process((Spannable) spannable, start, start + count, maxEmojiCount, emojiReplaceStrategy);
      }
   }
   
   /**
    * Setting the same value does nothing. Re-enabling passes the current load state as the
    * strategy argument, which processEditText acts on only when it is 1.
    */
   public void setEnabled(boolean isEnabled) {
      if (enabled != isEnabled) {
         if (initCallback != null) {
            EmojiCompat.get().unregisterInitCallback(initCallback);
         }
         enabled = isEnabled;
         if (isEnabled) {
            processEditText(editText, EmojiCompat.get().getLoadState());
         }
      }
   }
   
   private static class WeakInitCallback extends EmojiCompat.InitCallback {
      /**
       * Held weakly so the registered callback does not keep the EditText alive; a cleared
       * reference reaches processEditText as null, which then does nothing.
       */
      private final Reference<EditText> editTextRef;
      
      WeakInitCallback(EditText editText) {
         this.editTextRef = new WeakReference<>(editText);
      }
      
      @Override
      public void onInitialized() {
         super.onInitialized();
         EmojiTextWatcher.processEditText(editTextRef.get(), 1);
      }
   }
}

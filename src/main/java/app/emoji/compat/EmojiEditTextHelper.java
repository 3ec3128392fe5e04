/*
 * Hooks emoji processing into an EditText through one helper chosen once by API level. Below 19 a
 * no-op helper returns every input unchanged. Otherwise a helper attaches an EmojiTextWatcher and
 * an emoji editable factory to the view as soon as it is built. Callers pass the view's key
 * listener and input connection through the wrap methods, and setEnabled switches the watcher on
 * or off.
 */
package app.emoji.compat;

import android.os.Build;
import android.text.method.KeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import util.Preconditions;

public final class EmojiEditTextHelper {
   private int emojiReplaceStrategy;
   private final NoOpEmojiHelper mHelper;
   private int maxEmojiCount = Integer.MAX_VALUE;
   
   /**
    * isSafe reaches the EmojiTextWatcher as its fallback flag, which lets the watcher process text
    * even when EmojiCompat is not configured.
    */
   public EmojiEditTextHelper(EditText editText, boolean isSafe) {
      emojiReplaceStrategy = 0;
      Preconditions.checkNotNull(editText, "editText cannot be null");
      if (Build.VERSION.SDK_INT < 19) {
         mHelper = new NoOpEmojiHelper();
      } else {
         mHelper = new EmojiEnabledHelper(editText, isSafe);
      }
   }
   
   public InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
      // A null connection returns null before the helper is consulted, so the enabled helper never
      // wraps null.
      if (inputConnection == null) {
         return null;
      }
      return mHelper.wrapInputConnection(inputConnection, editorInfo);
   }
   
   public KeyListener wrapKeyListener(KeyListener keyListener) {
      return mHelper.wrapKeyListener(keyListener);
   }
   
   public void setEnabled(boolean isEnabled) {
      mHelper.setEnabled(isEnabled);
   }
   
   private static class EmojiEnabledHelper extends NoOpEmojiHelper {
      private final EditText editText;
      private final EmojiTextWatcher textWatcher;
      
      EmojiEnabledHelper(EditText editText, boolean isSafe) {
         this.editText = editText;
         EmojiTextWatcher emojiTextWatcher = new EmojiTextWatcher(editText, isSafe);
         textWatcher = emojiTextWatcher;
         editText.addTextChangedListener(emojiTextWatcher);
         editText.setEditableFactory(EmojiSpannableFactory.getInstance());
      }
      
      @Override
      KeyListener wrapKeyListener(KeyListener keyListener) {
         // A listener that is already wrapped is returned as is, so repeated calls never nest
         // wrappers, and null stays null.
         if (keyListener instanceof EmojiKeyListener) {
            return keyListener;
         } else if (keyListener == null) {
            return null;
         } else {
            return new EmojiKeyListener(keyListener);
         }
      }
      
      @Override
      InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
         // Same guard against double wrapping; null is not checked here because
         // wrapInputConnection in the outer class filters it first.
         if (inputConnection instanceof EmojiInputConnection) {
            return inputConnection;
         }
         return new EmojiInputConnection(editText, inputConnection, editorInfo);
      }
      
      @Override
      void setEnabled(boolean isEnabled) {
         textWatcher.setEnabled(isEnabled);
      }
   }
   
   static class NoOpEmojiHelper {
      KeyListener wrapKeyListener(KeyListener keyListener) {
         return keyListener;
      }
      
      InputConnection wrapInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
         return inputConnection;
      }
      
      void setEnabled(boolean isEnabled) {
      }
   }
}

/*
 * Adds emoji support to a TextView by keeping an emoji InputFilter in its filter array and
 * wrapping its TransformationMethod. The variant is fixed at construction: a no-op below API 19;
 * when isSafe is false, SafeTextViewHelper, which forwards to an EnabledTextViewHelper only while
 * EmojiCompat is configured; otherwise EnabledTextViewHelper directly. The public methods forward
 * to that variant. Callers pass the view's filters through filterInputs before setting them, and
 * setEnabled pushes updated filters and transformation straight into the view.
 */
package app.emoji.compat;

import android.os.Build;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;
import androidx.emoji2.text.EmojiCompat;
import util.Preconditions;

public final class EmojiTextViewHelper {
   private final NoOpTextViewHelper mHelper;
   
   public EmojiTextViewHelper(TextView textView, boolean isSafe) {
      Preconditions.checkNotNull(textView, "textView cannot be null");
      if (Build.VERSION.SDK_INT < 19) {
         mHelper = new NoOpTextViewHelper();
      } else if (!isSafe) {
         mHelper = new SafeTextViewHelper(textView);
      } else {
         mHelper = new EnabledTextViewHelper(textView);
      }
   }
   
   /**
    * The result may be the same array or a new one, so callers must use the returned array rather
    * than the one they passed in.
    */
   public InputFilter[] filterInputs(InputFilter[] inputFilters) {
      return mHelper.filterInputs(inputFilters);
   }
   
   public void setAllCaps(boolean isAllCaps) {
      mHelper.setAllCaps(isAllCaps);
   }
   
   public void setEnabled(boolean isEnabled) {
      mHelper.setEnabled(isEnabled);
   }
   
   private static class EnabledTextViewHelper extends NoOpTextViewHelper {
      private final EmojiInputFilter emojiFilter;
      /**
       * Starts true and is read by both filterInputs and transformationMethodFor, so filters and
       * transformation follow the latest setEnabled value.
       */
      private boolean enabled;
      private final TextView textView;
      
      EnabledTextViewHelper(TextView source) {
         this.textView = source;
         this.enabled = true;
         // One filter instance per helper; addEmojiFilter recognises it by identity, not by type.
         this.emojiFilter = new EmojiInputFilter(source);
      }
      
      /**
       * Returns the input unchanged if this helper's own filter is already present, otherwise a
       * copy one element longer with the filter appended, so [A, B] becomes [A, B, emoji]; the
       * input array itself is never modified.
       */
      private InputFilter[] addEmojiFilter(InputFilter[] inputFilters) {
         int gLength = inputFilters.length;
         int i = 0;
         while (i < gLength) {
            if (inputFilters[i] == emojiFilter) {
               return inputFilters;
            } else {
               i = i + 1;
            }
         }
         InputFilter[] newInputFilters = new InputFilter[(inputFilters.length + 1)];
         System.arraycopy(inputFilters, 0, newInputFilters, 0, gLength);
         newInputFilters[gLength] = emojiFilter;
         return newInputFilters;
      }
      
      /**
       * Keys each match by its position; instanceof catches every EmojiInputFilter, including
       * instances this helper did not create.
       */
      private SparseArray<InputFilter> getEmojiFilters(InputFilter[] inputFilters) {
         SparseArray<InputFilter> result = new SparseArray<>(1);
         int i = 0;
         while (i < inputFilters.length) {
            if (inputFilters[i] instanceof EmojiInputFilter) {
               result.put(i, inputFilters[i]);
            }
            i = i + 1;
         }
         return result;
      }
      
      /**
       * Example: [A, E, B] with E an emoji filter gives the map {1: E}, a new array of length 2,
       * and the copy loop skips index 1 to produce [A, B]. With no emoji filters the input array
       * is returned as is.
       */
      private InputFilter[] removeEmojiFilters(InputFilter[] inputFilters) {
         SparseArray<InputFilter> emojiFilters = getEmojiFilters(inputFilters);
         if (emojiFilters.size() == 0) {
            return inputFilters;
         }
         int gFlength = inputFilters.length;
         InputFilter[] newInputFilters = new InputFilter[(inputFilters.length - emojiFilters.size())];
         int newInputFiltersIndex = 0;
         int nthIndex;
         int i = 0;
         while (i < gFlength) {
            // indexOfKey is negative when position i holds no emoji filter, so only those entries
            // are copied, in their original order.
            if (emojiFilters.indexOfKey(i) < 0) {
               nthIndex = newInputFiltersIndex + 1;
               newInputFilters[newInputFiltersIndex] = inputFilters[i];
               newInputFiltersIndex = nthIndex;
            }
            i = i + 1;
         }
         return newInputFilters;
      }
      
      /**
       * Returns the method the wrapper was built around; anything else passes through unchanged.
       */
      private TransformationMethod unwrapTransformationMethod(TransformationMethod transformationMethod) {
         if (transformationMethod instanceof EmojiTransformationMethod) {
            return ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod();
         }
         return transformationMethod;
      }
      
      /**
       * Reads the view's current filters and sets them back after filterInputs, so the emoji
       * filter is added or removed to match enabled.
       */
      private void updateInputFilters() {
         InputFilter[] oldArray = textView.getFilters();
         textView.setFilters(filterInputs(oldArray));
      }
      
      /**
       * An already wrapped method is not nested again and a password transformation is left
       * unwrapped; a null method matches neither check and gets wrapped.
       */
      private TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
         if (transformationMethod instanceof EmojiTransformationMethod) {
            return transformationMethod;
         } else if (transformationMethod instanceof PasswordTransformationMethod) {
            return transformationMethod;
         } else {
            return new EmojiTransformationMethod(transformationMethod);
         }
      }
      
      @Override
      InputFilter[] filterInputs(InputFilter[] inputFilters) {
         if (!enabled) {
            return removeEmojiFilters(inputFilters);
         }
         return addEmojiFilter(inputFilters);
      }
      
      /**
       * Only true re-applies wrapping to the view's current transformation method; false leaves
       * the view untouched.
       */
      @Override
      void setAllCaps(boolean isAllCaps) {
         if (isAllCaps) {
            updateTransformationMethod();
         }
      }
      
      /**
       * The flag is set first because both updates read it to decide between adding and removing.
       */
      @Override
      void setEnabled(boolean isEnabled) {
         enabled = isEnabled;
         updateTransformationMethod();
         updateInputFilters();
      }
      
      /**
       * Records the flag without touching the view, so later filterInputs and transformation calls
       * honour it.
       */
      void setEnabledWithoutUpdate(boolean isEnabled) {
         enabled = isEnabled;
      }
      
      void updateTransformationMethod() {
         textView.setTransformationMethod(transformationMethodFor(textView.getTransformationMethod()));
      }
      
      /**
       * Enabled wraps the given method and disabled unwraps it, so repeated toggles never stack
       * wrappers.
       */
      TransformationMethod transformationMethodFor(TransformationMethod method) {
         if (enabled) {
            return wrapTransformationMethod(method);
         }
         return unwrapTransformationMethod(method);
      }
   }
   
   private static class SafeTextViewHelper extends NoOpTextViewHelper {
      private final EnabledTextViewHelper enabledHelper;
      
      SafeTextViewHelper(TextView textView) {
         this.enabledHelper = new EnabledTextViewHelper(textView);
      }
      
      private boolean isEmojiUnavailable() {
         // Checked on every call, so once EmojiCompat becomes configured the following calls start
         // forwarding.
         return !EmojiCompat.isConfigured();
      }
      
      @Override
      InputFilter[] filterInputs(InputFilter[] inputFilters) {
         if (isEmojiUnavailable()) {
            return inputFilters;
         }
         return enabledHelper.filterInputs(inputFilters);
      }
      
      @Override
      void setAllCaps(boolean isAllCaps) {
         if (isEmojiUnavailable()) {
            return;
         }
         enabledHelper.setAllCaps(isAllCaps);
      }
      
      @Override
      void setEnabled(boolean isEnabled) {
         // While EmojiCompat is unconfigured the flag is still recorded, but the view's filters
         // and transformation are not updated.
         if (isEmojiUnavailable()) {
            enabledHelper.setEnabledWithoutUpdate(isEnabled);
         } else {
            enabledHelper.setEnabled(isEnabled);
         }
      }
   }
   
   static class NoOpTextViewHelper {
      InputFilter[] filterInputs(InputFilter[] inputFilters) {
         return inputFilters;
      }
      
      void setAllCaps(boolean isAllCaps) {
      }
      
      void setEnabled(boolean isEnabled) {
      }
   }
}

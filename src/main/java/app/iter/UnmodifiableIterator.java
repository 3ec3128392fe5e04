/*
 * Base for read-only iterators: subclasses supply hasNext and next, while remove is final and
 * always throws UnsupportedOperationException.
 */
package app.iter;

import com.google.errorprone.annotations.DoNotCall;

import java.util.Iterator;

public abstract class UnmodifiableIterator<E extends Object> implements Iterator<E> {
   protected UnmodifiableIterator() {
   }
   @DoNotCall("Always throws UnsupportedOperationException")
   @Deprecated
   @Override
   public final void remove() {
      throw new UnsupportedOperationException();
   }
}

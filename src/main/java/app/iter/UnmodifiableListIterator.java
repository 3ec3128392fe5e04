/*
 * Extends the read-only iterator to ListIterator: add and set are final and always throw
 * UnsupportedOperationException, as does the inherited remove, so subclasses implement only
 * navigation such as next, previous and the index queries.
 */
package app.iter;

import com.google.errorprone.annotations.DoNotCall;

import java.util.ListIterator;

public abstract class UnmodifiableListIterator<E extends Object> extends UnmodifiableIterator<E> implements ListIterator<E> {
   protected UnmodifiableListIterator() {
   }
   @DoNotCall("Always throws UnsupportedOperationException")
   @Deprecated
   @Override
   public final void add(E e) {
      throw new UnsupportedOperationException();
   }
   @DoNotCall("Always throws UnsupportedOperationException")
   @Deprecated
   @Override
   public final void set(E e) {
      throw new UnsupportedOperationException();
   }
}

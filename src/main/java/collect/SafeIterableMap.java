/*
 * Keeps key-value pairs in a doubly linked list in insertion order, and lets callers remove
 * entries while iterating. Every iterator it hands out is registered in a weak map of listeners.
 * remove tells each live listener about the node before unlinking it, and each iterator then moves
 * its own cursor off that node. Lookups walk the list from head, so their cost grows with size.
 * putIfAbsent keeps any existing value, and Node.setValue throws.
 */
package collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap<K, V>
implements Iterable<Map.Entry<K, V>> {
    Node<K, V> head;
    /**
     * Weak keys let iterators that are no longer referenced fall out of this registry with no
     * explicit close step.
     */
    private WeakHashMap<ModificationListener<K, V>, Boolean> listeners;
    /**
     * Number of linked nodes, raised by putLast and lowered by remove.
     */
    private int count;
    private Node<K, V> tail;

    public SafeIterableMap() {
        this.listeners = new WeakHashMap<>();
        this.count = 0;
    }

    /**
     * Returns the earliest inserted entry still present, or null when the map is empty.
     */
    public Map.Entry<K, V> eldest() {
        return this.head;
    }

    /**
     * Scans from head comparing stored keys with equals, and returns null when no key matches.
     */
    protected Node<K, V> findNode(K k) {
        Node<K, V> node = this.head;
        while (node != null && !node.key.equals(k)) {
            node = node.next;
        }
        return node;
    }

    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.listeners.put(descendingIterator, false);
        return descendingIterator;
    }

    /**
     * Unlike iterator(), this one also yields entries appended after it was created, because it
     * follows links lazily.
     */
    public ForwardIterator iteratorWithAdditions() {
        ForwardIterator forwardIterator = new ForwardIterator();
        this.listeners.put(forwardIterator, false);
        return forwardIterator;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap obj = (SafeIterableMap)object;
        // Maps of different sizes fail at once; otherwise entries must match pairwise in insertion
        // order.
        if (this.size() != obj.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator = this.iterator();
        Iterator iterator2 = obj.iterator();
        while (iterator.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> entry = iterator.next();
            Object obj2 = iterator2.next();
            if (entry == null && obj2 != null || entry != null && !entry.equals(obj2)) {
                return false;
            }
        }
        return !iterator.hasNext() && !iterator2.hasNext();
    }

    public Map.Entry<K, V> newest() {
        return this.tail;
    }

    @Override
    public int hashCode() {
        // Summing entry hashes gives a result that does not depend on order, so maps that are
        // equal in order still get equal hashes.
        int hash = 0;
        Iterator<Map.Entry<K, V>> iterator = this.iterator();
        while (iterator.hasNext()) {
            hash += iterator.next().hashCode();
        }
        return hash;
    }

    /**
     * Appends without checking for an existing key; putIfAbsent does that check before calling it.
     */
    protected Node<K, V> putLast(K k, V v) {
        Node<K, V> node = new Node<K, V>(k, v);
        ++this.count;
        if (this.tail == null) {
            this.head = node;
            this.tail = node;
            return node;
        }
        this.tail.next = node;
        node.prev = this.tail;
        this.tail = node;
        return node;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.listeners.put(ascendingIterator, false);
        return ascendingIterator;
    }

    public V putIfAbsent(K k, V v) {
        Node<K, V> node = this.findNode(k);
        if (node != null) {
            return node.value;
        }
        this.putLast(k, v);
        return null;
    }

    public V remove(K k) {
        Node<K, V> node;
        Node<K, V> node3;
        Node<K, V> node2 = this.findNode(k);
        if (node2 == null) {
            return null;
        }
        --this.count;
        // Listeners are told before unlinking because they step from the removed node through its
        // prev and next links, which are cleared below.
        if (!this.listeners.isEmpty()) {
            for (ModificationListener<K, V> modificationListener : this.listeners.keySet()) {
                modificationListener.onNodeRemoved(node2);
            }
        }
        // Example: removing B from A, B, C links A straight to C, and removing the only node sets
        // both head and tail to null.
        if ((node = node2.prev) != null) {
            node.next = node2.next;
        } else {
            this.head = node2.next;
        }
        if ((node3 = node2.next) != null) {
            node3.prev = node;
        } else {
            this.tail = node;
        }
        node2.next = null;
        node2.prev = null;
        return node2.value;
    }

    public int size() {
        return this.count;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Iterator<Map.Entry<K, V>> iterator = this.iterator();
        while (iterator.hasNext()) {
            stringBuilder.append(iterator.next().toString());
            if (!iterator.hasNext()) continue;
            stringBuilder.append(", ");
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    static class AscendingIterator<K, V>
    extends BaseIterator<K, V> {
        AscendingIterator(Node<K, V> node, Node<K, V> node2) {
            super(node, node2);
        }

        @Override
        Node<K, V> forwardNode(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> backwardNode(Node<K, V> node) {
            return node.prev;
        }
    }

    private abstract static class BaseIterator<K, V>
    implements Iterator<Map.Entry<K, V>>,
    ModificationListener<K, V> {
        /**
         * next is the entry the next call returns, and end is the last entry this iterator will
         * return. Because end is fixed at creation, later additions are never seen.
         */
        Node<K, V> next;
        Node<K, V> end;

        BaseIterator(Node<K, V> node, Node<K, V> node2) {
            this.end = node2;
            this.next = node;
        }

        /**
         * Returns null once the entry just handed out was the end bound.
         */
        private Node<K, V> advance() {
            Node<K, V> node;
            if (this.next == this.end || this.end == null) {
                return null;
            }
            node = this.next;
            node = this.forwardNode(node);
            return node;
        }

        /**
         * Example with A, B, C, next at B and end at C: removing B moves next on to C, while
         * removing C pulls end back to B, so B becomes the last entry returned.
         */
        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // When the removed node is both the cursor and the bound, iteration simply ends.
            if (this.end == node && node == this.next) {
                this.next = null;
                this.end = null;
            }
            if (this.end == node) {
                this.end = this.backwardNode(this.end);
            }
            if (this.next == node) {
                this.next = this.advance();
            }
        }

        @Override
        public boolean hasNext() {
            return this.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            Map.Entry<K, V> entry = this.next;
            this.next = this.advance();
            return entry;
        }

        abstract Node<K, V> backwardNode(Node<K, V> node);

        abstract Node<K, V> forwardNode(Node<K, V> node);
    }

    /**
     * Mirror of AscendingIterator: it steps toward head and pulls its end bound forward.
     */
    private static class DescendingIterator<K, V>
    extends BaseIterator<K, V> {
        DescendingIterator(Node<K, V> node, Node<K, V> node2) {
            super(node, node2);
        }

        @Override
        Node<K, V> forwardNode(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> backwardNode(Node<K, V> node) {
            return node.next;
        }
    }

    private class ForwardIterator
    implements Iterator<Map.Entry<K, V>>,
    ModificationListener<K, V> {
        private Node<K, V> current;
        /**
         * True until the first next call. It becomes true again if the removed cursor had no
         * predecessor, so iteration restarts from head.
         */
        private boolean beforeStart;

        ForwardIterator() {
            this.beforeStart = true;
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            // Stepping back to the predecessor works because unlinking later points that node's
            // next at the removed node's successor, and the next call then returns that successor.
            if (node == this.current) {
                this.current = this.current.prev;
                this.beforeStart = this.current == null;
            }
        }

        @Override
        public boolean hasNext() {
            if (this.beforeStart) {
                return SafeIterableMap.this.head != null;
            }
            return this.current != null && this.current.next != null;
        }

        @Override
        public Map.Entry<K, V> next() {
            if (this.beforeStart) {
                this.beforeStart = false;
                this.current = SafeIterableMap.this.head;
            } else {
                this.current = this.current != null ? this.current.next : null;
            }
            return this.current;
        }
    }

    interface ModificationListener<K, V> {
        public void onNodeRemoved(Node<K, V> node);
    }

    /**
     * Compares key and value with equals and hashes them with XOR, so both must be non-null.
     */
    static class Node<K, V>
    implements Map.Entry<K, V> {
        final K key;
        final V value;
        Node<K, V> next;
        Node<K, V> prev;

        Node(K k, V v) {
            this.key = k;
            this.value = v;
        }

        @Override
        public boolean equals(Object object) {
            if (object == this) {
                return true;
            }
            if (!(object instanceof Node)) {
                return false;
            }
            Node node = (Node)object;
            if (!this.key.equals(node.key) || !this.value.equals(node.value)) {
                return false;
            }
            return true;
        }

        public K getKey() {
            return this.key;
        }

        public V getValue() {
            return this.value;
        }

        @Override
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }
}

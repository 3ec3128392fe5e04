/*
 * Maps integer codes to integer values in a fixed 128-bucket chained hash table, where the bucket
 * is the code modulo 128 and a code that was never defined reads as 0.
 */
package tokenizer;

class CharTable {
    
    private Entry[] buckets = new Entry[128];
    
    public void define(int c, int value) {
            Entry n = new Entry(c, value);
            int h = c % 128;
            // Prepending means a later define for the same code hides the earlier one, because
            // lookup stops at the first match.
            n.next = buckets[h];
            buckets[h] = n;
    }
        
    public int categoryOf(int c) {
        Entry n;
        for (n = buckets[c % 128]; n != null; n = n.next) {
            if (n.key == c) return n.value;
        }
        return 0;
    }    
    
    private static class Entry {
        public Entry next;
        public int key;
        public int value;
            
        public Entry(int key, int value) {
            this.key = key;
            this.value = value;
        }
    
    }

}

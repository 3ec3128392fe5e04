package app.parse;

/** A special-purpose hashtable of integers using a separate chaining scheme. */
class TokenTable {

  private static class Node {

    public Node next;

    public int key;

    public int value;

    public Node(int key, int value) { this.key = key; this.value = value; }

  }

  /**
   * Fixed at 128 buckets and never resized. A key's bucket is key % 128, so 65536 lands in bucket
   * 0 and 'A' in 65.
   */
  private Node[] buckets = new Node[128];

  /** Associates the specified value with the specified key. */
  public void put(int key, int value) {
    // Keys must be non-negative, since a negative key gives a negative index. No duplicate check
    // is made, so a later put for the same key shadows the earlier one in get.
    Node node = new Node(key, value);
    int index = key % buckets.length;
    node.next = buckets[index];
    buckets[index] = node;
  }

  /**
   * Returns the value of the specified key or zero if the value is not found.
   */
  public int get(int key) {
    Node node = buckets[key % buckets.length];
    while (node != null && node.key != key) {
      node = node.next;
    }
    return node == null ? 0 : node.value;
  }

}

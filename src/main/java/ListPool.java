/** Pool of {@link Entity} nodes kept in circular lists with sentinel heads. */
public final class ListPool {

    private static Entity[] nodes = new Entity[16];
    private static int nodeCount = 0;
    private static final Entity[] heads = new Entity[11];

    /** Hands out a fresh Entity of {@code group}, linked into list {@code listId} when it is positive. */
    public static Entity allocate(int group, int listId) {
        int scanIdx = 0;
        Entity node;
        while (true) {
            // No vacant slot was found, so the pool grows by one and a new Entity is created at
            // the end.
            if (scanIdx == nodeCount) {
                nodeCount += 1;
                // Doubles the backing array when it is full; for example a length of 16 becomes
                // 32.
                if (scanIdx >= nodes.length) {
                    int cnt = nodes.length;
                    int pos = nodes.length;
                    int add = nodes.length;
                    Entity[] buf = nodes;
                    if (add >= 0) {
                        if (buf.length < cnt + add) {
                            Entity[] bigger = new Entity[cnt + add];
                            Platform.copyArray(buf, 0, bigger, 0, cnt);
                            buf = bigger;
                        }
                    } else {
                        pos -= add;
                    }
                    Platform.copyArray(buf, pos, buf, pos + add, cnt - pos);
                    nodes = buf;
                }
                node = new Entity(scanIdx);
                nodes[scanIdx] = node;
                break;
            }
            Entity cur = nodes[scanIdx];
            // A negative id marks a slot vacated by release(), which is reused before the pool
            // grows.
            if (cur.id < 0) {
                cur.id = scanIdx;
                node = cur;
                break;
            }
            scanIdx += 1;
        }

        node.group = group;
        node.reset();

        // List ids run from 1 to 11 and map to heads[listId - 1]; 0 or a negative id leaves the
        // node unlinked.
        if (listId > 0) {
            if (heads[listId - 1] == null) {
                heads[listId - 1] = new Entity();
            }
            Entity head = heads[listId - 1];
            // Inserts right after the sentinel, so the newest node is visited first.
            node.next = head.next;
            node.prev = head;
            head.next = node;
            node.next.prev = node;
        }
        return node;
    }

    /** Detaches the node from its list and resets it to a vacant slot. */
    private static void release(int slot) {
        Entity node = nodes[slot];
        if (node.prev != null) {
            Entity par = node.prev;
            Entity sib = node.next;
            par.next = sib;
            sib.prev = par;
            node.next = null;
            node.prev = null;
        }
        // Marks the slot vacant so allocate() can reuse it; the Entity object itself stays in the
        // pool.
        node.id = -1;
        node.group = 0;
        node.reset();
    }

    /** Empties one pooled list without disturbing the others. */
    public static final void clearList(int listId) {
        Entity head = headFor(listId);
        Entity cur = head.next;
        while (cur != head) {
            int slot = cur.id;
            // The successor is read before release() clears the next link.
            Entity next = cur.next;
            release(slot);
            cur = next;
        }
    }

    /** Gets (lazily creating) the singleton sentinel head for the given list. */
    private static Entity headFor(int listId) {
        if (heads[listId - 1] == null) {
            heads[listId - 1] = new Entity();
        }
        return heads[listId - 1];
    }

    /** Releases entries whose lifespan has run out, and those marked with -1. */
    public static final void expireBefore(int elapsed, int listId) {
        Entity cursor = nextOf(null, listId);
        while (cursor != null) {
            Entity prev = cursor;
            // Advances before releasing, because release() nulls the links of prev.
            cursor = nextOf(cursor, listId);
            // A positive lifetime is measured from startTime; -1 forces removal, and 0 or
            // other negatives never expire.
            if ((prev.lifetime > 0 && elapsed - prev.startTime > prev.lifetime) || prev.lifetime == -1) {
                release(prev.id);
            }
        }
    }

    /**
     * Walks the circular list, returning the next Entity after {@code cur}
     * or {@code null} when we've come back around to the sentinel.
     */
    public static Entity nextOf(Entity cur, int listId) {
        Entity head = headFor(listId);
        Entity checked = cur == null ? head.next : cur.next;
        // Returning to the sentinel ends the walk; an empty list returns null straight away.
        if (checked == head) {
            return null;
        }
        return checked;
    }

    /** Counts Entities currently chained under the given list. */
    public static int countOf(int listId) {
        int result = 0;
        Entity cur = null;
        while ((cur = nextOf(cur, listId)) != null) {
            result += 1;
        }
        return result;
    }
}

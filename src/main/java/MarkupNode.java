/**
 * Holds a parsed markup element: a tag, named attributes, ordered child nodes and optional text.
 * toString renders the tree as indented text, each node writing its own line and recursing into
 * its children one level deeper.
 */
public final class MarkupNode {
    public String tag;
    public StringMap attributes = new StringMap();
    public ObjectVector children = new ObjectVector();
    public String text;

    public final Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    /**
     * Returns null at or past size; writeTo relies on this to end its child loop.
     */
    public final MarkupNode getChild(int i) {
        if (i < this.children.size) {
            return (MarkupNode) this.children.get(i);
        }
        return null;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        writeTo(buffer, 0);
        return buffer.toString();
    }

    /**
     * Writes two spaces per depth, then the tag and attributes. For example, depth 1, tag a and
     * attribute x = 1 with no children or text give two spaces, then a [x: 1] and a newline. A
     * braced block follows only when there are children or text.
     */
    private void writeTo(StringBuffer buffer, int depth) {
        for (int i = 0; i < depth; i++) {
            buffer.append("  ");
        }
        buffer.append(this.tag);
        buffer.append(" [");
        int k = 0;
        while (true) {
            String key = k >= this.attributes.keys.size ? null : (String) this.attributes.keys.get(k);
            if (key == null) {
                break;
            }
            if (k > 0) {
                buffer.append(", ");
            }
            buffer.append(key);
            buffer.append(": ");
            buffer.append(getAttribute(key).toString());
            k++;
        }
        buffer.append(']');
        boolean hasText = this.text != null && this.text.length() > 0;
        if (this.children.size > 0 || hasText) {
            buffer.append(" {\n");
            int c = 0;
            while (true) {
                MarkupNode child = getChild(c);
                if (child == null) {
                    break;
                }
                child.writeTo(buffer, depth + 1);
                c++;
            }
            // The text and the closing brace are indented four spaces per depth level.
            for (int i = 0; i < depth; i++) {
                buffer.append("  ");
            }
            for (int i = 0; i < depth; i++) {
                buffer.append("  ");
            }
            if (hasText) {
                buffer.append('\'');
                buffer.append(this.text);
                buffer.append("'\n");
            }
            buffer.append('}');
        }
        buffer.append('\n');
    }
}

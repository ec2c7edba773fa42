/*
 * Builds a MarkupNode tree from SAX parse callbacks, using stack as the chain of open elements.
 * startElement makes the first element root and every later one a child of the element on top,
 * then pushes it and copies its attributes by qualified name. endElement pops it, and characters
 * stores trimmed, non-blank text on the open element.
 */
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ElementHandler extends DefaultHandler {
   public MarkupNode root;
   private ObjectVector stack = new ObjectVector();

   public final void startElement(String uri, String localName, String tag, Attributes attributes) {
      MarkupNode node = new MarkupNode();
      if (root == null) {
         root = node;
      } else {
         ((MarkupNode)stack.get(stack.size - 1)).children.add(node);
      }
      stack.add(node);
      node.tag = tag;
      String attrName;
      String value;
      for (int i = 0, length = attributes.getLength(); i < length; i++) {
         attrName = attributes.getQName(i);
         value = attributes.getValue(i);
         node.attributes.put(attrName, value.toString());
      }
   }

   /**
    * Pops the ended element, so its next sibling is attached under its parent.
    */
   public final void endElement(String uri, String localName, String qName) {
      stack.removeAt(-1);
   }

   public final void characters(char[] ch, int start, int length) {
      MarkupNode node = (MarkupNode)stack.get(-1);
      String text;
      // When text arrives in several non-blank chunks, only the last one is kept, because each
      // assignment replaces node.text.
      if ((text = new String(ch, start, length).trim()).length() > 0) {
         node.text = text;
      }
   }

}

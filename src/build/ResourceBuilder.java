// Placeholder: the resource converter (issue 9) replaces this.
public class ResourceBuilder {
   public static void main(String[] args) {
   }
}

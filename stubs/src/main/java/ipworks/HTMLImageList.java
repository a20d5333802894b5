// Stand-in for the outside component library's HTMLImageList: the pictures of an Htmlmailer page.
package ipworks;

public class HTMLImageList extends java.util.ArrayList<HTMLImage> {
  public HTMLImage item(int index) { return get(index); }
}

package ipworks;

// Stand-in for the outside component library's HTMLImageList: the pictures of an Htmlmailer page.
public class HTMLImageList extends java.util.ArrayList<HTMLImage> {
  public HTMLImage item(int index) { return get(index); }
}

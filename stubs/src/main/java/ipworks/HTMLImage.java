// Stand-in for the outside component library's HTMLImage: a picture an Htmlmailer message shows;
// File starts as the page's src and names the file that send() attaches.
package ipworks;

public class HTMLImage {
  private String file;

  public HTMLImage(String file) { this.file = file; }
  public String getFile() { return file; }
  public void setFile(String file) { this.file = file; }
}

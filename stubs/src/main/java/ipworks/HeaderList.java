// Stand-in for the outside component library's HeaderList: the headers Http parsed from the
// last response, in the order received.
package ipworks;

public class HeaderList extends java.util.ArrayList<Header> {
}

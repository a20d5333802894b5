// Stand-in for the outside component library's HTTPCookieList: the cookies Http holds and sends.
package ipworks;

public class HTTPCookieList extends java.util.ArrayList<HTTPCookie> {
}

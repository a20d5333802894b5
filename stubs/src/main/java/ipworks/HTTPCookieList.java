package ipworks;

// Stand-in for the outside component library's HTTPCookieList: the cookies Http holds and sends.
public class HTTPCookieList extends java.util.ArrayList<HTTPCookie> {
}

/*
 * Holds the outcome of a parse: either a boolean value with hasValue true, or an error message
 * with both hasValue and flag false.
 */
package hds.hitrack.dfmon;

final class ParseResult
{
  boolean flag;
  String message;
  boolean hasValue;
  
  ParseResult(boolean flag)
  {
    this.flag = flag;
    hasValue = true;
    message = null;
  }
  
  ParseResult(String errorMessage)
  {
    flag = false;
    hasValue = false;
    message = errorMessage;
  }
}

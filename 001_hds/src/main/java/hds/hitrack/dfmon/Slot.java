/*
 * Pairs an integer index with an XmlNode target.
 */
package hds.hitrack.dfmon;

final class Slot
{
  int           index;
  XmlNode       target;

  Slot(int argIndex, XmlNode argTarget) {

    index       = argIndex;
    target      = argTarget;

  }

}

/*
 * Declares an empty package-private abstract base class with no members.
 */
package core.base;

abstract class AbstractBase {

}

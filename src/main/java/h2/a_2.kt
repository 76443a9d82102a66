/*
 * An empty class with no members.
 */
package h2

class a_2

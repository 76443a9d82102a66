/*
 * A logger that holds only its tag string.
 */
package logging

class TaggedLogger(val tag: String)

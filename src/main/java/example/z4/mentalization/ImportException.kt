/*
 * Plain Exception subclass that carries only a message and no cause.
 */
package example.z4.mentalization

class ImportException(message: String) : Exception(message)

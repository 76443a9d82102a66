/*
 * Reports required fields that were absent from decoded input and keeps their names in
 * missingFields. The two-argument form builds the message for a single field of a named type.
 */
package serialization

import kotlinx.serialization.SerializationException

public class MissingFieldException constructor(
    public val missingFields: List<String>,
    message: String,
    cause: MissingFieldException?
) : SerializationException(message, cause) {

    public constructor(fieldName: String, serialName: String) : this(
        listOf(fieldName),
        "Field '$fieldName' is required for type with serial name '$serialName', but it was missing",
        null
    )
}

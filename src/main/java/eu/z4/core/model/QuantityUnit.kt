package eu.z4.core.model

/** Units the open catalog can record. */
enum class QuantityUnit { GRAM, MILLILITRE }

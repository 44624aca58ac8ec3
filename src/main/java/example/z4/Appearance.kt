package example.z4

/** How to render: follow the system theme (default), or force either palette. */
enum class Appearance { SYSTEM, LIGHT, DARK }

/*
 * Declares a dedicated exception type for failures in this package.
 */
package eu.dranovo.hackendebug.screencap

/**
 * The no-argument superclass call leaves both message and cause null.
 */
class ScreenrecordException : Exception()

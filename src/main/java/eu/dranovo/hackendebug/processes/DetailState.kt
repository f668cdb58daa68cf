/*
 * Four states of a load: idle, in progress, loaded, failed.
 */
package eu.dranovo.hackendebug.processes

enum class DetailState { IDLE, LOADING, LOADED, ERROR }

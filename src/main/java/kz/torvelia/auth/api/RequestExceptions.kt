/*
 * Transport failures of a backend call, sorted by their root cause: the backend did not answer in
 * time, or it could not be reached at all.
 */
package kz.torvelia.auth.api

class TimeoutRequestException(cause: Throwable?) : Exception("Backend request timed out", cause)

class NetworkConnectionException(cause: Throwable?) : Exception("Backend is unreachable", cause)

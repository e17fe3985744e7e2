/*
 * Adds desktop macOS biometric unlock by running JavaScript-for-Automation scripts through
 * osascript. The support script prints SUPPORTED or UNSUPPORTED. The auth script reads its prompt
 * reason from an environment variable, waits for the policy reply and prints OK or NO.
 * runMacLocalAuthenticationScript returns that output, or null.
 */
package kz.torvelia.auth.api

import java.util.concurrent.TimeUnit

internal const val MAC_BIOMETRIC_SUPPORT_SCRIPT = """ObjC.import('LocalAuthentication');
var context = $.LAContext.alloc.init;
var error = Ref();
var ok = context.canEvaluatePolicyError(1, error);
ok ? 'SUPPORTED' : 'UNSUPPORTED';"""

/**
 * The policy reply arrives asynchronously, so the script pumps the run loop in 0.1 s steps for up
 * to 35 s and prints NO if no reply has come.
 */
internal const val MAC_BIOMETRIC_AUTH_SCRIPT = """ObjC.import('Foundation');
ObjC.import('LocalAuthentication');
var context = $.LAContext.alloc.init;
var reason = $.NSProcessInfo.processInfo.environment.objectForKey('OPTIO_BIOMETRIC_REASON');
if (!reason) {
  reason = 'Unlock Optio';
}
var error = Ref();
if (!context.canEvaluatePolicyError(1, error)) {
  'NO';
} else {
  var done = false;
  var success = false;
  context.evaluatePolicyLocalizedReasonReply(1, reason, function(ok, authError) {
    success = ok;
    done = true;
  });
  var until = Date.now() + 35000;
  while (!done && Date.now() < until) {
    $.NSRunLoop.currentRunLoop.runUntilDate($.NSDate.dateWithTimeIntervalSinceNow(0.1));
  }
  success ? 'OK' : 'NO';
}"""

internal fun isMacOs(): Boolean = System.getProperty("os.name").orEmpty()
    .contains("mac", ignoreCase = true)

// Runs a JavaScript-for-Automation script; returns its output, or null on timeout, failure or non-zero exit.
internal fun runMacLocalAuthenticationScript(
    script: String,
    timeoutSeconds: Long,
    environment: Map<String, String> = emptyMap()
): String? = runCatching {
    val process = ProcessBuilder(
        "/usr/bin/osascript",
        "-l",
        "JavaScript",
        "-e",
        script
    )
        .apply { this.environment().putAll(environment) }
        .redirectErrorStream(true)
        .start()
    // On timeout the process is killed and null is returned. Because the script can wait 35 s, a
    // shorter timeout can cut off a prompt that is still pending.
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        return null
    }
    process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        .takeIf { process.exitValue() == 0 }
}.getOrNull()

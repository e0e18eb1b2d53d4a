/*
 * A rule's verdict: force a match, forbid one, or defer to the later checks.
 */
package com.sybelix.util.file;

public enum MatchResult {
  NoResponse,
  Match,
  PreventMatch
}

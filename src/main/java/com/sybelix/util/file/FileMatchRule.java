/*
 * A custom rule that FileFinder.matches consults before its own checks.
 */
package com.sybelix.util.file;

import java.io.File;

public abstract class FileMatchRule {

  public abstract MatchResult evaluate(File toMatchAgainst, FileMatcher knownBase) throws Exception;
}

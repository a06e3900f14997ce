/*
 * Callback that supplies a script string for a given chapter index.
 */
package com.syrevan.epub;

public interface ScriptListener {
	String getScriptForChapter( int chapterIndex);
}

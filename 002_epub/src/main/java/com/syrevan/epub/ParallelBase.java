package com.syrevan.epub;

/** A node of a media overlay (SMIL) tree: a group (body/seq) or a par. */
abstract class ParallelBase {
	public abstract boolean isGroup();
	boolean isSkippable(){
		return false;
	}
}

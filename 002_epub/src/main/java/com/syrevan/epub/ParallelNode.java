package com.syrevan.epub;

/** A leaf of the media overlay tree. */
abstract class ParallelNode extends ParallelBase {
	@Override
	public boolean isGroup(){
		return false;
	}
}

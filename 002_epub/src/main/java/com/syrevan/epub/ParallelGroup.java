/*
 * Group node in a tree of ParallelBase items. flatten walks the children in order and recurses
 * into subgroups, returning only the leaves in depth-first order. For example, [p1, [p2, p3], p4]
 * gives [p1, p2, p3, p4]. Every non-group child is cast to Parallel.
 */
package com.syrevan.epub;

import java.util.ArrayList;

class ParallelGroup extends ParallelBase  {
	ArrayList children = new ArrayList();
	String label   = new String();
	String textRef = new String();
	String type    = new String();

	@Override
    public boolean isGroup() 	{	return true;}	
	public void addChild(ParallelBase parallel){
		children.add(parallel);
	}	
	public int childCount(){
		return children.size();
	}
	public ParallelBase getChild(int index){
		return (ParallelBase)children.get(index);
	}
	
	public ArrayList flatten(){
		ArrayList parallels = new ArrayList();
		for(int i=0;i<childCount();i++){
			ParallelBase child = getChild(i);
			if(child.isGroup()){
				ArrayList descendents = ((ParallelGroup)getChild(i)).flatten();
				for(int j=0;j<descendents.size();j++)
					parallels.add((Parallel)descendents.get(j));
			}else{
				parallels.add((Parallel)child);
			}
		}
		return parallels;
	}
}

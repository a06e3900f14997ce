package com.syrevan.epub;

/** Reads the table of contents and gives each spine item its chapter title, after the OPF. */
class PostParseTask implements Runnable {
	private final Book book;

	PostParseTask(Book book){
		this.book = book;
	}
	@Override
	public void run(){
		try{
			book.parseNCX();
		}catch(Exception e){
			book.log("error in parseNCX " + e.getMessage());
		}
		book.assignChapterTitles();
	}
}

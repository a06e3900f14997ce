/*
 * Holds one audio clip's id, source, path and begin and end times as text. updateMillis converts
 * both times to milliseconds and stores them in msBegin and msEnd, which stay zero until it is
 * called. describe builds a one-line summary for logging.
 */
package com.syrevan.epub;

class AudioClip{
	 String audioId = new String();
	 String src = new String();
	 String path = new String();
	 String clipBegin = new String();
	 String clipEnd = new String();
	
	 int msBegin;
	 int msEnd;
	
	 /**
	  * Joins every field except src into one line, with three spaces between the entries.
	  */
	 public String describe(){
		 StringBuilder sb = new StringBuilder();
		 sb.append("Audio id:");
		 sb.append(audioId);
		 sb.append("   ");
		 sb.append("path:");
		 sb.append(path);
		 sb.append("   ");
		 sb.append("clipBegin:");
		 sb.append(clipBegin);
		 sb.append("   ");
		 sb.append("clipEnd:");
		 sb.append(clipEnd);
		 sb.append("   ");
		 sb.append("msBegin");
		 sb.append(msBegin);
		 sb.append("   ");
		 sb.append("msEnd");
		 sb.append(msEnd);

		 return sb.toString();
	 }
	
	 // accepts either plain seconds or "hh:mm:ss.fff"
	 private int parseTimeMs(String time){
		 int ms = 0;
		  // A time with no colon is read as plain seconds; any colon switches to the
		  // hours:minutes:seconds form.
		  if(time.indexOf(":")==-1)
		  {
			  float fTime = Float.parseFloat( time );
			  // Plain seconds such as "2.5" give 2500 ms; anything below a millisecond is cut off
			  // by the int cast, not rounded.
			  ms = (int)(fTime*1000);
		  }
		  else
		  {
			  // With a colon, the string needs at least three parts, or the data[2] read throws
			  // ArrayIndexOutOfBoundsException.
			  String data[] = time.split(":");
			  int hourSecs = Integer.parseInt(data[0])*3600;
			  int minuteSecs = Integer.parseInt(data[1])*60;
			  int secondMillis = (int)( Float.parseFloat(data[2])*1000);
			  // For example, "01:02:03.5" gives 3600 and 120 seconds plus 3500 ms, so
			  // (3600+120)*1000+3500 = 3723500.
			  ms =  (hourSecs + minuteSecs)*1000+secondMillis;
		  }
		  return ms;
	 }
	 
	 public void updateMillis(){
		  // Both strings must parse, or NumberFormatException is thrown and msEnd keeps its old
		  // value.
		  msBegin = parseTimeMs(clipBegin);
		  msEnd = parseTimeMs(clipEnd);
	 }


}
